/*
 * Represents whoever a visit is booked for: either a dependent, or the member himself through the
 * Member constructor. That constructor copies identity, name, birth date and subscription from the
 * member but leaves proxies null. getFullName builds a display name and inserts the middle initial
 * only when asked for and present.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;

/**
 * A person a visit or an appointment is for: a dependent of the member, or the member himself.
 */
public class Dependent extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Dependent> CREATOR = new AbsParcelableCreator<>(Dependent.class);

    private Identity id;
    private String firstName;
    private String middleInitial;
    private String lastName;
    private String dob;
    private String proxies;
    private Subscription subscription;

    /**
     * Copies references, not the objects behind them. Reassigning the Member's fields later does
     * not reach this object, but shared objects such as the Identity are the same instances.
     */
    public Dependent(Member member) {
        id = member.getId();
        firstName = member.getFirstName();
        middleInitial = member.getMiddleInitial();
        lastName = member.getLastName();
        dob = member.getDob();
        subscription = member.getSubscription();
    }

    public Identity getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName(boolean useMiddleInitial) {
        // Example: Ann, J, Lee gives "Ann J Lee" with true. It gives "Ann Lee" with false, or when
        // the initial is empty or null. A null first or last name appears as the text null.
        if (useMiddleInitial && middleInitial != null && !middleInitial.isEmpty()) {
            return firstName + " " + middleInitial + " " + lastName;
        }
        return firstName + " " + lastName;
    }

    public String getDob() {
        return dob;
    }

    /**
     * The names of the other members this dependent is shared with.
     */
    public String getProxies() {
        return proxies;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
