/*
 * Drives a repeating status poll of one matchmaker request and turns each status into a callback
 * on the hosting activity. Between onStart and onStop a Handler reposts pollingTask every
 * pollingInterval milliseconds, and each tick calls sendRequest, which GETs the status for the
 * stored specialty and optional dependent. The time of the last response is kept in the
 * MemberAppData singleton, so a restarted fragment resumes the schedule instead of polling at
 * once. The pollingKilled flag blocks rescheduling in onStart and makes handleRestClientResult
 * drop late results.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.os.Handler;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Polls the status of the pending matchmaker request while the fragment is started, and reports
 * each step of the search. Polling ends for good on killPollingTimer, an exhausted provider list
 * or a request that is gone (404/410).
 */
public class MatchmakerPollingResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MatchmakerPollingResponderFragment.class.getName();

    private static final String MATCHMAKER_REQUEST_STATUS_PATH = "/restws/mem/commands/matchmakerCommand/requestStatus";

    /**
     * DEPENDENT is an argument key; DEPENDENT_ID and ONDEMAND_SPECIALTY_ID name request
     * parameters, and ONDEMAND_SPECIALTY_ID also keys the specialty's encrypted id in the
     * arguments.
     */
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";

    /**
     * Milliseconds between polls; it stays 60000 until onCreate replaces it from the installation
     * configuration or the resources.
     */
    long pollingInterval = 60000;
    /**
     * Nothing in this class resets it to false, so once killed the fragment stays stopped across
     * onStop and onStart.
     */
    boolean pollingKilled = false;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment, and pollingTask runs there.
     */
    final Handler pollingHandler = new Handler();
    final Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            // Each tick sends a poll and reschedules itself without waiting for the answer, so a
            // slow response does not delay the next tick.
            sendRequest();
            // pollingInterval is read at each repost, so a new value takes effect from the next
            // tick.
            pollingHandler.postDelayed(this, pollingInterval);
        }
    };

    /**
     * One callback per status handled in handleRestClientResult, plus onRequestGone for a 404 or
     * 410.
     */
    public interface OnMatchmakerPollingListener {
        void onProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType,
                                 Long firstAvailProvAskCount, String firstAvailSearchEndTm);
        void onProviderListExhausted(Long firstAvailProvAskCount, String firstAvailSearchEndTm);
        void onTicketAcquired();
        void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo);
        void onContactingProvider(Provider provider, ProviderInfo providerInfo);
        void onProviderAccepted(Provider provider, ProviderInfo providerInfo, String providerSearchType,
                                Long firstAvailProvAskCount, String firstAvailSearchEndTm);
        void onRequestGone();
    }

    public static MatchmakerPollingResponderFragment newInstance(final Dependent dependent,
                                                                 final OnDemandSpecialty specialty) {
        MatchmakerPollingResponderFragment fragment = new MatchmakerPollingResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        // The specialty must be non-null, as its encrypted id is read here; only that id is kept,
        // not the specialty itself.
        args.putString(ONDEMAND_SPECIALTY_ID, specialty.getId().getEncryptedId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same interval as the member updates polling.
        InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
        // The configured value is in seconds, so 30 gives 30000 ms. Zero or a negative value falls
        // back to the pollingInterval integer resource, used as milliseconds. The installation
        // configuration must already be set in MemberAppData.
        if (config.getPollingInterval() > 0) {
            pollingInterval = config.getPollingInterval() * 1000;
        } else {
            pollingInterval = getResources().getInteger(R.integer.pollingInterval);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A killed fragment is not rescheduled when it is started again.
        if (!pollingKilled) {
            // The first poll waits for the rest of the interval since the last response, at least 1 second.
            long delay = MemberAppData.getInstance().getLastMatchmakerPollResponseTimeStamp()
                    - System.currentTimeMillis() + pollingInterval;
            // With a 60000 ms interval, a last response 20 s ago gives 40000 ms, and one 90 s ago
            // gives -30000, which is raised to 1000.
            pollingHandler.postDelayed(pollingTask, Math.max(delay, 1000));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending tick stops the loop, since a tick reposts itself only when it runs;
        // onStart schedules it again.
        pollingHandler.removeCallbacks(pollingTask);
    }

    public void killPollingTimer() {
        // The flag also makes handleRestClientResult drop any result that arrives later, which
        // removing the callback alone would not do.
        pollingKilled = true;
        pollingHandler.removeCallbacks(pollingTask);
    }

    @Override
    public boolean showProgressDialog() {
        // Polls repeat every interval, so this hook answers false for all of them.
        return false;
    }

    /**
     * The polling drives the sending, not the base class.
     */
    @Override
    public void checkRequestStatus() {
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // The timestamp is saved before the pollingKilled check, so dropped and failed responses
        // also shift the delay computed in the next onStart.
        MemberAppData.getInstance().setLastMatchmakerPollResponseTimeStamp(System.currentTimeMillis());
        // A result that arrives after polling was killed is dropped. Other codes are ignored and
        // the next tick polls again.
        if (pollingKilled) {
            return;
        }
        // The activity must implement OnMatchmakerPollingListener. This class has no
        // onActivityCreated check, so a mismatch shows up as a ClassCastException on the first
        // result.
        OnMatchmakerPollingListener listener = (OnMatchmakerPollingListener) getActivity();
        if (responseCode == 200 && responseBody != null) {
            MatchmakerStatus status = new Gson().fromJson(responseBody, MatchmakerStatus.class);
            // A status not named in these cases gets no callback, and polling continues.
            switch (status.getMatchmakerStatus()) {
                case TICKET_ACQUIRED:
                    listener.onTicketAcquired();
                    break;
                case AWAITING_CONTACT_PERMISSION:
                    listener.onAwaitingContactPermission(status.getProvider(), status.getProviderInfo());
                    break;
                case CONTACTING_PROVIDER:
                    listener.onContactingProvider(status.getProvider(), status.getProviderInfo());
                    break;
                case PROVIDER_AVAILABLE:
                    listener.onProviderAvailable(status.getProvider(), status.getProviderInfo(),
                            status.getProviderSearchType(), status.getFirstAvailProvAskCount(),
                            status.getFirstAvailSearchEndTm());
                    break;
                case PROVIDER_ACCEPTED:
                    listener.onProviderAccepted(status.getProvider(), status.getProviderInfo(),
                            status.getProviderSearchType(), status.getFirstAvailProvAskCount(),
                            status.getFirstAvailSearchEndTm());
                    break;
                case PROVIDER_LIST_EXHAUSTED:
                    // Polling is killed before the callback, so no later tick or result follows
                    // the exhaustion notice.
                    killPollingTimer();
                    listener.onProviderListExhausted(status.getFirstAvailProvAskCount(),
                            status.getFirstAvailSearchEndTm());
                    break;
            }
        } else if (responseCode == 404 || responseCode == 410) {
            // A 404 or 410 ends polling for good before onRequestGone is called.
            killPollingTimer();
            listener.onRequestGone();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // Without an account key the tick sends nothing, but pollingTask still reposts, so polls
        // go out again once a key is set.
        if (user != null) {
            Bundle args = getArguments();
            Dependent dependent = args.getParcelable(DEPENDENT);
            Bundle params = new Bundle();
            // The specialty id goes with every poll; dependentId goes only when a dependent was
            // given.
            params.putString(ONDEMAND_SPECIALTY_ID, args.getString(ONDEMAND_SPECIALTY_ID));
            if (dependent != null) {
                params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
            }
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), MATCHMAKER_REQUEST_STATUS_PATH,
                    RestClientService.GET, user, memberAppData.getDeviceToken(), params);
        }
    }
}
