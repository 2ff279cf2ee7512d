/*
 * Carries only the identity of an uploaded health summary document, plus a creator typed to this
 * class.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;

/**
 * A document (photo) uploaded to the member's health summary.
 */
public class DocumentRecord extends AbsParcelableEntity {
    /**
     * Built with DocumentRecord.class, so it is tied to this type; each entity subclass shown here
     * declares its own creator the same way.
     */
    public static final AbsParcelableCreator<DocumentRecord> CREATOR = new AbsParcelableCreator<>(DocumentRecord.class);

    private Identity id;

    public Identity getId() {
        return id;
    }
}
