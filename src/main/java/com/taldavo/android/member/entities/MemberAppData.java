package com.taldavo.android.member.entities;

import android.location.Address;
import android.text.TextUtils;

import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.tracking.EventTrackerCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This object holds all the data about a Member and device that is required by the app and would be needed after an app exit and restart.
 */
public class MemberAppData {

    /**
     * This stored languageKey value means "follow the device locale". getLanguageKey(true)
     * resolves it.
     */
    public static String LANGUAGE_SYSTEM_SETTINGS = "systemSettings";
    /**
     * Spoken-language keys are this prefix plus the locale's language code, e.g. an English device
     * locale gives "enum.lang.en".
     */
    public static String LANGUAGE_KEY_PREFIX = "enum.lang.";

    private String deviceId;
    private String deviceToken;
    private String accountKey;
    private String countryCode;
    private String stateCode;
    private String languageKey;
    private int deviceWidth;
    private int deviceHeight;
    /**
     * Null means no count has been received yet. clearAccount returns it to null, so callers must
     * handle null.
     */
    private Integer unreadMsgTotal = null;
    private String gcmRegistrationId;
    private boolean hasMultiplePractices = false;
    private boolean notifyLinkDependent;

    private List<AppointmentReminder> appointmentReminderHandledList;
    /**
     * Zero is the reset value used by clearAccount.
     */
    private long appointmentsTimestamp;
    private Integer appointmentCount;

    private InstallationConfiguration installationConfiguration;
    private EventTrackerCollection eventTrackerCollection;

    private long lastPollResponseTimeStamp;
    private long lastMatchmakerPollResponseTimeStamp;

    private UriType launchedUriType;

    private Member memberInfo;

    private Address geoLocationAddress;

    /**
     * This stays null until init() runs. getInstance() before then returns null.
     */
    private static MemberAppData instance;

    /**
     * Constructor initializing the default values
     */
    public MemberAppData() {
        // These defaults let the getters return objects before any setter runs. The setters can
        // still replace them with null.
        launchedUriType = new UriType(0);
        installationConfiguration = new InstallationConfiguration();
        eventTrackerCollection = new EventTrackerCollection();
        appointmentReminderHandledList = new ArrayList<>();
    }

    /**
     * Returns reference to the unique instance of this object
     */
    public static MemberAppData getInstance() {
        return instance;
    }

    /**
     * Static constructor to build member app data object instance
     */
    public static void init() {
        // Repeat calls keep the existing instance and all its data. Only the first call creates
        // one.
        if (instance == null) {
            instance = new MemberAppData();
        }
    }

    /**
     * Clears account related data
     */
    public void clearAccount() {
        // Only account fields are reset. deviceId, deviceToken, languageKey, countryCode, the
        // handled reminder list, lastMatchmakerPollResponseTimeStamp, notifyLinkDependent and
        // geoLocationAddress keep their values.
        accountKey = null;
        memberInfo = null;
        stateCode = null;
        unreadMsgTotal = null;
        lastPollResponseTimeStamp = 0l;
        appointmentsTimestamp = 0l;
        appointmentCount = null;
        hasMultiplePractices = false;
    }

    /**
     * Gets the deviceId
     *
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the deviceId
     *
     * @param deviceId The deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Gets the deviceToken
     *
     * @return the deviceToken
     */
    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Sets the deviceToken
     *
     * @param deviceToken The deviceToken
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Gets the languageKey for the laguageLookupSystemSettings
     * If the stored languageKey is LANGUAGE_SYSTEM_SETTINGS, then
     * the language key is determined from the system locale when a
     * matching spoken language exists
     *
     * @param languageLookupSystemSettings - if true goes through the process for LANGUAGE_SYSTEM_SETTINGS
     * @return the laguageKey
     */
    public String getLanguageKey(boolean languageLookupSystemSettings) {
        // The stored key is returned unchanged when the flag is false or the key is something
        // else. It is also returned when no spoken language matches the locale, in which case the
        // result is LANGUAGE_SYSTEM_SETTINGS itself.
        if (languageLookupSystemSettings && LANGUAGE_SYSTEM_SETTINGS.equals(languageKey)) {
            List<Language> languageList = installationConfiguration.getSpokenLanguages();
            // For example, a German locale builds "enum.lang.de". That matches a configured key
            // "enum.lang.DE" regardless of case, and the configured key's own casing is returned.
            String systemSettingLanguage = LANGUAGE_KEY_PREFIX + Locale.getDefault().getLanguage();

            for (Language language : languageList) {
                if (systemSettingLanguage.equalsIgnoreCase(language.getKey())) {
                    return language.getKey();
                }
            }

        }
        return languageKey;
    }


    /**
     * Sets the languageKey
     *
     * @param languageKey The languageKey
     */
    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    /**
     * Determines if this is the first time a member has used the app based on the presence of a device.
     *
     * @return true if this is the first time
     */
    public boolean isFirstTimeUse() {
        // Both a null and an empty deviceId count as first use.
        return TextUtils.isEmpty(deviceId);
    }

