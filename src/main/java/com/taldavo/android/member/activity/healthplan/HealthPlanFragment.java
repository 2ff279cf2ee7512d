package com.taldavo.android.member.activity.healthplan;

import com.taldavo.android.member.activity.TrackingFragment;

/**
 * A visit step that shows the member's health plan; its host opens the plan's card on request.
 */
public abstract class HealthPlanFragment extends TrackingFragment {

    public interface OnHealthPlanListener {
        void onHealthPlanInfoClicked(String healthPlanId);
    }
}
