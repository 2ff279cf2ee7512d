/*
 * Runs the member-side search for an available provider and then starts a video engagement with
 * whoever is found. A fresh start adds a create-request responder fragment. It either reports a
 * provider at once, which is shown only after a minimum delay through the handler, or reports a
 * created request, which starts a polling fragment. Polling callbacks stop the search, record the
 * search outcome on the shared engagementInfo, track it, and either start the engagement or switch
 * to the exhausted or request-gone layout. Engagement start success opens WaitingRoomActivity;
 * failures show dialogs. The searching flag, start time and pending provider survive activity
 * recreation.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCreateRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerPollingResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.lang.ref.WeakReference;

/**
 * The Class MatchmakerActivity shows searching status and handles other interactions with the Matchmaker search mechanism.
 */
public class MatchmakerActivity extends BaseApplicationFragmentActivity implements MatchmakerCreateRequestResponderFragment.OnMatchmakerCreateRequestListener,
    MatchmakerPollingResponderFragment.OnMatchmakerPollingListener, MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener,
    StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {

  private static final String LOG_TAG = MatchmakerActivity.class.getName();

  /**
   * Fragment tags for the error dialogs. A dialog is shown under one of these tags.
   */
  private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";

  private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
  private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";

  /**
   * Intent extra read only in onStartVidyoEngagementError. Neither makeIntent overload puts it, so
   * the appointment there is null unless the caller adds this extra itself.
   */
  private static final String APPOINTMENT = "appointment";

  /**
   * Tag for the cancel-confirmation dialog. getFragmentTransaction also uses it to find and remove
   * an earlier copy.
   */
  private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";

  /**
   * Values stored with setFirstAvailableSearchResult before tracking. "Available" is set when the
   * create request returns a provider at once. "Most Available" is set when polling reports one,
   * "None Available" when the list is exhausted, and "Ask Me" when a provider accepts.
   */
  public static final String FIRST_AVAILABLE_RESULT_MOST_AVAILABLE = "Most Available";
  public static final String FIRST_AVAILABLE_RESULT_AVAILABLE = "Available";
  public static final String FIRST_AVAILABLE_RESULT_NONE_AVAILABLE = "None Available";
  public static final String FIRST_AVAILABLE_RESULT_ASK_ME = "Ask Me";

  /**
   * Public keys. INITIAL_TIME and the two AVAILABLE_PROVIDER keys name saved-instance-state
   * entries, while ENGAGEMENT and SPEED_PASS name intent extras.
   */
  public static final String INITIAL_TIME = "initialTime";
  public static final String AVAILABLE_PROVIDER = "availableProvider";
  public static final String AVAILABLE_PROVIDER_INFO = "availableProviderInfo";
  public static final String ENGAGEMENT = "engagement";
  public static final String SPEED_PASS = "isSpeedPass";

  /**
   * The only message "what" value that MatchmakerHandler acts on. Any other message is ignored.
   */
  public static final int MESSAGE_PROVIDER_AVAILABLE = 0;

  /**
   * Private keys for the engagement and specialty intent extras and the saved searching flag.
   */
  private static final String ENGAGEMENT_INFO = "engagementInfo";
  private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
  private static final String IS_CURRENTLY_SEARCHING = "isCurrentlySearching";
  /**
   * Tag of the simple dialog shown when the create request fails with HTTP 409 Conflict.
   */
  private static final String TASK_EXISTS_DIALOG = "taskExistsDialog";

  /**
   * Minimum time, in milliseconds, that the searching screen stays up before an immediately
   * available provider is shown. getRemainingTime measures it against uptime from initialTime.
   */
  private static long matchMakerMaxDelay = 4000;
  /**
   * Provider details of the engagement being started, set only in matchmakerSearchProviderFound.
   * onStartVidyoEngagement hands this field, not its own argument, to the waiting room, so it is
   * null until a provider has been found.
   */
  private ProviderInfo providerInfo = null;

  private EngagementResource engagementResource;
  /**
   * Shared with every responder fragment and mutated by the search callbacks before each tracking
   * call. Most callbacks dereference it without a null check, so the ENGAGEMENT_INFO extra must be
   * present.
   */
  private EngagementInfo engagementInfo;
  private OnDemandSpecialty onDemandSpecialty;
  /**
   * Optional. When null, onStartVidyoEngagement keeps the waiting-room video on.
   */
  private SpeedPass speedPass;

  /**
   * Set true when the create request succeeds and cleared only by killPollingTimer. It gates the
   * polling result callbacks, so a second result after the first is ignored, and it makes Back ask
   * for cancellation.
   */
  private boolean isCurrentlySearching = false;

  /**
   * These three layouts are switched so that exactly one is visible: in progress, request gone, or
   * exhausted.
   */
  private LinearLayout matchmakerSearchInProgress;
  private LinearLayout matchmakerSearchRequestGoneLayout;
  private LinearLayout matchmakerSearchExhaustedLayout;
  /**
   * SystemClock.uptimeMillis() at the moment the search was started. Saved across recreation so
   * the minimum-delay countdown continues rather than restarting.
   */
  private long initialTime;
  /**
   * Provider returned immediately by the create request and waiting for the minimum delay to pass.
   * matchmakerSearchProviderFound clears the pair. A non-null pair in saved state makes onCreate
   * schedule the display again.
   */
  private Provider availableProvider;
  private ProviderInfo availableProviderInfo;

  /**
   * Kept so killPollingTimer can stop the polling timer directly. After recreation, onCreate finds
   * it again by its tag.
   */
  private MatchmakerPollingResponderFragment matchmakerPollingResponderFragment = null;

  MatchmakerHandler mMatchMakerHandler;

  /**
   * Called by the handler when the delayed MESSAGE_PROVIDER_AVAILABLE fires, using the pending
   * pair stored by the create callback or restored in onCreate.
   */
  private void showAvailableProvider() {
    matchmakerSearchProviderFound(availableProvider, availableProviderInfo);
  }

  /**
   * Create a makeIntent to start this activity, supplying engagement and disposition codes OnDemandSpecialty information.
   *
   * @param context
   *          the context
   * @param engagementInfo
   *          the engagement info
   * @param onDemandSpecialty
   *          the on demand specialty
   * 
   * @return an intent for this activity
   */
  public static Intent makeIntent(Context context, EngagementInfo engagementInfo, OnDemandSpecialty onDemandSpecialty) {
    // Extras are read back in onCreate. Without a SpeedPass extra, speedPass is null and the
    // waiting-room video is shown.
    final Intent intent = new Intent(context, MatchmakerActivity.class);
    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
    intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
    return intent;
  }
  
  
  /**
   * Create a makeIntent to start this activity, supplying engagement and disposition codes OnDemandSpecialty information and SpeedPass.
   *
   * @param context
   *          the context
   * @param engagementInfo
   *          the engagement info
   * @param onDemandSpecialty
   *          the on demand specialty
   * @param speedPass
   *          the speed pass info
   * 
   * @return an intent for this activity
   */
  public static Intent makeIntent(Context context, EngagementInfo engagementInfo, OnDemandSpecialty onDemandSpecialty, SpeedPass speedPass) {
    final Intent intent = new Intent(context, MatchmakerActivity.class);
    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
    intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
    // A SpeedPass whose getSpeedPassEligible() is true later turns off the waiting-room video in
    // onStartVidyoEngagement.
    intent.putExtra(SPEED_PASS, speedPass);
    return intent;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LogUtil.d(LOG_TAG, "onCreate called");

    // The action bar may be absent depending on the theme, hence the null check.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    setContentView(R.layout.matchmaker_fragment);
    setTitle(R.string.matchmaker_request_gone_title);
    matchmakerSearchInProgress = (LinearLayout) findViewById(R.id.matchmaker_search_in_progress);
    matchmakerSearchRequestGoneLayout = (LinearLayout) findViewById(R.id.matchmaker_search_request_gone);
    matchmakerSearchExhaustedLayout = (LinearLayout) findViewById(R.id.matchmaker_search_exhausted);

    final Intent intent = getIntent();
    // Any extra that was not supplied reads back as null.
    engagementResource = intent.getParcelableExtra(ENGAGEMENT);
    engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
    speedPass = intent.getParcelableExtra(SPEED_PASS); 
    onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);

    // A new handler is bound to each activity instance. The old instance removes its pending
    // message in onDestroy, so only this handler can show the provider.
    mMatchMakerHandler = new MatchmakerHandler(this);

    // Only a fresh start issues a create request. On recreation the saved flag, start time and
    // pending provider are restored instead, so a second request is not sent.
    if (savedInstanceState == null) {
      startSearching();
    } else {
      isCurrentlySearching = savedInstanceState.getBoolean(IS_CURRENTLY_SEARCHING);
      initialTime = savedInstanceState.getLong(INITIAL_TIME);
      availableProvider = savedInstanceState.getParcelable(AVAILABLE_PROVIDER);
      availableProviderInfo = savedInstanceState.getParcelable(AVAILABLE_PROVIDER_INFO);

      // Reschedules the pending display with whatever delay is left. For example, with initialTime
      // 1000 and uptime now 2500, the elapsed time is 1500, so the message fires after 4000 - 1500
      // = 2500 ms. Once more than 4000 ms have passed, the delay is 0.
      if (availableProvider != null && availableProviderInfo != null) {
        if (mMatchMakerHandler != null) {
          mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
          mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
        }
      }

      // Null if no polling fragment was added before recreation; killPollingTimer tolerates that.
      matchmakerPollingResponderFragment = (MatchmakerPollingResponderFragment) getSupportFragmentManager().findFragmentByTag("matchmakerPollingResponder");
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Provider parcelables may be null here. They then read back as null and no display is
    // rescheduled.
    if (outState != null) {
      outState.putBoolean(IS_CURRENTLY_SEARCHING, isCurrentlySearching);
      outState.putLong(INITIAL_TIME, initialTime);
      outState.putParcelable(AVAILABLE_PROVIDER, availableProvider);
      outState.putParcelable(AVAILABLE_PROVIDER_INFO, availableProviderInfo);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    // Back is intercepted only while searching, so the server-side request can be cancelled.
    // Passing true makes the activity finish once the cancel call succeeds.
    Log.d(LOG_TAG, "matchmaker activity back pressed");

    // first check if we are still searching and need to cancel that before going back
    if (isCurrentlySearching) {
      Log.d(LOG_TAG, "cancel search");
      confirmAndCancel(true);
    } else {
      super.onBackPressed();
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    Log.d(LOG_TAG, "matchmaker activity ondestroy");

    // Clears the searching flag and stops the polling timer. Removing the pending message keeps
    // the handler from showing a provider on a destroyed activity.
    killPollingTimer();

    if (mMatchMakerHandler != null) {
      mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
    }

    super.onDestroy();
  }

  /**
   * Delay left before an immediately found provider may be shown, clamped at 0. For example,
   * starting at 10000 and asked at 11200 gives 4000 - 1200 = 2800 ms; asked at 15000 it gives 0.
   */
  private long getRemainingTime() {
    long currentTime = SystemClock.uptimeMillis();
    long elapsedTime = currentTime - initialTime;
    long remainingTime = matchMakerMaxDelay - elapsedTime;
    if (remainingTime < 0) {
      remainingTime = 0;
    }
    return remainingTime;
  }

  /**
   * Start searching for a provider in a non-blocking manner
   */
  private void startSearching() {
    // Resets the screen to the in-progress layout. This runs both on first launch and from the
    // request-gone "search again" button.
    matchmakerSearchInProgress.setVisibility(View.VISIBLE);
    matchmakerSearchExhaustedLayout.setVisibility(View.GONE);
    matchmakerSearchRequestGoneLayout.setVisibility(View.GONE);

    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    // Removes a previous create responder in the same transaction before adding the new one, so at
    // most one create request is in flight under this tag.
    final Fragment fragment = fm.findFragmentByTag("matchmakerCreateRequestResponder");
    if (fragment != null) {
      ft.remove(fragment);
    }
    final Fragment responderFragment = MatchmakerCreateRequestResponderFragment.newInstance(engagementInfo, onDemandSpecialty);
    ft.add(responderFragment, "matchmakerCreateRequestResponder");
    ft.commit();
    // The minimum-delay countdown starts here, when the request is issued. It does not wait for
    // the request's callback.
    initialTime = SystemClock.uptimeMillis();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerCreateRequestResponderFragment
   * .OnMatchmakerCreateRequestListener
   * #onMatchmakerRequestCreated(java.lang.String)
   */
  @Override
  public void onMatchmakerRequestCreated(final String firstAvailSearchStartTm) {
    Log.i(LOG_TAG, "matchmaker request created");
    // Marks the search active before polling starts, so Back now asks for cancellation and polling
    // results are accepted.
    isCurrentlySearching = true;
    engagementInfo.setFirstAvailSearchStartTm(firstAvailSearchStartTm);
    startPolling();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerCreateRequestResponderFragment
   * .OnMatchmakerCreateRequestListener
   * #onMatchmakerRequestCreateError(int)
   */
  @Override
  public void onMatchmakerRequestCreateError(final int status) {
    // a special case of if there is already a matchmaker ticket created for this member/provider group
    if (status == 409) {
      // Other status codes are not handled here, so the in-progress layout stays as it is.
      CustomAlertDialogFragment.showSimpleDialog(this, TASK_EXISTS_DIALOG, getString(R.string.matchmaker_create_error_task_exists));
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerCreateRequestResponderFragment
   * .OnMatchmakerCreateRequestListener#
   * onMatchmakerRequestProviderAvailable(com.taldavo.android.member
   * .entities.providers.Provider, com.taldavo.android.member.entities
   * .provider.info.ProviderInfo)
   */
  @Override
  public void onMatchmakerRequestProviderAvailable(final Provider provider, final ProviderInfo providerInfo, final String providerSearchType,
      final String firstAvailSearchStartTm, final String firstAvailSearchEndTm) {

    // The create request found a provider at once, so no polling was started and the searching
    // flag is not checked. The outcome is recorded as "Available" and tracked now, but the display
    // waits for the minimum delay.
    Log.d(LOG_TAG, "Provider available - " + provider.fullName());

    engagementInfo.setMatchmakerConversation(false);
    engagementInfo.setProviderSearchType(providerSearchType);
    engagementInfo.setFirstAvailSearchStartTm(firstAvailSearchStartTm);
    engagementInfo.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
    engagementInfo.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_AVAILABLE);
    engagementInfo.setProvider(provider);

    final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
    // track this state for first available search
    eventTracker.trackFirstAvailableSearch(engagementInfo);

    this.availableProvider = provider;
    this.availableProviderInfo = providerInfo;

    // Removing any queued message first keeps at most one pending display. The pair is stored
    // before scheduling because showAvailableProvider reads the fields when the message fires.
    if (mMatchMakerHandler != null) {
      mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
      mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener
   * #onProviderAvailable(com.taldavo.android.member.entities.providers.
   * Provider, com.taldavo.android.member.entities.provider.info.ProviderInfo)
   */
  @Override
  public void onProviderAvailable(final Provider provider, final ProviderInfo providerInfo, final String providerSearchType, final Long firstAvailProvAskCount, final String firstAvailSearchEndTm) {

    // Unlike the create path, a polled provider is shown immediately, without the minimum delay.
    Log.d(LOG_TAG, "Provider available - " + provider.fullName());

    if (isCurrentlySearching) {
      // Stopping first clears isCurrentlySearching, so any later available or accepted callback
      // falls through the check above.
      killPollingTimer();
      engagementInfo.setMatchmakerConversation(false);
      engagementInfo.setProviderSearchType(providerSearchType);
      engagementInfo.setFirstAvailProvAskCount(firstAvailProvAskCount);
      engagementInfo.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
      engagementInfo.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_MOST_AVAILABLE);
      engagementInfo.setProvider(provider);

      final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
      // track this state for first available search
      eventTracker.trackFirstAvailableSearch(engagementInfo);

      this.availableProvider = provider;
      this.availableProviderInfo = providerInfo;

      matchmakerSearchProviderFound(availableProvider, availableProviderInfo);
    }

  }

  /**
   * Start polling the matchmaker request through a responder fragment.
   */
  private void startPolling() {
    // Replaces any existing polling fragment and keeps a reference to the new one for
    // killPollingTimer. The tag must match the lookup in onCreate.
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    final Fragment fragment = fm.findFragmentByTag("matchmakerPollingResponder");
    if (fragment != null) {
      ft.remove(fragment);
    }
    matchmakerPollingResponderFragment = MatchmakerPollingResponderFragment.newInstance(engagementInfo.getDependent(), onDemandSpecialty);
    ft.add(matchmakerPollingResponderFragment, "matchmakerPollingResponder");
    ft.commit();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener#onProviderListExhausted()
   */
  @Override
  public void onProviderListExhausted(final Long firstAvailProvAskCount, final String firstAvailSearchEndTm) {
    // No provider could be found. Polling stops, the outcome "None Available" is tracked with the
    // ask count and end time, and the exhausted layout is shown. Its button simply finishes the
    // activity.
    killPollingTimer();
    engagementInfo.setFirstAvailProvAskCount(firstAvailProvAskCount);
    engagementInfo.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
    engagementInfo.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_NONE_AVAILABLE);
    final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
    // track this state for first available search
    eventTracker.trackFirstAvailableSearch(engagementInfo);

    matchmakerSearchExhaustedLayout.setVisibility(View.VISIBLE);
    matchmakerSearchInProgress.setVisibility(View.GONE);
    matchmakerSearchRequestGoneLayout.setVisibility(View.GONE);

    final Button awesomeButton = (Button) findViewById(R.id.matchmaker_exhausted_btn);
    awesomeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        finish();
      }
    });
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener#onTicketAcquired()
   */
  @Override
  public void onTicketAcquired() {
    // Only logged; the search continues until a result callback arrives.
    Log.i(LOG_TAG, "ticket acquired");
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener
   * #onAwaitingContactPermission(com.taldavo
   * .android.member.entities.providers.Provider,
   * com.taldavo.
   * android.member.entities.provider.info.ProviderInfo)
   */
  @Override
  public void onAwaitingContactPermission(final Provider provider, final ProviderInfo providerInfo) {
    // we don't need to do anything for this case...
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener
   * #onContactingProvider(com.taldavo.android
   * .member.entities.providers.Provider,
   * com.taldavo.android.member
   * .entities.provider.info.ProviderInfo)
   */
  @Override
  public void onContactingProvider(final Provider provider, final ProviderInfo providerInfo) {
    // we don't need to do anything for this case...
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener
   * #onProviderAccepted(com.taldavo.android
   * .member.entities.providers.Provider,
   * com.taldavo.android.member
   * .entities.provider.info.ProviderInfo)
   */
  @Override
  public void onProviderAccepted(final Provider provider, final ProviderInfo providerInfo, final String providerSearchType, final Long firstAvailProvAskCount, final String firstAvailSearchEndTm) {

    // Sets matchmakerConversation to true and the outcome to "Ask Me". The provider goes straight
    // to the engagement start and is not kept in the pending fields that survive recreation.
    Log.d(LOG_TAG, "Provider accepted - " + provider.fullName());

    if (isCurrentlySearching) {
      killPollingTimer();
      engagementInfo.setMatchmakerConversation(true);
      engagementInfo.setProviderSearchType(providerSearchType);
      engagementInfo.setFirstAvailProvAskCount(firstAvailProvAskCount);
      engagementInfo.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
      engagementInfo.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_ASK_ME);

      final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
      // track this state for first available search
      eventTracker.trackFirstAvailableSearch(engagementInfo);
      matchmakerSearchProviderFound(provider, providerInfo);
    }
  }

  /**
   * Cancel the current search request.
   */
  public void cancelSearching(final boolean bFinishAfterCancel) {
    // Stops local polling and tracks the cancellation before the server request is sent. So the
    // search counts as cancelled even while the cancel call is still pending.
    Log.i(LOG_TAG, "canceling matchmaker request");
    killPollingTimer();
    final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
    // track this state for first available search
    eventTracker.trackFirstAvailableSearchCancelled();
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    final Fragment fragment = fm.findFragmentByTag("matchmakerCancelRequestResponder");
    if (fragment != null) {
      ft.remove(fragment);
    }
    // The finish flag travels through the fragment and comes back in onMatchmakerRequestCanceled.
    final Fragment responderFragment = MatchmakerCancelRequestResponderFragment.newInstance(engagementInfo.getDependent(), bFinishAfterCancel);
    ft.add(responderFragment, "matchmakerCancelRequestResponder");
    // Commits allowing state loss, because this can run from a dialog callback after the instance
    // state has been saved, where a plain commit would throw.
    ft.commitAllowingStateLoss();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerCancelRequestResponderFragment
   * .OnMatchmakerCancelRequestListener#
   * onMatchmakerRequestCanceled()
   */
  @Override
  public void onMatchmakerRequestCanceled(final boolean bFinishAfterCancel) {
    Log.i(LOG_TAG, "matchmaker request canceled");
    // With the flag false, the activity stays open after cancelling.
    if (bFinishAfterCancel) {
      finish();
    }
  }

  private void killPollingTimer() {
    // The flag is cleared even when no polling fragment exists, for example when the search ends
    // before polling begins.
    isCurrentlySearching = false;
    if (matchmakerPollingResponderFragment != null) {
      matchmakerPollingResponderFragment.killPollingTimer();
    }
  }

  @Override
  public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData data) {
    // The visit is tracked only when both the tracker collection and the engagement are available.
    final MemberAppData memberAppData = MemberAppData.getInstance();
    final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
    if (eventTrackers != null && engagementInfo != null) {
      eventTrackers.trackVisit(engagementInfo, data);
    }

    // The video is turned off only when a SpeedPass was supplied and reports itself eligible. A
    // missing SpeedPass or an ineligible one keeps it on.
    boolean showWaitingRoomVideo = true;
    if (speedPass != null) {
      if (speedPass.getSpeedPassEligible()) {
        showWaitingRoomVideo = false;
      } else {
        showWaitingRoomVideo = true;
      }
    }
    final Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, providerInfo, showWaitingRoomVideo);
    startActivity(intent);
    // Finishing here keeps Back from the waiting room from returning to the matchmaker screen.
    finish();
  }

  @Override
  public void onStartVidyoEngagementError(final EngagementInfo engagementInfo, final RestClientErrorReason reason) {
    // Chooses the error message by reason. An expired or invalid-disposition engagement prefers
    // the practice phone number from the appointment extra, when present and not blank. The
    // invalid-disposition case falls back to the installation's CSR number. The
    // provider-unavailable reasons show a dialog that closes the activity. Anything else gets a
    // generic network error naming the app.
    if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
      final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
      final String messageText;
      if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
        messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
      } else {
        messageText = getString(R.string.appointment_error_expired);
      }
      CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG, Utils.fromHtml(messageText));
    } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
      final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
      final String phoneNumber;
      if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
        phoneNumber = appointment.getPracticePhoneNumber();
      } else {
        phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
      }
      CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Utils.fromHtml(getString(R.string.appointment_error_invalid, phoneNumber)));
    } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason) ||
        RestClientErrorReason.PROVIDER_BUSY.equals(reason) ||
        RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason) ||
        RestClientErrorReason.PROVIDER_OFFLINE.equals(reason) ||
        RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason) ||
        RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {
      // Uses the provider on the engagement passed back by the fragment, which
      // matchmakerSearchProviderFound set before starting it.
      final Provider p = engagementInfo.getProvider();
      final String providerName = p.getFirstName() + " " + p.getLastName();
      final String messageText = getString(R.string.provider_not_available, providerName);
      final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
      params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
      // Only the OK (positive) button has an action: it ends the activity, because the found
      // provider can no longer be used.
      final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(final int which) {
          // let's kill the activity now
          finish();
        }

        @Override
        public void onNegativeClick(final int which) {
        }
      };
      CustomAlertDialogFragment.showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, params, listener);
    } else {
      // The app name from resources is merged into the generic network error text.
      final String messageText = Utils.formatMessage(this, getString(R.string.error_network_other), getResources().getString(R.string.app_name));
      CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
    }
  }

  /**
   * Matchmaker search provider found.
   *
   * @param provider
   *          the provider
   * @param providerInfo
   *          the provider info
   */
  public void matchmakerSearchProviderFound(final Provider provider, final ProviderInfo providerInfo) {

    // trigger an engagement between this member and the available provider

    engagementInfo.setProvider(provider);
    // Stored for onStartVidyoEngagement, which passes it to the waiting room.
    this.providerInfo = providerInfo;
    // The engagement is now under way, so the saved provider is no longer pending display.
    this.availableProvider = null;
    this.availableProviderInfo = null;

    // Starts the engagement through a responder fragment. Its callbacks are onStartVidyoEngagement
    // and onStartVidyoEngagementError. State loss is allowed because this can run from a delayed
    // handler message after the state has been saved.
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
    ft.add(responder, "StartVidyoEngagementResponderFragment");
    ft.commitAllowingStateLoss();
  }



  /*
   * (non-Javadoc)
   *
   * @see com.taldavo.android.member.fragment.
   * MatchmakerPollingResponderFragment
   * .OnMatchmakerPollingListener#onRequestGone()
   */
  @Override
  public void onRequestGone() {
    // The server no longer has the request. The apology layout offers a new search through
    // startSearching, which restores the in-progress layout and sends a fresh create request, or
    // closes the screen.
    Log.d(LOG_TAG, "on request gone - showing fragment");

    // show an apology message and offer some actions

    matchmakerSearchRequestGoneLayout.setVisibility(View.VISIBLE);
    matchmakerSearchInProgress.setVisibility(View.GONE);
    matchmakerSearchExhaustedLayout.setVisibility(View.GONE);

    final Button awesomeButton = (Button) findViewById(R.id.matchmaker_request_gone_search_again_btn);
    final View cancel = findViewById(R.id.matchmaker_request_gone_cancel_link);

    awesomeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        startSearching();
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        finish();
      }
    });

    final TextView csrFooter = (TextView) findViewById(R.id.matchmaker_csr_footer);
    // The footer text comes from a format string filled with the installation's CSR phone number.
    final String csrText = getString(R.string.matchmaker_csr_footer, MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
    csrFooter.setText(csrText);

  }

  /**
   * Gets a new fragment transaction; this does NOT commit the transaction
   *
   * @param tag
   *          the tag
   * @return the fragment transaction
   */
  private FragmentTransaction getFragmentTransaction(final String tag) {
    // Removes any earlier fragment with this tag and adds the transaction to the back stack. The
    // transaction is returned uncommitted, so committing it is up to the caller.
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    return ft;
  }

  /**
   * Confirm and cancel.
   * 
   * @param bFinishAfterCancel
   *        the finish after flag
   */
  private void confirmAndCancel(final boolean bFinishAfterCancel) {
    getFragmentTransaction(VERIFY_CANCEL_TAG);

    final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    // Positive button confirms cancellation and negative returns to the search. The finish flag
    // from the caller is captured by the listener below.
    params.buildTwoButtonDialog(getString(R.string.matchmaker_search_cancel_verify), R.string.matchmaker_search_cancel_button, R.string.matchmaker_search_goback_button, true);

    final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
      @Override
      public void onPositiveClick(final int which) {

        cancelSearching(bFinishAfterCancel);
      }

      @Override
      public void onNegativeClick(final int which) {
        // do nothing
      }
    };

    CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, params, listener);
  }

  /**
   * Static, and holds the activity only weakly, so a queued delayed message cannot keep a finished
   * activity alive. Created in onCreate on the main thread, so messages are handled on that
   * thread's looper.
   */
  private static class MatchmakerHandler extends Handler {

    // implementation of a weak referece to the outer activity, avoids any
    // possibility of leaks
    private WeakReference<MatchmakerActivity> mActivity;

    public MatchmakerHandler(final MatchmakerActivity activity) {
      mActivity = new WeakReference<MatchmakerActivity>(activity);
    }

    @Override
    public void handleMessage(final Message msg) {
      // If the activity has already been collected, the message is dropped.
      final MatchmakerActivity activity = mActivity.get();
      if (activity != null && msg.what == MESSAGE_PROVIDER_AVAILABLE) {
        // we get here once the delay has run out, so show the available provider
        activity.showAvailableProvider();
      }
    }
  }

}
