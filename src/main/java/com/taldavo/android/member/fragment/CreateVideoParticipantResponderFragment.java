package com.taldavo.android.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Creates a video participant for an invitation with the given email and name, using the anonymous
 * app credentials. The host Activity receives either the created participant or a parsed 400/403
 * error.
 */
public class CreateVideoParticipantResponderFragment extends
        RestClientResponderFragment {

    protected static final String LOG_TAG = CreateVideoParticipantResponderFragment.class.getName();

    // path to the vidyo participants resource
    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";
    /**
     * These are the permissions this request declares. onPermissionsDenied has a dialog for each
     * of them, and also for CALL_PHONE, which is not in this list.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * These are the field names in the POST body. EMAIL and NAME also serve as argument keys, so
     * renaming one changes both the argument key and the field sent.
     */
    private static final String ID = "id";
    private static final String EMAIL = "email";
    private static final String NAME = "name";

    /**
     * This is only an argument key, spelling included. newInstance and sendRequest must use the
     * same string to find the id.
     */
    private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnVideoParticipantCreatedListener {

        // called when the video participant has been successfully created
        public void onVideoParticipantCreated(VideoParticipant videoParticipant);

        // called when the error happens
        public void onVideoParticipantCreatedError(RestClientError restClientError);
    }

    // called when the host activity has been created
    public void onActivityCreated(Bundle savedInstanceState) {

        // propagate the event
        super.onActivityCreated(savedInstanceState);

        //ensure that the parent has implemented the OnVideoParticipantCreatedListener interface
        OnVideoParticipantCreatedListener listener = getListener();
    }

    // returns the host Activity as the OnVideoParticipantCreatedListener
    public OnVideoParticipantCreatedListener getListener() {

        // get the callback object
        OnVideoParticipantCreatedListener listener =
                (OnVideoParticipantCreatedListener)getActivity();

        // return it
        return listener;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // based on the response, handle as required
        if ((responseCode == 201) && (responseBody != null)) {

            // get a GSON instance
            Gson gson = new Gson();

            // bind the input JSON to a Java object
            LogUtil.i(getTag(),"Received video participant");
            // Only a 201 with a non-null body gets here. Other 2xx codes go to
            // handleRestClientError.
            VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(
                    responseBody, VideoParticipantWrapper.class);

            // callback the listener with the result
            getListener().onVideoParticipantCreated(videoParticipantWrapper.getVideoParticipant());

        } else if (responseCode == 400 || responseCode == 403) {

            // get a GSON instance
            Gson gson = new Gson();
            // bind the input JSON to a Java object
            RestClientError restClientError = gson.fromJson(responseBody, RestClientError.class);
            // Gson returns null for a null or empty body. Such a 400/403 therefore goes to the
            // generic handler instead of the listener.
            if (restClientError != null) {
                // callback the listener with the result
                getListener().onVideoParticipantCreatedError(restClientError);
            } else {
                handleRestClientError(responseCode, responseBody);
            }
        } else {

            // error occurred; report it
            handleRestClientError(responseCode, responseBody);
        }
    }

    // this helper method will actually send and construct the REST web service request to
    // create the video participant
    public void sendRequest() {


        // Assumes the arguments were set by newInstance. Without them, getString on a null Bundle
        // throws.
        Bundle args = getArguments();
        String videoInvitationId = args.getString(VIDEO_INIVITE_ID);
        String email = args.getString(EMAIL);
        String name = args.getString(NAME);

        // check for authentication credentials
        String user = getString(R.string.online_care_anon_user);
        // The anonymous credentials come from string resources, not from the member account, so a
        // guest can create a participant without signing in.
        String password = getString(R.string.online_care_anon_password);

        Bundle data = new Bundle();

        // With a null or empty invitation id, nothing is sent and no listener method is called, so
        // the caller gets no result at all.
        if (!TextUtils.isEmpty(videoInvitationId)) {
            data.putString(ID,videoInvitationId);
            // Email and name are copied as given and may be null.
            data.putString(EMAIL, email);
            data.putString(NAME,name);

            requestData(Utils.getOnlineCareBaseUrl(getActivity()), PARTICIPANT_PATH,
                    RestClientService.POST,
                    user, password,data);
        } else {
            LogUtil.i(LOG_TAG, "Request not sent, since video invitation id either null or empty");
        }
    }

    /**
     * Stores the invitation id, email and name as arguments so they survive the fragment being
     * recreated.
     */
    public static CreateVideoParticipantResponderFragment newInstance(String id,String email,String name) {

        // the fragment instance to return
        CreateVideoParticipantResponderFragment fragment = new CreateVideoParticipantResponderFragment();

        // set the arguments
        Bundle args = new Bundle();
        args.putString(VIDEO_INIVITE_ID, id);
        args.putString(EMAIL, email);
        args.putString(NAME, name);
        fragment.setArguments(args);

        // return it
        return fragment;
    }

    @Override
    protected String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsDenied(String permission) {
        // Check that the Activity is still valid
        final Activity activity = getActivity();
        // getString and the dialog need an attached Activity that is not finishing. Otherwise the
        // denial is silently ignored.
        if (activity != null && !activity.isFinishing()) {
            // Show a dialog explaining which permission is missing and give the user a shortcut to the permissions page in Settings
            String message = null;
            String title = null;
            // A permission matching none of these branches leaves message null, and no dialog is
            // shown.
            if (Manifest.permission.CAMERA.equals(permission)) {
                title = getString(R.string.camera_permission_denied_title);
                message = getString(R.string.camera_permission_denied_text);
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                title = getString(R.string.audio_permission_denied_title);
                message = getString(R.string.audio_permission_denied_text);
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission) || Manifest.permission.CALL_PHONE.equals(permission)) {
                title = getString(R.string.phone_permission_denied_title);
                message = getString(R.string.phone_permission_denied_text);
            }

            if (message != null) {
                // Create the dialog params object
                CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();

                builderParams.buildOneButtonDialog(message, R.string.permissions_settings_button, true);

                if (title != null) {
                    builderParams.setTitleText(title);
                }

                // Set up the dialog click listener
                CustomAlertDialogFragment.CustomAlertDialogListener customDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    public void onPositiveClick(int requestCode) {
                        // Send the user to the settings page for this application
                        try {
                            // A "package:" URI opens this app's own details page, where the user
                            // can grant the permission.
                            Uri packeageURI = Uri.parse("package:" + activity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packeageURI);
                            startActivity(intent);
                        } catch (ActivityNotFoundException anf) {
                            // If no activity handles the app details screen, the general
                            // application list is opened instead.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                        // Runs after either settings screen has been started, not after the user
                        // actually grants anything.
                        clearDeniedPermission();
                    }

                    public void onNegativeClick(int requestCode) {
                        // Close the dialog and do nothing
                    }
                };

                // show the dialog
                CustomAlertDialogFragment.showDialog(this,
                        "permissions_denied_dialog", builderParams, customDialogListener);
            }
        }
    }
}
