/*
 * Starts a video conference engagement by sending a PUT to the engagement's startEngagement path,
 * then turns the HTTP result into callbacks on the host activity. newInstance stores the
 * EngagementInfo and a progress-dialog flag in the fragment arguments, and onCreate reads the flag
 * back. sendRequest builds the request parameters from the stored EngagementInfo plus the app-wide
 * credentials and geocoded location. handleRestClientResult maps status codes and server error
 * reasons to OnStartVidyoEngagementListener calls, or to the inherited error handling. Camera,
 * audio and phone-state permissions are declared as required, and a denial shows a dialog that
 * leads to the app's settings.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Handles the Web request/response to start the Vidyo conference engagement.
 * <p/>
 * Activities and fragments implementing this fragment must implement {@link OnStartVidyoEngagementListener}
 */
public class StartVidyoEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * URL path pieces with the encrypted engagement id placed between them, so id abc gives
     * /restws/mem/entities/vidyoEngagement/abc/startEngagement.
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String START_ENGAGEMENT_PATH = "/startEngagement";
    /**
     * ENGAGEMENT_INFO and SHOW_PROGRESS_DIALOG are fragment argument keys; the other keys below
     * are parameter names written into the request bundle.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String INVITE_EMAILS = "inviteEmails";
    private static final String OTHER_PROVIDERS_AVAILABLE = "isOtherProvidersAvailable";
    private static final String FIRST_AVAIL_SEARCH_START_TM = "firstAvailSearchStartTm";
    private static final String FIRST_AVAIL_SEARCH_END_TM = "firstAvailSearchEndTm";
    private static final String FIRST_AVAIL_PROV_ASK_COUNT = "firstAvailProvAskCount";
    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";
    private static final String PROVIDER_ID = "providerId";

    /**
     * Returned to the base class by getRequiredPermissions; onPermissionsDenied has a title and
     * text for each of these.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    protected static final String LOG_TAG = StartVidyoEngagementResponderFragment.class.getName();

    // The activity using this fragment must implement this interface.
    OnStartVidyoEngagementListener listener;

    /**
     * Copied from the arguments in onCreate and returned by showProgressDialog(); stays false when
     * no arguments were set.
     */
    private boolean showProgressDialog;

    /**
     * Builds a new fragment instance.
     *
     * @param engagementInfo The engagement information to start
     * @param showProgressDialog Whether or not to show the progress dialog upon request
     * @return the new fragment instance
     */
    public static StartVidyoEngagementResponderFragment newInstance(final EngagementInfo engagementInfo,
                                                                    final boolean showProgressDialog) {
        final StartVidyoEngagementResponderFragment fragment = new StartVidyoEngagementResponderFragment();

        final Bundle args = new Bundle();
        // The EngagementInfo is kept only in the arguments, which survive fragment re-creation,
        // and both sendRequest and handleRestClientResult read it back from there.
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            showProgressDialog = args.getBoolean(SHOW_PROGRESS_DIALOG);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded; the cast in getListener throws ClassCastException here if the
        // host activity does not implement OnStartVidyoEngagementListener, so the mistake shows up
        // at attach time rather than when a response arrives.
        getListener();
    }

    @Override
    public void handleRestClientResult(final int responseCode, final String responseBody) {

        // Read from the arguments so the callback carries the same EngagementInfo that sendRequest
        // sent.
        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        // Status dispatch: 204 and 200 mean started; 400, 410 and 409 with a body are parsed as
        // RestClientError to pick a listener callback; other statuses go to handleRestClientError.
        if (responseCode == 204) {
            // Engagement started - There is no additional information expected from the call to start engagement
            getListener().onStartVidyoEngagement(engagementInfo, null);

        } else if (responseCode == 200) {

            final Gson gson = new Gson();
            // A 200 body is parsed as AnalyticsData, while 204 passes null, so listeners must
            // accept both.
            final AnalyticsData analyticsData = gson.fromJson(responseBody, AnalyticsData.class);
            getListener().onStartVidyoEngagement(engagementInfo, analyticsData);

        } else if (responseCode == 400 && responseBody != null) {

            final Gson gson = new Gson();
            // A body that parses to null goes to the standard handling in the else branch below.
            final RestClientError error = gson.fromJson(responseBody, RestClientError.class);
            if (error != null) {
                // Example: CREDIT_CARD_VALIDATION_ERROR reaches the listener unchanged, while
                // ENG_GENERIC_FAILURE whose message contains DeclinedBillingTransactionException
                // reaches it as CREDIT_CARD_DECLINED_ERROR.
                final RestClientErrorReason olcError = error.getOlcError();

                if (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR == olcError ||
                        RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR == olcError ||
                        RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED == olcError) {
                    // These errors we have specific actions to handle.
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);

                } else if (RestClientErrorReason.ENG_GENERIC_FAILURE == olcError &&
                        error.getMessage().contains("DeclinedBillingTransactionException")) {
                    // A generic failure caused by a declined billing transaction is reported as a declined card.
                    getListener().onStartVidyoEngagementError(engagementInfo, RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR);

                } else if (RestClientErrorReason.PROVIDER_OFFLINE == olcError) {
                    // PROVIDER_OFFLINE is also forwarded under 409 below, so the listener sees it
                    // for either status.
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);

                } else {
                    // Everything else goes through the standard error handling
                    handleRestClientError(responseCode, responseBody);
                }
            } else {
                handleRestClientError(responseCode, responseBody);
            }

        } else if (responseCode == 410 && responseBody != null) {

            final Gson gson = new Gson();
            final RestClientError error = gson.fromJson(responseBody, RestClientError.class);

            if (error != null) {

                // Only these three reasons produce a callback on 410; any other goes to the
                // standard error handling.
                if (RestClientErrorReason.ENG_EXPIRED == error.getOlcError()
                        || RestClientErrorReason.ENG_INVALID_DISPOSITION == error.getOlcError()
                        || RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == error.getOlcError()) {
                    getListener().onStartVidyoEngagementError(engagementInfo, error.getOlcError());
                } else {
                    handleRestClientError(responseCode, responseBody);
                }

            } else {
                handleRestClientError(responseCode, responseBody);
            }

        } else if (responseCode == 409 && responseBody != null) {
            final Gson gson = new Gson();
            final RestClientError error = gson.fromJson(responseBody, RestClientError.class);

            if (error != null) {

                // Forwards five provider or waiting-room reasons to the listener under the same
                // reason value.
                final RestClientErrorReason olcError = error.getOlcError();

                if (RestClientErrorReason.PROVIDER_BUSY == olcError
                        || RestClientErrorReason.PROVIDER_NOT_AVAILABLE == olcError
                        || RestClientErrorReason.PROVIDER_OFFLINE == olcError
                        || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE == olcError
                        || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED == olcError) {
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);
                }

            } else {
                handleRestClientError(responseCode, responseBody);
            }

        } else {
            // Any other status, and any 400, 409 or 410 without a body, goes to the inherited
            // handleRestClientError.
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        // Relies on the arguments set by newInstance; the engagement id, invite list, location
        // flags and first-available fields all come from this EngagementInfo.
        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        final MemberAppData appData = MemberAppData.getInstance();
        // The account key and device token serve as the request's username and password.
        final String username = appData.getAccountKey();
        final String password = appData.getDeviceToken();

        final String encryptedEngagementId = engagementInfo.getEngagementId().getEncryptedId();

        // Get the invited emails from the engagementInfo List and convert into an array of Strings
        String[] inviteEmailArray = null;
        // A null invite list leaves the array null, and an empty list gives a zero-length array; a
        // list of two addresses gives a two-element array.
        final List<String> inviteList = engagementInfo.getInviteEmails();

        if (inviteList != null) {
            inviteEmailArray = new String[inviteList.size()];
        }

        if (inviteList != null && !inviteList.isEmpty()) {
            // The array was sized to the list, so toArray fills and returns that same array.
            inviteEmailArray = inviteList.toArray(inviteEmailArray);
        }

        // Build the URL path that includes the encryptedEngagementId
        final String urlPath = VIDYO_ENGAGEMENT_PATH + encryptedEngagementId + START_ENGAGEMENT_PATH;

        final Bundle bundle = new Bundle();
        bundle.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        bundle.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagementInfo.isOtherProvidersAvailable());
        bundle.putStringArray(INVITE_EMAILS, inviteEmailArray);
        bundle.putBoolean(MATCHMAKER_CONVERSATION, engagementInfo.isMatchmakerConversation());

        // Location fields are sent only when the geocoded admin area is a key of
        // Utils.getStates(). The mapped code, not the area name, is sent as locationAddressState.
        // An admin area missing from the map adds no location keys at all.
        final Address geoLocationAddress = appData.getGeoLocationAddress();
        final Map<String, String> states = Utils.getStates();
        if (geoLocationAddress != null) {
            final String code = states.get(geoLocationAddress.getAdminArea());
            if (code != null) {
                // Make sure there is at least one line of text provided in the Address lines.
                if (geoLocationAddress.getMaxAddressLineIndex() >= 0) {
                    bundle.putString("locationAddress1", geoLocationAddress.getAddressLine(0));
                    // Only set the address2 property if there are more than three lines of text provided
                    if (geoLocationAddress.getMaxAddressLineIndex() > 2) {
                        bundle.putString("locationAddress2", geoLocationAddress.getAddressLine(1));
                    }
                }
                // City, ZIP and country are added whenever the state matched, even when the
                // address has no lines.
                bundle.putString("locationCity", geoLocationAddress.getLocality());
                bundle.putString("locationAddressState", code);
                bundle.putString("locationZipCode", geoLocationAddress.getPostalCode());
                bundle.putString("locationAddressCountry", geoLocationAddress.getCountryCode());
            }
        }

        // Only the first-available flow sends the provider id, so the provider must be set on the
        // EngagementInfo in that flow.
        if (engagementInfo.isFirstAvailableFlow()) {
            final String providerId = engagementInfo.getProvider().getId().getEncryptedId();
            bundle.putString(PROVIDER_ID, providerId);
        }

        // The end time is sent only alongside a start time. The ask count additionally requires a
        // non-null value and is unboxed into a long parameter.
        if (engagementInfo.getFirstAvailSearchStartTm() != null) {
            bundle.putString(FIRST_AVAIL_SEARCH_START_TM, engagementInfo.getFirstAvailSearchStartTm());
            bundle.putString(FIRST_AVAIL_SEARCH_END_TM, engagementInfo.getFirstAvailSearchEndTm());
            if (engagementInfo.getFirstAvailProvAskCount() != null) {
                bundle.putLong(FIRST_AVAIL_PROV_ASK_COUNT, engagementInfo.getFirstAvailProvAskCount());
            }
        }

        // Hands the PUT, credentials and bundle to the base class; the response is delivered to
        // handleRestClientResult.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), urlPath, RestClientService.PUT, username, password, bundle);
    }

    /**
     * Obtains the activity's implementation of the callback listener.
     *
     * @return The specific class listener
     */
    public OnStartVidyoEngagementListener getListener() {
        // Returns null when the fragment is detached, because getActivity() is then null.
        return (OnStartVidyoEngagementListener) getActivity();
    }

    @Override
    protected String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsDenied(String deniedPermission) {

        final Activity activity = getActivity();
        // Nothing to show the dialog on when detached or while the activity is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String titleText = null;
        String messageText = null;
        // Each denied permission picks its own title and text, with CALL_PHONE sharing the phone
        // text. An unrecognized permission leaves messageText null, so no dialog is shown.
        if (Manifest.permission.CAMERA.equals(deniedPermission)) {
            titleText = getString(R.string.camera_permission_denied_title);
            messageText = getString(R.string.camera_permission_denied_text);
        } else if (Manifest.permission.RECORD_AUDIO.equals(deniedPermission)) {
            titleText = getString(R.string.audio_permission_denied_title);
            messageText = getString(R.string.audio_permission_denied_text);
        } else if (Manifest.permission.READ_PHONE_STATE.equals(deniedPermission) ||
                Manifest.permission.CALL_PHONE.equals(deniedPermission)) {
            titleText = getString(R.string.phone_permission_denied_title);
            messageText = getString(R.string.phone_permission_denied_text);
        }

        if (messageText != null) {
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(messageText,
                    R.string.permissions_settings_button, true);
            if (titleText != null) {
                params.setTitleText(titleText);
            }

            final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int requestCode) {
                    try {
                        // Open the specific App Info page:
                        final Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Open the generic Apps page:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        startActivity(intent);
                    }
                    // Runs after either settings screen has been started.
                    clearDeniedPermission();
                }

                @Override
                public void onNegativeClick(int requestCode) {
                }
            };

            // Shown under the tag permissions_denied_dialog, with this fragment as its parent.
            CustomAlertDialogFragment.showDialog(this, "permissions_denied_dialog", params, listener);
        }
    }

    @Override
    public boolean showProgressDialog() {
        return showProgressDialog;
    }


    /**
     * Defines a custom event listener to be implemented by activities using this class.
     *
     */
    public interface OnStartVidyoEngagementListener {
        /**
         * Called on 204 with null analytics, or on 200 with the parsed body.
         */
        void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData analyticsData);
        /**
         * Receives the server's reason, or CREDIT_CARD_DECLINED_ERROR substituted for a generic
         * failure caused by a declined billing transaction.
         */
        void onStartVidyoEngagementError(EngagementInfo engagementInfo, @NonNull RestClientErrorReason error);
    }
}
