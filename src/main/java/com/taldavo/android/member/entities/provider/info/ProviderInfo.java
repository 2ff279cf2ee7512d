package com.taldavo.android.member.entities.provider.info;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Date;

/**
 * Meta-data and engagement information for an arbitrary provider.
 */
public class ProviderInfo implements Parcelable {


  /** The practice name of the provider, if any.*/
  private String practiceName;
  /** The image URL of the provider, if any*/
  private String providerImageURL;
  /** The member cost.*/
  private double memberCostValue;
  /** The cost of the transaction that is not covered by the health plan.*/
  private String memberCost;
  /** Whether the cost is zero.*/
  private boolean costIsZero;
  /** The extended member cost of this transaction.*/
  private double extCostValue;
  /** The extended cost of this transaction not covered by the health plan.*/
  private String extCost;
  /** The currency code in which the cost values are given.*/
  private String currencyCode;
  /** Whether this provider accepts secure messaging.*/
  private boolean acceptsSecureMessages;
  /** The availability of this provider for mobile services.*/
  private MobileAvailability availability;
  /** The admittance of this provider for visits.*/
  private Admittance admittance;
  /** The languages in which members may conduct services.*/
  private Language[] languages;
  /** The educational history for this provider.*/
  private Education education;
  /** The member rating for this provider.*/
  private int rating;
  /** The number of patients waiting for this provider.*/
  private int patientsWaiting;
  /** The topic types for this provider.*/
  private TopicType[] topicTypes;
  /** The greeting to be provided when this provider conducts a text transaction.*/
  private String textGreeting;
  /** The board certifications of this provider, if any and if known.*/
  private String[] boardCertificates;
  /** The disclaimer to be shown when this provider conducts transactions. It may be null.*/
  private Disclaimer privacyDisclaimer;
  /**
   * The legal entity for this provider.
   * May be null if unknown or unspecified.
   */
  private LegalEntity legalEntity;
  /** The requested appointment date.*/
  private String requestedAppointmentDate;
  /** The available appointment time slots for that date.*/
  private String[] availableAppointmentTimeSlots;
  /** Indicates whether deferred billing is enabled.*/
  private boolean deferredBillingEnabled;
  /** String displayed for deferred billing.*/
  private String deferredBillingText;

  /**
   * Returns the name of the practice for this provider, if any; otherwise <code>null</code>.
   *
   * @return the name of the practice for this provider, if any; otherwise <code>null</code>.
   */
  public String getPracticeName() {
    return practiceName;
  }

  /**
   * Sets the name of the practice for this provider.
   *
   * @param practiceName the name of the practice for this provider.
   */
  public void setPracticeName(String practiceName) {
    this.practiceName = practiceName;
  }

  /**
   * Returns the URL of the image for this provider, if any; otherwise <code>null</code>.
   *
   * @return the URL of the image for this provider, if any; otherwise <code>null</code>.
   */
  public String getProviderImageURL() {
    return providerImageURL;
  }

  /**
   * Sets the URL of the image for this provider.
   *
   * @param providerImageURL the URL of the image for this provider.
   */
  public void setProviderImageURL(String providerImageURL) {
    this.providerImageURL = providerImageURL;
  }

  /**
   * Returns the cost of using this provider, if known.
   *
   * @return the cost of using this provider, if known.
   */
  public double getMemberCostValue() {
    // A double reads 0.0 when absent from the JSON, so 0.0 alone does not show a known zero cost.
    // isCostIsZero carries that separately.
    return memberCostValue;
  }

  /**
   * Sets the cost of using this provider.
   *
   * @param memberCostValue the cost of using this provider.
   */
  public void setMemberCostValue(double memberCostValue) {
    this.memberCostValue = memberCostValue;
  }

  /**
   * Returns the cost of using this provider in a user-displayable format, if known.
   *
   * @return the cost of using this provider in a user-displayable format, if known.
   */
  public String getMemberCost() {
    // The display string is stored apart from memberCostValue, and setting one never updates the
    // other.
    return memberCost;
  }

