package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.user.Gender;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Contains the summary information about a specific Provider (doctor, convenience care, etc).
 */
public class ProviderSearchResult extends AbsEntity {

    public static final AbsParcelableEntity.AbsParcelableCreator<ProviderSearchResult> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            ProviderSearchResult.class);

    /**
     * Despite its name, this field holds the provider's MobileAvailability, and getVisibility
     * returns it unchanged.
     */
    @Expose
    private MobileAvailability visibility;

    @Expose
    @SerializedName("id")
    private Identity id;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String middleInitial;
    @Expose
    private ProviderType specialty;
    /**
     * A primitive, so a missing rating reads as 0 and cannot be told apart from a real zero.
     */
    @Expose
    private int rating;
    /**
     * Boxed so that an absent count stays null rather than 0. Callers that unbox it must check for
     * null first.
     */
    @Expose
    private Integer waitingRoomCount;
    @Expose
    private String sourceId;
    @Expose
    private Gender gender;
    /**
     * Primitive flags: a missing value reads as false. For hasImage this also makes getImageUrl
     * return null.
     */
    @Expose
    private boolean hasImage;
    @Expose
    private Practice practice;
    @Expose
    private boolean canPrescribe;

    /**
     * Get the availability of the provider such as available/offline
     *
     * @return
     */
    public MobileAvailability getVisibility() {

        return visibility;
    }

    /**
     * Set the visibility of the provider
     *
     * @param visibility
     */
    @SuppressWarnings("WeakerAccess")
    public void setVisibility(final MobileAvailability visibility) {

        this.visibility = visibility;
    }

    /**
     * Get the unique ID of this provider
     *
     * @return
     */
    public Identity getId() {

        return id;
    }

    /**
     * Set the id of the provider
     *
     * @param id
     */
    public void setId(final Identity id) {

        this.id = id;
    }

    /**
     * Get the first name of the provider
     *
     * @return
     */
    public String getFirstName() {

        return firstName;
    }

    /**
     * Set the first name of the provider
     *
     * @param firstName
     */
    public void setFirstName(final String firstName) {

        this.firstName = firstName;
    }

    /**
     * Get the last name of the provider
     *
     * @return
     */
    public String getLastName() {

        return lastName;
    }

    /**
     * Set the last name of the provider
     *
     * @param lastName
     */
    public void setLastName(final String lastName) {

        this.lastName = lastName;
    }

    /**
     * Get the Provider's middle initial, if there is one. Blank/null otherwise
     *
     * @return
     */
    private String getMiddleInitial() {

        return middleInitial;
    }

    /**
     * Set the middle initial
     *
     * @param middleInitial
     */
    private void setMiddleInitial(final String middleInitial) {

        this.middleInitial = middleInitial;
    }

    /**
     * Get the Provider specialty type
     *
     * @return
     */
    public ProviderType getSpecialty() {

        return specialty;
    }

    /**
     * Set the Provider specialty
     *
     * @param specialty Provider specialty
     */
    public void setSpecialty(final ProviderType specialty) {

        this.specialty = specialty;
    }

    /**
     * Get the Provider's rating
     *
     * @return
     */
    public int getRating() {

        return rating;
    }

    /**
     * Set the Provider's rating
     *
     * @param rating provider's rating
     */
    public void setRating(final int rating) {

        this.rating = rating;
    }

    /**
     * Get the number of patients waiting for that Provider
     *
     * @return number of patients waiting for this Provider
     */
    public Integer getWaitingRoomCount() {

        return waitingRoomCount;
    }

    /**
     * Set the number of Members in the waiting room queue
     *
     * @param waitingRoomCount number of member waiting for that Provider
     */
    public void setWaitingRoomCount(final Integer waitingRoomCount) {

        this.waitingRoomCount = waitingRoomCount;
    }

    /**
     * Get the source ID of the Provider
     *
     * @return
     */
    public String getSourceId() {

        return sourceId;
    }

    /**
     * Set the Source identity of the provider
     *
     * @param sourceId
     */
    public void setSourceId(final String sourceId) {

        this.sourceId = sourceId;
    }

    /**
     * Get the Provider's gender
     *
     * @return
     */
    public Gender getGender() {

        return gender;
    }

    /**
     * Set's a Provider's gender
     *
     * @param gender Provider's gender
     */
    public void setGender(final Gender gender) {

        this.gender = gender;
    }

    /**
     * Does this provider have an image on the server
     *
     * @return
     */
    public boolean hasImage() {

        return hasImage;
    }

    /**
     * Set whether or not this provider has an image on the server
     *
     * @param hasImage
     */
    public void setHasImage(final boolean hasImage) {

        this.hasImage = hasImage;
    }

    /**
     * Get the image URL for this provider if it has an image, null otherwise
     *
     * @return
     */
    public String getImageUrl() {

        // hasImage gates the lookup so the "logo" link is only fetched for a provider flagged as
        // having an image. Otherwise null is returned without touching the links.
        String imageUrl = null;

        if (hasImage) {
            imageUrl = getLink("logo").getUrl();
        }

        return imageUrl;
    }

    /**
     * Get the Practice this provider is affiliated with, or null if the provider is unaffiliated
     *
     * @return the Practice, or null
     */
    public Practice getPractice() {

        return practice;
    }

    /**
     * Set the {@link com.taldavo.android.member.entities.practices.Practice} object on this result
     *
     * @param practice The Practice object
     */
    public void setPractice(final Practice practice) {

        this.practice = practice;
    }

    /**
     * Get whether or not this provider can prescribe on-demand
     */
    public boolean isCanPrescribe() {

        return canPrescribe;
    }

    /**
     * Set whether or not this provider can prescribe medication on-demand
     */
    public void setCanPrescribe(final boolean canPrescribe) {
        this.canPrescribe = canPrescribe;
    }
}
