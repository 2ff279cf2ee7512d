/*
 * A parcelable health plan subscription; its plan id and name are read-only here, while the
 * subscriber id can be changed through its setter.
 */
package com.taldavo.android.member.entities;

/**
 * A member's or dependent's health plan subscription.
 */
public class Subscription extends AbsParcelableEntity {
    /**
     * Parcel creator built from the class; Android looks for a static field with this name when it
     * unparcels.
     */
    public static final AbsParcelableCreator<Subscription> CREATOR = new AbsParcelableCreator<>(Subscription.class);

    private String healthPlanId;
    private String healthPlanName;
    private String subscriberId;

    public String getHealthPlanId() {
        return healthPlanId;
    }

    public String getHealthPlanName() {
        return healthPlanName;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}
