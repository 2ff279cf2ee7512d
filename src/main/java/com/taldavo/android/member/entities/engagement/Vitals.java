package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * The member's vitals.
 */
public class Vitals extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Vitals> CREATOR = new AbsParcelableCreator<>(Vitals.class);
}
