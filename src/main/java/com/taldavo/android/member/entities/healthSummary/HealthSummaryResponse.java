package com.taldavo.android.member.entities.healthSummary;

import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * The member's (or a dependent's) health summary.
 */
public class HealthSummaryResponse extends AbsParcelableEntity {
    public static final AbsParcelableCreator<HealthSummaryResponse> CREATOR = new AbsParcelableCreator<>(HealthSummaryResponse.class);
}
