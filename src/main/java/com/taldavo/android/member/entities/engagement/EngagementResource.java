/*
 * Holds the mutable state gathered while an engagement is set up and carried out: the patient's
 * details, chosen topics, triage intake and answers, medical history lists, disclaimer, vitals,
 * pharmacy, practice, feedback and invite emails, plus flags for which steps apply. It moves
 * between Android components as a Parcelable by way of Gson: writeToParcel turns the whole object
 * into one JSON string and CREATOR parses that string back into a new instance. Every getter hands
 * out the stored reference, so a list or array changed by a caller changes this resource itself.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents an engagement resource for an engagement.
 */
public class EngagementResource implements Parcelable {

    /**
     * Rebuilds an instance from the single JSON string that writeToParcel put in the Parcel; Gson
     * fills fields by name, so any field missing from the JSON stays null or false.
     */
    public static final Creator<EngagementResource> CREATOR = new Creator<EngagementResource>() {
        @Override
        public EngagementResource createFromParcel(Parcel in) {
            // Both this reader and writeToParcel use a default Gson, so the JSON written and the
            // JSON read follow the same rules; giving only one side custom adapters or naming
            // rules would break that match.
            Gson gson = new Gson();
            // Reads exactly one string, which lines up with the one writeString in writeToParcel;
            // writing or reading any other value first would shift what gets parsed.
            return gson.fromJson(in.readString(), EngagementResource.class);
        }

        @Override
        public EngagementResource[] newArray(int size) {
            // Only allocates the array; every element starts as null.
            return new EngagementResource[size];
        }
    };

    private OnDemandSpecialty onDemandSpecialty;

    /**
     * Gson keys the JSON by field name, so this is written as isFirstAvailableFlow even though the
     * accessors drop the prefix; renaming the field changes the key.
     */
    private boolean isFirstAvailableFlow;

    /**
     * Kept apart from the dependent object below; neither setter updates the other, so the two can
     * disagree.
     */
    private String dependentId;

    private String firstName;
    private String lastName;
    private String gender;
    /**
     * Gson writes this Date as text in its default date format and parses that text back, so after
     * a parcel round trip this is a new Date built from the string.
     */
    private Date dob;
    private String pin;
    private String phoneNumber;
    /**
     * Declared as a List, so Gson restores it as an ArrayList whatever list type was set before
     * parceling.
     */
    private List<Topic> topics;
    /**
     * Primitive flags like this one read false until set, and also read false after a round trip
     * whose JSON lacked them.
     */
    private boolean topicEndSet;
    private boolean privacyDisclaimerChecked;
    private boolean providerCanPrescribe;
    private boolean hasHealthHistory;
    private boolean conditionsEnabled;
    private boolean allergiesEnabled;
    private boolean medicationsEnabled;
    private boolean vitalsEnabled;
    private String otherTopic;
    private Intake triageIntake;
    /**
     * Declared as an ArrayList, so Gson builds an ArrayList for it directly.
     */
    private ArrayList<String> triageAnswers;
    private List<MedicalHistoryItem> conditions;
    private List<MedicalHistoryItem> allergies;
    private List<Medication> medications;
    private Disclaimer privacyDisclaimer;
    private Vitals vitals;
    private Admittance admittance;
    private Pharmacy pharmacy;
    private Practice practice;
    private Identity transferFromEngagementIdentity;
    private boolean shareHealthSummary;
    private boolean emailSummary;
    private boolean confirmRelationship;
    /**
     * Gson serializes this object in full inside the JSON, so it and the other nested types must
     * be convertible by Gson and must not refer back to this resource.
     */
    private Dependent dependent;
    private boolean feedbackShown;
    private String feedbackQuestion;
    /**
     * An array; the getter returns this same array, so changing its items changes the stored
     * responses.
     */
    private String[] feedbackResponses;
    private String feedbackAnswer;
    /**
     * Its getter is named hasEndDatedPharmacy rather than following the is prefix of the other
     * flags, while the JSON key is the field name.
     */
    private boolean hasEndDatedPharmacy;
    private LegalEntity legalEntity;
    /**
     * Like isFirstAvailableFlow, the JSON key keeps the is prefix that the accessors leave out.
     */
    private boolean isOtherProvidersAvailable;
    private ArrayList<String> inviteEmails;
    private String providerSearchType;
    private boolean speedPassOffered;

    public String getDependentId() {
        return dependentId;
    }