  /**
   * Sets the cost of using this provider in a user-displayable format.
   */
  public void setMemberCost(String memberCost) {
    this.memberCost = memberCost;
  }

  /**
   * Returns true if the cost of the transaction will be zero.
   *
   * @return true if the cost of the transaction will be zero.
   */
  public boolean isCostIsZero() {
    // Stored as its own flag and never computed from memberCostValue or memberCost, so the setters
    // do not keep them in agreement.
    return costIsZero;
  }

  /**
   * Sets whether the cost of using this provider is zero.
   *
   * @param costIsZero whether the cost of using this provider is zero.
   */
  public void setCostIsZero(boolean costIsZero) {
    this.costIsZero = costIsZero;
  }

  /**
   * Returns the extended cost of the transaction, if known.
   *
   * @return the extended cost of the transaction, if known.
   */
  public double getExtCostValue() {
    return extCostValue;
  }

  /**
   * Sets the extended cost of the transaction.
   *
   * @param extCostValue the extended cost of the transaction.
   */
  public void setExtCostValue(double extCostValue) {
    this.extCostValue = extCostValue;
  }

  /**
   * Returns the extended cost of the transaction in a user-displayable format.
   *
   * @return the extended cost of the transaction in a user-displayable format.
   */
  public String getExtCost() {
    return extCost;
  }

  /**
   * Sets the extended cost of the transaction in a user-displayable format.
   */
  public void setExtCost(String extCost) {
    this.extCost = extCost;
  }

  /**
   * Returns the currency code for the provider's cost, if known.
   *
   * @return the currency code for the provider's cost, if known.
   */
  public String getCurrencyCode() {
    // This one code applies to both the member cost and the extended cost values.
    return currencyCode;
  }

  /**
   * Sets the currency code for the provider's cost.
   */
  public void setCurrencyCode(String currencyCode) {
    this.currencyCode = currencyCode;
  }

  /**
   * Returns true if this provider allows secure message communication; otherwise false.
   *
   * @return true if this provider allows secure message communication; otherwise false.
   */
  public boolean isAcceptsSecureMessages() {
    return acceptsSecureMessages;
  }

  /**
   * Sets whether this provider accepts secure messaging.
   *
   * @param acceptsSecureMessages whether this provider accepts secure messaging.
   */
  public void setAcceptsSecureMessages(boolean acceptsSecureMessages) {
    this.acceptsSecureMessages = acceptsSecureMessages;
  }

  /**
   * Returns the mobile availability for this provider.
   *
   * @return the mobile availability for this provider.
   */
  public MobileAvailability getAvailability() {
    return availability;
  }

  /**
   * Sets the mobile availability for this provider.
   */
  public void setAvailability(MobileAvailability mobileAvailability) {
    // The parameter name differs, but it writes the availability field, which is the name Gson
    // uses in the JSON.
    this.availability = mobileAvailability;
  }

  /**
   * Returns the admittance for this provider.
   *
   * @return the admittance for this provider.
   */
  public Admittance getAdmittance() {
    return admittance;
  }

  /**
   * Sets the admittance for this provider.
   *
   * @param admittance the admittance for this provider.
   */
  public void setAdmittance(Admittance admittance) {
    this.admittance = admittance;
  }

  /**
   * Returns the list of languages supported by this provider.
   *
   * @return the list of languages supported by this provider.
   */
  public Language[] getLanguages() {
    // Returns the stored array, not a copy, so a caller writing into it changes this object. The
    // same holds for the other array getters.
    return languages;
  }

  /**
   * Sets the list of languages supported by this provider.
   *
   * @param languages the list of languages supported by this provider.
   */
  public void setLanguages(Language[] languages) {
    this.languages = languages;
  }

  /**
   * Returns the optional education for this provider.
   *
   * @return the optional  education for this provider.
   */
  public Education getEducation() {
    return education;
  }