    /**
     * Gets the accountKey
     *
     * @return the accountKey
     */
    public String getAccountKey() {
        return accountKey;
    }

    /**
     * Sets the accountKey
     *
     * @param accountKey The accountKey
     */
    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * Gets the stateCode
     *
     * @return the stateCode
     */
    public String getStateCode() {
        return stateCode;
    }

    /**
     * Sets the stateCode
     *
     * @param stateCode The state code specified by the Member
     */
    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    /**
     * Gets the launchedUriType
     *
     * @return the launchedUriType
     */
    public UriType getLaunchedUriType() {
        return launchedUriType;
    }

    /**
     * Sets the launchedUriType
     *
     * @param launchUriType The launchedUriType
     */
    public void setLaunchedUriType(UriType launchUriType) {
        launchedUriType = launchUriType;
    }

    /**
     * Gets the state entered by the member as his current residence
     *
     * @return The current residence
     */
    public State getCurrentResidence() {
        // This throws NullPointerException while memberInfo is null, for example after
        // clearAccount.
        return memberInfo.getState();
    }

    /**
     * Gets the deviceWidth
     *
     * @return the deviceWidth
     */
    public int getDeviceWidth() {
        return deviceWidth;
    }

    /**
     * Sets the deviceWidth
     *
     * @param deviceWidth The deviceWidth
     */
    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    /**
     * Gets the deviceHeight
     *
     * @return the deviceHeight
     */
    public int getDeviceHeight() {
        return deviceHeight;
    }

    /**
     * Sets the deviceHeight
     *
     * @param deviceHeight The deviceHeight
     */
    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    /**
     * Gets the unreadMsgTotal, may be null if no poll result has been delivered that has yet deliver the number
     *
     * @return the unreadMsgTotal
     */
    public Integer getUnreadMsgTotal() {
        return unreadMsgTotal;
    }

    /**
     * Gets the lastPollResponseTimeStamp
     *
     * @return the lastPollResponseTimeStamp
     */
    public long getLastPollResponseTimeStamp() {
        return lastPollResponseTimeStamp;
    }

    /**
     * Sets the lastPollResponseTimeStamp
     *
     * @param lastPollResponseTimeStamp The lastPollResponseTimeStamp to set
     */
    public void setLastPollResponseTimeStamp(long lastPollResponseTimeStamp) {
        this.lastPollResponseTimeStamp = lastPollResponseTimeStamp;
    }

    /**
     * Gets the lastMatchmakerPollResponseTimeStamp
     *
     * @return the lastMatchmakerPollResponseTimeStamp
     */
    public long getLastMatchmakerPollResponseTimeStamp() {
        return lastMatchmakerPollResponseTimeStamp;
    }

    /**
     * Sets the lastMatchmakerPollResponseTimeStamp
     *
     * @param lastMatchmakerPollResponseTimeStamp The lastMatchmakerPollResponseTimeStamp to set
     */
    public void setLastMatchmakerPollResponseTimeStamp(long lastMatchmakerPollResponseTimeStamp) {
        this.lastMatchmakerPollResponseTimeStamp = lastMatchmakerPollResponseTimeStamp;
    }

    /**
     * Gets the installationConfiguration
     *
     * @return the installationConfiguration
     */
    public InstallationConfiguration getInstallationConfiguration() {
        return installationConfiguration;
    }

    /**
     * Sets the installationConfiguration
     *
     * @param installationConfiguration the installationConfiguration to set
     */
    public void setInstallationConfiguration(InstallationConfiguration installationConfiguration) {
        this.installationConfiguration = installationConfiguration;
    }

    /**
     * Gets the eventTrackerCollection
     *
     * @return the eventTrackerCollection
     */
    public EventTrackerCollection getEventTrackerCollection() {
        return eventTrackerCollection;
    }

    /**
     * Sets the eventTrackerCollection
     *
     * @param eventTrackerCollection the eventTrackerCollection to set
     */
    public void setEventTrackerCollection(EventTrackerCollection eventTrackerCollection) {
        this.eventTrackerCollection = eventTrackerCollection;
    }

    /**
     * Gets the memberInfo
     *
     * @return the memberInfo
     */
    public Member getMemberInfo() {
        return memberInfo;
    }

    /**
     * Sets the memberInfo
     *
     * @param memberInfo the memberInfo to set
     */
    public void setMemberInfo(Member memberInfo) {
        this.memberInfo = memberInfo;
    }

