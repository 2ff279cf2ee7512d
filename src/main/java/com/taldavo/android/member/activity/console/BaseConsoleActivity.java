/*
 * Manages the call audio for console screens: it routes sound to the speaker or a headset, holds
 * audio focus on the voice-call stream, and keeps a MediaState of volume, speaker and mute flags.
 * onCreate caches the application, onResume registers a headset receiver and a system-settings
 * observer, and onPause and onStop release them and save state. setupAudioForVisit must run before
 * audio work, because it builds the AudioManager through checkAudioManager and requests focus. The
 * focus listener, the lifecycle methods and subclasses all drive updateMediaStatus, which changes
 * the mute flags on the application according to the MediaState status.
 */
package com.taldavo.android.member.activity.console;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.visit.MediaState;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class BaseConsoleActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = BaseConsoleActivity.class.getName();

    private static final String AUDIO_STATE = "AUDIO_STATE";
    /**
     * Volume index used when another app asks us to duck: a voice-call volume of 7 drops to 2,
     * while a volume of 1 is left as it is.
     */
    private static final int DUCK_VOLUME = 2;

    /**
     * Guards the headset receiver, so onResume registers it only once and onStop unregisters it
     * only when it is registered.
     */
    private boolean audioReceiverRegistered = false;
    /**
     * Created on demand by checkAudioManager and set back to null in onStop, so every user checks
     * it for null first.
     */
    private AudioManager audioManager;
    /**
     * Static, and reassigned by each onCreate; it stays null when the application is not a
     * MyApplication, and the methods that call into it dereference it.
     */
    private static MyApplication app;
    protected final MediaState mediaState = new MediaState();
    /**
     * Starts as GAIN and is then set by afChangeListener; saveMediaState and the mute handlers
     * record changes only while it equals GAIN.
     */
    private int currentAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
    /**
     * Starts as true, so audio goes to the speaker until a headset broadcast says otherwise.
     */
    private boolean isHeadsetUnplugged = true;

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering in onResume delivers the
            // current plug state at once.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(false);
                    // A missing "state" extra reads as 0 and is treated as unplugged.
                    if (intent.getIntExtra("state", 0) == 0) {
                        isHeadsetUnplugged = true;
                        // headset is not plugged so use the speaker.
                        audioManager.setSpeakerphoneOn(true);
                    } else {
                        isHeadsetUnplugged = false;
                        // headset is plugged
                        audioManager.setSpeakerphoneOn(false);
                    }
                }
            }
        }
    };

    protected final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Stored before the switch so that the save and mute handlers see the newest focus
            // value.
            currentAudioFocus = focusChange;
            String focusChangeMsg = "Audio Focus Change: ";
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                LogUtil.d(LOG_TAG, focusChangeMsg + "AUDIOFOCUS_GAIN");
                // A status of 0 is left alone; after a transient loss, for example, the status
                // goes from -1 to 1 here, which reapplies the saved mutes and volume.
                if (mediaState.getStatus() != 0)
                    updateMediaStatus(1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                LogUtil.d(LOG_TAG, focusChangeMsg + "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Ducking changes only the volume, not the status.
                lowerAudio();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                LogUtil.d(LOG_TAG, focusChangeMsg + "AUDIOFOCUS_LOSS_TRANSIENT");
                // Both transient and permanent loss set status -1, which mutes the camera, the
                // microphone and the speaker.
                updateMediaStatus(-1);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                LogUtil.d(LOG_TAG, focusChangeMsg + "AUDIOFOCUS_LOSS");
                updateMediaStatus(-1);
                break;
            default:
                LogUtil.d(LOG_TAG, focusChangeMsg + "UNKNOWN");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        if (application instanceof MyApplication) {
            app = (MyApplication) application;

        } else
            app = null;
    }

    @Override
    public void onResume() {
        super.onResume();                    
        if (!audioReceiverRegistered) {
            registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            audioReceiverRegistered = true;
        }
        // Observes all of Settings.System with descendants, so any system-setting change triggers
        // a state save.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                contentObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();       
        getApplicationContext().getContentResolver()
                .unregisterContentObserver(contentObserver);
        // The save runs before status 2 is applied, so the recorded volume and speaker values are
        // the live ones.
        saveMediaState();
        updateMediaStatus(2);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called");
        // Stashes the state in the activity's own intent; the next checkAudioManager after a
        // restart reads it back.
        getIntent().putExtra(AUDIO_STATE, mediaState);
        if (audioReceiverRegistered) {
            unregisterReceiver(audioReceiver);
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            audioReceiverRegistered = false;
        }
        if (audioManager != null) {
            LogUtil.d(LOG_TAG, "abandonAudioFocus");
            audioManager.abandonAudioFocus(afChangeListener);
        }
        // Cleared so the next checkAudioManager rebuilds the manager and restores the stashed
        // state.
        audioManager = null;
    }

    /**
     * Order matters: build the manager, set the route, request focus, then save; the save records
     * only if focus is already GAIN.
     */
    protected void setupAudioForVisit() {
        LogUtil.d(LOG_TAG, "Setting up Audio");
        checkAudioManager();
        
        // set the audio path
        if (isHeadsetUnplugged) {
            LogUtil.i(LOG_TAG,
                    "Headset unplugged for Stream, set Speaker phone ON in AudioEngagement");
            audioManager.setSpeakerphoneOn(true);
        } else {
            LogUtil.i(LOG_TAG,
                    "Headset plugged in for Stream, set Speaker phone OFF in AudioEngagement");
            audioManager.setSpeakerphoneOn(false);
        }
        mediaState.setSpeakerPhoneOn(isHeadsetUnplugged);
        
        // let's request Audio focus.
        requestAudioFocus();

        // record the audio state when it begins.
        saveMediaState();
    }

    /**
     * Does work only when no manager exists, and points the hardware volume keys at the voice-call
     * stream.
     */
    protected void checkAudioManager() {
        if (audioManager == null) {
            // Use STREAM_VOICE_CALL as audio stream
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // set the volume - pull it from the mediaState if previously
            // initialized
            int volume;
            if (getIntent() != null && getIntent().hasExtra(AUDIO_STATE)) {
                MediaState savedState = (MediaState) getIntent()
                        .getParcelableExtra(AUDIO_STATE);
                mediaState.copyFrom(savedState);
                // Removed so the stashed state is used only once.
                getIntent().removeExtra(AUDIO_STATE);
                LogUtil.i(LOG_TAG,
                        "MediaState re-instated - onCreate - "
                                + mediaState.toString());
                volume = mediaState.getVolumeIndex();
            } else {
                // Without stashed state, volume starts at the stream maximum; if the maximum is 5,
                // index 5 is applied and recorded.
                volume = audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                mediaState.setVolumeIndex(volume);
            }
            audioManager.setStreamVolume(
                    AudioManager.STREAM_VOICE_CALL, volume, 0);

            // get the mute values into the mediastate
            speakerUpdated(app.IsSpeakerMuted());
            micUpdated(app.IsMicrophoneMuted());
            LogUtil.i(LOG_TAG, "Create AudioManager - Volume: " + volume);
        }
    }

    private void requestAudioFocus() {
        LogUtil.i(LOG_TAG, "requesting AudioFocus");
        if (audioManager != null) {
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(afChangeListener,
            // Use the voice call stream.
                    AudioManager.STREAM_VOICE_CALL,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            LogUtil.i(LOG_TAG, "AudioFocus request complete: " + result);
        }
    }

    protected void disableAudio() {
        // Mutes through the application, not through AudioManager.
        app.MuteMicrophone(true);
        app.MuteSpeaker(true);
    }

    protected void lowerAudio() {
        if (audioManager != null) {
            if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > DUCK_VOLUME) {
                LogUtil.i(LOG_TAG, "Volume Lowered");
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        DUCK_VOLUME, 0);
            }
        }
    }

    /**
     * new Handler() binds to the looper of the thread that builds the activity, and the save then
     * runs on a new thread.
     */
    ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtil.d(LOG_TAG, "Content Observer Change Triggered");
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    LogUtil.d(LOG_TAG, "Content Observer Thread Triggered");
                    saveMediaState();
                }});
            thread.start();
        }
    };
    
    // save audio state if appropriate (aka this activity holds the audio focus)
    protected void saveMediaState() {
        // Read into a local because onStop may null the field while the observer thread runs;
        // writes are synchronized on mediaState.
        AudioManager manager = audioManager;
        if (manager != null
                && currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            synchronized (mediaState) {
                mediaState.setVolumeIndex(manager
                        .getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                mediaState.setSpeakerPhoneOn(manager.isSpeakerphoneOn());
                LogUtil.i(LOG_TAG,
                        "Record Audio State: " + mediaState.toString());
            }
        }
    }

    protected boolean isMediaStateActive()
    {
        return mediaState.getStatus() == 1;
    }
    
    protected void speakerUpdated(Boolean isMuted) {
        LogUtil.i(LOG_TAG, "Speaker Updated. isMuted = " + isMuted);
        // Mute changes made while the status is not 1 or focus is lost do not overwrite the saved
        // preference.
        if (mediaState.getStatus() == 1
                && currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            synchronized (mediaState) {
                mediaState.setMuteSpeaker(isMuted);
                LogUtil.i(LOG_TAG,
                        "Speaker Saved - " + mediaState.toString());
            }
        }
    }

    protected void micUpdated(Boolean isMuted) {
        LogUtil.i(LOG_TAG, "Mic Updated. isMuted = " + isMuted);
        if (mediaState.getStatus() == 1
                && currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            synchronized (mediaState) {
                mediaState.setMuteMic(isMuted);
                LogUtil.i(LOG_TAG, "Mic Saved - " + mediaState.toString());
            }
        }
    }

    protected void cameraUpdated(Boolean isMuted) {
        LogUtil.i(LOG_TAG, "Video Update. isMuted = " + isMuted);
        if (mediaState.getStatus() == 1
                && currentAudioFocus == AudioManager.AUDIOFOCUS_GAIN) {
            synchronized (mediaState) {
                mediaState.setMuteCamera(isMuted);
                LogUtil.i(LOG_TAG, "Video Saved - " + mediaState.toString());
            }
        }
    }

    protected void determineBandwidth() {
        // Any connection other than Wi-Fi, including none, counts as limited.
        boolean limitedBandwidth = !Utils.isWifiConnected(this);
        LogUtil.i(LOG_TAG, "determine bandwidth - setting limitedBandwidth to "
                + limitedBandwidth);
        app.SetLimitedBandwidth(limitedBandwidth);
    }

    	/**
    	 * Speaker and volume are reapplied only while a manager exists, but the saved mute flags
    	 * always go to the application.
    	 */
    	protected void resumeMedia(){
		LogUtil.i(LOG_TAG, "Resuming Media State: " + mediaState.toString());
		
		// apply audio settings.
		if(audioManager != null) {
			audioManager.setSpeakerphoneOn(mediaState.isSpeakerPhoneOn());
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mediaState.getVolumeIndex(), 0);
		}
		app.MuteSpeaker(mediaState.isMuteSpeaker());
		app.MuteMicrophone(mediaState.isMuteMic());
    }
    
	/**
	 * Repeating the same status does nothing: two losses in a row mute only once. Status 1 unmutes
	 * the camera and resumes, status 2 mutes the microphone and speaker but leaves the camera, and
	 * any other value also mutes the camera. The new status is stored last, inside the lock.
	 */
	protected void updateMediaStatus(int newStatus) {
		// only make changes if the status has changed
		if (mediaState.getStatus() != newStatus) {

			synchronized (mediaState) {
				switch (newStatus) {
				case 1:
					// resumed
					app.MuteCamera(false);
					resumeMedia();
					break;
				case 2:
					// leaving the console: simply disable the audio output for now.
					disableAudio();
					break;
				default:
					// completely disable audio & video
					app.MuteCamera(true);
					disableAudio();
					break;
				}

				// save the new status
				mediaState.setStatus(newStatus);
			}
		}
	}
}