  /**
   * Sets the education for this provider.
   *
   * @param education the education for this provider.
   */
  public void setEducation(Education education) {
    this.education = education;
  }

  /**
   * Returns the rating for this provider.
   *
   * @return the rating for this provider.
   */
  public int getRating() {
    // A primitive int, so a rating absent from the JSON reads as 0.
    return rating;
  }

  /**
   * Sets the rating for this provider.
   *
   * @param rating the rating for this provider.
   */
  public void setRating(int rating) {
    this.rating = rating;
  }

  /**
   * Returns the number of patients waiting for this provider.
   *
   * @return the number of patients waiting for this provider.
   */
  public int getPatientsWaiting() {
    return patientsWaiting;
  }

  /**
   * Sets the number of patients waiting for this provider.
   *
   * @param patientsWaiting the number of patients waiting for this provider.
   */
  public void setPatientsWaiting(int patientsWaiting) {
    this.patientsWaiting = patientsWaiting;
  }

  /**
   * Returns the list of topic types supported by this practitioner.
   *
   * @return the list of topic types supported by this practitioner.
   */
  public TopicType[] getTopicTypes() {
    return topicTypes;
  }

  /**
   * Sets the list of topic types supported by this provider.
   *
   * @param topicTypes the list of topic types supported by this provider.
   */
  public void setTopicTypes(TopicType[] topicTypes) {
    this.topicTypes = topicTypes;
  }

  /**
   * Returns the text greeting for this provider, if any.
   *
   * @return the text greeting for this provider, if any.
   */
  public String getTextGreeting() {
    return textGreeting;
  }

  /**
   * Sets the text greeting for this provider.
   *
   * @param textGreeting the text greeting for this provider.
   */
  public void setTextGreeting(String textGreeting) {
    this.textGreeting = textGreeting;
  }

  /**
   * Returns the set of board certifications for this provider, if any; otherwise <code>null</code>.
   *
   * @return the set of board certifications for this provider, if any; otherwise <code>null</code>.
   */
  public String[] getBoardCertificates() {
    return boardCertificates;
  }

  /**
   * Sets the set of board certifications for this provider.
   *
   * @param boardCertificates the set of board certifications for this provider.
   */
  public void setBoardCertificates(String[] boardCertificates) {
    this.boardCertificates = boardCertificates;
  }

  /**
   * Returns the privacy disclaimer for this provider, if any; otherwise <code>null</code>.
   *
   * @return the privacy disclaimer for this provider, if any; otherwise <code>null</code>.
   */
  public Disclaimer getPrivacyDisclaimer() {
    return privacyDisclaimer;
  }

