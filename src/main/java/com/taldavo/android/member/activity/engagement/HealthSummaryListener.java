package com.taldavo.android.member.activity.engagement;

import android.widget.CompoundButton;

/**
 * Implemented by the host of the visit steps that offer to share the health summary: it shows the
 * summary on request and asks for confirmation when sharing is turned off.
 */
public interface HealthSummaryListener {
    void requestHealthSummary();

    void onHealthSummaryUnChecked(CompoundButton buttonView);
}
