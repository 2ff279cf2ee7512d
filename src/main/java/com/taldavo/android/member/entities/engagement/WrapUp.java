package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * What the member is shown after a visit.
 */
public class WrapUp extends AbsParcelableEntity {
    public static final AbsParcelableCreator<WrapUp> CREATOR = new AbsParcelableCreator<>(WrapUp.class);
}
