/*
 * Routes each launch by the host of the intent's data URI. A video-invite link keeps this screen
 * up while a headless responder fetches the participant. The responder's callback opens the video
 * console, or closes the screen with a toast on error. Any other launch records an appointment or
 * inbox link in the shared MemberAppData, registers for push messages and moves straight on to the
 * splash screen.
 */
package com.taldavo.android.member.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.participant.VideoConsoleActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.fragment.GetVideoParticipantResponderFragment;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The launcher. A link taldavomember://appointment?engagementId=ID or taldavomember://inbox is kept
 * as the launched URI type for the hand-off after sign-in; taldavomember://videoInvite?inviteId=ID
 * opens the guest console without signing in. Everything else goes to the splash screen.
 */
public class StartActivity extends AppCompatActivity implements
        GetVideoParticipantResponderFragment.OnVideoParticipantRetrievedListener {

    private static final String APPOINTMENT = "appointment";
    private static final String INBOX = "inbox";
    private static final String VIDEO_INVITE = "videoInvite";
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String INVITE_ID = "inviteId";
    private static final String VIDEO_PARTICIPANT_RESPONDER_TAG = "GetVideoParticipantResponder";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri link = getIntent().getData();
        // A launch with no data, such as one from the home screen, gives a null type. That matches
        // no branch below and leads straight to the splash screen.
        final String linkType = link == null ? null : link.getHost();
        if (VIDEO_INVITE.equals(linkType)) {
            // the guest is no member: the console only needs the device id loaded
            ((MyApplication) getApplication()).setDeviceId();
            setContentView(R.layout.start_appointment);
            // Runs only on a fresh start, so a recreation keeps the restored responder rather than
            // adding a second one.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(GetVideoParticipantResponderFragment.newInstance(link.getQueryParameter(INVITE_ID)),
                                VIDEO_PARTICIPANT_RESPONDER_TAG)
                        .commit();
            }
            // Returns without finishing: this screen stays up until the responder calls back.
            return;
        }

        if (APPOINTMENT.equals(linkType)) {
            final UriType uriType = new UriType(1);
            uriType.getParams().put(ENGAGEMENT_ID, link.getQueryParameter(ENGAGEMENT_ID));
            MemberAppData.getInstance().setLaunchedUriType(uriType);
        } else if (INBOX.equals(linkType)) {
            MemberAppData.getInstance().setLaunchedUriType(new UriType(2));
        }
        // The device's push token, which AfterLoginActivity hands to the member service.
        MemberAppData.getInstance().setGcmRegistrationId(
                GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_sender_id)));
        // With false, the splash screen shows the form only once the configuration has loaded.
        startActivity(SplashActivity.makeIntent(this, false));
        finish();
    }

    @Override
    public void onVideoParticipantRetrieved(final VideoParticipant videoParticipant) {
        startActivity(VideoConsoleActivity.makeIntent(this, videoParticipant));
        // Finishing means Back from the console does not return to this blank screen.
        finish();
    }

    @Override
    public void onVideoParticipantRetrievedError() {
        Toast.makeText(this, R.string.video_invite_error, Toast.LENGTH_LONG).show();
        // With no console to open, the screen closes itself after the toast.
        finish();
    }
}
