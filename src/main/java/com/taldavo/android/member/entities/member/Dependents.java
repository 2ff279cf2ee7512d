/*
 * Bundles the member's own entry, the list of existing dependents and whether more may be added.
 * All three are set and read through plain accessors.
 */
package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.AbsParcelableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Whom the member may act for: himself and his existing dependents, and whether he may add
 * dependents.
 */
public class Dependents extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Dependents> CREATOR = new AbsParcelableCreator<>(Dependents.class);

    private Dependent member;
    /**
     * Starts as an empty list, so getNumberOfExistingDependents returns 0 before anything is set.
     * Passing null to setExisting makes that count throw NullPointerException.
     */
    private List<Dependent> existing = new ArrayList<>();
    private boolean canAddDependents;

    public Dependent getMember() {
        return member;
    }

    public void setMember(Dependent member) {
        this.member = member;
    }

    public List<Dependent> getExisting() {
        return existing;
    }

    public void setExisting(List<Dependent> existing) {
        // Keeps the given list itself, so later changes by the caller show through here.
        this.existing = existing;
    }

    public int getNumberOfExistingDependents() {
        return existing.size();
    }

    public boolean isCanAddDependents() {
        return canAddDependents;
    }

    public void setCanAddDependents(boolean canAddDependents) {
        this.canAddDependents = canAddDependents;
    }
}
