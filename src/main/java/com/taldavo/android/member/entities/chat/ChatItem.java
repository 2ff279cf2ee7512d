package com.taldavo.android.member.entities.chat;

/**
 * One message of the waiting-room chat: who wrote it, its text, and its ordinal.
 */
public class ChatItem {
    private long ordinal;
    private String name;
    private String text;

    public long getOrdinal() {
        return ordinal;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
