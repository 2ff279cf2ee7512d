/*
 * Fetches the installation configuration with the app's anonymous credentials and hands the
 * Gson-parsed InstallationConfiguration to the hosting activity. It reads nothing from
 * MemberAppData. Every failure, whatever its code, goes to the listener's
 * onInstallationConfigurationError rather than to handleRestClientError, so the activity alone
 * decides how to react.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Retrieves the installation configuration, with the anonymous app credentials.
 */
public class InstallationConfigurationResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = InstallationConfigurationResponderFragment.class.getName();

    private static final String INSTALLATION_CONFIGURATION_PATH = "/restws/api/installationConfiguration";

    /**
     * One callback per outcome; the error callback gets neither the response code nor the body.
     */
    public interface OnInstallationConfigurationListener {
        void onInstallationConfigurationRetrieved(InstallationConfiguration installationConfiguration);
        void onInstallationConfigurationError();
    }

    /**
     * No arguments are set, so getArguments() is null for this fragment; sendRequest does not read
     * it.
     */
    public static InstallationConfigurationResponderFragment newInstance() {
        return new InstallationConfigurationResponderFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnInstallationConfigurationListener getListener() {
        return (OnInstallationConfigurationListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        if (responseCode == 200 && responseBody != null) {
            getListener().onInstallationConfigurationRetrieved(
                    new Gson().fromJson(responseBody, InstallationConfiguration.class));
        } else {
            getListener().onInstallationConfigurationError();
        }
    }

    @Override
    public void sendRequest() {
        // User and password come from the string resources online_care_anon_user and
        // online_care_anon_password, not from MemberAppData.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), INSTALLATION_CONFIGURATION_PATH,
                RestClientService.GET, getString(R.string.online_care_anon_user), getString(R.string.online_care_anon_password), null);
    }
}