  /**
   * Sets the privacy disclaimer for this provider.
   *
   * @param privacyDisclaimer the privacy disclaimer for this provider.
   */
  public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
    this.privacyDisclaimer = privacyDisclaimer;
  }

  /**
   * Returns the legal entity for this provider, if any; otherwise <code>null</code>.
   *
   * @return the legal entity for this provider, if any; otherwise <code>null</code>.
   */
  public LegalEntity getLegalEntity() {
    return legalEntity;
  }

  /**
   * Sets the legal entity for this provider.
   *
   * @param legalEntity the legal entity for this provider.
   */
  public void setLegalEntity(LegalEntity legalEntity) {
    this.legalEntity = legalEntity;
  }

  /**
   * Returns the requested appointment date for this provider.
   *
   * @return the requested appointment date for this provider.
   */
  public String getRequestedAppointmentDate() {
    // Kept as the raw string, not parsed into a date.
    return requestedAppointmentDate;
  }

  /**
   * Sets the requested appointment date for this provider.
   *
   * @param requestedAppointmentDate the requested appointment date for this provider.
   */
  public void setRequestedAppointmentDate(String requestedAppointmentDate) {
    this.requestedAppointmentDate = requestedAppointmentDate;
  }

  /**
   * Returns raw list of available appointment time slots for the requested appointment date for this provider.
   *
   * @return list of available appointment time slots for the requested appointment date for this provider.
   */
  public String[] getAvailableAppointmentTimeSlots() {
    // Unformatted strings as received. Use getFormattedAvailableAppointmentTimeSlots to get
    // display times.
    return availableAppointmentTimeSlots;
  }

  /**
   * Returns a list of available appointment time slots for the requested appointment date for this provider,
   * formatted as times in the member's time zone. Slots that cannot be parsed become empty strings.
   *
   * @return formatted list of available appointment time slots for the requested appointment date for this provider,
   * Or null if there are no time slots
   */
  public String[] getFormattedAvailableAppointmentTimeSlots(Context context) {
    String[] formattedAppointmentTimeSlots = null;

    // Null input gives a null result, while an empty array gives an empty array.
    if (availableAppointmentTimeSlots != null) {
      // The output keeps the input's length and order, so index i in both refers to the same slot.
      formattedAppointmentTimeSlots = new String[availableAppointmentTimeSlots.length];
      for (int i = 0; i < availableAppointmentTimeSlots.length; i++) {
        // A null result from parsing counts as an unparseable slot.
        Date localtime = Utils.parseISODateTime(availableAppointmentTimeSlots[i]);
        if (localtime != null) {
          // Formatted in the member's time zone, not the device's. The zone is looked up again for
          // each slot.
          formattedAppointmentTimeSlots[i] = Utils.formatTime(context, localtime, Utils.getMemberTimeZone(context));
        } else {
          // An empty string, not a skipped entry, keeps the positions aligned. Three slots with a
          // bad middle one give three entries, with "" at index 1.
          formattedAppointmentTimeSlots[i] = "";
        }
      }
    }
    return formattedAppointmentTimeSlots;
  }

  /**
   * Sets the available appointment time slots for the requested appointment date for this provider.
   *
   * @param availableAppointmentTimeSlots the available appointment time slots for the requested appointment date for this provider.
   */
  public void setAvailableAppointmentTimeSlots(String[] availableAppointmentTimeSlots) {
    this.availableAppointmentTimeSlots = availableAppointmentTimeSlots;
  }

  /**
   * Returns true if deferred billing is enabled for this provider.
   *
   * @return true if deferred billing is enabled for this provider.
   */
  public boolean getEnabledDeferredBilling() {
    // The accessor names differ from the field deferredBillingEnabled, and Gson uses the field
    // name in the JSON.
    return deferredBillingEnabled;
  }

  /**
   * Sets the deferred billing flag for this provider.
   *
   * @param enabledDeferredBilling the deferred billing flag for this provider.
   */
  public void setEnabledDeferredBilling(boolean enabledDeferredBilling) {
    this.deferredBillingEnabled = enabledDeferredBilling;
  }

  /**
   * Returns text for deferred billing for this provider.
   *
   * @return text for deferred billing for this provider.
   */
  public String getDeferredBillingText() {
    return deferredBillingText;
  }

  /**
   * Sets text for deferred billing for this provider.
   *
   * @param deferredBillingText text for deferred billing for this provider.
   */
  public void setDeferredBillingText(String deferredBillingText) {
    this.deferredBillingText = deferredBillingText;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written to the parcel.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Gson gson = new Gson();
    // The whole object is written as one JSON string, so every instance field Gson can serialize,
    // including nested objects and arrays, must be Gson-serializable for parceling to work.
    dest.writeString(gson.toJson(this));
  }

  public static final Parcelable.Creator<ProviderInfo> CREATOR
      = new Parcelable.Creator<ProviderInfo>() {
    public ProviderInfo createFromParcel(Parcel in) {
      Gson gson = new Gson();
      // Must mirror writeToParcel by reading exactly one JSON string.
      return gson.fromJson(in.readString(), ProviderInfo.class);
    }

    public ProviderInfo[] newArray(int size) {
      // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
      return new ProviderInfo[size];
    }
  };

}
