/*
 * Shows a returning-visit "speed pass" screen that lets a member reuse an earlier engagement, and
 * then routes the new engagement to a cost check, insurance review, payment, the matchmaker or the
 * waiting room. makeIntent packs the launch data as extras, and onCreate reads them and sets
 * matchmakerFlow when there is a specialty but no provider. The continue button adds a
 * CreateSpeedPassEngagementResponderFragment, and its callbacks pick the next screen. Cost-check
 * results arrive in onActivityResult, are held in fields and are acted on in onPostResume.
 * Zero-cost select-provider visits go through a StartVidyoEngagementResponderFragment, whose
 * callbacks open the waiting room or show an error dialog.
 */
package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.MatchmakerActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.engagement.VisitEndedActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CreateSpeedPassEngagementResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Implements both responder listener interfaces so the headless responder fragments it adds can
 * report success or failure back to it.
 */
public class SpeedPassActivity extends BaseApplicationFragmentActivity implements CreateSpeedPassEngagementResponderFragment.OnCreateSpeedPassEngagementListener, StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {

	protected static final String PROVIDER = "provider";
	protected static final String DEPENDENT = "dependent";
	protected static final String PROVIDER_INFO = "providerInfo";
	protected static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
	protected static final String DUAL_PANE = "dualPane";
	/**
	 * Used both to read the cost-check result data and as the extra key for VisitEndedActivity.
	 */
	protected static final String ENGAGEMENT_INFO = "engagementInfo";
	/**
	 * makeIntent does not put this extra, so an activity started through it reads null here and
	 * gets the messages that have no appointment.
	 */
	private static final String APPOINTMENT = "appointment";
	private static final String PRACTICE = "practice";
	private static final String SPEED_PASS = "speedPass";
	public static final String SPEED_PASS_RESPONDER_TAG = "SpeedPassResponderFragment";
	private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
	private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
	/**
	 * Request code for CostCheckBeforeEngagementActivity; it evaluates to 1000. It is an Integer
	 * so equals can be called on it with the nullable activityResult without unboxing a null.
	 */
	private static final Integer CHECK_COST_STATUS = 1001 - 1;
	private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
	private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
	private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
	public static final String CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG = "createSpeedPassEngagementResponderFragment";
	public static final int SPEED_PASS_CODE_START_VISIT = 1;
	/**
	 * Result set when the member declines the speed pass, so the caller can tell a decline apart
	 * from a visit that went ahead.
	 */
	public static final int RESULT_CODE_NOT_SPEED_PASS = 2;
	private Appointment appointment = null;
	String dependentName;
	private Practice practice;
	private OnDemandSpecialty onDemandSpecialty;
	private SpeedPass speedPass;
	/**
	 * Request code of the last RESULT_OK result, waiting for onPostResume; null means nothing is
	 * pending.
	 */
	private Integer activityResult;
	private Intent activityResultData;
	/**
	 * Kept across configuration changes through onRetainCustomNonConfigurationInstance and passed
	 * into the create-engagement responder fragment.
	 */
	private EngagementResource engagementResource;
	boolean wasVisitCancelled;
	boolean wasVisitWaived;
	/**
	 * True only when there is no provider but there is an on-demand specialty; it chooses the
	 * matchmaker paths throughout.
	 */
	boolean matchmakerFlow;
	boolean hasDependents;
	boolean dualPane;
	/**
	 * Encrypted id of the earlier engagement. While it stays null, onCreate sets no layout and
	 * only logs.
	 */
	String engagementId;
	Provider provider;
	private ProviderInfo providerInfo;

