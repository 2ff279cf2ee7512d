/*
 * Links a reminder to its engagement's identity and scheduled start. The start is a primitive
 * long, so an unfilled value reads 0.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.Identity;

/**
 * A reminder of an upcoming appointment.
 */
public class AppointmentReminder {
    private Identity engagementId;
    private long scheduledStartTimestamp;

    public Identity getEngagementId() {
        return engagementId;
    }

    public long getScheduledStartTimestamp() {
        return scheduledStartTimestamp;
    }
}
