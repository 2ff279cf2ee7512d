package com.taldavo.android.member.entities.practices;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.RestLink;
import com.google.gson.annotations.Expose;

/**
 * Defines a practice, with certain stats.
 *
 */
public class Practice extends AbsEntity {

    @Expose
    private Identity id;

    @Expose
    private String name;

    @Expose
    private String practiceType;

    @Expose
    private boolean hasLogo;

    @Expose
    private boolean hasSmallLogo;

    @Expose
    private String phone;

    @Expose
    private String fax;

    @Expose
    private String hours;

    @Expose
    private String welcomeMessage;

    @Expose
    private boolean showScheduling;

    @Expose
    private boolean showAvailableNow;

    @Expose
    private Identity subCategoryId;

    @Expose
    private boolean paymentRequiredForScheduledVisits;

    @Expose
    private String paymentRequiredForScheduledVisitsText;

    /**
     * Returns the ID of the practice.
     *
     * @return the ID of the practice.
     */
    public Identity getId() {
        return id;
    }

    /**
     * Returns the name of the practice.
     *
     * @return the name of the practice.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the practiceType of the practice.
     *
     * @return the practiceType of the practice.
     */
    public String getPracticeType() {
        return practiceType;
    }

    /**
     * Returns true if the practice has a logo.
     *
     * @return true if the practice has a logo.
     */
    public boolean hasLogo() {
        // Reports the flag only. The URL itself comes from the "logo" link in getLogoUrl.
        return hasLogo;
    }

    /**
     * Returns the URL of the logo for the practice, if any; otherwise <code>null</code>.
     *
     * @return the URL of the logo for the practice, if any; otherwise <code>null</code>.
     */
    public String getLogoUrl() {
        // Returns null when no link named "logo" is present, whatever hasLogo says.
        RestLink restLink = getLink("logo");
        String logoUrl = null;
        if (restLink != null) {
            logoUrl = restLink.getUrl();
        }
        return logoUrl;
    }

    /**
     * Returns whether the practice has a small version of its logo.
     *
     * @return whether the practice has a small version of its logo.
     */
    public boolean hasSmallLogo() {
        return hasSmallLogo;
    }

    /**
     * Returns the phone number of the practice, if any; otherwise <code>null</code>.
     *
     * @return the phone number of the practice, if any; otherwise <code>null</code>.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Returns the hours of the practice, if any; otherwise <code>null</code>.
     *
     * @return the hours of the practice, if any; otherwise <code>null</code>.
     */
    public String getHours() {
        return hours;
    }

    /**
     * Returns the welcome message for the practice, if any; otherwise <code>null</code>.
     *
     * @return the welcome message for the practice, if any; otherwise <code>null</code>.
     */
    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    /**
     * Returns true if scheduling for this practice is enabled.
     *
     * @return true if scheduling for this practice is enabled.
     */
    public boolean isShowScheduling() {
        return showScheduling;
    }

    /**
     * Returns true if available now is enabled.
     *
     * @return true if available now is enabled.
     */
    public boolean isShowAvailableNow() {
        return showAvailableNow;
    }

    /**
     * Returns the subcategory id, if any; otherwise <code>null</code>.
     *
     * @return the subcategory id, if any; otherwise <code>null</code>.
     */
    public Identity getSubCategoryId() {
        // An Identity object rather than a plain string, and null when the practice has no
        // subcategory.
        return subCategoryId;
    }

    /**
     * Return payment required for scheduled visits indicator.
     * @return payment required for scheduled visits indicator
     */
    public boolean isPaymentRequiredForScheduledVisits() {
        return paymentRequiredForScheduledVisits;
    }

    /**
     * Return payment disclaimer required for scheduled visits.
     * @return payment disclaimer  required for scheduled visits.
     */
    public String getPaymentRequiredForScheduledVisitsText() {
        return paymentRequiredForScheduledVisitsText;
    }

    /**
     * Android reads this field by name when unparceling a Practice.
     */
    public static final AbsParcelableEntity.AbsParcelableCreator<Practice> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(Practice.class);

}
