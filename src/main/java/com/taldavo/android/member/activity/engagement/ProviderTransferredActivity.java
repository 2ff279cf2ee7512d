/*
 * Shows a holding screen naming the provider a visit is being transferred to, then decides the
 * member's next screen and keeps this one up for at least four seconds of started time. For a
 * quick transfer it adds headless responder fragments that create a new engagement, poll its cost
 * through CostCheckHandler when needed, apply a coupon, then start or cancel it; each step reports
 * back through one of the listener callbacks below. A non-quick transfer, a cancel or a failure
 * fetches provider info and queues a StartVisitActivity intent that is handed back to the caller
 * as a result. A started engagement fetches provider info and queues WaitingRoomActivity instead.
 * A queued intent fires only once elapsed time reaches the minimum, and the elapsed time, queued
 * intent and created engagement are saved across recreation.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.CheckEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.CreateTransferVidyoEngagementFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CostCheckHandler;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class shows a temporary screen when the provider transfers
 */
public class ProviderTransferredActivity extends BaseApplicationFragmentActivity
    implements CreateTransferVidyoEngagementFragment.OnTransferVidyoEngagementCreatedListener,
               CancelEngagementResponderFragment.OnCancelEngagementListener,
               StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener, CouponResponderFragment.OnCouponAppliedListener,
               CustomAlertDialogFragment.CustomAlertDialogListener, CostCheckHandler.CostCheckListener,
               CheckEngagementCostResponderFragment.OnEngagementCostStatusCheckListener, CancelEDICheckResponderFragment.OnCancelEDICheckListener,
               ProviderInfoResponderFragment.OnProviderInfoUpdatedListener {

  /**
   * Result code passed with the queued intent to setResult when launchIntentFromParent is set, so
   * the calling activity receives the next screen's intent in place of this one launching it.
   */
  public static final int RESULT_CODE_LAUNCH_ACTIVITY = 300;
  protected static final String LOG_TAG = ProviderTransferredActivity.class.getName();
  private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
  private static final int ENGAGEMENT_ERROR_DIALOG_ID = 1;
  private static final String QUEUED_INTENT = "queuedIntent";
  private static final String PREVIOUS_ELAPSED_TIME = "previousElapsedTime";
  private static final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";
  private static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
  private static final String TRANSFERRED_ENGAGEMENT = "transferredEngagement";
  private static final String LAUNCH_INTENT_FROM_PARENT = "launchIntentFromParent";
  /**
   * Minimum display time in milliseconds, counted only between onStart and onStop because it is
   * measured with SystemClock.uptimeMillis spans.
   */
  private static final int MINIMUM_TRANSFER_TIME = 4000;
  private static final String ENGAGEMENT_INFO = "engagementInfo";
  /**
   * Picks between creating a transfer engagement and restarting intake, and also gates the coupon
   * and start decisions in startEngagementOrCancel.
   */
  private boolean quickTransfer;
  private EngagementInfo.EndReason endReason;
  private Provider transferToProvider;
  private Dependent dependent;
  private Timer timer;
  /**
   * Uptime at which the current started span began; zero means no span has started yet, so
   * getElapsedTime falls back to previousElapsedTime alone.
   */
  private long initialTime;
  /**
   * Time accumulated from earlier started spans, restored from saved state so the minimum survives
   * recreation.
   */
  private long previousElapsedTime;
  /**
   * The next screen, waiting for the minimum time; when it is non-null onCreate re-runs nothing
   * and onStart's timer or immediate check launches it.
   */
  private Intent queuedIntent;
  /**
   * The created transfer engagement, saved so a recreated activity replays the decision from it
   * instead of requesting a new engagement.
   */
  private EngagementInfo transferredEngagement;
  private boolean launchIntentFromParent;
  /**
   * Non-null only while a cost calculation is being polled; the cost-check callbacks clear it so
   * onStart does not resume a finished poll.
   */
  private CostCheckHandler costCheckHandler;
  private Identity transferFromEngagementId;
  /**
   * Tells onProviderInfoUpdated whether the fetch came from restartIntake or from a started
   * engagement.
   */
  private boolean restartIntake;
  /**
   * The started engagement used for the waiting-room intent; it is separate from the launch extra,
   * which onCreate reads into a local.
   */
  private EngagementInfo engagementInfo;

  /**
   * onCreate dereferences this extra and its transfer-to provider and specialty, so callers must
   * pass a non-null engagement carrying both.
   */
  public static Intent makeIntent(final Context fromContext, final EngagementInfo engagementInfo) {
    final Intent i = new Intent(fromContext, ProviderTransferredActivity.class);
    i.putExtra(ENGAGEMENT_INFO, engagementInfo);
    return i;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(false);
    }
    setContentView(R.layout.provider_transferred);

    final EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);

    transferFromEngagementId = engagementInfo.getEngagementId();
    transferToProvider = engagementInfo.getTransferToProvider();
    dependent = engagementInfo.getDependent();
    quickTransfer = engagementInfo.isQuickTransfer();
    endReason = engagementInfo.getEndReason();

    final Provider transferToProvider = engagementInfo.getTransferToProvider();
    final TextView message = (TextView) findViewById(R.id.provider_transferred_text);
    // Builds the displayed message from the transfer-to provider's full name and specialty title.
    final String transferText = getString(R.string.provider_transferred, transferToProvider.getFullName(),
        transferToProvider.getSpecialty().getTitle());
    message.setText(transferText);

    // Restores progress so recreation neither loses the elapsed time nor repeats a finished step.
    if (savedInstanceState != null) {
      transferredEngagement = savedInstanceState.getParcelable(TRANSFERRED_ENGAGEMENT);
      queuedIntent = savedInstanceState.getParcelable(QUEUED_INTENT);
      previousElapsedTime = savedInstanceState.getLong(PREVIOUS_ELAPSED_TIME);
      launchIntentFromParent = savedInstanceState.getBoolean(LAUNCH_INTENT_FROM_PARENT);
    }

    // With an intent already queued there is nothing to redo; otherwise a saved engagement replays
    // its decision, and only a fresh start begins the transfer.
    if (queuedIntent == null) {
      if (transferredEngagement != null) {
        onTransferVidyoEngagementCreated(transferredEngagement);
      }
      else {
        continueTransfer();
      }
    }
  }

  /**
   * A quick transfer asks the server for a new engagement with the target provider, whose result
   * arrives in onTransferVidyoEngagementCreated or its error callback; any other transfer goes
   * straight back to intake.
   */
  private void continueTransfer() {
    if (quickTransfer) {
      // start the engagement stuff
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      final CreateTransferVidyoEngagementFragment responder = CreateTransferVidyoEngagementFragment
          .newInstance(transferToProvider, transferFromEngagementId);
      ft.add(responder, "CreateTransferVidyoEngagementFragment");
      ft.commit();
    }
    else {
      restartIntake();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Resumes cost polling that onStop paused, if a check is still pending.
    if (costCheckHandler != null) {
      costCheckHandler.startPolling();
    }
    // Marks the start of a new span before computing elapsed time, so only time from earlier spans
    // counts. For example, 1500 ms from before a stop leaves 2500 ms on the timer.
    initialTime = SystemClock.uptimeMillis();

    final long remainingTime = MINIMUM_TRANSFER_TIME - (getElapsedTime());
    // If the time is already used up, the queued intent launches now;
    // startActivityWithQueuedIntent does nothing when nothing is queued yet, and a later queued
    // intent then launches directly.
    if (remainingTime <= 0) {
      startActivityWithQueuedIntent();
    }
    else {
      timer = new Timer();
      // The TimerTask runs on the Timer's background thread, so the launch is posted to the UI
      // thread.
      timer.schedule(new TimerTask() {
        public void run() {
          runOnUiThread(new Runnable() {
            public void run() {
              startActivityWithQueuedIntent();
            }
          });
        }
      }, remainingTime);
    }
  }

  @Override
  protected void onStop() {
    // Cancelling prevents a launch while stopped; a later onStart schedules a new timer for
    // whatever time remains.
    if (timer != null) {
      timer.cancel();
    }
    // Folds the finished span into previousElapsedTime and rebases initialTime, so that span is
    // not added a second time by later getElapsedTime calls.
    previousElapsedTime = getElapsedTime();
    initialTime = SystemClock.uptimeMillis();

    if (costCheckHandler != null) {
      costCheckHandler.stopPolling();
    }

    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(TRANSFERRED_ENGAGEMENT, transferredEngagement);
    outState.putParcelable(QUEUED_INTENT, queuedIntent);
    // Stores the computed elapsed time rather than the field, so the current span is included when
    // state is saved while started.
    outState.putLong(PREVIOUS_ELAPSED_TIME, getElapsedTime());
    outState.putBoolean(LAUNCH_INTENT_FROM_PARENT, launchIntentFromParent);
  }

  /**
   * Adds a headless responder that checks the engagement's cost and reports through
   * onEngagementCostStatusCheck; commitAllowingStateLoss keeps the commit from throwing after
   * state has been saved.
   */
  public void requestCostStatus(final EngagementInfo engagementInfo) {
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    final CheckEngagementCostResponderFragment responder = CheckEngagementCostResponderFragment.newInstance(engagementInfo);
    ft.add(responder, "CheckEngagementCostResponderFragment");
    ft.commitAllowingStateLoss();
  }

  public void sendCancelCostCheck(final EngagementInfo engagementInfo) {
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    final CancelEDICheckResponderFragment responder = CancelEDICheckResponderFragment.newInstance(engagementInfo);
    ft.add(responder, "CancelEDICheckResponderFragment");
    ft.commit();
  }

  /**
   * Forwards the status to the active poller; a late reply arriving after the handler was cleared
   * is dropped.
   */
  public void onEngagementCostStatusCheck(final EngagementCostInfo engagementCostInfo) {
    if (costCheckHandler != null) {
      costCheckHandler.onEngagementCostStatusCheck(engagementCostInfo);
    }
  }

  /**
   * The cancelled flag is not consulted: intake restarts whatever the server replied.
   */
  public void onCancelEDICheck(final boolean cancelled) {
    LogUtil.i(LOG_TAG, "EDI check cancelled by member on server.");
    restartIntake();
  }

  public void onCheckCostSuccess(final EngagementInfo engagementInfo) {
    LogUtil.d(LOG_TAG, "handling check eligibility result");
    // Clearing the handler ends polling for good, so onStart will not restart it.
    costCheckHandler = null;
    // determine if eligibility exceptions were raised during the engagement cost check
    if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
        || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
      // A subscriber-information eligibility error cancels the engagement, which then restarts
      // intake through onCancelEngagement; any other result goes through the same decision as a
      // directly created engagement.
      sendCancelEngagement(engagementInfo);
    }
    else {
      startEngagementOrCancel(engagementInfo);
    }
  }

  public void onCheckCostFailed(final CostCheckHandler.FailureReason failureReason) {
    LogUtil.w(LOG_TAG, "Cost check failed due to " + failureReason);
    costCheckHandler = null;
    // Any cost-check failure abandons the transfer and restarts intake.
    restartIntake();
  }

  @Override
  public void onTransferVidyoEngagementCreated(final EngagementInfo engagementInfo) {

    // Stored before branching so a recreated activity can replay this same decision.
    transferredEngagement = engagementInfo;
    // tear down
    if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals(
        "FAILED")) {
      // A failed cost calculation cancels the engagement.
      sendCancelEngagement(engagementInfo);
    }
    else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals(
        "PROCESSING")) {
      // A calculation still in progress starts polling; any earlier handler is stopped first so
      // two pollers never run at once.
      if (costCheckHandler != null) {
        costCheckHandler.stopPolling();
      }
      costCheckHandler = new CostCheckHandler(engagementInfo, this);
      costCheckHandler.startPolling();
    }
    else {
      // determine if eligibility exceptions were raised during the create engagement process
      if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
          || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
        sendCancelEngagement(engagementInfo);
      }
      else {
        startEngagementOrCancel(engagementInfo);
      }
    }
  }

  private void startEngagementOrCancel(final EngagementInfo engagementInfo) {
    // Quick transfers with a non-blank coupon apply it first and decide in onCouponApplied. After
    // a provider-ended visit, only a zero-cost quick transfer starts. Otherwise a quick transfer
    // with unchanged cost starts, and so does a zero-cost engagement needing no residency check.
    // For example, a quick transfer whose cost changed, not zero-cost, is cancelled.
    final String couponCode = engagementInfo.getCouponCode();
    if (quickTransfer && !Utils.isBlank(couponCode)) {
      applyCoupon(engagementInfo, couponCode);
    }
    else if (endReason == EngagementInfo.EndReason.PROVIDER_END) {
      if (quickTransfer && engagementInfo.isZeroCostEngagement()) {
        sendStartEngagament(engagementInfo);
      }
      else {
        sendCancelEngagement(engagementInfo);
      }
    }
    else if ((quickTransfer && !engagementInfo.isTransferCostChanged()) || (engagementInfo.isZeroCostEngagement() && !engagementInfo
        .isResidencyCheckRequired())) {
      sendStartEngagament(engagementInfo);
    }
    else {
      sendCancelEngagement(engagementInfo);
    }
  }

  private void applyCoupon(final EngagementInfo engagement, final String couponCode) {
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final CouponResponderFragment responder = CouponResponderFragment.newInstance(engagement, couponCode, false);
    ft.add(responder, "CouponResponderFragment");
    ft.commit();
  }

  @Override
  public void onCouponApplied(final EngagementInfo engagementInfo, final Coupon coupon) {

    // Decides from the engagement's own quick-transfer flag rather than the activity's field; a
    // changed cost cancels the engagement, which leads back to intake.
    if (engagementInfo.isQuickTransfer() && !engagementInfo.isTransferCostChanged()) {
      // start the engagement
      sendStartEngagament(engagementInfo);
    }
    else {
      sendCancelEngagement(engagementInfo);
    }
  }

  /**
   * The result arrives in onStartVidyoEngagement or onStartVidyoEngagementError; the commit
   * tolerates saved state.
   */
  private void sendStartEngagament(final EngagementInfo engagementInfo) {
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, false);
    ft.add(responder, "StartVidyoEngagementResponderFragment");
    ft.commitAllowingStateLoss();
  }

  /**
   * The server's reply arrives in onCancelEngagement, which restarts intake.
   */
  private void sendCancelEngagement(final EngagementInfo engagementInfo) {
    LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
    final FragmentManager fm = getSupportFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();
    final CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
    ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
    ft.commitAllowingStateLoss();
  }

  private void restartIntake() {
    // Set before the fetch so onProviderInfoUpdated routes to the intake screen rather than the
    // waiting room.
    restartIntake = true;
    Utils.fetchProviderInfo(transferToProvider, this, PROVIDER_INFO_RESPONDER_TAG);
  }

  public void onProviderInfoUpdated(final ProviderInfo providerInfo) {
    // The restart intent is returned to the caller as a result, because launchIntentFromParent is
    // set, and the flag is cleared so a later fetch goes to the waiting room.
    if (restartIntake) {
      final Intent intent = StartVisitActivity
          .makeIntent(this, transferToProvider, providerInfo, transferFromEngagementId, dependent);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      launchIntentFromParent = true;
      startActivityWhenMinimumTimeIsReached(intent);
      restartIntake = false;
    }
    else {
      // After a successful start, the waiting room is opened with the stored started engagement,
      // subject to the same minimum-time gate.
      final Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, providerInfo, false);
      startActivityWhenMinimumTimeIsReached(intent);
    }
  }

  @Override
  public void onTransferVidyoEngagementCreatedError(final EngagementInfo engagementInfo, final RestClientErrorReason reason) {
    // An offline provider ends the visit; every other creation error falls back to intake.
    if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
      gotoProviderDeclinedActivity(engagementInfo);
    }
    else {
      // create engagement failed--- restart intake
      restartIntake();
    }
  }

  private void gotoProviderDeclinedActivity(final EngagementInfo engagementInfo) {
    // Passes the engagement under the same extra key, through the minimum-time gate like the other
    // next screens.
    final Intent intent = new Intent(ProviderTransferredActivity.this, VisitEndedActivity.class);
    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
    startActivityWhenMinimumTimeIsReached(intent);
  }

  @Override
  public void onCancelEngagement(final boolean canceled) {
    // Now start the intake all over again
    // TODO may have to handle errors here.
    restartIntake();
  }

  @Override
  public void onStartVidyoEngagement(final EngagementInfo engagementInfo, final AnalyticsData analyticsData) {

    // Visit tracking is skipped when no tracker collection exists.
    final MemberAppData memberAppData = MemberAppData.getInstance();
    final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();

    if (eventTrackers != null && engagementInfo != null) {
      eventTrackers.trackVisit(engagementInfo, analyticsData);
    }
    // Stored before the fetch because onProviderInfoUpdated reads it to build the waiting-room
    // intent.
    this.engagementInfo = engagementInfo;
    Utils.fetchProviderInfo(engagementInfo.getProvider(), this, PROVIDER_INFO_RESPONDER_TAG);
  }

  @Override
  public void onStartVidyoEngagementError(final EngagementInfo engagementInfo, @NonNull final RestClientErrorReason reason) {

    final String messageText;
    // Provider-availability reasons name the provider, expiry and invalid disposition get their
    // own messages, and any other reason uses a generic network error with the app name.
    switch (reason) {
      case PROVIDER_BUSY:
      case MATCHMAKER_NO_TICKET_AVAILABLE:
      case PROVIDER_NOT_AVAILABLE:
      case PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE:
      case WAITING_ROOM_ACCESS_DENIED:
      case PROVIDER_OFFLINE:
        final Provider p = engagementInfo.getProvider();
        messageText = getString(R.string.provider_not_available, p.getFullName());
        break;
      case ENG_EXPIRED:
        messageText = getString(R.string.appointment_error_expired);
        break;
      case ENG_INVALID_DISPOSITION:
        final String phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
        messageText = getString(R.string.appointment_error_invalid, phoneNumber);
        break;
      // Any other error condition
      default:
        messageText = Utils.formatMessage(this, getString(R.string.error_network_other), getString(R.string.app_name));
        break;
    }

    final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    // Replaces any error dialog already shown under the same tag; the activity finishes only when
    // the member presses OK.
    final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_ERROR_DIALOG_TAG);
    params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
    final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_ERROR_DIALOG_ID, params);
    dialogFragment.setListener(this);
    dialogFragment.show(ft, ENGAGEMENT_ERROR_DIALOG_TAG);
  }

  @Override
  public void onPositiveClick(final int dialogId) {
    // Only the engagement error dialog closes the screen.
    if (dialogId == ENGAGEMENT_ERROR_DIALOG_ID) {
      finish();
    }
  }

  @Override
  public void onNegativeClick(final int dialogId) {
    // negative clicks are not used
  }

  private void startActivityWhenMinimumTimeIsReached(final Intent intent) {
    // The intent is kept even when it is too early to launch, so onStart's timer can launch it;
    // for example, queued at 1200 ms, the timer scheduled for the remaining 2800 ms fires it
    // later.
    queuedIntent = intent;
    final long remainingTime = MINIMUM_TRANSFER_TIME - getElapsedTime();
    if (remainingTime <= 0) {
      startActivityWithQueuedIntent();
    }
  }

  private void startActivityWithQueuedIntent() {
    if (queuedIntent != null) {
      // A launch-from-parent intent goes back to the caller through setResult; both branches
      // finish this screen.
      if (launchIntentFromParent) {
        setResult(RESULT_CODE_LAUNCH_ACTIVITY, queuedIntent);
      }
      else {
        startActivity(queuedIntent);
      }
      finish();
    }
  }

  private long getElapsedTime() {
    final long elapsedTime;
    // Before any onStart only saved time is known.
    if (initialTime == 0) {
      LogUtil.w(LOG_TAG, "Trying to get elapsed time before initial time is set");
      elapsedTime = previousElapsedTime;
    }
    else {
      // For example, 1500 ms saved, a span begun at uptime 10000, and a current uptime of 11200
      // give 2700 ms.
      elapsedTime = previousElapsedTime + (SystemClock.uptimeMillis() - initialTime);
    }
    return elapsedTime;
  }

  private FragmentTransaction getFragmentTransaction(final String tag) {
    // Removes any fragment already under the tag and adds the transaction to the back stack before
    // the dialog is shown with it.
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    return ft;
  }
}
