/*
 * Carries the values gathered across speed pass screens: a legal entity, an engagement identity, a
 * dependent, and flags for eligibility, cancellation, waived cost and whether dependents exist.
 * Like EngagementResource, it is parceled as one Gson JSON string written by writeToParcel and
 * parsed by CREATOR, so any field missing from that JSON comes back null or false.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.google.gson.Gson;

/**
 * This class represents a speed pass object that is used to transfer property data from page to
 * page in speed pass flows before being serialized/de-serialized into a request/response object
 */
public class SpeedPass implements Parcelable {

    public static final Creator<SpeedPass> CREATOR = new Creator<SpeedPass>() {
        @Override
        public SpeedPass createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Parses the one string written by writeToParcel; reading any other value before it
            // would misalign the Parcel.
            return gson.fromJson(in.readString(), SpeedPass.class);
        }

        @Override
        public SpeedPass[] newArray(int size) {
            return new SpeedPass[size];
        }
    };

    private LegalEntity legalEntity;
    private Identity engagementId;
    /**
     * Gson names the JSON key after this field, isSpeedPassEligible, not after the accessors
     * getSpeedPassEligible and setSpeedPassEligible.
     */
    private boolean isSpeedPassEligible;
    private boolean isCancelled;
    private boolean isWaived;
    private Dependent dependent;
    private boolean hasDependents;

    public Identity getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    public boolean getSpeedPassEligible() {
        return isSpeedPassEligible;
    }

    public void setSpeedPassEligible(boolean speedPassEligible) {
        isSpeedPassEligible = speedPassEligible;
    }

    /**
     * Reads isCancelled; the accessors speak of an engagement being cancelled while the field and
     * JSON key stay isCancelled.
     */
    public boolean getEngagementCancelled() {
        return isCancelled;
    }

    public void setEngagementCancelled(boolean engagementCancelled) {
        isCancelled = engagementCancelled;
    }

    /**
     * Reads isWaived, whose JSON key likewise follows the field name rather than the accessor
     * name.
     */
    public boolean getEngagementCostWaived() {
        return isWaived;
    }

    public void setEngagementCostWaived(boolean engagementCostWaived) {
        isWaived = engagementCostWaived;
    }

    public boolean getHasDependents() {
        return hasDependents;
    }

    public void setHasDependents(boolean hasDependents) {
        this.hasDependents = hasDependents;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    @Override
    public int describeContents() {
        // Returns 0 since the parcel holds only a string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all fields as one JSON string and ignores the flags argument.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }
}
