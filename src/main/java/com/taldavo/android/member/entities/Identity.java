package com.taldavo.android.member.entities;

/**
 * The id of an entity: encrypted for requests, persistent for comparisons, and a marketing id
 * for the trackers.
 */
public class Identity extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Identity> CREATOR = new AbsParcelableCreator<>(Identity.class);

    private String encryptedId;
    private String persistentId;
    private String marketingId;

    public String getEncryptedId() {
        return encryptedId;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public String getMarketingId() {
        return marketingId;
    }
}
