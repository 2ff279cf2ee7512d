/*
 * Sends the medication list of the member or a dependent to the server and reports back to the
 * host activity. newInstance stores the dependent and the list in the argument bundle, and
 * sendRequest reads them back and sends the list by PUT_JSON to the medications path. When there
 * is a dependent, it adds the dependent's encoded id as a query. handleRestClientResult calls
 * onMemberMedicationsUpdated on 204 and passes any other code to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;

/**
 * Replaces the medications of the member, or of a dependent. The list goes as a JSON array; the
 * dependent id goes in the query.
 */
public class UpdateMemberMedicationsResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = UpdateMemberMedicationsResponderFragment.class.getName();

    private static final String MEDICATIONS_PATH = "/restws/mem/entities/healthSummary/medications";

    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String MEDICATIONS = "medications";

    public interface OnMemberMedicationsUpdatedListener {
        void onMemberMedicationsUpdated();
    }

    /**
     * The list is stored as a parcelable ArrayList, so Medication must be Parcelable; a null
     * dependent selects the member.
     */
    public static UpdateMemberMedicationsResponderFragment newInstance(final Dependent dependent,
                                                                       final ArrayList<Medication> medications) {
        UpdateMemberMedicationsResponderFragment fragment = new UpdateMemberMedicationsResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putParcelableArrayList(MEDICATIONS, medications);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnMemberMedicationsUpdatedListener getListener() {
        return (OnMemberMedicationsUpdatedListener) getActivity();
    }

    /**
     * Success is 204 alone, and no body is read; every other code, 200 included, is treated as an
     * error.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 204) {
            getListener().onMemberMedicationsUpdated();
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        // The list is sent as it is, as the whole body; an empty list still makes a request.
        ArrayList<Medication> medications = args.getParcelableArrayList(MEDICATIONS);
        String path = MEDICATIONS_PATH;
        if (dependent != null) {
            // Without this query the path targets the member; for a dependent it becomes the
            // medications path plus ?dependentId= and the encoded id.
            path += "?" + DEPENDENT_ID + "=" + Uri.encode(dependent.getId().getEncryptedId());
        }
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.PUT_JSON, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), medications);
    }
}