    /**
     * Gets the gcmRegistrationId
     *
     * @return the gcmRegistrationId
     */
    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    /**
     * Sets the gcmRegistrationId
     *
     * @param gcmRegistrationId the gcmRegistrationId to set
     */
    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    /**
     * Sets the unreadMsgTotal
     *
     * @param newTotal the number of unread messages
     */
    public void setUnreadCount(int newTotal) {
        // Unlike setUnreadMsgTotal, this always overwrites the value.
        unreadMsgTotal = newTotal;
    }
    /**
     * Set the unreadMsgTotal, null and Non numeric will result in set Value to remain unchanged
     *
     * @param newTotal the number of unread messages
     */
    public void setUnreadMsgTotal(String newTotal) {
        // "7" sets 7. Null, "abc" or " 7" (valueOf does not trim) leave the previous value, which
        // may still be null.
        if (newTotal != null) {
            try {
                unreadMsgTotal = Integer.valueOf(newTotal);
            } catch (NumberFormatException e) {
                //Do nothing, should not change value
            }
        }
    }

    /**
     * Determines if this appointment reminder has already been handled
     *
     * @param appointmentReminder - AppointmentReminder
     */
    public boolean hasAppointmentReminderBeenHandled(AppointmentReminder appointmentReminder) {
        // A reminder matches a handled one only when the scheduled start timestamps and the
        // engagement persistent ids are both equal. The linear scan keeps going after a match.
        boolean found = false;
        Identity newEngaementId = appointmentReminder.getEngagementId();
        for (AppointmentReminder handledAppointmentReminder : appointmentReminderHandledList) {
            Identity engaementId = handledAppointmentReminder.getEngagementId();
            // found it
            if (handledAppointmentReminder.getScheduledStartTimestamp() == appointmentReminder.getScheduledStartTimestamp() &&
                    engaementId.getPersistentId().equals(newEngaementId.getPersistentId())) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Adds appointment reminder to handled list if not there already
     *
     * @param appointmentReminder - AppointmentReminder
     */
    public void addAppointmentReminderToHandledList(AppointmentReminder appointmentReminder) {
        // This applies the same timestamp-and-id rule, so the list never holds two matching
        // reminders. The list only grows, and clearAccount does not empty it.
        boolean found = hasAppointmentReminderBeenHandled(appointmentReminder);

        if (!found) {
            appointmentReminderHandledList.add(appointmentReminder);
        }
    }


    /**
     * Gets the appointmentsTimestamp
     *
     * @return the appointmentsTimestamp
     */
    public long getAppointmentsTimestamp() {
        return appointmentsTimestamp;
    }

    /**
     * Sets the appointmentsTimestamp
     *
     * @param updateAppointmentsTimestamp The timestamp for the fetch appointments result
     */
    public void setAppointmentsTimestamp(long updateAppointmentsTimestamp) {
        appointmentsTimestamp = updateAppointmentsTimestamp;
    }


    /**
     * Gets the appointmentCount
     *
     * @return the appointmentCount
     */
    public Integer getAppointmentCount() {
        return appointmentCount;
    }

    /**
     * Sets the appointmentCount
     *
     * @param count The count after fetch appointment returns
     */
    public void setAppointmentCount(Integer count) {
        appointmentCount = count;
    }

    /**
     * Gets the flag that indicates this member has multiple practices
     *
     * @return true if this member has multiple practices
     */
    public boolean hasMultiplePractices() {
        return hasMultiplePractices;
    }

    /**
     * Sets the multiple practices flag
     *
     * @param hasMultiplePractices set to true if this member has multiple practices
     */
    public void setHasMultiplePractices(boolean hasMultiplePractices) {
        this.hasMultiplePractices = hasMultiplePractices;
    }

    /**
     * Gets the geoLocationAddress
     *
     * @return the geoLocationAddress
     */
    public Address getGeoLocationAddress() {
        return geoLocationAddress;
    }

    /**
     * Sets the geoLocationAddress
     *
     * @param geoLocationAddress the geoLocationAddress to set
     */
    public void setGeoLocationAddress(Address geoLocationAddress) {
        this.geoLocationAddress = geoLocationAddress;
    }

    /**
     * Saves countryCode to MemberAppData
     *
     * @param countryCode the countryCode of user
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Gets the country code of user
     *
     * @return the country code of user
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Set a new location code and states for the member
     *
     * @param countryCode the member's new location
     * @param stateCode   the member's new state
     */
    public void setLocation(String countryCode, String stateCode) {
        // The codes are stored even when memberInfo is null, so they are kept before a member is
        // loaded.
        setCountryCode(countryCode);
        setStateCode(stateCode);
        if (memberInfo != null) {
            // Country and state are looked up in installationConfiguration by the same codes,
            // keeping memberInfo in step with countryCode and stateCode.
            memberInfo.setCountry(installationConfiguration.getCountry(countryCode));
            memberInfo.setState(installationConfiguration.getState(countryCode, stateCode));
        }
    }

    /**
     * Sets the flag that indicates if the main account user should be notified if a dependent link is broken.
     *
     * @param notifyLinkDependent true if the main user should be notified
     */
    public void setNotifyLinkDependent(boolean notifyLinkDependent) {
        this.notifyLinkDependent = notifyLinkDependent;
    }

    /**
     * Gets the flag to indicate if the main account user should be notified if a dependent link is broken.
     *
     * @return true if the main user should be notified
     */
    public boolean isNotifyLinkDependent() {
        return notifyLinkDependent;
    }
}
