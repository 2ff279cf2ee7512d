package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Tells the server, via a PUT, that the member has joined the video engagement. The host receives
 * success or error.
 */
public class MemberConnectedResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MemberConnectedResponderFragment.class.getName();

    /**
     * Appended after the encrypted engagement id. For example, "e1" gives
     * "/restws/mem/entities/vidyoEngagement/e1/memberConnected/".
     */
    private static final String MEMBER_CONNECTED_PATH = "/memberConnected/";
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    // provides the interface used by other parts of the hierarchy to
    // interface with the parent component
    public interface OnMemberConnectedListener {

        // called when the member connected call succeeded
        public void onMemberConnectedResponse();

        // called if there was a problem making the call
        public void onMemberConnectedError();
    }

    // called when the host activity has been created
    public void onActivityCreated(Bundle savedInstanceState) {

        // propagate the event
        super.onActivityCreated(savedInstanceState);

        //ensure that the parent has implemented the OnMemberConnectedListener interface
        OnMemberConnectedListener listener = getListener();
    }

    // returns the host Activity as the OnMemberConnectedListener
    public OnMemberConnectedListener getListener() {

        // The cast throws if the host Activity does not implement the interface. onActivityCreated
        // calls this so that a wrong host fails when attached, not when a response arrives.
        return (OnMemberConnectedListener)getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        // The call runs in the background without a progress dialog.
        return false;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {

        // any response code other than 200 or 204 is reported as an error
        if (responseCode == 200 || responseCode == 204) {

            // callback the listener with the result
            getListener().onMemberConnectedResponse();

        } else {

            // callback the listener with the error result
            getListener().onMemberConnectedError();
        }
    }

    // this helper method will actually send and construct the REST web service request to
    // report that the member has connected
    public void sendRequest() {

        // cache a reference to the member data
        MemberAppData memberAppData = MemberAppData.getInstance();
        // get the engagement info
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        // construct the path for the member connected request
        final String engagementConnectedPath = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + MEMBER_CONNECTED_PATH;

        // check for authentication credentials
        String user = memberAppData.getAccountKey();
        // Taken straight from MemberAppData without a null check, unlike the fetch fragments that
        // skip the request when there is no account key.
        String password = memberAppData.getDeviceToken();

        // send the request (3 = PUT)
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), engagementConnectedPath,
                RestClientService.PUT, user, password, null);
    }

    /**
     * The engagement must be non-null, because sendRequest reads its engagement id.
     */
    public static MemberConnectedResponderFragment newInstance(final EngagementInfo engagementInfo) {

        // the component instance to return
        MemberConnectedResponderFragment fragment = new MemberConnectedResponderFragment();

        // set the arguments
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);

        // return it
        return fragment;
    }
}
