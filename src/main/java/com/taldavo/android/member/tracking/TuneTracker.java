/*
 * Sends app events to the Tune SDK. initializeTracking sets the enabled flag only when the
 * advertiser id and conversion key string resources are both non-empty and Google Play services
 * reports SUCCESS, and only then initialises the SDK. Every tracking method checks that flag
 * first, so nothing is sent before initializeTracking succeeds or after destroyTracking. Each
 * event goes to the Tune singleton under a fixed event name. Some events add an event item with
 * specialty, topic, practice or coupon attributes, and visit events add revenue and a currency
 * code taken from the installation configuration.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.AnalyticsEventData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

public class TuneTracker extends BaseEventTracker {

    private static final String LOG_TAG = TuneTracker.class.getName();
    /**
     * Prepended to the processed provider specialty key, giving the item attribute in message
     * events and the item name in visit events.
     */
    private static final String PROVIDER_TYPE_PREFIX = "Specialty_";
    /**
     * Action values that trackVisit compares case-insensitively to choose which analytics labels
     * become the practice name and the coupon code.
     */
    private static final String ACTION_PRACTICE = "practice";
    private static final String ACTION_COUPON_APPLIED = "coupon applied";
    /**
     * Application context, set in initializeTracking and set to null in destroyTracking.
     */
    private Context context;
    /**
     * Gate for every public method: false until both keys exist and Play services is available,
     * and false again after destroyTracking.
     */
    private boolean enabled;

    //****************************************************************************
    // Public Methods
    //****************************************************************************

    @Override
    public void initializeTracking(Application application) {
        context = application.getApplicationContext();
        String advertiserID = context.getString(R.string.hasoffers_advertiser_id);
        String conversionKey = context.getString(R.string.hasoffers_conversion_key);
        // TextUtils.isEmpty treats null and "" alike, so a missing value for either key leaves
        // tracking disabled without logging anything.
        if (!TextUtils.isEmpty(advertiserID) && !TextUtils.isEmpty(conversionKey)) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            //verify Google Mobile Services
            final int result = availability.isGooglePlayServicesAvailable(context);

            // Any result other than SUCCESS is logged and the system error notification for that
            // code is shown; enabled stays false, so every later track call is a no-op.
            if (result == ConnectionResult.SUCCESS) {
                enabled = true;
                initTune(advertiserID, conversionKey);
            } else {
                LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
                availability.showErrorNotification(context, result);
            }
        }
    }

    private void initTune(String advertiserID, String conversionKey) {
        LogUtil.i(LOG_TAG, "initializing hasoffers tracker");
        MemberAppData memAppData = MemberAppData.getInstance();

        // Tune.init must run before any Tune.getInstance call; all the tracking methods rely on
        // the instance it creates.
        Tune.init(context, advertiserID, conversionKey);
        Tune tune = Tune.getInstance();

        // The internal_build boolean resource switches on SDK debug logging; other builds leave
        // the SDK default.
        boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
        if (internalBuild) {
            tune.setDebugMode(true); // Enable verbose debug logging
        }

        boolean firstTimeUse = memAppData.isFirstTimeUse();
        // Determine if this is a brand new install
        if (!firstTimeUse) {
            // Set only when first-time use is false; on a first run the SDK's own default is kept.
            tune.setExistingUser(true);
        }
    }

    @Override
    public void destroyTracking() {
        // After this, every tracking method returns early until initializeTracking succeeds again.
        enabled = false;
        context = null;
    }

    @Override
    public void trackAppLaunchFromSplash(Activity launchingActivity, Intent data) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking app launch from splash");
            Tune tune = Tune.getInstance();
            // This is the only method that checks the instance for null before using it.
            if (tune != null) {
                // Referral sources from the launching activity are set before measureSession, so
                // they are already in place when the session is measured.
                tune.setReferralSources(launchingActivity);

                // Auto-measure Session with TUNE Referral Tracking
                tune.measureSession();
            }
        }
    }

    @Override
    public void trackMainEnrollment(Identity identity) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            // Set marketing ID for user on Registration
            setUserId(identity);
            // Record custom event
            Tune tune = Tune.getInstance();
            tune.measureEvent("Event_ECA");
        }
    }

    @Override
    public void trackChildEnrollment() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking child enrollment");
            Tune tune = Tune.getInstance();
            tune.measureEvent("Event_ECC");
        }
    }

    @Override
    public void trackMessageSent(Provider provider, SecureMessage secureMessage) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking message sent");
            String specialtyKey;
            // A null provider gives an empty specialty attribute; secureMessage must not be null,
            // because its topic type is always read.
            if (provider == null) {
                specialtyKey = "";
            } else {
                specialtyKey = PROVIDER_TYPE_PREFIX
                        + Utils.obfuscateSpecialtyKey(provider.getSpecialty().getKey());
            }
            List<TuneEventItem> listItems = new ArrayList<>();
            // One item named like the event: attribute1 is the prefixed specialty key and
            // attribute2 is the message topic type.
            listItems.add(new TuneEventItem("Event_MMS").withAttribute1(specialtyKey)
                    .withAttribute2(secureMessage.getTopicType()));
            Tune tune = Tune.getInstance();
            tune.measureEvent(new TuneEvent("Event_MMS").withEventItems(listItems));
        }
    }

    @Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        if (enabled) {
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration config = memAppData.getInstallationConfiguration();
            Tune tune = Tune.getInstance();

            String eventName;

            List<TuneEventItem> listItems = new ArrayList<>();
            Provider provider = engagementInfo.getProvider();

            String practiceName = "";
            String couponCode = "";
            // A later matching entry overwrites an earlier one, and no match leaves "". Example:
            // actions "Practice" with label "North" and "coupon applied" with label "SAVE10" give
            // practiceName "North" and couponCode "SAVE10".
            for (AnalyticsEventData eventData : analyticsData.getAnalyticsData()) {
                if(eventData.getAction().equalsIgnoreCase(ACTION_PRACTICE)) {
                    practiceName = eventData.getLabel();
                } else if (eventData.getAction().equalsIgnoreCase(ACTION_COUPON_APPLIED)) {
                    couponCode = eventData.getLabel();
                }
            }
            // The item name is the prefix plus the processed specialty key; attribute1 is
            // explicitly null, attribute2 is the practice and attribute3 is the coupon. The
            // engagement must carry a provider with a specialty.
            listItems.add(new TuneEventItem(PROVIDER_TYPE_PREFIX
                    + Utils.obfuscateSpecialtyKey(provider.getSpecialty().getKey()))
                    .withAttribute1(null).withAttribute2(practiceName).withAttribute3(couponCode));
            // A null dependent id picks Event_VSA; any dependent id picks Event_VSC.
            if (engagementInfo.getDependentId() == null) {
                eventName = "Event_VSA";
            } else {
                eventName = "Event_VSC";
            }

            LogUtil.i(LOG_TAG, "tracking " + eventName);

            // Revenue is the engagement cost, and the currency code comes from the installation
            // configuration read at call time.
            tune.measureEvent(new TuneEvent(eventName).withEventItems(listItems)
                    .withRevenue(engagementInfo.getEngagementCost()).withCurrencyCode(config.getCurrencyCode()));
        }
    }

    @Override
    public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration config = memAppData.getInstallationConfiguration();
            Tune tune = Tune.getInstance();
            // Measures Event_VC with the engagement cost and the configured currency; only
            // engagementInfo is read from the arguments.
            tune.measureEvent(new TuneEvent("Event_VC")
                    .withRevenue(engagementInfo.getEngagementCost()).withCurrencyCode(config.getCurrencyCode()));
        }
    }

    @Override
    public void trackTelehealthInvite() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            Tune tune = Tune.getInstance();
            tune.measureEvent("Event_THI");
        }
    }

    @Override
    public void trackAppointmentScheduled(Dependent dependent) {
        if (enabled) {
            Tune tune = Tune.getInstance();
            // A non-null dependent picks Event_AMC; null picks Event_AMA.
            if (dependent != null) {
                LogUtil.i(LOG_TAG, "tracking child appointment scheduled");

                tune.measureEvent("Event_AMC");
            } else {
                LogUtil.i(LOG_TAG, "tracking adult appointment scheduled");

                tune.measureEvent("Event_AMA");
            }
        }
    }

    @Override
    public void setUserId(Identity identity) {
        // All three conditions must hold; otherwise the SDK user id is left unchanged.
        if (enabled && identity != null && identity.getMarketingId() != null) {
            LogUtil.i(LOG_TAG, "setting tracking user id");
            Tune tune = Tune.getInstance();

            tune.setUserId(identity.getMarketingId());
        }
    }
}
