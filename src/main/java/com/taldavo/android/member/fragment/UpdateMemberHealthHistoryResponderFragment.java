/*
 * Carries a health history update from the host screen to the server and back. newInstance puts
 * the dependent, conditions and allergies into the argument bundle. sendRequest reads them back,
 * builds a map holding only the parts that are present and sends it by PUT_JSON with the account
 * key and device token from MemberAppData. The answer comes back through handleRestClientResult,
 * which calls the host activity's listener on 204 and hands every other code to
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates the conditions and allergies in the health history of the member, or of a dependent.
 * They go as JSON {"conditions": [...], "allergies": [...]}; the dependent id goes in the query.
 */
public class UpdateMemberHealthHistoryResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = UpdateMemberHealthHistoryResponderFragment.class.getName();

    private static final String HEALTH_HISTORY_PATH = "/restws/mem/entities/healthSummary/healthHistory";

    /**
     * These are bundle keys for the arguments. CONDITIONS and ALLERGIES are also the map keys of
     * the request body, while DEPENDENT_ID names only the query parameter.
     */
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String CONDITIONS = "conditions";
    private static final String ALLERGIES = "allergies";

    public interface OnMemberHealthHistoryUpdatedListener {
        void onMemberHealthHistoryUpdated();
    }

    /**
     * A null dependent means the member's own history: it is stored as null, and sendRequest then
     * adds no query.
     */
    public static UpdateMemberHealthHistoryResponderFragment newInstance(final Dependent dependent,
                                                                         final Conditions conditions,
                                                                         final Allergies allergies) {
        UpdateMemberHealthHistoryResponderFragment fragment = new UpdateMemberHealthHistoryResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putParcelable(CONDITIONS, conditions);
        args.putParcelable(ALLERGIES, allergies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnMemberHealthHistoryUpdatedListener getListener() {
        return (OnMemberHealthHistoryUpdatedListener) getActivity();
    }

    /**
     * Only 204 counts as success; a 200, even with a body, goes to handleRestClientError like any
     * failure.
     */
    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 204) {
            getListener().onMemberHealthHistoryUpdated();
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Dependent dependent = args.getParcelable(DEPENDENT);
        Conditions conditions = args.getParcelable(CONDITIONS);
        Allergies allergies = args.getParcelable(ALLERGIES);
        // Either may be null when only the other was shown.
        Map<String, Object> healthHistory = new HashMap<>();
        // A part that is null is left out of the map instead of being put as null, so with both
        // null the map is empty.
        if (conditions != null) {
            healthHistory.put(CONDITIONS, conditions.getConditions());
        }
        if (allergies != null) {
            healthHistory.put(ALLERGIES, allergies.getAllergies());
        }
        String path = HEALTH_HISTORY_PATH;
        // Uri.encode keeps the id a single query value, e.g. an id a/b+c becomes a%2Fb%2Bc.
        if (dependent != null) {
            path += "?" + DEPENDENT_ID + "=" + Uri.encode(dependent.getId().getEncryptedId());
        }
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                RestClientService.PUT_JSON, memberAppData.getAccountKey(), memberAppData.getDeviceToken(), healthHistory);
    }
}
