/*
 * Runs the member's waiting room while an engagement with a provider is pending. It plays a
 * bundled video or a cross-fading image slideshow, shows provider details, and polls engagement
 * status until the visit starts, ends or is transferred. A Timer posts a message every five
 * seconds to a static Handler, which adds an EngagementStatusResponderFragment on the main thread.
 * That fragment reports back through onEngagementStatus, which decides whether to open the video
 * console, the visit-ended screen or the transfer screen, switch to chat, or offer a suggested
 * transfer. Flags such as showingChat, shouldShowChat, declineSuggestedTransferPending and
 * suggestedTransferEnabled carry state between polls, and the timer is cancelled in onDestroy and
 * on the paths that end or transfer the visit.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.activity.chat.ChatFragment;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.engagement.CancelBeforeTransferResponse;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AddChatItemResponderFragment;
import com.taldavo.android.member.fragment.CancelBeforeTransferResponderFragment;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.DeclineSuggestedTransferResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callback interfaces of the responder and dialog fragments it adds, so each
 * network result or dialog choice arrives as a method call on this activity rather than through
 * shared state.
 */
public class WaitingRoomActivity extends BaseApplicationFragmentActivity implements
        EngagementStatusResponderFragment.OnEngagementStatusListener,
        CancelEngagementResponderFragment.OnCancelEngagementListener,
        AddChatItemResponderFragment.OnChatItemAddedListener,
        ChatFragment.ChatHost,
        ProviderAutoTransferFragment.ProviderAutoTransferListener, ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
        DeclineSuggestedTransferResponderFragment.DeclineSuggestedTransferListener, CancelBeforeTransferResponderFragment.CancelBeforeTransferListener {
    protected static final String LOG_TAG = WaitingRoomActivity.class.getName();
    /**
     * A single notification slot: posting again replaces the previous visit-ready notification,
     * and onResume cancels it when the member returns.
     */
    private static final int NOTIFICATION_ID = 102;
    /**
     * Polling period in milliseconds before chat starts. showChat restarts the timer with
     * statusUpdateIntervalChat, which has the same 5000 ms value, so the restart only resets the
     * timer's phase.
     */
    private static final long statusUpdateInterval = 5000;
    private static final long statusUpdateIntervalChat = 5000;
    private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    /**
     * Tags for the simple alert dialogs shown when a transfer target turns out unavailable or the
     * cancel-before-transfer request fails.
     */
    private static final String AUTO_TRANSFER_PROVIDER_UNAVAILABLE = "autoTransferProviderUnavailable";
	private static final String AUTO_TRANSFER_FAILED = "autoTransferFailed";
    private static final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";
    private static final String CHAT_FRAGMENT_TAG = "ChatFragmentTag";
    private static final String FORCE_LOGOFF_DIALOG = "ForceLogoffDialog";
    /**
     *  Intent extra key telling whether to show the waiting room video.
     */
	private static final String EXTRA_SHOW_WAITING_ROOM_VIDEO = "showWaitingRoomVideo";
    private static final String EXTRA_ENGAGEMENT_INFO = "engagementInfo";
    private static final String EXTRA_PROVIDER_INFO = "providerInfo";
	/**
	 * Request code for ProviderTransferredActivity; onActivityResult finishes the waiting room on
	 * any result carrying this code.
	 */
	private static final int REQUEST_CODE_TRANSFER = 200;
	/**
	 * Read from the intent in onCreate and defaulting to true when the extra is absent; false
	 * sends setupWaitingRoomVideo straight to the slideshow.
	 */
	private boolean showWaitingRoomVideo;
    /**
     * Start offset in ms for the first slideshow fade, so the first image appears almost at once;
     * each later fade waits NORMAL_SLIDESHOW_DELAY, which is 10 seconds.
     */
    final long START_SLIDESHOW_DELAY = 1;
    final long NORMAL_SLIDESHOW_DELAY = 10000;

    /**
     * Static and reassigned by each onCreate. onCreate hands it the message handler, and onStart
     * and onStop switch its notification suppression on and off.
     */
    static MyApplication app;
    /**
     * Static so the Timer thread can reach it. Each new instance replaces it, which is why
     * onDestroy only clears it when it still belongs to that instance.
     */
    static Handler message_handler;
    /**
     * Background timer that drives status polling; it is null after killEngagementTimer, so a
     * later kill does nothing.
     */
    Timer engagementTimer;
    VideoView videoview;
    private EngagementInfo engagementInfo;
    private ProviderInfo providerInfo;
    /**
     * Set once a status carries vidyoInfo, and kept so onResume can retry starting the video
     * console if the app was in the background when it arrived.
     */
    private VidyoInfo vidyoInfo;
    /**
     * Ordinal of the newest chat item shown. It is null until the first batch arrives and is
     * passed to each status request.
     */
    private Long chatOrdinal = null;
    /**
     * Created by showChat; while it is null, updateChat ignores incoming items.
     */
    private ChatFragment chatFragment = null;

    /**
     * Counts posted visit-ready notifications; sendNotification uses it to make every fourth
     * update alert again.
     */
    private int notificationCount = 0;

    /**
     * True from onResume's registerReceiver until onStop's unregister, so the receiver is never
     * unregistered twice.
     */
    private boolean audioReceiverRegistered = false;
    private AudioManager audioManager;
    /**
     * Two-tap cancel: the first tap sets this and relabels the button, and the second tap sends
     * the cancel. dispatchTouchEvent clears it on any touch outside the button.
     */
    private boolean confirmCancel = false;
    private NotificationManager notificationManager;
    private View providerDetailsView;
    /**
     * Set at the end of showChat; while true, the slideshow is not started and no new transfer
     * suggestion is shown.
     */
    private boolean showingChat = false;
    /**
     * Set when the assistant speaks while the transfer dialog is up; onDialogDismissed then opens
     * chat and clears it.
     */
    private boolean shouldShowChat = false;
    /**
     * True from a decline until the decline responder answers, so the polls in between do not
     * offer the transfer again.
     */
    private boolean declineSuggestedTransferPending = false;
    /**
     * Cleared when the member asks not to be asked again and never set back in this activity,
     * suppressing all later suggested-transfer dialogs.
     */
    private boolean suggestedTransferEnabled = true;

    /**
     * Builds the launch intent. providerInfo must not be null, or onCreate throws
     * IllegalArgumentException; onCreate reads all three extras back.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo,
                                    ProviderInfo providerInfo, boolean showWaitingRoomVideo){
        Intent intent = new Intent(context, WaitingRoomActivity.class);

        intent.putExtra(EXTRA_ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(EXTRA_PROVIDER_INFO, providerInfo);
        intent.putExtra(EXTRA_SHOW_WAITING_ROOM_VIDEO, showWaitingRoomVideo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(LOG_TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_waiting_room);


        Application object = getApplication();
        if (object instanceof MyApplication) {
            app = (MyApplication) object;
        } else {
            app = null;
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Created on the main thread in onCreate, so handleMessage runs there and the timer's
        // messages become fragment transactions on the UI thread. The application is given the
        // same handler.
        message_handler = new WaitingRoomActivity.MessageHandler(this);
        app.setHandler(message_handler);

        Intent intent = getIntent();
        engagementInfo = intent.getParcelableExtra(EXTRA_ENGAGEMENT_INFO);
        providerInfo = intent.getParcelableExtra(EXTRA_PROVIDER_INFO);
        showWaitingRoomVideo = intent.getBooleanExtra(EXTRA_SHOW_WAITING_ROOM_VIDEO, true);
        // Provider details cannot be shown without this data, so a missing extra stops creation at
        // once.
        if (providerInfo == null) {
            throw new IllegalArgumentException("providerinfo is null");
        }
        TextView message = (TextView) findViewById(R.id.message);
        if (message != null) {
            message.setText(getString(R.string.contacting_provider_placeholder));
        }

        // Audio is configured before the video is prepared, so playback starts on the music stream
        // at half volume with the speaker on.
        setupAudioForWaitingRoomVideo();
        setupWaitingRoomVideo();

        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            btnEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmCancelButton();
                }
            });
        }
        // Polling starts at once: the first status request is posted with zero delay, then one
        // follows every five seconds.
        startEngagementTimer(statusUpdateInterval);

        providerDetailsView = findViewById(R.id.provider_details_expanded_layout);

        // The wrapper around the provider photo toggles the expanded panel and is also the area
        // handleProviderDetailsVisibility treats as inside.
        viewProviderDetails = findViewById(R.id.provider_details_image_wrapper);

        viewProviderDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandCollapseView();
            }
        });

        // This runs before animationDuration is read below, so the initial collapse uses the
        // field's default of 0 ms.
        hideDetailsView();

        if(providerInfo != null ) {
            ImageView imageView = (ImageView) findViewById(R.id.provider_details_image);
            ImageUtils.loadImageIntoImageView(providerInfo.getProviderImageURL(), imageView, R.drawable.img_provider_photo_placeholder);
            loadDetailsView(providerInfo);
        }

        // The framework's standard long animation time, passed to ViewUtils.animateView for every
        // expand and collapse of the details panel.
        animationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    /**
     * Only GONE counts as collapsed; any other visibility, including INVISIBLE, leads to a
     * collapse.
     */
    private void expandCollapseView() {
        if(providerDetailsView.getVisibility() == View.GONE){
            showDetailsView();
        }else{
            hideDetailsView();
        }
    }

    /**
     * Fills the expanded details panel. Each section with no data hides its value, label and
     * divider, so no empty rows are left between sections.
     */
    private void loadDetailsView(ProviderInfo providerInfo) {
        TextView languagesTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_languages);
        TextView educationTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_education);
        TextView yearsExperienceTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_yearsExperience);
        View certificationsSection = providerDetailsView.findViewById(R.id.provider_details_certifications_section);
        TextView certificationsTextView = (TextView) providerDetailsView.findViewById(R.id.provider_details_certifications);

        // The rating bar, its title and its divider are only made visible when the installation
        // configuration turns ratings on; the bar uses a 5-star scale.
        if (showProviderRatings()) {
            RatingBar ratingBar = (RatingBar) providerDetailsView.findViewById(R.id.provider_details_ratingBar);
            ratingBar.setNumStars(5);
            ratingBar.setRating(providerInfo.getRating());
            ratingBar.setVisibility(View.VISIBLE);

            View ratingsTitleText = providerDetailsView.findViewById(R.id.provider_details_star_rating);
            ratingsTitleText.setVisibility(View.VISIBLE);

            View dividerView = providerDetailsView.findViewById(R.id.provider_details_text_greeting_divider);
            dividerView.setVisibility(View.VISIBLE);
        }

        if (providerInfo.getLanguages() != null && providerInfo.getLanguages().length > 0) {
            // Joins display names with the delimiter resource plus a space. With a comma
            // delimiter, English, Spanish and French become "English, Spanish, French"; a single
            // language gets no delimiter.
            StringBuilder stringBuilder = new StringBuilder();
            String delimiter = getString(R.string.format_list_delimiter);
            Language[] languages = providerInfo.getLanguages();
            stringBuilder.append(languages[0].getDisplayName());
            for (int i = 1; i < languages.length; i++) {
                stringBuilder.append(delimiter);
                stringBuilder.append(" ");
                stringBuilder.append(languages[i].getDisplayName());
            }
            languagesTextView.setText(stringBuilder.toString());
        } else {
            //Hide the languages fields if no language is set
            languagesTextView.setVisibility(View.GONE);
            View languagesLabelView = providerDetailsView.findViewById(R.id.provider_details_languages_label);
            languagesLabelView.setVisibility(View.GONE);
            View languagesDividerView = providerDetailsView.findViewById(R.id.provider_details_languages_divider);
            languagesDividerView.setVisibility(View.GONE);
        }

        //Provider Education
        if (providerInfo.getEducation() != null) {
            // getGradYear is passed to Date as milliseconds. With a graduation date in year Y and
            // a current year of Y+12, yearsExperience is 12; only calendar years are compared, and
            // months are ignored.
            if (providerInfo.getEducation().getGradYear() != null) {
                Date graduationDate = new Date(providerInfo.getEducation().getGradYear());
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    String educationFormat = getString(R.string.providerDetails_details_value_education);
                    educationTextView.setText(Utils.formatMessage(getApplicationContext(), educationFormat, providerInfo.getEducation().getSchoolName(), graduationDate));
                } else {
                    educationTextView.setVisibility(View.GONE);
                    View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }

                String yearsExperienceFormat = getString(R.string.providerDetails_details_value_yearsExperience);
                Calendar graduationCal = Calendar.getInstance();
                graduationCal.setTime(graduationDate);
                int graduationYear = graduationCal.get(Calendar.YEAR);
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                int yearsExperience = currentYear - graduationYear;
                yearsExperienceTextView.setText(Utils.formatMessage(getApplicationContext(), yearsExperienceFormat, yearsExperience));
            }else {
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    educationTextView.setText(providerInfo.getEducation().getSchoolName());
                } else {
                    educationTextView.setVisibility(View.GONE);
                    View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }

                yearsExperienceTextView.setVisibility(View.GONE);
                View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
                yearsExperienceLabelView.setVisibility(View.GONE);
            }
        }else{
            educationTextView.setVisibility(View.GONE);
            View educationLabelView = providerDetailsView.findViewById(R.id.provider_details_education_label);
            educationLabelView.setVisibility(View.GONE);
            View educationDividerView = providerDetailsView.findViewById(R.id.provider_details_education_divider);
            educationDividerView.setVisibility(View.GONE);

            yearsExperienceTextView.setVisibility(View.GONE);
            View yearsExperienceLabelView = providerDetailsView.findViewById(R.id.provider_details_yearsExperience_label);
            yearsExperienceLabelView.setVisibility(View.GONE);
        }

        //Hide the Board Certified section if no certificate present
        if(providerInfo.getBoardCertificates() != null && providerInfo.getBoardCertificates().length > 0){
            certificationsSection.setVisibility(View.VISIBLE);
            // Certificates are joined with a literal comma and space, not with the delimiter
            // resource used for languages.
            certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
        }else{
            certificationsSection.setVisibility(View.GONE);
        }
    }


	/**
    * Animation Duration in ms (Just using android standard long duration animation)
    */
	private int animationDuration;

	/**
    * The View wrapping the provider image; clicking it toggles the details view
    */
	private View viewProviderDetails;

	/**
	 * Brings the arrow and the panel in front of overlapping siblings before animating, so the
	 * expanded panel draws over them.
	 */
	private void showDetailsView(){
        if(providerDetailsView != null){
            View upArrowLayout = providerDetailsView.findViewById(R.id.provider_detail_arrow_layout);
            upArrowLayout.bringToFront();
            providerDetailsView.bringToFront();
            providerDetailsView.invalidate();
            ViewUtils.animateView(providerDetailsView, View.VISIBLE, animationDuration);
        }
    }

    private void hideDetailsView(){
        if(providerDetailsView != null){
            ViewUtils.animateView(providerDetailsView, View.GONE, animationDuration);
        }
    }

    /**
     * Reads the flag from the shared MemberAppData installation configuration;
     * updateProviderRatings repeats the same check for transfer targets.
     */
    private boolean showProviderRatings(){
        InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        return installationConfiguration.isShowProviderRatings();
    }

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume called");
        super.onResume();
        // Registers the headset receiver each time the activity comes to the front, pairing with
        // the unregister in onStop. It also cancels any visit-ready notification, because the
        // member is now looking at the screen.
        audioReceiverRegistered = true;
        registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // Retries the video console launch that was deferred to a notification while the app was
        // in the background.
        if (vidyoInfo != null)
            startVideoConsole(vidyoInfo);
    }

    /**
     * Touches at or above the cancel button's bottom edge and right of its left edge keep an armed
     * cancel; anything else disarms it and restores the label. For a button at x=100, y=500 and 80
     * px high, a touch at (150, 560) keeps it armed, while (150, 620) or (50, 560) resets it. The
     * event always continues to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            int[] pos = new int[2];
            btnEnd.getLocationOnScreen(pos);
            if (ev.getY() <= (pos[1] + btnEnd.getHeight()) && ev.getX() > pos[0]) {
                //do nothing
            } else {
                confirmCancel = false;
                btnEnd.setText(R.string.misc_cancel);
            }
        }

        // Runs for each touch before the view hierarchy sees it, so outside taps collapse the
        // details even when a child view consumes them.
        handleProviderDetailsVisibility(ev);

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Collapses the details panel on ACTION_DOWN only when the touch lies outside both the
     * provider photo and the expanded panel, comparing raw screen coordinates against global
     * visible rectangles. Taps on the photo are left to its click listener, which toggles the
     * panel.
     */
    private void handleProviderDetailsVisibility(MotionEvent ev) {
        Rect viewRect = new Rect();
        viewProviderDetails.getGlobalVisibleRect(viewRect);

        //If the touch area isn't on the View that shows the provider picture
        if(!viewRect.contains((int) ev.getRawX(), (int)ev.getRawY())){
            //Check if the touch area is within the expanded provider picture layout
            providerDetailsView.getGlobalVisibleRect(viewRect);
            if(!viewRect.contains((int) ev.getRawX(), (int)ev.getRawY())){
                //Hide the provider picture layout
                if(ev.getAction() == MotionEvent.ACTION_DOWN){
                    hideDetailsView();
                }
            }
        }
    }

    @Override
    public void onStart() {
        LogUtil.d(LOG_TAG, "onStart called");
        super.onStart();

        // Suppression stays on from onStart until onStop turns it off, covering the time this
        // screen is visible.
        app.setSuppressNotifications(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called");
        // Restores normal audio mode and drops the AudioManager reference only when onResume
        // registered the receiver, keeping register and unregister paired.
        if (audioReceiverRegistered) {
            unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }
        app.setSuppressNotifications(false);
    }

    @Override
    protected void onDestroy() {
        killEngagementTimer();
        // The handler is static, so a newer instance may already own it. Only the owning instance
        // clears pending messages and the back-reference, so a newer instance's handler is left
        // untouched.
        if (message_handler instanceof MessageHandler && ((MessageHandler) message_handler).activity == this) {
            message_handler.removeCallbacksAndMessages(null);
            ((MessageHandler) message_handler).activity = null;
        }
        super.onDestroy();
    }

    /**
     * On headset plug changes, unmutes the microphone and routes audio to the speakerphone when
     * the state extra is 0 (unplugged), and away from it otherwise.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                audioManager.setMicrophoneMute(false);
                if (intent.getIntExtra("state", 0) == 0) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc;

        // Only the first back-press event is intercepted, and super is not called for it, so
        // default back handling does not start; repeated events go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            rc = false; // user cannot exit, swallow keystroke
        } else rc = super.onKeyDown(keyCode, event);

        return rc;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the soft keyboard whenever a configuration change is delivered to this activity.
        Utils.hideKeyboard(this, null);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    /**
     * The base-class timeout hook is overridden with no body, so no timeout handling runs on this
     * screen.
     */
    @Override
    protected void handleTimeout() { }


    /**
     * Plays the bundled raw video when requested. It falls back to the slideshow when the flag is
     * false, when the URI cannot be set or when playback errors, and also switches to the
     * slideshow after the video completes.
     */
    private void setupWaitingRoomVideo() {
        if (!showWaitingRoomVideo) {
            playSlideshow();
            return;
        }

        videoview = (VideoView) findViewById(R.id.video_view);

        try {
            // Addresses the raw resource through an android.resource URI built from the package
            // name and the resource id.
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mobile_waiting_room);
            videoview.setVideoURI(video);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Cannot play the video");
            videoview.setVisibility(View.GONE);
            playSlideshow();
            return;
        }

        // Keeps the video surface below the window, so views and dialogs drawn over it stay
        // visible.
        videoview.setZOrderOnTop(false);
        videoview.requestFocus();

        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                videoview.start();
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                videoview.setZOrderOnTop(false);
                videoview.stopPlayback();
                videoview.setVisibility(View.GONE);
                playSlideshow();
                return true;
            }
        });

        videoview.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        LogUtil.d(LOG_TAG, "Video has completed");
                        videoview.setZOrderOnTop(false);
                        videoview.stopPlayback();
                        videoview.setVisibility(View.GONE);
                        // Records on this activity's intent that the video has played, so code
                        // that reads the extra from this intent afterwards sees false.
                        getIntent().putExtra(EXTRA_SHOW_WAITING_ROOM_VIDEO, false);
                        playSlideshow();
                    }
                });
    }

    /**
     * A static nested handler holding the activity in a plain field that onDestroy clears, so no
     * message reaches a destroyed instance.
     */
    private static final class MessageHandler extends Handler {

        WaitingRoomActivity activity;

        public MessageHandler(WaitingRoomActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ignores messages after onDestroy has cleared the activity or once finish() has been
            // called; GET_ENGAGEMENT_STATUS is the only code acted on.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    // 3: refresh the engagement status
                    case MyApplication.GET_ENGAGEMENT_STATUS:
                        activity.requestEngagementStatus();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each poll adds a fresh headless responder with the current engagement and chat ordinal. The
     * previous responder with the same tag is removed in the same transaction, so at most one
     * stays attached. commitAllowingStateLoss lets a poll commit even after state has been saved.
     */
    private void requestEngagementStatus() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            //Get rid of any older responder fragments (just in case)
            Fragment oldResponder = fm.findFragmentByTag("EngagementStatusResponderFragment");
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }
            EngagementStatusResponderFragment responder = EngagementStatusResponderFragment.newInstance(engagementInfo, chatOrdinal);
            ft.add(responder, "EngagementStatusResponderFragment");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing once chat is showing; otherwise it hides the video area, shows the spinner
     * layout and starts the cross-fade at a random slide.
     */
    private void playSlideshow() {
        if (!showingChat) {
            setVisibility(R.id.video_layout, View.GONE);
            setVisibility(R.id.spinner_layout, View.VISIBLE);

            ImageView waitingRoomSlide1 = (ImageView) findViewById(R.id.waiting_room_slide_1);
            ImageView waitingRoomSlide2 = (ImageView) findViewById(R.id.waiting_room_slide_2);
            ImageView background1 = (ImageView) findViewById(R.id.waiting_room_background_1);
            ImageView background2 = (ImageView) findViewById(R.id.waiting_room_background_2);
            videoview = null;

            // images and backgrounds are parallel arrays: the same index picks a foreground slide
            // and its matching background, so both must keep the same length and order.
            int[] images = new int[]{R.drawable.waiting_room_image_01, R.drawable.waiting_room_image_02, R.drawable.waiting_room_image_03,
                    R.drawable.waiting_room_image_04, R.drawable.waiting_room_image_05, R.drawable.waiting_room_image_06,
                    R.drawable.waiting_room_image_07, R.drawable.waiting_room_image_08, R.drawable.waiting_room_image_09,
                    R.drawable.waiting_room_image_10, R.drawable.waiting_room_image_11, R.drawable.waiting_room_image_12,
                    R.drawable.waiting_room_image_13, R.drawable.waiting_room_image_14, R.drawable.waiting_room_image_15,
                    R.drawable.waiting_room_image_16, R.drawable.waiting_room_image_17, R.drawable.waiting_room_image_18,
                    R.drawable.waiting_room_image_19, R.drawable.waiting_room_image_20
            };

            int[] backgrounds = new int[]{R.drawable.bg_waiting_room_image_01, R.drawable.bg_waiting_room_image_02, R.drawable.bg_waiting_room_image_03,
                    R.drawable.bg_waiting_room_image_04, R.drawable.bg_waiting_room_image_05, R.drawable.bg_waiting_room_image_06,
                    R.drawable.bg_waiting_room_image_07, R.drawable.bg_waiting_room_image_08, R.drawable.bg_waiting_room_image_09,
                    R.drawable.bg_waiting_room_image_10, R.drawable.bg_waiting_room_image_11, R.drawable.bg_waiting_room_image_12,
                    R.drawable.bg_waiting_room_image_13, R.drawable.bg_waiting_room_image_14, R.drawable.bg_waiting_room_image_15,
                    R.drawable.bg_waiting_room_image_16, R.drawable.bg_waiting_room_image_17, R.drawable.bg_waiting_room_image_18,
                    R.drawable.bg_waiting_room_image_19, R.drawable.bg_waiting_room_image_20
            };

            // The starting slide is picked at random from 0 to 19, so different visits open on
            // different slides.
            int startingIndex = new Random().nextInt(images.length);

            animateSlideshow(waitingRoomSlide1, waitingRoomSlide2, background1, background2, images, backgrounds, startingIndex, START_SLIDESHOW_DELAY);
            System.gc();
        }
    }

    /**
     * Fades imageView1 out and imageView2 in with the slide at imageIndex, and the two backgrounds
     * likewise, after delay ms. When the fade-in ends, it calls itself with the views swapped and
     * the next index, so the two pairs take turns. Starting at 18, the sequence is 18, 19, 0, 1,
     * each after 10 seconds.
     */
    private void animateSlideshow(final ImageView imageView1, final ImageView imageView2, final ImageView backgroundView1, final ImageView backgroundView2,
                                  final int[] images, final int[] backgrounds, final int imageIndex, long delay) {

        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
        animation1.setStartOffset(delay);
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
        animation2.setStartOffset(delay);

        Animation animationB1 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_out);
        animationB1.setStartOffset(delay);
        Animation animationB2 = AnimationUtils.loadAnimation(this, R.anim.slideshow_fade_in);
        animationB2.setStartOffset(delay);

        imageView2.setVisibility(View.INVISIBLE);
        imageView2.setImageResource(images[imageIndex]);
        imageView2.setAnimation(animation2);
        imageView1.setAnimation(animation1);

        backgroundView2.setAnimation(animationB2);
        backgroundView2.setImageResource(backgrounds[imageIndex]);
        backgroundView1.setAnimation(animationB1);

        // Only the foreground fade-in carries a listener, so it alone drives the loop; the other
        // three animations just run alongside it.
        animation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //Nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int newImageIndex = imageIndex + 1;
                // Wraps after the last slide: index 19 plus 1 becomes 0.
                if (newImageIndex >= images.length) {
                    newImageIndex = 0;
                }
                animateSlideshow(imageView2, imageView1, backgroundView2, backgroundView1, images, backgrounds, newImageIndex, NORMAL_SLIDESHOW_DELAY);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Nothing to do
            }
        });
    }

    /**
     * Fires first with zero delay and then every interval ms on the Timer's own thread. It only
     * posts a message and leaves the fragment work to the main-thread handler.
     */
    private void startEngagementTimer(long interval) {
        engagementTimer = new Timer();
        engagementTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 3: refresh the engagement status
                message_handler.sendEmptyMessage(MyApplication.GET_ENGAGEMENT_STATUS);
            }
        }, 0, interval);
    }

    /**
     * cancel stops future runs and purge drops the cancelled task. Setting the field to null lets
     * kills and restarts be called repeatedly in any order.
     */
    private void killEngagementTimer() {
        if (engagementTimer != null) {
            engagementTimer.cancel();
            engagementTimer.purge();
            engagementTimer = null;
        }
    }

    /**
     * Used by showChat to move polling to the chat interval.
     */
    private void restartEngagementTimer(long interval) {
        killEngagementTimer();
        startEngagementTimer(interval);
    }

    /**
     * Stops polling and closes the activity without starting another screen; it is reached from
     * member cancel and from the forced-disconnect dialog.
     */
    private void finishVideoEngagement() {
        LogUtil.d(LOG_TAG, "finishVideoEngagement.");
        killEngagementTimer();
        finish();
    }

    /**
     * Opens VisitEndedActivity with engagementInfo as updated by onEngagementStatus, which carries
     * the end reason and any decline comments, then closes the waiting room.
     */
    private void gotoProviderGone() {
        killEngagementTimer();
        Intent intent = VisitEndedActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stops chat from opening later, halts the video, logs the decline-and-transfer event, removes
     * any transfer dialog and stops polling. It then starts ProviderTransferredActivity for a
     * result; this activity stays open until onActivityResult finishes it.
     */
    private void gotoProviderTransferred() {
        shouldShowChat = false;

        if (videoview != null) {
            videoview.stopPlayback();
        }
        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null && engagementInfo != null){
            eventTracker.trackDeclineAndTransfer();
        }

        dismissTransferDialog();
        killEngagementTimer();
        Intent intent = ProviderTransferredActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_TRANSFER) {
            // The launch-activity result carries an intent to launch next. Any result for this request
            // finishes the waiting room.
            if (resultCode == ProviderTransferredActivity.RESULT_CODE_LAUNCH_ACTIVITY && intent != null) {
                startActivity(intent);
            }
            finish();
        }
    }

    private void updateChat(EngagementStatus status) {
        updateChat(status.getChatItems());
    }

    /**
     * Adds chat items only when they are newer than what is shown, treating the last item as the
     * newest, so items must arrive in ascending ordinal order. With chatOrdinal 7, a list ending
     * at ordinal 9 is added and 9 stored; a list ending at 7 is dropped. Adding new items also
     * collapses the provider details panel.
     */
    private void updateChat(List<ChatItem> chatItems) {
        if (chatItems != null && !chatItems.isEmpty() && chatFragment != null) {
            LogUtil.d(LOG_TAG, "chat - updating items");
            long newOrdinal = chatItems.get(chatItems.size() - 1).getOrdinal();
            LogUtil.d(LOG_TAG, "chat - ordinal = ");
            if (chatOrdinal == null || newOrdinal > chatOrdinal) {
                chatOrdinal = newOrdinal;
                chatFragment.addChatItems(chatItems);

                //If the provider information View is shown
                if(providerDetailsView != null && providerDetailsView.getVisibility() == View.VISIBLE && viewProviderDetails != null){
                    hideDetailsView();
                }
            }
        }
    }

    /**
     * Does nothing when the status has no queue count. A count of 0 shows the contacting message,
     * 1 uses the singular wording and larger counts the plural; the fee line depends on whether
     * the engagement is zero-cost.
     */
    private void updateWaitingRoomMessages(EngagementStatus status) {
        if (status.getPatientsAheadOfYou() != null) {
            Provider provider = engagementInfo.getProvider();
            TextView message = (TextView) findViewById(R.id.message);
            TextView justRelaxAndFees = (TextView) findViewById(R.id.just_relax_and_fees);
            String providerNameSpecialty = getString(R.string.providerDetails_waiting_room_text, provider.getFirstName(), provider.getLastName(), provider.getSpecialty());

            if (message != null && justRelaxAndFees != null) {
                if (status.getPatientsAheadOfYou() == 0) {
                    message.setText(Utils.formatMessage(this, getString(R.string.contacting_provider), providerNameSpecialty));
                } else if (status.getPatientsAheadOfYou() == 1) {
                    message.setText(Utils.formatMessage(this, getString(R.string.contact_provider_waiting_one), status.getPatientsAheadOfYou(), providerNameSpecialty));
                } else {
                    message.setText(Utils.formatMessage(this, getString(R.string.contact_provider_waiting_many), status.getPatientsAheadOfYou(), providerNameSpecialty));
                }
            }
            if (justRelaxAndFees != null) {
                if (engagementInfo.isZeroCostEngagement()) {
                    justRelaxAndFees.setText(getString(R.string.be_patient2));
                } else {
                    justRelaxAndFees.setText(getString(R.string.be_patient2_with_fees));
                }
            }
        }
    }


    /**
     * appInBackground is inherited. While in the background, this posts a notification that opens
     * StartActivity instead of launching; vidyoInfo stays set, so onResume calls this again. In
     * the foreground, it starts VideoConsoleActivity and finishes, and onDestroy then stops
     * polling.
     */
    private void startVideoConsole(VidyoInfo vidyoInfo) {
        if (appInBackground) {
            Intent resultIntent = new Intent(this, StartActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            String message = getString(R.string.push_notification_visit_ready);
            // FLAG_UPDATE_CURRENT makes repeated polls reuse the one PendingIntent for request
            // code 0 and refresh its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            sendNotification(message, resultPendingIntent);
        } else {
            Intent intent = VideoConsoleActivity.makeIntent(this, engagementInfo, vidyoInfo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Replaces the fee line once the member has joined the waiting queue;
     * updateWaitingRoomMessages later rewrites the same view whenever a queue count arrives.
     */
    private void switchToWaitingRoom() {
        LogUtil.d(LOG_TAG, "Added to waiting room");
        TextView message = (TextView) findViewById(R.id.just_relax_and_fees);
        if (message != null) {
            if (engagementInfo.isZeroCostEngagement()) {
                message.setText(R.string.be_there_shortly);
            } else {
                message.setText(R.string.be_there_shortly_with_fees);
            }
        }
    }

    /**
     * The first tap arms the cancel and relabels the button. The second tap sends the cancel and
     * disables the button so it cannot be sent twice; the result arrives in onCancelEngagement.
     */
    private void confirmCancelButton() {
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            if (confirmCancel) {
                sendCancelEngagement();
                btnEnd.setEnabled(false);
            } else {
                confirmCancel = true;
                btnEnd.setText(R.string.confirm_cancel);
            }
        }
    }

    /**
     * Logs the suggestion, adds the transfer dialog under its TAG, where getTransferDialogFragment
     * finds it, and may fetch the target's ratings. originalTransferToProviderName is null for a
     * first suggestion and set when a new target replaces an unavailable one.
     */
    private void showTransferDialog(Provider transferToProvider, boolean eligibleForQuickTransfer, String originalTransferToProviderName) {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null && engagementInfo != null){
            eventTracker.trackAutoTransferSuggested();
        }

        ProviderAutoTransferFragment fragment = ProviderAutoTransferFragment.newInstance(engagementInfo.getProvider(), transferToProvider, eligibleForQuickTransfer, originalTransferToProviderName);
        getSupportFragmentManager().beginTransaction().add(fragment, ProviderAutoTransferFragment.TAG).commitAllowingStateLoss();

        updateProviderRatings(transferToProvider);
    }

    private void updateProviderRatings(Provider transferToProvider) {
        InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        boolean showProviderRatings = installationConfiguration.isShowProviderRatings();
        if (showProviderRatings) {
            updateProviderInfo(transferToProvider);
        }
    }

    /**
     * Adds a ProviderInfoResponderFragment for the transfer target; its result reaches
     * onProviderInfoUpdated, which passes it to the dialog only if the dialog is still attached.
     */
    private void updateProviderInfo(Provider transferToProvider) {
        FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ProviderInfoResponderFragment responder = ProviderInfoResponderFragment.newInstance(transferToProvider, false, "", false);
        ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerinfo) {
        ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
        if (transferDialogFragment != null) {
            transferDialogFragment.setTransferToProviderInfo(providerinfo);
        }
    }

    @Nullable
    private ProviderAutoTransferFragment getTransferDialogFragment() {
        return (ProviderAutoTransferFragment) getSupportFragmentManager().findFragmentByTag(ProviderAutoTransferFragment.TAG);
    }

    /**
     * The dialog counts as shown whenever a fragment is attached under its tag, whether or not it
     * is visible yet.
     */
    private boolean isTransferDialogShown()  {
        return getTransferDialogFragment() != null;
    }

    private void dismissTransferDialog() {
        ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
        if (transferDialogFragment != null) {
            transferDialogFragment.dismiss();
        }
    }

    @Override
    public void onTransferAccepted(Provider provider, boolean eligibleForQuickTransfer) {
        // The chosen target is stored before the server is asked, so onProviderUnavailable can
        // name it if the transfer cannot go ahead. The CancelBeforeTransfer responder then reports
        // success, unavailability or failure.
        engagementInfo.setTransferToProvider(provider);
        engagementInfo.setQuickTransfer(eligibleForQuickTransfer);

        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null && engagementInfo != null){
            eventTracker.trackAutoTransferAccepted();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelBeforeTransferResponderFragment responder = CancelBeforeTransferResponderFragment.newInstance(engagementInfo);
        ft.add(responder, CancelBeforeTransferResponderFragment.TAG);
        ft.commit();
    }

    @Override
    public void onTransferSuccess() {
        gotoProviderTransferred();
        
        // The new TransferToProvider was set after transfer accepted, as this was the 
        // provider we attempted to transfer to and was confirmed to be available
    }

    @Override
    public void onProviderUnavailable(CancelBeforeTransferResponse response) {
        // If the server offers another available provider, the open dialog is updated or a new one
        // opens naming the original choice. Otherwise the dialog closes and an alert names the
        // provider that became unavailable. The original name comes from the target stored in
        // onTransferAccepted.
        Provider transferToProvider = response.getTransferToProvider();
        String originalTransferToProviderName = engagementInfo.getTransferToProvider().getFullName();
        if (response.isProviderAvailable() && transferToProvider != null) {
            ProviderAutoTransferFragment transferDialogFragment = getTransferDialogFragment();
            boolean eligibleForQuickTransfer = response.isEligibleForQuickTransfer();
            if (transferDialogFragment == null) {
                showTransferDialog(transferToProvider, eligibleForQuickTransfer, originalTransferToProviderName);
            } else {
                transferDialogFragment.setNewTransferToProvider(transferToProvider, eligibleForQuickTransfer);
                updateProviderRatings(transferToProvider);
            }
        } else {
            dismissTransferDialog();
            String dialogText = getString(R.string.provider_transfer_original_unavailable, originalTransferToProviderName);
            CustomAlertDialogFragment.showSimpleDialog(this, AUTO_TRANSFER_PROVIDER_UNAVAILABLE, dialogText);
        }
    }

    @Override
    public void onTransferFailed(int code) {
        // Any failure code closes the dialog and shows the same generic alert; the code itself is
        // only logged.
        dismissTransferDialog();

        CustomAlertDialogFragment.showSimpleDialog(this, AUTO_TRANSFER_FAILED, R.string.provider_transfer_failed);

        LogUtil.w(LOG_TAG, "CancelBeforeTransfer failed with result code " + code);
    }

    @Override
    public void onTransferDeclined() {
        // Sends a plain decline and holds off new suggestions until
        // onDeclineSuggestedTransferResponded clears the pending flag.
        DeclineSuggestedTransferResponderFragment fragment = DeclineSuggestedTransferResponderFragment.newInstance(engagementInfo, false);
        getSupportFragmentManager().beginTransaction().add(fragment, DeclineSuggestedTransferResponderFragment.TAG).commit();

        declineSuggestedTransferPending = true;
    }

    @Override
    public void onTransferStopAsking() {
        // Sends the decline with the stop-asking flag set to true, and switches off suggestions
        // locally at once without waiting for the reply.
        DeclineSuggestedTransferResponderFragment fragment = DeclineSuggestedTransferResponderFragment.newInstance(engagementInfo, true);
        getSupportFragmentManager().beginTransaction().add(fragment, DeclineSuggestedTransferResponderFragment.TAG).commit();

        suggestedTransferEnabled = false;
    }

    @Override
    public void onDeclineSuggestedTransferResponded() {
        declineSuggestedTransferPending = false;
    }

    @Override
    public void onDialogDismissed() {
        // Opens the chat that was deferred because the assistant spoke while the transfer dialog
        // was up.
        if (shouldShowChat) {
            showChat();
            shouldShowChat = false;
        }
    }

    /**
     * Swaps the waiting media for chat: hides the video and spinner, stops any video, replaces the
     * background with a static image, collapses the details, adds a new ChatFragment and restarts
     * polling. showingChat is set last; onEngagementStatus checks it so this does not run twice.
     */
    private void showChat() {
        setVisibility(R.id.video_layout, View.GONE);
        setVisibility(R.id.spinner_layout, View.GONE);
        setVisibility(R.id.waiting_room_header_divider, View.GONE);

        if (videoview != null) {
            videoview.setZOrderOnTop(false);
            videoview.stopPlayback();
            videoview.setVisibility(View.GONE);
        }
        videoview = null;

        ImageView background1 = (ImageView) findViewById(R.id.waiting_room_background_1);
        ImageView background2 = (ImageView) findViewById(R.id.waiting_room_background_2);
        if (background1 != null && background2 != null) {
            background1.clearAnimation();
            background2.clearAnimation();
            background1.setImageResource(R.drawable.img_app_background);
            background1.setVisibility(View.VISIBLE);
            background2.setVisibility(View.GONE);
        }
        
        hideDetailsView();

        setVisibility(R.id.waiting_room_progress_bar, View.VISIBLE);
        setVisibility(R.id.chat_layout, View.VISIBLE);

        // Show the chat fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        chatFragment = ChatFragment.newInstance();
        ft.add(R.id.chat_layout, chatFragment, CHAT_FRAGMENT_TAG);
        ft.commitAllowingStateLoss();

        restartEngagementTimer(statusUpdateIntervalChat);

        showingChat = true;
        LogUtil.d(LOG_TAG, "showing chat");
    }

    @Override
    public void onChatItemAdded(List<ChatItem> chatItems) {
        updateChat(chatItems);
    }

    /**
     * Adds the cancel responder; it reports through onCancelEngagement, which closes the activity
     * whatever value it passes.
     */
    private void sendCancelEngagement() {
        LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
        ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Handles each poll in a fixed order: end of engagement, waiting-room entry, transfer
     * suggestion, assistant chat, queue messages, chat items, then video start. A failed status is
     * only logged, and the next poll tries again. The method does not return after handling an
     * end, so the later steps still read the same status.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public void onEngagementStatus(final EngagementStatus status) {
        if (!status.isSuccessful()) {
            LogUtil.w(LOG_TAG, "Engagement status update failed.");
        } else {
            if (status.isEngagementFinished()) {
                killEngagementTimer();

                LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());

                // Maps the server's end-reason string case-insensitively onto EndReason. Both
                // decline-and-transfer reasons also copy the transfer target and quick-transfer
                // flag. An unrecognised string is logged and treated as a provider decline.
                if (status.getEndReason().equalsIgnoreCase("provider_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER);
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                    engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER);
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                    engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());
                } else if (status.getEndReason().equalsIgnoreCase("provider_logout")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_LOGOUT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DISCONNECT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_bail")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_BAIL);
                } else if (status.getEndReason().equalsIgnoreCase("member_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
                } else if (status.getEndReason().equalsIgnoreCase("member_cancel")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_CANCEL);
                } else if (status.getEndReason().equalsIgnoreCase("provider_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_END);
                } else if (status.getEndReason().equalsIgnoreCase("waiting_room_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.WAITING_ROOM_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("engagement_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ENGAGEMENT_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("member_forced_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT);
                } else {
                    LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                }
                if (status.getDeclinedComments() != null) {
                    engagementInfo.setDeclinedComments(status.getDeclinedComments());
                }

                // A forced disconnect waits for the member to acknowledge a dialog before
                // finishing. Transfer reasons go to the transfer screen, and every other reason
                // goes to the visit-ended screen.
                if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT) {
                    CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            finishVideoEngagement();
                        }

                        @Override
                        public void onNegativeClick(int id) { }
                    };

                    CustomAlertDialogFragment.showSimpleDialog(this, FORCE_LOGOFF_DIALOG, R.string.console_member_disconnect_end, listener);

                } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER
                        || engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER){
                    gotoProviderTransferred();
                } else {
                    gotoProviderGone();
                }
            }

            if (status.isAddedToWaiting()) {
                LogUtil.d(LOG_TAG, "Got added to the waiting room.");
                switchToWaitingRoom();
            }

            // A suggestion is offered only when chat is not open, no dialog is attached, no
            // decline is awaiting its reply and the member has not opted out.
            if(status.isTransferSuggested() && !showingChat && !isTransferDialogShown() && !declineSuggestedTransferPending && suggestedTransferEnabled){
                showTransferDialog(status.getTransferToProvider(), status.isEligibleForQuickTransfer(), null);
            }

            // Chat opens once the assistant has spoken, but it waits for the transfer dialog to
            // close if one is attached.
            if (status.isAssistantHasSpoken() && !showingChat) {
                if (isTransferDialogShown()) {
                    shouldShowChat = true;
                } else {
                    showChat();
                }
            }

            updateWaitingRoomMessages(status);
            if (showingChat) {
                updateChat(status);
            }

            // Any status carrying vidyoInfo triggers the console launch; the field is stored
            // first, so onResume can retry if the app is in the background.
            if (status.getVidyoInfo() != null) {
                LogUtil.i(LOG_TAG, "Vidyo info received. Starting Video Console");
                vidyoInfo = status.getVidyoInfo();
                startVideoConsole(vidyoInfo);
            }
        }
    }

    /**
     * Reuses NOTIFICATION_ID, so each call replaces the previous notification. onlyAlertOnce is
     * false on counts 3, 7, 11 and so on: the first post alerts as a new notification, every
     * fourth update sounds again, and the others update silently.
     */
    private void sendNotification(String message, PendingIntent resultPendingIntent) {
        LogUtil.i(LOG_TAG, "Send notification");

        boolean onlyAlertOnce = (notificationCount % 4) != 3;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOnlyAlertOnce(onlyAlertOnce)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        notificationCount++;
    }

    @Override
    public void onCancelEngagement(boolean canceled) {
        // Closes the activity whatever value canceled carries.
        LogUtil.i(LOG_TAG, "Engagement canceled by member on server.");
        finishVideoEngagement();
    }

    @Override
    public EngagementInfo getEngagementInfo() {
        return engagementInfo;
    }

    @Override
    public Long getChatOrdinal() {
        return chatOrdinal;
    }

    /**
     * Volume keys control the music stream, which is set to half of its maximum, with normal mode
     * and the speakerphone on; a maximum of 15 gives 7 after integer division. The ringer mode is
     * changed only before Android N, or when Do Not Disturb policy access is granted, because on N
     * and later changing it out of Do Not Disturb without that access is refused.
     */
    private void setupAudioForWaitingRoomVideo() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        // Set the volume to half of maximum
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.isNotificationPolicyAccessGranted()){
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Sets visibility only when findViewById finds the view, so ids missing from the current
     * layout are skipped.
     */
    private void setVisibility(int resource, int visibility) {
        View view = findViewById(resource);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

}
