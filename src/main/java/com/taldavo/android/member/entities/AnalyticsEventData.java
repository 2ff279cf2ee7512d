package com.taldavo.android.member.entities;

/**
 * One analytics event: its action and label.
 */
public class AnalyticsEventData {
    private String action;
    private String label;

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }
}
