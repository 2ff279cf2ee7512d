/*
 * Holds one secure message's identity, subject, body, sender name, timestamp, read flag and topic
 * type, all read-only through getters.
 */
package com.taldavo.android.member.entities.secureMessages;

import com.taldavo.android.member.entities.Identity;

/**
 * A secure message between the member and a provider.
 */
public class SecureMessage {
    private Identity id;
    private String subject;
    private String body;
    private String senderName;
    /**
     * A primitive long, so it reads 0 when not filled; nothing here states its unit.
     */
    private long timestamp;
    private boolean read;
    /**
     * A plain string, not the TopicType class.
     */
    private String topicType;

    public Identity getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public String getTopicType() {
        return topicType;
    }
}
