package com.taldavo.android.member.entities;

import java.util.List;

/**
 * Analytics events the server reports for a started visit.
 */
public class AnalyticsData {
    private List<AnalyticsEventData> analyticsData;

    public List<AnalyticsEventData> getAnalyticsData() {
        return analyticsData;
    }
}
