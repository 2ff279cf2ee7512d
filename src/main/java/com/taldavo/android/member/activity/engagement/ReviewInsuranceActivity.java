/*
 * Coordinates a visit's insurance correction through fragments and child activities. onCreate
 * shows the review fragment for the patient's subscription, its Continue adds a headless responder
 * that saves the plan, and the responder's callbacks decide what follows. A saved change runs the
 * cost check for a result, an unchanged plan skips it, and both routes end in showPayment, which
 * forwards this screen's extras with the latest engagementInfo and finishes. Save errors only show
 * a dialog or the feed-controlled screen and leave the member here to try again.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

/**
 * Reached when the eligibility check found the insurance data of the visit's patient inaccurate:
 * the member corrects it (ReviewInsuranceFragment), it is saved, the visit's cost is checked again
 * with it, and the visit goes on to the payment screen.
 */
public class ReviewInsuranceActivity extends BaseApplicationFragmentActivity
        implements ReviewInsuranceFragment.ReviewInsuranceListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String PROVIDER_INFO = "providerInfo";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCHMAKER_FLOW = "matchmakerFlow";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String SPEED_PASS = "speedPass";
    /**
     * Request code for the cost check; onActivityResult uses it to tell that result apart from any
     * other.
     */
    private static final int CHECK_COST_STATUS = 1000;

    private EngagementInfo engagementInfo;

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, ProviderInfo providerInfo,
            Appointment appointment, boolean matchmakerFlow, OnDemandSpecialty onDemandSpecialty) {
        Intent intent = new Intent(context, ReviewInsuranceActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(MATCHMAKER_FLOW, matchmakerFlow);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        return intent;
    }

    /**
     * Same as the other makeIntent plus a speed pass. Without this overload, showPayment passes
     * null for the speed pass, since a missing extra reads as null.
     */
    public static Intent makeIntent(Context context, SpeedPass speedPass, EngagementInfo engagementInfo,
            ProviderInfo providerInfo, Appointment appointment, boolean matchmakerFlow,
            OnDemandSpecialty onDemandSpecialty) {
        return makeIntent(context, engagementInfo, providerInfo, appointment, matchmakerFlow, onDemandSpecialty)
                .putExtra(SPEED_PASS, speedPass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because a successful cost check replaces it with the updated
        // EngagementInfo it returns.
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);

        // After a recreation the fragment manager restores the review fragment itself; adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Dependent dependent = engagementInfo.getDependent();
            // A visit for a dependent reviews the dependent's subscription; otherwise the member's
            // own comes from the app-wide member data.
            Subscription subscription = dependent != null ? dependent.getSubscription()
                    : MemberAppData.getInstance().getMemberInfo().getSubscription();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ReviewInsuranceFragment.newInstance(subscription, dependent != null,
                            getIntent().getBooleanExtra(MATCHMAKER_FLOW, false)))
                    .commit();
        }
    }

    @Override
    public void onReviewInsuranceContinue(Subscription subscription) {
        // The responder is added with a tag and no container, so it has no view. It saves the
        // subscription and answers through this activity's OnHealthPlanUpdatedListener methods.
        getSupportFragmentManager().beginTransaction()
                .add(UpdateHealthPlanResponderFragment.newInstance(subscription, engagementInfo.getDependent(), false),
                        "UpdateHealthPlanResponder")
                .commit();
    }

    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        getSupportFragmentManager().beginTransaction()
                .add(HealthPlanCardImageResponderFragment.newInstance(healthPlanId), "HealthPlanCardImageResponderFragment")
                .commit();
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        startActivity(HealthPlanCardImageActivity.makeIntent(this, cardImage));
    }

    @Override
    public void onHealthPlanUpdated(Subscription subscription) {
        // Only engagementInfo goes to the cost check; the subscription argument is not used here.
        startActivityForResult(CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo), CHECK_COST_STATUS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECK_COST_STATUS && resultCode == RESULT_OK) {
            // The cost check's result is read under the same "engagementInfo" key this activity
            // uses for its own extra.
            engagementInfo = data.getParcelableExtra(ENGAGEMENT_INFO);
            showPayment();
        } else if (requestCode == CHECK_COST_STATUS) {
            finish();
        }
    }

    @Override
    public void onHealthPlanNotModified() {
        // An unchanged plan needs no new cost check, so payment follows directly.
        showPayment();
    }

    private void showPayment() {
        Intent intent = getIntent();
        startActivity(PaymentInfoActivity.makeIntent(this, engagementInfo,
                (ProviderInfo) intent.getParcelableExtra(PROVIDER_INFO), (Appointment) intent.getParcelableExtra(APPOINTMENT),
                intent.getBooleanExtra(MATCHMAKER_FLOW, false), (SpeedPass) intent.getParcelableExtra(SPEED_PASS),
                (OnDemandSpecialty) intent.getParcelableExtra(ONDEMAND_SPECIALTY)));
        // Finishing takes this screen out of the back stack, so Back from payment does not return
        // to the insurance review.
        finish();
    }

    @Override
    public void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error) {
        // A feed-controlled plan gets its own explanation screen. Any other error shows the
        // server's message, or a generic update error when that message is empty.
        if (error.getOlcError() == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            startActivity(new Intent(this, EDIHealthPlanFeedControlledActivity.class));
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, "EnrollmentErrorDialog",
                    TextUtils.isEmpty(error.getMessage()) ? getString(R.string.health_plan_update_error) : error.getMessage());
        }
    }

    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription,
            EligibilityRequest eligibilityRequest) {
        // No eligibility check is run from here; this case shows the same generic update error and
        // leaves the member on the review screen.
        CustomAlertDialogFragment.showSimpleDialog(this, "EnrollmentErrorDialog", R.string.health_plan_update_error);
    }
}
