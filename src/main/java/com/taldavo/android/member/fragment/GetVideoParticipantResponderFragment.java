package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Looks up an existing video participant by invitation id, using the anonymous app credentials.
 */
public class GetVideoParticipantResponderFragment extends
        RestClientResponderFragment {

    protected static final String LOG_TAG = GetVideoParticipantResponderFragment.class.getName();

    // path to the vidyo participants resource
    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    /**
     * The same key string as in CreateVideoParticipantResponderFragment. It only has to match this
     * class's own newInstance.
     */
    private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnVideoParticipantRetrievedListener {

        // called when the video participant has been retrieved
        public void onVideoParticipantRetrieved(VideoParticipant videoParticipant);

        // called when the error happens
        public void onVideoParticipantRetrievedError();
    }

    // called when the host activity has been created
    public void onActivityCreated(Bundle savedInstanceState) {

        // propagate the event
        super.onActivityCreated(savedInstanceState);

        //ensure that the parent has implemented the OnVideoParticipantRetrievedListener interface
        OnVideoParticipantRetrievedListener listener = getListener();
    }

    // returns the host Activity as the OnVideoParticipantRetrievedListener
    public OnVideoParticipantRetrievedListener getListener() {

        // get the callback object
        OnVideoParticipantRetrievedListener listener =
                (OnVideoParticipantRetrievedListener)getActivity();

        // return it
        return listener;
    }

    /**
     * Any result other than a 200 with a body, including server errors, ends in the error
     * callback, which carries no code or details.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // based on the response, handle as required
        if ((responseCode == 200) && (responseBody != null)) {

            LogUtil.i(getTag(), "Received video participant");

            // get a GSON instance
            Gson gson = new Gson();

            // bind the input JSON to a Java object
            VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(
                    responseBody, VideoParticipantWrapper.class);

            // callback the listener with the result
            getListener().onVideoParticipantRetrieved(videoParticipantWrapper.getVideoParticipant());

        } else {
            getListener().onVideoParticipantRetrievedError();
        }
    }

    // this helper method will actually send and construct the REST web service request to
    // retrieve the video participant
    public void sendRequest() {

        // Get a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();

        // Assumes the arguments were set by newInstance.
        Bundle args = getArguments();
        String videoInvitationId = args.getString(VIDEO_INIVITE_ID);

        // With a null or empty invitation id, nothing is sent and neither listener method is
        // called.
        if (!TextUtils.isEmpty(videoInvitationId)) {
            // Set the path
            final String restEndpoint = PARTICIPANT_PATH + videoInvitationId;

            // Get the user id and password
            String user = getString(R.string.online_care_anon_user);
            // These anonymous credentials let the lookup work without a signed-in member.
            String password = getString(R.string.online_care_anon_password);

            // Call the endpoint (1 = GET)
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), restEndpoint,
                    RestClientService.GET,
                    user, password, null);
        } else {
            LogUtil.i(LOG_TAG, "Request not sent, since video invitation id either null or empty");
        }
    }

    /**
     * The id may be null or empty. sendRequest then does nothing.
     */
    public static GetVideoParticipantResponderFragment newInstance(String id) {

        // the fragment instance to return
        GetVideoParticipantResponderFragment fragment = new GetVideoParticipantResponderFragment();

        // set the arguments
        Bundle args = new Bundle();
        args.putString(VIDEO_INIVITE_ID, id);
        fragment.setArguments(args);

        // return it
        return fragment;
    }
}
