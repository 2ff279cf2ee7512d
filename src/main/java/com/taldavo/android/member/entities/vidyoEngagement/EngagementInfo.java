/*
 * Holds the state of one on-demand engagement on top of the cost fields inherited from
 * EngagementCostInfo. That state covers the provider, the dependent, the end reason, feedback, the
 * transfer target, invite emails and first-available search diagnostics. setEngagementCostInfo
 * refreshes the inherited cost fields from another cost object, keeping existing values where the
 * source's optional ones are null. Parcelling writes the whole object, inherited fields included,
 * as one Gson JSON string and rebuilds it by parsing that string. Every field Gson can reach
 * therefore travels through the parcel without per-field read and write code.
 */
package com.taldavo.android.member.entities.vidyoEngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * This class contains info relating to an Engagement.
 *
 */
public class EngagementInfo extends EngagementCostInfo implements android.os.Parcelable {
    /**
     * Package-private, so classes in this package can read it directly; Gson still includes it in
     * the parcel JSON like the other fields.
     */
    boolean shareHealthSummary;

    private boolean anonymous;
    private String declinedComments;
    private EndReason endReason;
    private String callback;
    private String feedbackQuestion;
    private String feedbackAnswer;
    private Provider transferToProvider;
    private boolean quickTransfer;
    private boolean otherProvidersAvailable;
    /**
     * Gson uses field names as JSON keys, so this key is isFirstAvailableFlow. Renaming a field
     * changes its key, but the writer and reader both use this same class.
     */
    private boolean isFirstAvailableFlow;
    private boolean isMatchmakerConversation;

    private ArrayList<String> inviteEmails;

    //Diagnostics for First Available Providers
    private String firstAvailableSearchResult;
    /**
     * Search start and end times are stored as opaque strings; nothing here parses or compares
     * them.
     */
    private String firstAvailSearchStartTm;
    private String firstAvailSearchEndTm;
    /**
     * Boxed, so it can be null. A default Gson leaves null fields out of the JSON, and parsing
     * then leaves them null.
     */
    private Long firstAvailProvAskCount;
    private String providerSearchType;

    /**
     * This Identity, and the Provider and Dependent below, are written into the parcel JSON by
     * Gson reflection. Their own fields must be Gson-serializable for the parcel round trip to
     * rebuild them.
     */
    private Identity engagementId;

    private Provider provider;
    private Dependent dependent;
    /**
     * Kept apart from dependent, and nothing here keeps the two in step, so setting one leaves the
     * other as it was.
     */
    private Identity dependentId;

    /**
     * With a no-arg constructor, Gson creates instances through it. Field initializers such as the
     * inherited transferCostChanged default of true therefore run before parsed values are
     * assigned.
     */
    public EngagementInfo() {

    }

    public boolean isFirstAvailableFlow() {
        return isFirstAvailableFlow;
    }

    public void setFirstAvailableFlow(boolean firstAvailableFlow) {
        isFirstAvailableFlow = firstAvailableFlow;
    }

    public boolean isMatchmakerConversation() {
        return isMatchmakerConversation;
    }

    public void setMatchmakerConversation(boolean matchmakerConversation) {
        isMatchmakerConversation = matchmakerConversation;
    }

    /**
     * @return The Engagement ID of this Engagement
     */
    public Identity getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    /**
     * @return The Provider of this Engagement
     */
    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * @return The dependentId of this Engagement, or null if it is for the Member themselves
     */
    public Identity getDependentId() {
        return dependentId;
    }

    public void setDependentId(Identity dependentId) {
        this.dependentId = dependentId;
    }