	/**
	 * Build an intent to start up this activity
	 */
	public static Intent makeIntent(final Context context, final Boolean dualPane, final SpeedPass speedPass, final Provider provider, final ProviderInfo providerInfo, final OnDemandSpecialty onDemandSpecialty, final Practice practice) {
		Intent intent = new Intent(context, SpeedPassActivity.class);
		intent.putExtra(DUAL_PANE, dualPane);
		intent.putExtra(SPEED_PASS, speedPass);
		intent.putExtra(PROVIDER, provider);
		intent.putExtra(PROVIDER_INFO, providerInfo);
		intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
		intent.putExtra(PRACTICE, practice);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar may be absent, depending on the theme, so it is null-checked before the
		// home button is enabled.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		Intent intent = getIntent();
		dualPane = intent.getBooleanExtra(DUAL_PANE, false);
		provider = intent.getParcelableExtra(PROVIDER);
		providerInfo = intent.getParcelableExtra(PROVIDER_INFO);
		onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);
		practice = intent.getParcelableExtra(PRACTICE);
		speedPass = intent.getParcelableExtra(SPEED_PASS);
		// For example, provider null with a specialty gives true, while any non-null provider
		// gives false whatever the specialty is.
		matchmakerFlow = (provider == null) && (onDemandSpecialty != null);
		// Restores the engagement resource kept over a rotation; it is null on a fresh start.
		engagementResource = (EngagementResource) getLastCustomNonConfigurationInstance();
		// Without a speed pass, engagementId stays null and the else branch below only logs.
		if (speedPass != null) {
			engagementId = speedPass.getEngagementId().getEncryptedId();
			wasVisitCancelled = speedPass.getEngagementCancelled();
			wasVisitWaived = speedPass.getEngagementCostWaived();
			hasDependents = speedPass.getHasDependents();
			if (speedPass.getDependent() != null) {
				dependentName = speedPass.getDependent().getFirstName();
			}

		}
		if (engagementId != null) {
			setContentView(R.layout.speed_pass_fragment);
			setTitle(R.string.speed_pass_title);
			// First screen copy depends on type of visit
			if (hasDependents) {
				String welcomeBackMssg = getString(R.string.welcome_back_text);
				if (dependentName != null) {
					welcomeBackMssg = String.format(Utils.getSupportedLocale(this), getString(R.string.welcome_back_dependent_text),
							dependentName);
				}

				final TextView mssg_1_text = (TextView) findViewById(R.id.speed_pass_welcome_back);
				mssg_1_text.setText(welcomeBackMssg);
				mssg_1_text.setVisibility(View.VISIBLE);

				final Button continueSpeedPassBtn = (Button) findViewById(R.id.continue_speed_pass_button);
				final Button dismissSpeedPassButton = (Button) findViewById(R.id.dismiss_speed_pass_button);
				continueSpeedPassBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Hides the first-step welcome before the copy step, which does not
							// show its own greeting when there are dependents.
							mssg_1_text.setVisibility(View.GONE);
							setSpeedPassCopyInformation();

						}
					});

				dismissSpeedPassButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Declining at the first step ends the activity with the same result
							// as "No thanks".
							setResult(RESULT_CODE_NOT_SPEED_PASS);
							finish();

						}
					});
			} else {
				setSpeedPassCopyInformation();
			}
		} else {
			LogUtil.d(LOG_TAG, "Trying to check for speed pass eligibility on a null engagement");
		}
	}

	/**
	 * This logic shows the Speed pass you were here screen
	 */
	private void setSpeedPassCopyInformation() {

		MemberAppData memAppData = MemberAppData.getInstance();
		String welcomeBackMssg = null;
		// The member's own greeting is shown only without dependents; in the dependent case the
		// welcome was shown and then hidden in onCreate.
		if (!hasDependents) {

			TextView mssg_1_text = (TextView) findViewById(R.id.speed_pass_welcome_back);
			welcomeBackMssg = String.format(Utils.getSupportedLocale(this), getString(R.string.welcome_back_member_text), memAppData
				.getMemberInfo().getFirstName());
			mssg_1_text.setText(welcomeBackMssg);
			mssg_1_text.setVisibility(View.VISIBLE);

		}
		TextView mssg_2_text = (TextView) findViewById(R.id.speed_pass_you_were_here);
		mssg_2_text.setVisibility(View.VISIBLE);
		String youWereHere = getString(R.string.you_were_here_text);
		// The dependent wording needs both flags; with dependents but no dependent name, the
		// generic text is kept.
		if (hasDependents && dependentName != null) {
			youWereHere = String.format(Utils.getSupportedLocale(this), getString(R.string.you_were_here_dependent_text), dependentName);
		}

		mssg_2_text.setText(youWereHere);

		// Disclaimer check box:
		if (matchmakerFlow) {
			LinearLayout legalEntity = (LinearLayout) findViewById(R.id.speed_pass_legal_entity);
			TextView legalEntityText = (TextView) findViewById(R.id.legal_entity_checkbox_text);
			ImageView legalEntityImage = (ImageView) findViewById(R.id.legal_entity_image);
			legalEntity.setVisibility(View.VISIBLE);
			String title = getString(R.string.legal_entity_nopps_title);
			legalEntityText.setText(getString(R.string.your_visit_privacy_policy, title));
			legalEntityImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLegalEntityDetails();
					}
				});
		}

		// setOnClickListener replaces the listener that onCreate bound to this button, so from
		// here on it creates the engagement.
		Button copyInfoButton = (Button) findViewById(R.id.continue_speed_pass_button);
		copyInfoButton.setText(getString(R.string.copy_info_text));
		copyInfoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Returns false, after showing a dialog, when the matchmaker checkbox is
					// unticked, so no engagement is created.
					if (validateAndContinue()) {
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						// Any earlier responder with this tag is removed in the same transaction,
						// so repeated taps leave only one fragment holding the tag.
						Fragment responderFragment = fm.findFragmentByTag(CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
						if (responderFragment != null) {
							ft.remove(responderFragment);
						}
						// The matchmaker overload takes the specialty, and the other overload
						// takes the chosen provider; both take the earlier engagement id and the
						// retained resource.
						if (SpeedPassActivity.this.matchmakerFlow) {
							LogUtil.d(LOG_TAG, "Create Speed pass engagement for match maker");
							responderFragment = CreateSpeedPassEngagementResponderFragment.newInstance(
								SpeedPassActivity.this.onDemandSpecialty, SpeedPassActivity.this.engagementId,
								SpeedPassActivity.this.engagementResource);
						} else {
							LogUtil.d(LOG_TAG, "Create Speed pass engagement for select provider");
							responderFragment = CreateSpeedPassEngagementResponderFragment.newInstance(
								SpeedPassActivity.this.provider, SpeedPassActivity.this.engagementId,
								SpeedPassActivity.this.engagementResource);
						}
						ft.add(responderFragment, CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
						ft.commit();

					}

				}
			});

		// This also replaces the first-step dismiss listener; the result is the same decline code.
		Button noThanksButton = (Button) findViewById(R.id.dismiss_speed_pass_button);
		noThanksButton.setText(getString(R.string.no_thanks_text));
		noThanksButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_CODE_NOT_SPEED_PASS);
					finish();

				}
			});
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return engagementResource;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every RESULT_OK stores its request code, but onPostResume acts only on
		// CHECK_COST_STATUS. Handling the result there means the dialogs and fragment transactions
		// run once the activity has fully resumed.
		if (resultCode == Activity.RESULT_OK) {
			// The result is stored here and handled in onPostResume.
			LogUtil.d(LOG_TAG, "on activity result called");
			activityResult = requestCode;
			activityResultData = data;
		} else if (CHECK_COST_STATUS.equals(requestCode) && (resultCode == Activity.RESULT_CANCELED)) {
			finish();
		}
	}

	/**
	 * Process the result of prior activities.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		LogUtil.d(LOG_TAG, "onPostResume called");
		FragmentManager fm = getSupportFragmentManager();

		if (CHECK_COST_STATUS.equals(activityResult)) {
			LogUtil.d(LOG_TAG, "handling check eligibility result");
			EngagementInfo engagementInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
			// The review dialog is shown only for the two inaccurate-subscriber errors. equals on
			// a null error returns false, so a missing error goes straight to payment or start.
			if (!(EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
				|| EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo
					.getEligRequestError()))) {
				showPaymentOrStartEngagement(engagementInfo);
			} else {
				// Review insurance screen
				showEligibilityDataErrorDialog(engagementInfo);
			}
		}

		// Cleared so that a later resume does not run the same result again.
		activityResult = null;
		activityResultData = null;
	}

	@Override
	public void onSpeedPassEngagementCreated(final EngagementInfo engagementInfo) {
		// Stamps the provider, which is null in the matchmaker flow, and the flow flag onto the
		// new engagement, so later screens and error handling can read them.
		engagementInfo.setProvider(provider);
		engagementInfo.setFirstAvailableFlow(matchmakerFlow);
		// We need to check for the status of cost calculation
		if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
			InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
			String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
			String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);

			CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
					@Override
					public void onPositiveClick(int id) {
						finish();
					}

					@Override
					public void onNegativeClick(int id) {
					}
				};

			CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, listener);
		} else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
			// Show the screen to calculate the costs for an engagement
			Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
			// PROCESSING hands off to the cost-check screen; the outcome comes back through
			// onActivityResult and onPostResume. The return keeps the eligibility checks below
			// from running now.
			startActivityForResult(intent, CHECK_COST_STATUS);
			return;

		} else if (!(EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
			|| EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError()))) {
			// Any other status, including null, goes through the same eligibility test used in
			// onPostResume.
			showPaymentOrStartEngagement(engagementInfo);
		} else {
			// Review insurance screen
			showEligibilityDataErrorDialog(engagementInfo);
		}
	}

	/**
	 * Shows the eligibility data error dialog for the given engagement.
	 */
	private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo) {
		InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
		String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
		final String messageText;
		// A dependent id on the engagement selects the dependent wording of the eligibility error.
		if (engagementInfo.getDependentId() != null) {
			messageText = getString(R.string.edi_error_dependent_eligibility_info, csrPhoneNumber);
		} else {
			messageText = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
		}

		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(Utils.fromHtml(messageText), R.string.misc_confirm_info, R.string.misc_skip, false);
		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
				@Override
				public void onPositiveClick(int id) {
					// Confirming sends the member to review insurance; skipping carries on to
					// payment or start with the data as it is.
					startReviewInsuranceActivity(engagementInfo);
				}

				@Override
				public void onNegativeClick(int id) {
					showPaymentOrStartEngagement(engagementInfo);
				}
			};
		CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
	}

	/**
	 * Start the Review Insurance activity for the speed pass
	 * 
	 * @param engagementInfo
	 */
	private void startReviewInsuranceActivity(EngagementInfo engagementInfo) {
		// The boolean passed in is true whenever a specialty is present, which does not depend on
		// whether a provider is set.
		Intent intent = ReviewInsuranceActivity.makeIntent(this, speedPass, engagementInfo, providerInfo, appointment,
			(onDemandSpecialty != null), onDemandSpecialty);
		startActivity(intent);
		// Finishing removes this screen, so Back from review insurance does not return here.
		finish();
	}

	/**
	 * Shows the payment screen or starts the engagement directly.
	 */
	private void showPaymentOrStartEngagement(EngagementInfo engagementInfo) {
		Log.i(LOG_TAG, "Engagement id: " + engagementInfo.getEngagementId()
			.getEncryptedId() + " has Deferred billing enabled : " + engagementInfo
			.getEnabledDeferredBilling());
		// in case of zero cost, directly start the engagement
		if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired()
			&& !engagementInfo.getEnabledDeferredBilling()) {
			if (matchmakerFlow) {
				// Starting first available waiting room.
				// Launch Matchmaker
				Intent intent = MatchmakerActivity.makeIntent(getApplicationContext(), engagementInfo, onDemandSpecialty, speedPass);
				// CLEAR_TOP clears activities above an existing matchmaker instance in the task,
				// if one is there.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The responder fragment starts the video engagement and reports back through
				// onStartVidyoEngagement or onStartVidyoEngagementError.
				StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
				ft.add(responder, "StartVidyoEngagementResponderFragment");
				// commitAllowingStateLoss lets this run from a dialog callback even after state
				// was saved; the transaction can then be lost instead of throwing.
				ft.commitAllowingStateLoss();
			}
		} else {
			// Hides this window while the payment screen opens and this activity finishes.
			setVisible(false);
			// show the payment information screen
			Intent intent = PaymentInfoActivity.makeIntent(this, engagementInfo, providerInfo, appointment, matchmakerFlow, speedPass,
				onDemandSpecialty);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onSpeedPassEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
		// PROVIDER_OFFLINE ends the visit. For any other reason a generic error dialog is shown
		// and the user stays on this screen.
		if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
			Intent intent = new Intent(this, VisitEndedActivity.class);
			intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
			startActivity(intent);
			finish();
		} else {
			String messageText = Utils.formatMessage(this, getString(R.string.error_network_other), getResources().getString(
				R.string.app_name));
			CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
		}
	}

	@Override
	public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData data) {
		MemberAppData memberAppData = MemberAppData.getInstance();
		EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
		// Tracking is skipped when there are no trackers or no engagement, but the waiting room
		// still opens.
		if (eventTrackers != null && engagementInfo != null) {
			eventTrackers.trackVisit(engagementInfo, data);
		}
		// The waiting room replaces this screen, and finish keeps it out of the back stack.
		Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, providerInfo, false);
		startActivity(intent);
		finish();
	}

	@Override
	public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
		if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
			Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
			final String messageText;
			// The practice phone is offered only when the appointment has a non-blank one;
			// otherwise the generic expired text is used.
			if ((appointment == null) || Utils.isBlank(appointment.getPracticePhoneNumber())) {
				messageText = getString(R.string.appointment_error_expired);
			} else {
				messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
			}

			CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG, Utils.fromHtml(messageText));
		} else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
			Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
			final String phoneNumber;
			// Here the fallback is the support phone number from the installation configuration
			// instead of a text without a number.
			if ((appointment == null) || Utils.isBlank(appointment.getPracticePhoneNumber())) {
				InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
				phoneNumber = installationConfiguration.getCsrPhoneNumber();
			} else {
				phoneNumber = appointment.getPracticePhoneNumber();
			}

			CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Utils.fromHtml(getString(
				R.string.appointment_error_invalid, phoneNumber)));
		} else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason) || RestClientErrorReason.PROVIDER_BUSY.equals(
			reason) || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason) || RestClientErrorReason.PROVIDER_OFFLINE.equals(
			reason) || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
			|| RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {
			// For these reasons the provider comes from the engagement info, which
			// onSpeedPassEngagementCreated set from this activity's provider field.
			Provider p = engagementInfo.getProvider();
			String providerName = p.getFirstName() + " " + p.getLastName();
			String messageText = getString(R.string.provider_not_available, providerName);

			CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
			params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
			// Both buttons do nothing, so the member stays on this screen after dismissing the
			// message.
			CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
					@Override
					public void onPositiveClick(int id) {
					}

					@Override
					public void onNegativeClick(int id) {
					}
				};
			CustomAlertDialogFragment.showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, params, listener);
		} else {
			// Any other reason, including null, gets the generic network error with the app name
			// filled in.
			String messageText = Utils.formatMessage(this, getString(R.string.error_network_other), getResources().getString(
				R.string.app_name));
			CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
		}
	}

	/**
	 * Is called when the user clicks the first available disclaimer icon
	 */
	private void showLegalEntityDetails() {
		FragmentManager fm = getSupportFragmentManager();
		// Skipped when the dialog is already showing, so repeated taps on the icon do not stack
		// copies.
		Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
		if (prev == null) {
			if (matchmakerFlow) {
				// A speed pass without a legal entity still shows the dialog, with null content.
				LegalEntity legalEntity = speedPass.getLegalEntity();
				String title = getString(R.string.legal_entity_first_available_title);

				ShowDisclaimerDialogFragment.newInstance(title, legalEntity != null ? legalEntity.getContent() : null).show(fm,
					SHOW_DISCLAIMERS_DIALOG_TAG);
			}
		}
	}

	/**
	 * Checks that the disclaimer was accepted in the matchmaker flow.
	 * 
	 * @return true if the visit may continue
	 */
	private boolean validateAndContinue() {
		// Outside the matchmaker flow this stays true and the checkbox is not consulted.
		boolean valid = true;
		// Disclaimer check box
		CheckBox legalEntityCheckBox = (CheckBox) findViewById(R.id.legal_entity_checkbox);
		if (matchmakerFlow && !legalEntityCheckBox.isChecked()) {
			valid = false;
			String title = getString(R.string.legal_entity_nopps_title);
			String message = getString(R.string.your_visit_privacy_policy_unchecked, title);
			// Shown under its own tag, so this prompt is kept apart from the engagement error
			// dialogs.
			CustomAlertDialogFragment.showSimpleDialog(this, "privacyDialog", message);
		}
		return valid;
	}

}
