package com.taldavo.android.member.entities;

/**
 * A member's or dependent's health plan subscription.
 */
public class Subscription extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Subscription> CREATOR = new AbsParcelableCreator<>(Subscription.class);
}