    public void setDependentId(String dependentId) {
        this.dependentId = dependentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isHasHealthHistory() {
        return hasHealthHistory;
    }

    public void setHasHealthHistory(boolean hasHealthHistory) {
        this.hasHealthHistory = hasHealthHistory;
    }

    public boolean isProviderCanPrescribe() {
        return providerCanPrescribe;
    }

    public void setProviderCanPrescribe(boolean providerCanPrescribe) {
        this.providerCanPrescribe = providerCanPrescribe;
    }

    public boolean isPrivacyDisclaimerChecked() {
        return privacyDisclaimerChecked;
    }

    public void setPrivacyDisclaimerChecked(boolean privacyDisclaimerChecked) {
        this.privacyDisclaimerChecked = privacyDisclaimerChecked;
    }

    public boolean isTopicEndSet() {
        return topicEndSet;
    }

    public void setTopicEndSet(boolean topicEndSet) {
        this.topicEndSet = topicEndSet;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public boolean isEmailSummary() {
        return emailSummary;
    }

    public void setEmailSummary(boolean emailSummary) {
        this.emailSummary = emailSummary;
    }

    public boolean isConfirmRelationship() {
        return confirmRelationship;
    }

    public void setConfirmRelationship(boolean confirmRelationship) {
        this.confirmRelationship = confirmRelationship;
    }

    public boolean isConditionsEnabled() {
        return conditionsEnabled;
    }

    public void setConditionsEnabled(boolean conditionsEnabled) {
        this.conditionsEnabled = conditionsEnabled;
    }

    public boolean isAllergiesEnabled() {
        return allergiesEnabled;
    }

    public void setAllergiesEnabled(boolean allergiesEnabled) {
        this.allergiesEnabled = allergiesEnabled;
    }

    public boolean isMedicationsEnabled() {
        return medicationsEnabled;
    }

    public void setMedicationsEnabled(boolean medicationsEnabled) {
        this.medicationsEnabled = medicationsEnabled;
    }

    public boolean isVitalsEnabled() {
        return vitalsEnabled;
    }

    public void setVitalsEnabled(boolean vitalsEnabled) {
        this.vitalsEnabled = vitalsEnabled;
    }

    public String getOtherTopic() {
        return otherTopic;
    }

    public void setOtherTopic(String otherTopic) {
        this.otherTopic = otherTopic;
    }

    /**
     * Returns the stored list, not a copy; a caller that adds or removes topics alters this
     * resource directly.
     */
    public List<Topic> getTopics() {
        return topics;
    }

    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public Intake getTriageIntake() {
        return triageIntake;
    }

    public void setTriageIntake(Intake triageIntake) {
        this.triageIntake = triageIntake;
    }

    /**
     * Returns the stored list itself, so edits to the answers by a caller land in this resource.
     */
    public ArrayList<String> getTriageAnswers() {
        return triageAnswers;
    }

    public void setTriageAnswers(ArrayList<String> triageAnswers) {
        this.triageAnswers = triageAnswers;
    }

    public List<MedicalHistoryItem> getConditions() {
        return conditions;
    }

    public void setConditions(List<MedicalHistoryItem> conditions) {
        this.conditions = conditions;
    }

    public List<MedicalHistoryItem> getAllergies() {
        return allergies;
    }

    public void setAllergies(List<MedicalHistoryItem> allergies) {
        this.allergies = allergies;
    }

    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public Vitals getVitals() {
        return vitals;
    }

    public void setVitals(Vitals vitals) {
        this.vitals = vitals;
    }

    public Admittance getAdmittance() {
        return admittance;
    }

    public void setAdmittance(Admittance admittance) {
        this.admittance = admittance;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    public Identity getTransferFromEngagementIdentity() {
        return transferFromEngagementIdentity;
    }

    public void setTransferFromEngagementIdentity(Identity transferFromEngagementIdentity) {
        this.transferFromEngagementIdentity = transferFromEngagementIdentity;
    }

    public List<Medication> getMedications() {
        return medications;
    }

    public void setMedications(List<Medication> medications) {
        this.medications = medications;
    }

    public OnDemandSpecialty getOnDemandSpecialty() {
        return onDemandSpecialty;
    }

    public void setOnDemandSpecialty(OnDemandSpecialty onDemandSpecialty) {
        this.onDemandSpecialty = onDemandSpecialty;
    }

    public boolean isFirstAvailableFlow() {
        return isFirstAvailableFlow;
    }

    public void setFirstAvailableFlow(boolean firstAvailableFlow) {
        // The parameter name differs from the field, so the assignment needs no this prefix.
        isFirstAvailableFlow = firstAvailableFlow;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public void setFeedbackShown(boolean feedbackShown) {
        this.feedbackShown = feedbackShown;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getFeedbackResponses() {
        return feedbackResponses;
    }

    public void setFeedbackResponses(String[] feedbackResponses) {
        this.feedbackResponses = feedbackResponses;
    }

    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    public boolean hasEndDatedPharmacy() {
        return hasEndDatedPharmacy;
    }

    public void setHasEndDatedPharmacy(boolean hasEndDatedPharmacy) {
        this.hasEndDatedPharmacy = hasEndDatedPharmacy;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    public boolean isOtherProvidersAvailable() {
        return isOtherProvidersAvailable;
    }

    public void setOtherProvidersAvailable(boolean otherProvidersAvailable) {
        isOtherProvidersAvailable = otherProvidersAvailable;
    }

    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public void setInviteEmails(ArrayList<String> inviteEmails) {
        this.inviteEmails = inviteEmails;
    }

    public String getProviderSearchType() {
        return providerSearchType;
    }

    public void setProviderSearchType(String providerSearchType) {
        this.providerSearchType = providerSearchType;
    }

    public boolean isSpeedPassOffered() {
        return speedPassOffered;
    }

    public void setSpeedPassOffered(boolean speedPassOffered) {
        this.speedPassOffered = speedPassOffered;
    }

    /**
     * Returns 0 because the parcel holds only a String and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes every non-static, non-transient field, including nested objects, lists and
        // the Date, into one JSON string.
        Gson gson = new Gson();
        // The flags argument is not used; the same JSON string is written whatever flags are
        // passed.
        dest.writeString(gson.toJson(this));
    }
}
