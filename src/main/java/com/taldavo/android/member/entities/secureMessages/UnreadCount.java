package com.taldavo.android.member.entities.secureMessages;

/**
 * How many secure messages the member has not read.
 */
public class UnreadCount {
    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
