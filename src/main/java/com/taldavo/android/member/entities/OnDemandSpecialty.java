package com.taldavo.android.member.entities;

/**
 * A specialty whose first available provider can be seen now.
 */
public class OnDemandSpecialty extends AbsParcelableEntity {
    public static final AbsParcelableCreator<OnDemandSpecialty> CREATOR = new AbsParcelableCreator<>(OnDemandSpecialty.class);

    private Identity id;

    public Identity getId() {
        return id;
    }
}
