/*
 * Keeps the member waiting while a CostCheckHandler, built in onCreate from the engagement in the
 * intent, polls the server from onStart until onStop. On each poll the handler calls
 * requestCostStatus, which adds a responder fragment; the responder's answer comes back through
 * onEngagementCostStatusCheck and is handed straight back to the handler. The handler reports the
 * outcome through onCheckCostSuccess or onCheckCostFailed, or asks through sendCancelCostCheck for
 * the check to be cancelled. The cancel responder's reply also ends on the success path.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.CheckEngagementCostResponderFragment;
import com.taldavo.android.member.util.CostCheckHandler;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

/**
 * Waits while the server works out the cost and eligibility of a new engagement. Returns RESULT_OK
 * with the updated engagement under "engagementInfo" (also when the eligibility check was given up
 * and cancelled), or RESULT_CANCELED when the cost could not be worked out or the member backed
 * out.
 */
public class CostCheckBeforeEngagementActivity extends BaseApplicationFragmentActivity
        implements CostCheckHandler.CostCheckListener,
        CheckEngagementCostResponderFragment.OnEngagementCostStatusCheckListener,
        CancelEDICheckResponderFragment.OnCancelEDICheckListener {

    /**
     * The same key carries the engagement in the starting intent and in the result intent.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private EngagementInfo engagementInfo;
    private CostCheckHandler costCheckHandler;

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, CostCheckBeforeEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cost_check_before_engagement);
        // This is the engagement as it was passed in, and it is the one handed back when the
        // eligibility check is cancelled.
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        costCheckHandler = new CostCheckHandler(engagementInfo, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling only runs while the activity is started, so it resumes each time the activity
        // comes back to the foreground.
        costCheckHandler.startPolling();
    }

    @Override
    protected void onStop() {
        // Polling is stopped before the superclass call, so no new poll begins once the activity
        // is stopped.
        costCheckHandler.stopPolling();
        super.onStop();
    }

    @Override
    public void requestCostStatus(EngagementInfo engagementInfo) {
        // commitAllowingStateLoss does not throw if a poll fires after the activity state has been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .add(CheckEngagementCostResponderFragment.newInstance(engagementInfo), "CheckEngagementCostResponderFragment")
                .commitAllowingStateLoss();
    }

    @Override
    public void sendCancelCostCheck(EngagementInfo engagementInfo) {
        // A plain commit throws if the activity state has already been saved by the time this is
        // called.
        getSupportFragmentManager().beginTransaction()
                .add(CancelEDICheckResponderFragment.newInstance(engagementInfo), "CancelEDICheckResponderFragment")
                .commit();
    }

    @Override
    public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {
        // The activity only relays the reply; the handler decides whether to poll again, succeed
        // or fail.
        costCheckHandler.onEngagementCostStatusCheck(engagementCostInfo);
    }

    @Override
    public void onCancelEDICheck(boolean cancelled) {
        // The cancelled flag is not read, so any reply from the cancel request finishes with
        // RESULT_OK and the engagement from the intent.
        onCheckCostSuccess(engagementInfo);
    }

    @Override
    public void onCheckCostSuccess(EngagementInfo engagementInfo) {
        Intent data = new Intent();
        data.putExtra(ENGAGEMENT_INFO, engagementInfo);
        // The caller reads the engagement back from the result intent under ENGAGEMENT_INFO.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCheckCostFailed(CostCheckHandler.FailureReason failureReason) {
        // The support phone number is built into the error message so the member can call for
        // help.
        String csrPhoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
        CustomAlertDialogFragment.showSimpleDialog(this, "CostCheckFailedDialog",
                getString(R.string.retrieving_costs_error, csrPhoneNumber),
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        // finish is called with no setResult, so the caller gets the default
                        // RESULT_CANCELED and no data.
                        finish();
                    }

                    // The negative button does nothing, so the dialog closes and the activity
                    // stays open.
                    @Override
                    public void onNegativeClick(int id) {
                    }
                });
    }
}