    /**
     * @return The Dependent subject to this Engagement, or null if it isn't for a Dependent
     */
    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    /**
     * @return Whether or not Health Summaries should be shared during this Engagement
     */
    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }


    /**
     * @return Whether or not to keep this engagement anonymous
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }


    /**
     * @return The comments given if the Provider declined.
     */
    public String getDeclinedComments() {
        return declinedComments;
    }

    public void setDeclinedComments(String declinedComments) {
        this.declinedComments = declinedComments;
    }

    /**
     * @return The reason the engagement ended.
     */
    public EndReason getEndReason() {
        return endReason;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    /**
     * @return The callback of this Engagement
     */
    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }


    /**
     * @return The feedback question
     */
    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    /**
     * @return The feedback answer
     */
    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    /**
     * @return The Provider the Engagement is transferred to
     */
    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    /**
     * @return Whether or not this is a Quick Transfer
     */
    public boolean isQuickTransfer() {
        return quickTransfer;
    }

    public void setQuickTransfer(boolean quickTransfer) {
        this.quickTransfer = quickTransfer;
    }

    /**
     * @return Whether or not this Engagement has other available Providers
     */
    public boolean isOtherProvidersAvailable() {
        return otherProvidersAvailable;
    }

    public void setOtherProvidersAvailable(boolean otherProvidersAvailable) {
        this.otherProvidersAvailable = otherProvidersAvailable;
    }

    /**
     * @return The emails to send invites to
     */
    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public void setInviteEmails(ArrayList<String> inviteEmails) {
        this.inviteEmails = inviteEmails;
    }

    /**
     * @return The First Available search result
     */
    public String getFirstAvailableSearchResult() {
        return firstAvailableSearchResult;
    }

    public void setFirstAvailableSearchResult(String firstAvailableSearchResult) {
        this.firstAvailableSearchResult = firstAvailableSearchResult;
    }

    public Long getFirstAvailProvAskCount() {
        return firstAvailProvAskCount;
    }

    public void setFirstAvailProvAskCount(Long firstAvailProvAskCount) {
        this.firstAvailProvAskCount = firstAvailProvAskCount;
    }

    public String getFirstAvailSearchEndTm() {
        return firstAvailSearchEndTm;
    }

    public void setFirstAvailSearchEndTm(String firstAvailSearchEndTm) {
        this.firstAvailSearchEndTm = firstAvailSearchEndTm;
    }

    public String getFirstAvailSearchStartTm() {
        return firstAvailSearchStartTm;
    }

    public void setFirstAvailSearchStartTm(String firstAvailSearchStartTm) {
        this.firstAvailSearchStartTm = firstAvailSearchStartTm;
    }

    public String getProviderSearchType() {
        return providerSearchType;
    }

    public void setProviderSearchType(String providerSearchType) {
        this.providerSearchType = providerSearchType;
    }

    /**
     * Copies the cost information from the given EngagementCostInfo
     *
     * @param engagementCostInfo
     */
    public void setEngagementCostInfo(EngagementCostInfo engagementCostInfo) {
        // A null argument throws NullPointerException at the first getter call. The scalar fields
        // are overwritten every time: a source whose engagementCost is 0.0 replaces an existing
        // 25.0 with 0.0.
        setCostCalculationStatus(engagementCostInfo.getCostCalculationStatus());
        setZeroCostEngagement(engagementCostInfo.isZeroCostEngagement());
        setEngagementCost(engagementCostInfo.getEngagementCost());
        setEngagementExtensionCost(engagementCostInfo.getEngagementExtensionCost());
        setTransferCostChanged(engagementCostInfo.isTransferCostChanged());
        setEligRequestStatus(engagementCostInfo.getEligRequestStatus());
        setEligRequestError(engagementCostInfo.getEligRequestError());
        setPracticeNotAvailable(engagementCostInfo.isPracticeNotAvailable());
        setEnabledDeferredBilling(engagementCostInfo.getEnabledDeferredBilling());
        setDeferredBillingText(engagementCostInfo.getDeferredBillingText());
        setDeferredBillingWrapUpText(engagementCostInfo.getDeferredBillingWrapUpText());
        setPaymentMessage(engagementCostInfo.getPaymentMessage());
        // Optional fields are copied only when the source has them. A source with allowCouponCode
        // null leaves this object's earlier true or false in place, while Boolean.FALSE overwrites
        // it. Because null has been ruled out, isAllowCouponCode returns the raw value here.
        if (engagementCostInfo.getAllowCouponCode() != null) {
            setAllowCouponCode(engagementCostInfo.isAllowCouponCode());
        }
        if (engagementCostInfo.getResidencyCheckRequired() != null) {
            setResidencyCheckRequired(engagementCostInfo.isResidencyCheckRequired());
        }

        // An existing coupon code survives when the source has none, so this method can never
        // clear it.
        if (engagementCostInfo.getCouponCode() != null) {
            setCouponCode(engagementCostInfo.getCouponCode());
        }

        if (engagementCostInfo.getCreditCards() != null) {
            // Stores the source's own list, not a copy, so both objects then share the same credit
            // card list.
            setCreditCards(engagementCostInfo.getCreditCards());
        }

        if (engagementCostInfo.getPaymentMethod() != null) {
            setPaymentMethod(engagementCostInfo.getPaymentMethod());
        }
    }

    /******************************************
     * Serialize / Deserialize
     ******************************************/
    public static final Creator<EngagementInfo> CREATOR = new Creator<EngagementInfo>() {
        // Reads back the single string that writeToParcel wrote and parses it. This read must
        // match that one writeString, or later reads from the parcel start at the wrong position.
        @Override
        public EngagementInfo createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // If the parcel holds a null string, Gson returns null instead of an object.
            return gson.fromJson(in.readString(), EngagementInfo.class);
        }

        @Override
        public EngagementInfo[] newArray(int size) {
            return new EngagementInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel carries only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A default Gson ignores @Expose, so every non-static, non-transient field goes into the
        // JSON and null fields are left out. That includes the fields inherited from
        // EngagementCostInfo and those of the nested Provider and Dependent objects.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    /**
     * Gson writes each constant by its name. Renaming a constant breaks parsing of any string
     * written with the old name, while adding or reordering constants leaves existing names
     * unchanged.
     */
    public enum EndReason {
        PROVIDER_DECLINE,
        PROVIDER_DECLINE_AND_TRANSFER,
        ASSISTANT_DECLINE,
        ASSISTANT_DECLINE_AND_TRANSFER,
        PROVIDER_LOGOUT,
        PROVIDER_DISCONNECT,
        PROVIDER_BAIL,
        MEMBER_END,
        PROVIDER_END,
        MEMBER_CANCEL,
        WAITING_ROOM_EXPIRED,
        ENGAGEMENT_EXPIRED,
        MEMBER_FORCED_DISCONNECT,
        MEMBER_DISCONNECT_PRE_THRESHOLD,
        MEMBER_DISCONNECT_POST_THRESHOLD
    }

}
