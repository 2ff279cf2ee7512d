/*
 * Posts a new dependent for the signed-in member and hands the created dependent back to the
 * hosting activity. newInstance stores the first name, last name, date of birth and gender in the
 * fragment arguments. sendRequest passes that whole arguments bundle to requestData as the request
 * parameters. handleRestClientResult reads the dependent nested in the response and reports it, or
 * reports an error, through the activity cast to the listener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Adds a dependent to the member's account.
 */
public class AddDependentResponderFragment extends RestClientResponderFragment {

    private static final String MEMBER_PATH = "/restws/api/member/";
    private static final String DEPENDENTS_PATH = "/dependents";

    /**
     * Argument keys. The arguments bundle itself is sent as the parameters, so each key is also
     * the name of a request parameter.
     */
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String DOB = "dob";
    private static final String GENDER = "gender";

    public interface OnDependentAddedListener {
        void onDependentAdded(Dependent dependent);

        void onDependentAddedError();
    }

    /**
     * @param dob yyyy-MM-dd
     */
    public static AddDependentResponderFragment newInstance(final String firstName, final String lastName,
                                                            final String dob, final String gender) {
        final AddDependentResponderFragment fragment = new AddDependentResponderFragment();
        final Bundle args = new Bundle();
        args.putString(FIRST_NAME, firstName);
        args.putString(LAST_NAME, lastName);
        args.putString(DOB, dob);
        args.putString(GENDER, gender);
        fragment.setArguments(args);
        return fragment;
    }

    public OnDependentAddedListener getListener() {
        // onActivityCreated does not call this early here. An activity that does not implement the
        // listener therefore fails with a ClassCastException only once a result arrives.
        return (OnDependentAddedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int code, final String body) {
        // Success needs both a 201 and a body. The body is parsed as an object, and only its
        // "dependent" member is turned into a Dependent, so any other fields are ignored.
        if (code == 201 && body != null) {
            getListener().onDependentAdded(new Gson().fromJson(
                    JsonParser.parseString(body).getAsJsonObject().get("dependent"), Dependent.class));
        } else {
            getListener().onDependentAddedError();
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // getMemberInfo must be non-null here. The path becomes, for example,
        // /restws/api/member/<encrypted id>/dependents.
        final String path = MEMBER_PATH + memberAppData.getMemberInfo().getId().getEncryptedId() + DEPENDENTS_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.POST,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), getArguments());
    }
}
