/*
 * Runs one video visit from start to end. It reads a participant from the launch intent, starts
 * the video layer through the application object, and then walks a chain of steps: log in, fetch
 * account info through a responder fragment, join the room, and wait for the conference to start.
 * Results from the video layer come back as messages on a handler registered with the application
 * object. That handler calls the step methods, and these share boolean flags and retry counters,
 * so each step decides the next one from that state. A polling fragment reports the remaining time
 * and whether the visit has ended. While the activity is active, it also watches display rotation,
 * network loss and incoming calls.
 */
package com.taldavo.android.member.activity.participant;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.console.BaseConsoleActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.GetVideoParticipantPollingResponderFragment;
import com.taldavo.android.member.fragment.PutVideoParticipantResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public class VideoConsoleActivity extends BaseConsoleActivity implements LmiDeviceManagerView.Callback,
				SensorEventListener,
				GetVideoParticipantPollingResponderFragment.OnVideoParticipantPollingListener,
				PutVideoParticipantResponderFragment.OnVideoParticipantUpdatedListener,
				VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener {

	/**
	 * Stores the participant under the same key that onCreate reads back. onCreate dereferences it
	 * at once, so a launch without this extra fails there.
	 */
	public static Intent makeIntent(Context ctx,
									VideoParticipant videoParticipant) {
		Intent i = new Intent(ctx, VideoConsoleActivity.class);
		i.putExtra(VIDEO_PARTICIPANT, videoParticipant);
		return i;
	}

	private static final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
	private static final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG = "VidyoJoinConferenceResponderTag";
	private static final long ENTRY_VIBRATE_LENGTH = 300;
	/**
	 * Static and reassigned in each onCreate from getApplication(). Video calls throughout the
	 * class go through this object.
	 */
	static MyApplication app;
	/**
	 * Static, so only the latest instance's handler is kept. It is also given to the application
	 * object in onCreate. onDestroy clears it only while it still points at that instance.
	 */
	static Handler message_handler;
	/**
	 * Codes passed to app.SetOrientation. rotateScreen maps each Surface rotation to one of these
	 * four values.
	 */
	final int ORIENTATION_UP = 0;
	final int ORIENTATION_DOWN = 1;
	final int ORIENTATION_LEFT = 2;
	final int ORIENTATION_RIGHT = 3;
	ImageView dockToggleBtn;
	ImageView micToggleBtn;
	ImageView cameraToggleBtn;
	ImageView speakerToggleBtn;
	Vibrator entryVibrator;
	Ringtone entryAlert;
	/**
	 * Created in startVisit. conferenceError posts the 30-second participant timeout on it and
	 * conferenceStarted removes it.
	 */
	private static Handler timeoutHandler;
	/**
	 * checkConferenceState fails the visit only once a counter is strictly greater than its limit.
	 * With a limit of 5, the sixth counted attempt is the one that trips it.
	 */
	private static final int vidyoLoginAttempts = 5;
	private static final int vidyoRetryAttempts = 5;
	private static final int vidyoJoinConferenceAttempts = 5;
	private static final String VIDEO_PARTICIPANT = "videoParticipant";
	private static final String MEMBER_STATUS_ONLINE = "Online";
	private static final String GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG = "GetVideoParticipantPollingResponder";
	private static final String PUT_VIDEO_PARTICIPANT_RESPONDER_TAG = "PutVideoParticipantResponder";
	protected final static String LOG_TAG = VideoConsoleActivity.class.getName();
	private LmiDeviceManagerView bcView;
	private VidyoInfo vidyoInfo;
	private String videoInviteId;
	Button exitBtn;
	View refreshVideoBtn;
	private int currentRotation;
	private SensorManager sensorManager;
	/**
	 * Login failures. checkConferenceState compares this against vidyoRetryAttempts, and
	 * vidyoLoginSuccess resets it to zero.
	 */
	private int vidyoLoginCount;
	private int vidyoRetryCount;
	private int vidyoJoinConferenceCount;
	/**
	 * Guard flags that keep listeners and receivers from being registered twice, or unregistered
	 * when they are not registered. unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered.
	 */
	private boolean sensorListenerStarted = false;
	private boolean blockingCallReceiverRegistered = false;
	private boolean connectivityChangeReceiverRegistered = false;
	private boolean participantConnectTimeoutHandlerRegistered = false;
	/**
	 * State shared by the step methods: logged in, login pending, conference running, join
	 * pending, join accepted, PUT succeeded, console shown, user or server ending the visit.
	 */
	private boolean vidyoLoginStatus = false;
	private boolean loggingInToVidyo = false;
	private boolean conferenceActive = false;
	private boolean joiningConference = false;
	private boolean joinedConference = false;
	private boolean participantHasConnected = false;
	private boolean participantConnected = false;
	private boolean exitConference = false;
	/**
	 * Message resource shown on the ended screen when polling reports Ended or Cancelled, or when
	 * conferenceEnded exits.
	 */
	private int exitMessage = R.string.video_conference_ended_message;
	/**
	 * Set by refreshVideo() so that conferenceEnded re-runs the join chain instead of leaving the
	 * visit. conferenceError and vidyoForcedLogout clear it.
	 */
	private boolean refreshVideo = false;
	private VidyoResponse vidyoResponse;
	private String memberEntityId;
	private String providerEntityId;

	/**
	 * Posted 30 seconds after a conference error. If the conference still has not started, it
	 * shows the error and cancel texts, and the message depends on whether an earlier participant
	 * PUT succeeded.
	 */
	private final Runnable participantConnectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.d(LOG_TAG, "The participant connect timer has timeout out.");
			if (!conferenceActive) {
				setVisibility(R.id.engagement_error_text, View.VISIBLE);
				setVisibility(R.id.engagement_cancel_text, View.VISIBLE);
				TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
				if (engagementMessageText != null) {
					if (participantHasConnected) {
						engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
					} else {
						engagementMessageText.setText(R.string.video_member_connect_failed_info);
					}
				}
			}
		}
	};

	/**
	 * While registered, this ends each ringing incoming call by calling getITelephony and then
	 * endCall through reflection. Any failure, including a missing state extra (NPE on equals) or
	 * an absent hidden method, is caught and only logged.
	 */
	private BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Phone state has changed
				if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					String state = intent.getStringExtra("state");

					// Phone call is incoming
					if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						String incomingNumber = intent.getStringExtra("incoming_number");
						LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + incomingNumber);

						TelephonyManager telephonyManager =
										(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

						// get the getITelephony() method
						Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
						Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
						methodGetITelephony.setAccessible(true); // Make it accessible

						Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

						// Get the endCall() method
						// from the ITelephony interface
						Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
						Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

						// Invoke endCall()
						methodEndCall.invoke(telephonyInterface);
					}
				}
			} catch (Exception e) {
				LogUtil.d(LOG_TAG, "An error occurred: " + e.getMessage());
			}
		}
	};
	/**
	 * Reacts only to a network going DISCONNECTED, and ignores the MMS network type. Each such
	 * event sends NETWORK_INTERFACE_CHANGED through the shared handler.
	 */
	protected final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = intent.getExtras().getParcelable("networkInfo");
				if (networkInfo != null) {
					LogUtil.d(LOG_TAG, "Connectivity change received: " + networkInfo.toString());
					if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS) {
						LogUtil.i(LOG_TAG, "Connectivity change - disconnected - sending NETWORK_INTERFACED_CHANGED message");
						message_handler.sendEmptyMessage(MyApplication.NETWORK_INTERFACE_CHANGED);
					}
				}
			}
		}
	};

	/**
	 * The order of steps matters. The participant extra is read first, the handler is registered
	 * before the video layer starts, and setupVideo creates bcView, which onResume uses right
	 * after.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.i(LOG_TAG, "VideoVisit Created");
		setContentView(R.layout.video_conference_console);

		final VideoParticipant videoParticiapnt = getIntent().getParcelableExtra(VIDEO_PARTICIPANT);
		videoInviteId = videoParticiapnt.getId().getEncryptedId();
		vidyoInfo = videoParticiapnt.getVidyoInfo();
		memberEntityId = videoParticiapnt.getMemberEntityId();
		providerEntityId = videoParticiapnt.getProviderEntityId();
		LogUtil.d(LOG_TAG, "vidyoInfo memberEntityId=" + memberEntityId);
		LogUtil.d(LOG_TAG, "vidyoInfo providerEntityId=" + providerEntityId);

		Application application = getApplication();
		if (application instanceof MyApplication) {
			app = (MyApplication) application;
		} else {
			app = null;
		}

		// After recreation, the fragment manager restores the polling fragment by its tag. Adding
		// it only on first creation avoids running two pollers.
		if (savedInstanceState == null) {
			// add the responder fragment
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			GetVideoParticipantPollingResponderFragment responder = GetVideoParticipantPollingResponderFragment.newInstance(videoInviteId);
			ft.add(responder, GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG);
			ft.commit();
		}

		message_handler = new MessageHandler(this);
		app.setHandler(message_handler);

		Display display = getWindowManager().getDefaultDisplay();
		// Records the starting rotation so that onSensorChanged only acts when the rotation
		// changes.
		currentRotation = display.getRotation();

		entryAlert = buildRingtone();
		entryVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		setupVideo();
	}

	/**
	 * Pauses the render view and the capturer and turns off all streams. onResume turns them back
	 * on when a conference is running.
	 */
	@Override
	protected void onPause() {
		LogUtil.d(LOG_TAG, "onPause called");
		super.onPause();

		if (bcView != null) {
			bcView.onPause();
		}
		LmiVideoCapturer.onActivityPause();

		app.DisableAllVideoStreams();
		LogUtil.d(LOG_TAG, "onPause End");
	}

	/**
	 * Runs on every resume. Before the conference starts, it calls startVisit each time, so
	 * startVisit must tolerate repeats. Once the conference is running, it re-enables the streams
	 * and rejoins through refreshVideo.
	 */
	@Override
	public void onResume() {
		LogUtil.d(LOG_TAG, "onResume called");
		super.onResume();

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (!sensorListenerStarted) {
			Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListenerStarted = sensorManager.registerListener(this, gSensor,
							SensorManager.SENSOR_DELAY_NORMAL);
		}

		// The call blocker is registered here but is removed only in stopDevices from onDestroy,
		// so it stays active through onStop.
		if (!blockingCallReceiverRegistered) {
			registerReceiver(blockingCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			blockingCallReceiverRegistered = true;
		}

		if (!connectivityChangeReceiverRegistered) {
			registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			connectivityChangeReceiverRegistered = true;
		}

		bcView.onResume();
		LmiVideoCapturer.onActivityResume();
		if (conferenceActive) {


			LogUtil.d(LOG_TAG, "refreshing video from background mode");
			app.EnableAllVideoStreams();
			refreshVideo(true);
		} else {
			startVisit();
		}

	}

	/**
	 * Notifications are suppressed while the activity is visible, and onStop turns them back on.
	 */
	@Override
	public void onStart() {
		super.onStart();
		app.setSuppressNotifications(true);
	}

	/**
	 * Removes the sensor listener and the connectivity receiver. The call blocker is left
	 * registered until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		LogUtil.d(LOG_TAG, "onStop called");

		if (sensorListenerStarted) {
			sensorManager.unregisterListener(this);
			sensorListenerStarted = false;
		}

		if (connectivityChangeReceiverRegistered) {
			unregisterReceiver(connectivityChangeReceiver);
			connectivityChangeReceiverRegistered = false;
		}

		app.setSuppressNotifications(false);
	}

	@Override
	protected void onDestroy() {
		stopDevices();
		app.uninitializeVideo();
		// Because the field is static, another instance may have replaced it. Only this instance's
		// own handler is emptied and detached. After that, handleMessage drops messages because
		// its activity is null.
		if (message_handler instanceof MessageHandler && ((MessageHandler) message_handler).activity == this) {
			message_handler.removeCallbacksAndMessages(null);
			((MessageHandler) message_handler).activity = null;
		}
		super.onDestroy();
	}

	/**
	 * A first Back press (repeat count 0) skips super.onKeyDown and returns false. Every other
	 * key, and a repeated Back, goes to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			LogUtil.d(LOG_TAG, "onKeyDown Called");
			handled = false;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Clears the login flag and removes the call blocker. It is called from onDestroy before the
	 * video layer is uninitialized.
	 */
	private void stopDevices() {
		LogUtil.i(LOG_TAG, "Stopping devices");

		vidyoLoginStatus = false;

		if (blockingCallReceiverRegistered) {
			unregisterReceiver(blockingCallReceiver);
			blockingCallReceiverRegistered = false;
		}
	}

	/**
	 * Uses the default notification sound but routes it as an alarm: through AudioAttributes on
	 * API 21 and up, or through the alarm stream type below that. It may return null, and
	 * startVisit checks for that.
	 */
	@SuppressLint("NewApi")
	private Ringtone buildRingtone() {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		if (ringtone != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ringtone.setAudioAttributes(new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_ALARM)
								.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
								.build());
			} else {
				ringtone.setStreamType(AudioManager.STREAM_ALARM);
			}
		}

		return ringtone;
	}

	/**
	 * Resets the retry state and restarts the chain. If a conference is running, it leaves the
	 * conference, and the refreshVideo flag makes conferenceEnded call checkConferenceState when
	 * CONFERENCE_ENDED arrives. Otherwise it logs out if logged in, or logs in.
	 */
	private void refreshVideo(boolean updateMessage) {
		LogUtil.d(LOG_TAG, "Refresh Video button pushed");

		TextView visitMessageText = (TextView) findViewById(R.id.visit_message_text);
		if (visitMessageText != null && updateMessage) {
			visitMessageText.setText(R.string.video_conference_refresh_video_loading);
		}
		setVisibility(R.id.visit_message_content, View.VISIBLE);
		setVisibility(R.id.visit_control_bar, View.INVISIBLE);

		vidyoResponse = null;
		vidyoRetryCount = 0;
		refreshVideoBtn.setEnabled(false);

		refreshVideo = true;
		joiningConference = false;
		participantConnected = false;

		if (conferenceActive) {
			app.LeaveConference();
		} else {
			if (vidyoLoginStatus) {
				app.Logout();
			} else {
				app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
			}
		}
	}

	/**
	 * bcView must exist before the video layer starts and before onResume. The CA path is passed
	 * as returned, so it can be null if the copy failed.
	 */
	private void setupVideo() {
		LogUtil.d(LOG_TAG, "setting up video");

		bcView = new LmiDeviceManagerView(this, this);

		String caFileName = writeCaCertificates();
		app.initializeVideo(caFileName, this);
	}

	/**
	 * Copies the raw CA bundle to ca-certificates.crt in internal storage, 1024 bytes at a time.
	 * It returns the file path, or null on any failure. The streams are closed directly on success
	 * and quietly again in finally.
	 */
	private String writeCaCertificates() {
		String caFilePath = null;
		InputStream caCertStream = null;
		FileOutputStream caCertFile = null;
		try {
			caCertStream = getResources().openRawResource(R.raw.ca_certificates);
			File caCertDirectory;
			try {
				String pathDir = Utils.getAndroidInternalMemDir(this);
				caCertDirectory = new File(pathDir);
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
				// The early return still passes through finally, which closes the opened resource
				// stream.
				return caFilePath;
			}

			File caFile = new File(caCertDirectory, "ca-certificates.crt");
			caCertFile = new FileOutputStream(caFile);

			byte[] buf = new byte[1024];
			int len;
			while ((len = caCertStream.read(buf)) != -1) {
				caCertFile.write(buf, 0, len);
			}
			caCertStream.close();
			caCertFile.close();

			caFilePath = caFile.getPath();
		} catch (Exception e) {
			// this will yield the same results as null, so we'll just return the null
		} finally {
			Utils.closeQuietly(caCertStream);
			Utils.closeQuietly(caCertFile);
		}
		return caFilePath;
	}

	/**
	 * Runs on each resume until the conference starts. It attaches bcView at index 0, beneath the
	 * overlays, only if it is not already attached, wires the buttons, and plays the entry sound
	 * and vibration. It logs in only when not already logged in.
	 */
	private void startVisit() {
		LogUtil.d(LOG_TAG, "starting visit");

		FrameLayout layout = (FrameLayout) findViewById(R.id.video_conference_content);
		if (bcView.getParent() == null) {
			layout.addView(bcView, 0);
		}

		setVisibility(R.id.visit_control_bar, View.INVISIBLE);

		// Created on the calling main thread and replaced on each call. Only the latest handler is
		// used to post and remove the timeout.
		timeoutHandler = new Handler();
		exitBtn = (Button) findViewById(R.id.button_exit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked exit button");
				exitVisit();
			}
		});

		refreshVideoBtn = findViewById(R.id.button_refresh_video);
		refreshVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked refresh button");
				refreshVideo(true);
			}
		});

		dockToggleBtn = (ImageView) findViewById(R.id.button_toggle_dock);
		dockToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked toggle dock");
				app.ToggleParticipantDock();
			}
		});

		micToggleBtn = (ImageView) findViewById(R.id.button_toggle_mic);
		micToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked toggle mic");
				// Each toggle disables itself until the matching update method re-enables it after
				// the video layer reports back.
				micToggleBtn.setEnabled(false);
				app.ToggleMicrophone();
			}
		});


		speakerToggleBtn = (ImageView) findViewById(R.id.button_toggle_speaker);
		speakerToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked toggle speaker");
				speakerToggleBtn.setEnabled(false);
				app.ToggleSpeaker();
			}
		});

		cameraToggleBtn = (ImageView) findViewById(R.id.button_toggle_camera);
		cameraToggleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LogUtil.d(LOG_TAG, "clicked toggle camera");
				cameraToggleBtn.setEnabled(false);
				app.ToggleCamera();
			}
		});

		setupAudioForVisit();

		if (entryAlert != null) {
			entryAlert.play();
		}
		if (entryVibrator != null) {
			entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (!sensorListenerStarted) {
			Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListenerStarted = sensorManager.registerListener(this, gSensor,
							SensorManager.SENSOR_DELAY_NORMAL);
		}

		// Picks limited bandwidth when off Wi-Fi. Login is called directly rather than through
		// loginToVidyo, so loggingInToVidyo is not set on this path.
		if (!vidyoLoginStatus) {
			if (!Utils.isWifiConnected(this)) {
				LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
				app.SetLimitedBandwidth(true);
			} else {
				LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
				app.SetLimitedBandwidth(false);
			}
			app.HideToolBar(true);
			app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());

		}
	}

	/**
	 * Asks for confirmation first. Only the positive button ends the visit; cancel does nothing.
	 */
	private void exitVisit() {
		LogUtil.d(LOG_TAG, "clicked exitVisit button, showing dialog");

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(getString(R.string.video_conference_leave_confirm),
						R.string.video_conference_leave, R.string.misc_cancel, false);
		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick(int id) {
				LogUtil.d(LOG_TAG, "clicked exit from exitvisit dialog - exiting");
				exitNow();
			}

			@Override
			public void onNegativeClick(int id) {
				LogUtil.d(LOG_TAG, "clicked cancel from exitvisit dialog - not exiting");
			}
		};
		CustomAlertDialogFragment.showDialog(this, "exit_visit", params, listener);
	}

	/**
	 * Setting exitConference first makes participantsChanged ignore any later updates. It logs out
	 * only when logged in, then goes to the ended screen without waiting for any callback.
	 */
	private void exitNow() {
		LogUtil.d(LOG_TAG, "ending now!");
		exitConference = true;
		refreshVideoBtn.setEnabled(false);
		updateMediaStatus(-1);
		setVisibility(R.id.visit_control_bar, View.INVISIBLE);
		if (vidyoLoginStatus) {
			app.Logout();
		}
		gotoConferenceEnded(R.string.video_conference_left_message);
	}

	/**
	 * Render-view callbacks are forwarded to the application object. Render release also re-sends
	 * the size and orientation through resizeVideo.
	 */
	@Override
	public void LmiDeviceManagerViewRender() {
		app.Render();
	}

	@Override
	public void LmiDeviceManagerViewResize(int width, int height) {
		app.Resize(width, height);
	}

	@Override
	public void LmiDeviceManagerViewRenderRelease() {
		app.RenderRelease();
		resizeVideo();
	}

	@Override
	public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
		app.TouchEvent(id, type, x, y);
	}

	/**
	 * The accelerometer serves only as a frequent trigger; the actual value comes from the display
	 * rotation. For example, if currentRotation is ROTATION_0 and the display reports ROTATION_90,
	 * this calls SetOrientation(3) and stores ROTATION_90.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		if (rotation != currentRotation) {
			rotateScreen(rotation);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Maps 90 to RIGHT and 270 to LEFT. An unmatched value sends nothing but is still stored as
	 * the current rotation.
	 */
	private void rotateScreen(int rotation) {
		switch (rotation) {
			case Surface.ROTATION_0:
				LogUtil.d(LOG_TAG, "Set orientation to up");
				app.SetOrientation(ORIENTATION_UP);
				break;
			case Surface.ROTATION_90:
				LogUtil.d(LOG_TAG, "Set orientation to right");
				app.SetOrientation(ORIENTATION_RIGHT);
				break;
			case Surface.ROTATION_180:
				LogUtil.d(LOG_TAG, "Set orientation to down");
				app.SetOrientation(ORIENTATION_DOWN);
				break;
			case Surface.ROTATION_270:
				LogUtil.d(LOG_TAG, "Set orientation to left");
				app.SetOrientation(ORIENTATION_LEFT);
				break;
		}
		currentRotation = rotation;
	}

	/**
	 * Refreshes the three media toggles from the application object. The dock button is enabled
	 * only while the dock count is above zero.
	 */
	private void updateButtonBar() {
		speakerUpdated();
		micUpdated();
		cameraUpdated();
		int count = app.GetDockCount();
		if (count > 0) {
			dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_default);
			dockToggleBtn.setEnabled(true);
		} else {
			dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_muted);
			dockToggleBtn.setEnabled(false);
		}
	}

	/**
	 * Does nothing while exiting or before the conference starts. The console is shown only when
	 * there are at least 3 participants and both the member and the provider are present. For
	 * example, with a count of 3 and ids that include both entity ids, it shows the console once;
	 * if the count later drops to 2, it hides the console again.
	 */
	private void participantsChanged() {
		if (exitConference) {
			LogUtil.d(LOG_TAG, "Participant Changed - exiting conference");
		} else if (!conferenceActive) {
			LogUtil.d(LOG_TAG, "Participant Changed - conference not active");
		} else {
			int participantCount = app.GetParticipantCount();
			LogUtil.d(LOG_TAG, "Participant Changed count=" + participantCount);

			String[] participantIds = app.GetParticipantEntityIds();
			LogUtil.d(LOG_TAG, "Participant Ids=" + Arrays.toString(participantIds));

			// Ids count as known only if the count is positive and the first id is non-empty. Only
			// the first entry is checked, and when ids are unknown both parties are assumed
			// present.
			boolean haveParticipantIds = (participantCount > 0 && !TextUtils.isEmpty(participantIds[0]));
			boolean memberInConference = true;
			boolean providerInConference = true;

			if (haveParticipantIds && !TextUtils.isEmpty(memberEntityId)) {
				memberInConference = false;
				for (String entityId : participantIds) {
					if (entityId.equals(memberEntityId)) {
						memberInConference = true;
						break;
					}
				}
				if (memberInConference) {
					LogUtil.d(LOG_TAG, "Member in conference. entitiyId=" + memberEntityId);
				} else {
					LogUtil.d(LOG_TAG, "Member not in conference. entityId=" + memberEntityId);
				}
			} else {
				LogUtil.d(LOG_TAG, "Member entity id unknown - assume in conference");
			}
			if (haveParticipantIds && !TextUtils.isEmpty(providerEntityId)) {
				providerInConference = false;
				for (String entityId : participantIds) {
					if (entityId.equals(providerEntityId)) {
						providerInConference = true;
						break;
					}
				}
				if (providerInConference) {
					LogUtil.d(LOG_TAG, "Provider in conference. entitiyId=" + providerEntityId);
				} else {
					LogUtil.d(LOG_TAG, "Provider not in conference. entitiyId=" + providerEntityId);
				}
			} else {
				LogUtil.d(LOG_TAG, "Provider entity id unknown - assume in conference");
			}

			// This threshold of 3 matches SetParticipantLimits(3) in conferenceStarted. The
			// participantConnected flag makes both transitions run once per change.
			if (participantCount >= 3 && memberInConference && providerInConference) {
				if (!participantConnected) {
					LogUtil.i(LOG_TAG, "ParticipantConnected - showing console");
					refreshVideoBtn.setEnabled(true);
					updateMediaStatus(1);
					participantConnected = true;
					setVisibility(R.id.visit_message_content, View.GONE);
					setVisibility(R.id.visit_control_bar, View.VISIBLE);
				}
			} else if (participantConnected) {
				LogUtil.i(LOG_TAG, "Hiding console until member or provider rejoins");
				refreshVideoBtn.setEnabled(false);
				updateMediaStatus(-1);
				participantConnected = false;
				TextView visitMessageText = (TextView) findViewById(R.id.visit_message_text);
				if (visitMessageText != null) {
					visitMessageText.setText(R.string.video_conference_video_disconnected);
					visitMessageText.setVisibility(View.VISIBLE);
				}
				setVisibility(R.id.visit_message_content, View.VISIBLE);
				setVisibility(R.id.visit_control_bar, View.INVISIBLE);
			}

			updateButtonBar();
		}
	}

	/**
	 * Each poll updates the timer. Ended or Cancelled ends the visit. After a join while the
	 * conference has not yet started, each poll re-runs checkConferenceState, and that raises
	 * vidyoJoinConferenceCount. When the earlier branches do not match, the seventh such check
	 * sees 6 > 5 and sends CONFERENCE_ERROR.
	 */
	@Override
	public void onVideoParticipantPollingUpdated(VideoParticipant videoParticipant) {
		Long timeRemaining = videoParticipant.getRemainingMins();
		boolean hidePatientTimer = videoParticipant.isHidePatientTimer();
		TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);
		if (!hidePatientTimer && timeRemaining != null) {
			timeLeft.setVisibility(View.VISIBLE);
			// Exactly one minute uses the singular string. Any other value, including 0, goes
			// through the formatted string.
			if (timeRemaining != 1) {
				timeLeft.setText(Utils.formatMessage(this, getString(R.string.console_time_left), timeRemaining));
			} else {
				timeLeft.setText(R.string.console_time_left_1);
			}
		} else {
			timeLeft.setVisibility(View.INVISIBLE);
		}

		if ((VideoParticipant.ConferenceStatus.Ended == videoParticipant.getConferenceStatus()) ||
						(VideoParticipant.ConferenceStatus.Cancelled == videoParticipant.getConferenceStatus())) {
			exitConference = true;
			app.Logout();
			gotoConferenceEnded(exitMessage);
		} else if (joinedConference && !conferenceActive) {
			checkConferenceState();
		} else if (conferenceActive) {
			updateButtonBar();
		}
	}

	/**
	 * The PUT result decides which message the connect timeout shows and whether conferenceStarted
	 * sends CONNECTED again.
	 */
	@Override
	public void onVideoParticipantUpdated(VideoParticipant videoParticipant) {
		participantHasConnected = true;
	}

	@Override
	public void onVideoParticipantUpdatedError(RestClientError error) {
		participantHasConnected = false;
	}

	/**
	 * Stops a second login request while one is pending. The flag is cleared by login success,
	 * login failure, forced logout or a conference error.
	 */
	private void loginToVidyo() {
		if (!loggingInToVidyo) {
			vidyoResponse = null;
			loggingInToVidyo = true;
			LogUtil.d(LOG_TAG, "Requesting Login to vidyo");
			app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
		} else {
			LogUtil.d(LOG_TAG, "Login to vidyo already requested");
		}
	}

	/**
	 * Resets the failure count and continues the chain. With vidyoResponse cleared, the next step
	 * fetches account info.
	 */
	private void vidyoLoginSuccess() {
		LogUtil.d(LOG_TAG, "Vidyo Login Success");
		loggingInToVidyo = false;
		vidyoLoginStatus = true;
		vidyoLoginCount = 0;
		checkConferenceState();
	}

	/**
	 * Each failure calls checkConferenceState, and that logs in again until the count goes above
	 * 5. The sixth failure sends CONFERENCE_ERROR. conferenceError does not reset this count; only
	 * a login success does.
	 */
	private void vidyoLoginFailed() {
		LogUtil.e(LOG_TAG, "Vidyo Login Failed");
		loggingInToVidyo = false;
		vidyoLoginStatus = false;
		vidyoLoginCount++;
		checkConferenceState();
	}

	/**
	 * Only clears the flags; nothing is retried here. The next checkConferenceState logs in again.
	 */
	private void vidyoForcedLogout() {
		LogUtil.e(LOG_TAG, "Forced Logout from Vidyo");
		loggingInToVidyo = false;
		refreshVideo = false;
		vidyoLoginStatus = false;
	}

	/**
	 * Runs the chain in priority order: give up once any counter is over its limit, log in, fetch
	 * account info, wait for the member status Online, wait for the conference after a join, or
	 * join. Each call handles exactly one step.
	 */
	private void checkConferenceState() {
		LogUtil.i(LOG_TAG, "checkConferenceState");
		updateMediaStatus(0);
		if (vidyoRetryCount > vidyoRetryAttempts ||
						vidyoLoginCount > vidyoRetryAttempts ||
						vidyoJoinConferenceCount > vidyoJoinConferenceAttempts) {
			loggingInToVidyo = false;
			vidyoLoginStatus = false;
			message_handler.sendEmptyMessage(MyApplication.CONFERENCE_ERROR);
		} else if (!vidyoLoginStatus) {
			LogUtil.i(LOG_TAG, "vidyoLoginStatus is false - loginToVidyo");
			loginToVidyo();
		} else if (vidyoResponse == null || vidyoResponse.getRequestEid() == null) {
			LogUtil.i(LOG_TAG, "GetVidyoAccountInfo Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);
			getVidyoAccountInfo();
		} else if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
			// No new request is made here. Because the response is cleared, the next call to this
			// method fetches account info again.
			LogUtil.i(LOG_TAG, "memberStatus is not set to Online - Try again. Status: " + vidyoResponse.getMemberStatus());
			vidyoResponse = null;
			vidyoRetryCount++;
		} else if ((joinedConference) && (!conferenceActive)) {
			LogUtil.i(LOG_TAG, "waiting for conference active");
			vidyoJoinConferenceCount++;
		} else {
			joinRoom();
		}
	}

	/**
	 * Adds a new responder each time. It commits while allowing state loss so that it works from
	 * handler callbacks after onSaveInstanceState, at the cost of dropping the transaction on
	 * restore.
	 */
	private void getVidyoAccountInfo() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
		ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse) {
		LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called - member status=" + vidyoResponse.getMemberStatus());
		this.vidyoResponse = vidyoResponse;
		checkConferenceState();
	}

	@Override
	public void onVidyoMyAccountError() {
		LogUtil.e(LOG_TAG, "onVidyoMyAccountError called");
		vidyoRetryCount++;
		vidyoResponse = null;
		checkConferenceState();
	}

	/**
	 * Joins the room id from vidyoInfo. The response's request id is only checked for null in
	 * checkConferenceState. The joiningConference flag stops duplicate join requests until
	 * joinedRoom or joinRoomError clears it.
	 */
	private void joinRoom() {
		String requestEid = vidyoInfo.getVidyoRoomId();
		if (!joiningConference) {
			joiningConference = true;
			LogUtil.i(LOG_TAG, "Attempting to join room with id: " + requestEid);
			app.PortalServiceJoinConference(requestEid, true, true, true);
		} else {
			LogUtil.d(LOG_TAG, "Already attempting to join room with id: " + requestEid);
		}
	}

	/**
	 * Marks the join as accepted and then waits for CONFERENCE_STARTED. It also increments
	 * vidyoRetryCount and does not re-check the state itself.
	 */
	private void joinedRoom() {
		LogUtil.i(LOG_TAG, "JoinedRoom() - joined vidyo conference");

		joiningConference = false;
		joinedConference = true;
		vidyoRetryCount++;
	}

	/**
	 * Clears the response so the retry fetches account info again, then re-checks. Repeated errors
	 * push vidyoRetryCount past 5 and end in CONFERENCE_ERROR.
	 */
	private void joinRoomError() {
		LogUtil.i(LOG_TAG, "JoinRoomError() - failed to join vidyo conference");

		joiningConference = false;
		participantConnected = false;
		vidyoResponse = null;
		vidyoRetryCount++;
		checkConferenceState();
	}

	/**
	 * Reports the participant as connected through a PUT responder fragment. The result comes back
	 * through onVideoParticipantUpdated or onVideoParticipantUpdatedError.
	 */
	private void sendParticipantConnected() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PutVideoParticipantResponderFragment fragment = PutVideoParticipantResponderFragment.newInstance(videoInviteId);
		ft.add(fragment, PUT_VIDEO_PARTICIPANT_RESPONDER_TAG);
		ft.commitAllowingStateLoss();
	}

	/**
	 * A refresh rejoins through checkConferenceState, and an exit logs out and leaves. If neither
	 * flag is set, an ended conference does nothing here.
	 */
	private void conferenceEnded() {
		if (refreshVideo) {
			checkConferenceState();
		} else if (exitConference) {
			if (vidyoLoginStatus) {
				app.Logout();
			}
			gotoConferenceEnded(exitMessage);
		}
	}

	/**
	 * Marks the conference inactive, starts the ended screen with the given message and finishes
	 * this activity.
	 */
	private void gotoConferenceEnded(int messageResource) {
		LogUtil.d(LOG_TAG, "visit ended");
		conferenceActive = false;

		Intent intent = VideoConferenceEndedActivity.makeIntent(this, messageResource);
		startActivity(intent);
		finish();
	}

	/**
	 * Resets the retry and join counts and the pending join so the user can refresh. The 30-second
	 * timeout is posted only once until conferenceStarted removes it.
	 */
	private void conferenceError() {
		LogUtil.e(LOG_TAG, "conference error");

		vidyoResponse = null;
		vidyoRetryCount = 0;
		refreshVideo = false;

		refreshVideoBtn.setEnabled(true);

		vidyoRetryCount = 0;
		vidyoJoinConferenceCount = 0;
		joiningConference = false;
		if (!participantConnectTimeoutHandlerRegistered) {

			timeoutHandler.postDelayed(participantConnectTimeoutRunnable, 30000);
			participantConnectTimeoutHandlerRegistered = true;
		}
		TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
		if (engagementMessageText != null) {
			engagementMessageText.setText(R.string.refresh_video_or_end);
		}
		View engagementMessage = findViewById(R.id.visit_message_content);
		if (engagementMessage != null) {
			engagementMessage.setVisibility(View.VISIBLE);
			// Raises the message overlay above the video view, which was added at index 0.
			engagementMessage.bringToFront();
		}
		setVisibility(R.id.visit_control_bar, View.INVISIBLE);
	}

	/**
	 * Configures media for up to 3 participants and marks the conference active.
	 * setupAudioForVisit runs again only when the conference was already active, as on a restart
	 * after a refresh. The pending timeout is cancelled. If no PUT has succeeded yet, it sends
	 * CONNECTED, which leads to sendParticipantConnected.
	 */
	private void conferenceStarted() {
		LogUtil.d(LOG_TAG, "Call started received!");
		updateMediaStatus(0);
		if (conferenceActive) {
			LogUtil.d(LOG_TAG, "Resetting audio state");
			setupAudioForVisit();
		}
		app.SetParticipantLimits(3);
		app.StartConferenceMedia();
		app.SetPreviewModeON(false);
		app.SetAllowLetterBoxVideoScaling(false);
		app.SetCameraDevice(1);
		resizeVideo();
		conferenceActive = true;
		if (participantConnectTimeoutHandlerRegistered) {
			timeoutHandler.removeCallbacks(participantConnectTimeoutRunnable);
		}
		participantConnectTimeoutHandlerRegistered = false;
		if (!participantHasConnected) {
			message_handler.sendEmptyMessage(MyApplication.CONNECTED);
		}
	}

	/**
	 * Sends the current view size and display rotation to the video layer. rotateScreen is called
	 * here even when the rotation has not changed.
	 */
	private void resizeVideo() {
		LogUtil.d(LOG_TAG, "resizeVideo");

		if (bcView != null) {
			int width = bcView.getWidth();
			int height = bcView.getHeight();
			LmiDeviceManagerViewResize(width, height);
		}

		WindowManager wm = getWindowManager();
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				rotateScreen(rotation);
			}
		}
	}

	/**
	 * Skips silently when the layout has no view with that id.
	 */
	private void setVisibility(int resource, int visibility) {
		View view = findViewById(resource);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Reads the mute state from the application object and passes it to the inherited Boolean
	 * overload. It then re-enables the button that its click had disabled and sets the matching
	 * icon.
	 */
	private void speakerUpdated() {
		boolean isMuted = app.IsSpeakerMuted();
		LogUtil.i(LOG_TAG, "Speaker Updated. isMuted = " + isMuted);
		speakerUpdated(Boolean.valueOf(isMuted));
		speakerToggleBtn.setEnabled(true);
		if (isMuted) {
			speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_muted);
		} else {
			speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_default);
		}
	}

	private void micUpdated() {
		boolean isMuted = app.IsMicrophoneMuted();
		LogUtil.i(LOG_TAG, "Mic Updated. isMuted = " + isMuted);
		micUpdated(Boolean.valueOf(isMuted));
		micToggleBtn.setEnabled(true);
		if (isMuted) {
			micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_muted);
		} else {
			micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_default);
		}
	}

	private void cameraUpdated() {
		boolean isMuted = app.IsCameraMuted();
		LogUtil.i(LOG_TAG, "Video Update. isMuted = " + isMuted);
		cameraUpdated(Boolean.valueOf(isMuted));
		cameraToggleBtn.setEnabled(true);
		if (isMuted) {
			cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_muted);
		} else {
			cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_default);
		}
	}

	/**
	 * Static nested class that holds a plain reference to the activity. onDestroy clears that
	 * reference so messages sent later are dropped. CAMERA_SWITCHED and VIDEO_UPDATED both refresh
	 * the camera button.
	 */
	private static final class MessageHandler extends Handler {
		VideoConsoleActivity activity;

		public MessageHandler(VideoConsoleActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive while the activity is finishing, or after it is detached, are
			// ignored. This keeps step methods from touching views of a closing screen.
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
					case MyApplication.CONFERENCE_ENDED:
						activity.conferenceEnded();
						break;

					case MyApplication.CONFERENCE_STARTED:
						activity.conferenceStarted();
						break;

					case MyApplication.PARTICIPANTS_CHANGED:
						activity.participantsChanged();
						break;

					case MyApplication.LOGIN_FAILED:
						activity.vidyoLoginFailed();
						break;

					case MyApplication.LOGIN_SUCCESS:
						activity.vidyoLoginSuccess();
						break;

					case MyApplication.JOINED_CONFERENCE:
						activity.joinedRoom();
						break;

					case MyApplication.JOIN_CONFERENCE_ERROR:
						activity.joinRoomError();
						break;

					case MyApplication.CONFERENCE_ERROR:
						activity.conferenceError();
						break;

					case MyApplication.FORCED_LOGOUT:
						activity.vidyoForcedLogout();
						break;

					case MyApplication.JOIN_CONFERENCE:
						activity.checkConferenceState();
						break;

					case MyApplication.CONNECTED:
						activity.sendParticipantConnected();
						break;

					case MyApplication.SPEAKER_UPDATED:
						activity.speakerUpdated();
						break;

					case MyApplication.MIC_UPDATED:
						activity.micUpdated();
						break;

					case MyApplication.CAMERA_SWITCHED:
						activity.cameraUpdated();
						break;

					case MyApplication.VIDEO_UPDATED:
						activity.cameraUpdated();
						break;

					case MyApplication.UPDATE_BUTTON_BAR:
						activity.updateButtonBar();
						break;

					default:
						break;
				}
			}
		}
	}

}
