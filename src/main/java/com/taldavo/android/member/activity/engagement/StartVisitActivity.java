/*
 * Drives the member through the steps of starting a visit. It reads a provider or an on-demand
 * specialty, the dependents and flow flags from the launching Intent, shows GetStartedFragment,
 * and asks an EngagementBuilderResponderFragment for an engagement. The accepted
 * EngagementResource is kept in a field and filled in screen by screen: YourVisit, medical
 * history, medications, vitals and insurance review. Each screen's listener callback writes into
 * it and then calls the showNextAfter chain, which skips disabled screens. Headless responder
 * fragments do the server calls and report back here. The last responder creates or updates the
 * engagement, and the result is routed to a cost check, an eligibility dialog, payment, the
 * matchmaker or the waiting room.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.CompoundButton;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.DependentHealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.EngagementBuilderResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.HealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberHealthHistoryResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberMedicationsResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberVitalsResponderFragment;
import com.taldavo.android.member.fragment.UploadDocumentResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementUpdateResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The implemented interfaces are how the screen fragments, and the headless responders added by
 * this class, report back. The handler methods below are grouped by the fragment they serve, and
 * every step of the flow moves forward from one of these callbacks.
 */
public class StartVisitActivity extends BaseApplicationFragmentActivity
        implements GetStartedFragment.GetStartedListener,
        FetchAddressResponderFragment.FetchAddressListener,
        EngagementBuilderResponderFragment.OnEngagementBuilderListener,
        YourVisitFragment.YourVisitListener,
        HealthSummaryListener,
        UpdateMemberHealthHistoryResponderFragment.OnMemberHealthHistoryUpdatedListener,
        MedicalHistoryFragment.MedicalHistoryListener, MedicationsFragment.MedicationsListener,
        VitalsFragment.VitalsListener,
        MedicationsResponderFragment.OnMedicationsRetrievedListener,
        UpdateMemberMedicationsResponderFragment.OnMemberMedicationsUpdatedListener,
        DependentHealthSummaryResponderFragment.OnDependentHealthSummaryUpdatedListener,
        HealthSummaryResponderFragment.OnHealthSummaryUpdatedListener,
        ReviewInsuranceFragment.ReviewInsuranceListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener,
        HealthPlanFragment.OnHealthPlanListener,
        VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
        VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener,
        UpdateMemberVitalsResponderFragment.OnMemberVitalsUpdatedListener,
        CustomAlertDialogFragment.CustomAlertDialogListener,
        UploadDocumentResponderFragment.UploadAttachmentListener {

    // Keys for the Intent extras that the makeIntent factories write and onCreate reads back.
    // ENGAGEMENT_INFO is also read from the cost check result in onPostResume, and is the extra
    // key used when starting VisitEndedActivity.
    private static final String APPOINTMENT = "appointment";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";
    private static final String MEDICATION = "medication";
    private static final String DEPENDENTS = "dependents";
    private static final String PROVIDER = "provider";
    private static final String PROVIDER_INFO = "providerInfo";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String SHOW_FIRST_AVAILABLE = "showFirstAvailable";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String SPEED_PASS_OFFERED = "speedPassOffered";
    // Request codes for startActivityForResult. They are Integer objects so they can be compared
    // with equals against the nullable activityResult cache without unboxing a null.
    protected static final String LOG_TAG = StartVisitActivity.class.getName();
    // CHECK_COST_STATUS marks the CostCheckBeforeEngagementActivity result, and
    // MEDICATIONS_LIST_RESULT marks the MedicationsListActivity result.
    private static final Integer CHECK_COST_STATUS = 1000;
    private static final Integer MEDICATIONS_LIST_RESULT = 1010;
    // Fragment-manager tags for the dialogs shown through CustomAlertDialogFragment.
    // getFragmentTransaction uses the tag to remove an earlier copy before showing the same dialog
    // again.
    private static final String HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG = "HealthSummaryUncheckedDialog";
    private static final String MEDICATIONS_NOT_FOUND_DIALOG = "MedicationsNotFoundDialogTag";
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    // Tag of the headless card image responder, so onHealthPlanInfoClicked can find and remove the
    // previous responder before adding a new one.
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    // Bundle key under which onSaveInstanceState stores the engagement in progress and onCreate
    // restores it.
    private static final String ENGAGEMENT_RESOURCE = "engagementResource";
    // Copied from the Intent in onCreate. A non-null onDemandSpecialty selects the specialty
    // (first available) flow; otherwise provider is used for the builder and engagement
    // responders.
    private Provider provider;
    private ProviderInfo providerInfo;
    private OnDemandSpecialty onDemandSpecialty;
    private Appointment appointment;
    private boolean otherProvidersAvailable;
    private boolean speedPassOffered;
    // Set only by the transfer makeIntent. It is passed to the engagement builder in the provider
    // flow.
    private Identity transferFromEngagementId;
    // Cache for an OK activity result. onActivityResult fills it and onPostResume consumes and
    // clears it; a null activityResult means nothing is pending.
    private Integer activityResult;
    private Intent activityResultData;
    // Ids given to dialogs built in onVidyoEngagementUpdatedError. onPositiveClick switches on
    // them, and both ids finish the activity.
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    // The engagement being assembled. It stays null until onEngagementRetrieved accepts one. The
    // step handlers use it without a null check, so they depend on it being set here or restored
    // in onCreate.
    private EngagementResource engagementResource;

    // Provider flow for the member alone. Builds a Dependents that holds only the member from
    // MemberAppData, with adding dependents turned off. No ONDEMAND_SPECIALTY extra is written, so
    // onCreate's argument check relies on providerInfo being non-null.
    public static Intent makeIntent(Context context, Provider provider, ProviderInfo providerInfo,
            boolean otherProvidersAvailable, boolean speedPassOffered) {
        final MemberAppData appData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
        final Dependent member = new Dependent(appData.getMemberInfo());
        dependents.setMember(member);
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        return intent;
    }

    // Same as the factory above, except a caller-supplied Dependents is used when present. With
    // null it falls back to the member-only Dependents.
    public static Intent makeIntent(Context context, Provider provider, ProviderInfo providerInfo,
            Dependents dependents, boolean otherProvidersAvailable, boolean speedPassOffered) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            MemberAppData appData = MemberAppData.getInstance();
            final Dependent member = new Dependent(appData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        return intent;
    }

    // Specialty flow. No provider or providerInfo is written, and the SHOW_FIRST_AVAILABLE and
    // SPEED_PASS_OFFERED extras are absent, so onCreate reads both as false. A null dependents
    // falls back to the member only.
    public static Intent makeIntent(Context context, OnDemandSpecialty onDemandSpecialty,
            Dependents dependents) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            MemberAppData appData = MemberAppData.getInstance();
            final Dependent member = new Dependent(appData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        return intent;
    }

    // Specialty flow with explicit showFirstAvailable and speedPassOffered flags. Dependents are
    // handled as in the factory above.
    public static Intent makeIntent(Context context, OnDemandSpecialty onDemandSpecialty,
            Dependents dependents, boolean showFirstAvailable, boolean speedPassOffered) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        intent.putExtra(SHOW_FIRST_AVAILABLE, showFirstAvailable);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            MemberAppData appData = MemberAppData.getInstance();
            final Dependent member = new Dependent(appData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        return intent;
    }

    // Appointment flow. The provider comes from the appointment. If the appointment names a
    // dependent, that dependent is set as the only existing entry and no member is set; otherwise
    // the member is set. The APPOINTMENT extra later makes createOrUpdateEngagement take the
    // update path.
    public static Intent makeIntent(Context context, Appointment appointment,
            ProviderInfo providerInfo) {
        final MemberAppData appData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(PROVIDER, appointment.getProvider());
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
        if (appointment != null && appointment.getDependent() != null) {
            final List<Dependent> dependentList = new ArrayList<>();
            dependentList.add(appointment.getDependent());
            dependents.setExisting(dependentList);
        } else {
            final Dependent member = new Dependent(appData.getMemberInfo());
            dependents.setMember(member);
        }
        intent.putExtra(DEPENDENTS, dependents);
        return intent;
    }

    // Transfer flow. It records the engagement being transferred from and builds Dependents the
    // same way as the appointment factory: the given dependent if not null, else the member.
    public static Intent makeIntent(Context context, Provider provider, ProviderInfo providerInfo,
            Identity transferFromEngagementId, Dependent dependent) {
        final MemberAppData appData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
        if (dependent != null) {
            final List<Dependent> dependentList = new ArrayList<>();
            dependentList.add(dependent);
            dependents.setExisting(dependentList);
        } else {
            final Dependent member = new Dependent(appData.getMemberInfo());
            dependents.setMember(member);
        }
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        return intent;
    }


    // Without a device token or an account key, only requestLogin runs. No extras are read and no
    // fragment is added, so every field stays null.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final MemberAppData appData = MemberAppData.getInstance();
        if (appData.getDeviceToken() == null || appData.getAccountKey() == null) {
            requestLogin(false);
        } else {
            final Intent intent = getIntent();

            provider = intent.getParcelableExtra(PROVIDER);
            providerInfo = intent.getParcelableExtra(PROVIDER_INFO);
            onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);

            final Dependents dependents = intent.getParcelableExtra(DEPENDENTS);
            appointment = intent.getParcelableExtra(APPOINTMENT);
            transferFromEngagementId = intent.getParcelableExtra(TRANSFER_FROM_ENGAGEMENT_ID);
            otherProvidersAvailable = intent.getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false);
            final boolean showFirstAvailable = intent.getBooleanExtra(SHOW_FIRST_AVAILABLE, false);
            speedPassOffered = intent.getBooleanExtra(SPEED_PASS_OFFERED, false);

            // At least one of providerInfo or onDemandSpecialty must be present. For example, the
            // specialty factory writes no providerInfo but has a specialty, so it passes. Throwing
            // here stops a launch that has neither.
            if (providerInfo == null && onDemandSpecialty == null) {
                throw new IllegalArgumentException(
                        "Both providerinfo and onDemandSpeciality are null");
            }

            // Only on the first creation. After recreation the fragment manager restores its
            // fragments and back stack itself, so adding them again would create duplicates.
            if (savedInstanceState == null) {
                final FragmentManager fm = getSupportFragmentManager();

                // start with GetStarted as the root fragment
                final FragmentTransaction ft = fm.beginTransaction();
                final Fragment fragment = GetStartedFragment
                        .newInstance(provider, onDemandSpecialty, dependents, showFirstAvailable);

                // GetStartedFragment goes in the content container. The address fetcher is added
                // without a view under its own tag; its completion callback, onFetchAddressDone,
                // does nothing in this activity.
                ft.add(android.R.id.content, fragment);
                final Fragment fetchLocationFragment = new FetchAddressResponderFragment();
                ft.add(fetchLocationFragment, "fetchLocationFragment");
                ft.commit();
            }

            // Across a configuration change this returns the engagement built so far, handed over
            // by onRetainCustomNonConfigurationInstance. After the process is recreated it comes
            // from the saved state. It is null on a first launch.
            engagementResource = (EngagementResource) getLastCustomNonConfigurationInstance();
            // The saved bundle is read only when no retained object came back, so an object
            // retained across a configuration change takes precedence.
            if (engagementResource == null && savedInstanceState != null) {
                engagementResource = savedInstanceState.getParcelable(ENGAGEMENT_RESOURCE);
            }
        }
    }

    // Carries engagementResource over a configuration change so later step callbacks still find
    // the engagement. The object is passed over as is.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return engagementResource;
    }

    // Writes engagementResource to the bundle, for when the process is recreated.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ENGAGEMENT_RESOURCE, engagementResource);
    }

    // Some activity results can get fired after onPostResume, which will cause the manager to be
    // in stopState. Therefore cache anything that will be handled in onPostResume, so the result
    // won't needlessly cause an IllegalStateException (such as: calling FragmentTransaction.commit
    // ()) should a fragment backstack be causal of this issue.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results are cached. A canceled cost check finishes the activity and ends the
        // flow, and other canceled results are dropped. A second OK result arriving before
        // onPostResume overwrites the first.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode) && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    // Handles the result cached by onActivityResult at a point where fragment transactions can be
    // committed, then clears the cache.
    @Override
    protected void onPostResume() {
        super.onPostResume();

        LogUtil.d(LOG_TAG, "onPostResume called");

        final FragmentManager fm = getSupportFragmentManager();
        // The cost check activity returns the updated EngagementInfo under ENGAGEMENT_INFO. It
        // gets the same eligibility test as onVidyoEngagementCreated, without that method's
        // cost-status branches.
        if (CHECK_COST_STATUS.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            final EngagementInfo engagementInfo = activityResultData
                    .getParcelableExtra(ENGAGEMENT_INFO);
            // Compares the enum names with the engagement's eligRequestError string. Inaccurate
            // primary or inaccurate dependent subscriber info leads to the confirm-or-skip dialog;
            // anything else, including null, goes on to payment or start.
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError()) ||
                    (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                            .equals(engagementInfo.getEligRequestError()))) {
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                showPaymentOrStartEngagement(engagementInfo);
            }
        } else if (MEDICATIONS_LIST_RESULT.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling medications list result");
            // The chosen medication is added only if MedicationsFragment still occupies the
            // content container; otherwise the result is dropped.
            final Fragment fragment = fm.findFragmentById(android.R.id.content);
            if (fragment instanceof MedicationsFragment) {
                final Medication medication = activityResultData.getParcelableExtra(MEDICATION);
                ((MedicationsFragment) fragment).addMedication(medication);
            }
        }

        // clear out the cached result data
        activityResult = null;
        // Both fields are cleared even when no branch matched, so a cached request code is never
        // handled a second time on a later resume.
        activityResultData = null;
    }

    @Override
    public void onFetchAddressDone() {
        // do nothing
    }

    // Removes any earlier card image responder and adds a fresh one in the same transaction. Its
    // result arrives in onHealthPlanCardImageRetrieved, which opens HealthPlanCardImageActivity.
    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        final HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment
                .newInstance(healthPlanId);
        ft.add(responder,
                HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    //////////////////////////////////////////
    // GetStartedFragment Handler Methods   //
    //////////////////////////////////////////

    @Override
    public void onGetStartedContinue(Dependent dependent, final String phoneNumber,
            final ArrayList<String> guestEmails) {

        // A null dependent means the visit is for the member. The dependent, phone number and
        // guest emails are handed to the engagement builder, whose answer arrives in
        // onEngagementRetrieved.
        if (dependent != null) {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called");
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final EngagementBuilderResponderFragment fragment;
        // The specialty builder takes no transfer id or otherProvidersAvailable; the provider
        // builder carries both along with the provider.
        if (onDemandSpecialty != null) {
            fragment = EngagementBuilderResponderFragment
                    .newInstance(onDemandSpecialty, dependent, phoneNumber, guestEmails);
        } else {
            fragment = EngagementBuilderResponderFragment
                    .newInstance(provider, dependent, transferFromEngagementId, phoneNumber,
                            otherProvidersAvailable, guestEmails);
        }

        ft.add(fragment, "EngagementBuilderResponderTag");
        ft.commit();
    }

    // Admittance is checked in order: blockReason "noRelationship", then blockReason "other", then
    // warning "poolConstrained", which reuses the "other" message. Any match shows a dialog and
    // leaves engagementResource unset, so the flow stays on the get-started screen. A null
    // admittance, or one matching none of these, is accepted.
    @Override
    public void onEngagementRetrieved(EngagementResource engagement) {
        LogUtil.d(LOG_TAG, "onEngagementRetrieved Called");
        final Admittance admittance = engagement.getAdmittance();

        if ((admittance != null) && "noRelationship".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_no_relationship",
                    R.string.providerDetails_block_noRelationship);
        } else if ((admittance != null) && "other".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment
                    .showSimpleDialog(this, "error_block_other", R.string.providerDetails_block_other);
        } else if ((admittance != null) && "poolConstrained".equals(admittance.getWarning())) {
            CustomAlertDialogFragment
                    .showSimpleDialog(this, "error_block_poolConstrained", R.string.providerDetails_block_other);
        } else {
            // The accepted engagement records the speed-pass flag from the Intent and marks the
            // first-available flow whenever a specialty drives the visit.
            engagementResource = engagement;
            engagementResource.setSpeedPassOffered(speedPassOffered);
            engagementResource.setFirstAvailableFlow(onDemandSpecialty != null);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            setTitle(R.string.your_visit_title);
            // True only when allergies, conditions, medications and vitals are all disabled. For
            // example, with only vitals enabled it is false. YourVisitFragment receives the value.
            final boolean allSectionsDisabled = (!engagementResource.isAllergiesEnabled() &&
                    !engagementResource.isConditionsEnabled() &&
                    !engagementResource.isMedicationsEnabled() &&
                    !engagementResource.isVitalsEnabled());

            final YourVisitFragment fragment = YourVisitFragment
                    .newInstance(engagementResource, provider, onDemandSpecialty,
                            allSectionsDisabled);
            // Replaced under YourVisitFragment.TAG so getYourVisitFragment can find it for upload
            // callbacks. The back stack entry lets Back return to the get-started screen.
            ft.replace(android.R.id.content, fragment, YourVisitFragment.TAG);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    //////////////////////////////////////////
    // YourVisit Fragment Handler Methods   //
    //////////////////////////////////////////

    @Override
    public void onYourVisitContinue(final Pharmacy pharmacy, final List<Topic> topics,
            final String otherTopic, final ArrayList<String> triageAnswers,
            final Boolean shareHealthSummary,
            final Boolean emailSummary, final String feedbackAnswer) {

        // Copies the YourVisit answers into engagementResource. A null share or email Boolean
        // leaves the value already held there unchanged. The flow then moves to the next enabled
        // screen.
        LogUtil.d(LOG_TAG, "onYourVisitContinue Called");

        engagementResource.setPharmacy(pharmacy);
        engagementResource.setTopics(topics);
        engagementResource.setOtherTopic(otherTopic);
        engagementResource.setFeedbackAnswer(feedbackAnswer);
        engagementResource.setTriageAnswers(triageAnswers);
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }
        if (emailSummary != null) {
            engagementResource.setEmailSummary(emailSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterYourVisit(fm);
    }

    // An empty or null dependent id requests the member's summary; otherwise the dependent's
    // summary is requested. Nothing is requested without an account key. Both responders use the
    // same tag, and their results open ShowHealthSummaryActivity.
    @Override
    public void requestHealthSummary() {
        final MemberAppData appData = MemberAppData.getInstance();
        final String accountKey = appData.getAccountKey();
        final String dependentId = engagementResource.getDependentId();

        if (accountKey != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final Fragment responder;
            if (TextUtils.isEmpty(dependentId)) {
                responder = HealthSummaryResponderFragment.newInstance(accountKey);
            } else {
                responder = DependentHealthSummaryResponderFragment.newInstance(accountKey, dependentId);

            }
            ft.add(responder, "HealthSummaryResponderFragment");
            ft.commit();

        }
    }

    @Override
    public void onHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        // Hands the summary to ShowHealthSummaryActivity under the "healthSummaryResponse" extra.
        // This activity stays underneath, so the flow resumes when that screen closes.
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);
    }

    @Override
    public void onDependentHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);

    }

    // Warns when the share box is cleared. The negative button checks the box again through the
    // captured CompoundButton, and the positive button leaves it unchecked.
    @Override
    public void onHealthSummaryUnChecked(final CompoundButton buttonView) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildTwoButtonDialog(getString(R.string.share_health_summary_warning),
                R.string.share_health_summary_warning_button_positive,
                R.string.share_health_summary_warning_button_negative, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        // don't do anything required for the position case
                    }

                    @Override
                    public void onNegativeClick(int id) {
                        // reset the checked value
                        buttonView.setChecked(true);
                    }
                };

        CustomAlertDialogFragment
                .showDialog(this, HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG, params, listener);
    }

    ////////////////////////////////////////////////
    // Medical History Fragment Handler Methods   //
    ////////////////////////////////////////////////

    @Override
    public void onMedicalHistoryContinue(final Conditions conditions, final Allergies allergies,
            Boolean shareHealthSummary) {

        // Null conditions or allergies leave the existing lists on engagementResource untouched.
        if (conditions != null) {
            engagementResource.setConditions(conditions.getConditions());
        }
        if (allergies != null) {
            engagementResource.setAllergies(allergies.getAllergies());
        }

        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();

        // The server update runs only if either list reports modifications, and the flow then
        // continues from onMemberHealthHistoryUpdated. For example, unchanged conditions with null
        // allergies skip the update and move straight to the next screen.
        if ((conditions != null && conditions.hasModifiedConditions()) ||
                (allergies != null && allergies.hasModifiedAllergies())) {

            final FragmentTransaction ft = fm.beginTransaction();
            final UpdateMemberHealthHistoryResponderFragment fragment =
                    UpdateMemberHealthHistoryResponderFragment
                            .newInstance(engagementResource.getDependent(), conditions, allergies);
            ft.add(fragment, "UpdateMemberHealthHistoryFragment");
            ft.commit();
        } else {
            showNextAfterMedicalHistory(fm);
        }
    }

    @Override
    public void onMemberHealthHistoryUpdated() {
        LogUtil.d(LOG_TAG, "onMemberHealthHistoryUpdated called");
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedicalHistory(fm);
    }

    ////////////////////////////////////////////////
    // Medications Fragment Handler Methods   //
    ////////////////////////////////////////////////

    @Override
    public void onMedicationsRetrieved(Medications medications) {
        // Non-null items open MedicationsListActivity for a result. The picked medication comes
        // back through onActivityResult and onPostResume into MedicationsFragment.addMedication.
        // Null items show the not-found dialog instead.
        LogUtil.d(LOG_TAG, "onMedicationsRetrieved called");
        if (medications.getItems() != null) {
            final Intent intent = MedicationsListActivity.makeIntent(this, medications);
            startActivityForResult(intent, MEDICATIONS_LIST_RESULT);
        } else {
            CustomAlertDialogFragment
                    .showSimpleDialog(this, MEDICATIONS_NOT_FOUND_DIALOG, R.string.medications_not_found);
        }
    }

    // Unlike medical history, this handler has no modified check. It adds a medications update
    // responder on every continue, and the next screen waits for onMemberMedicationsUpdated.
    @Override
    public void onMedicationsContinue(ArrayList<Medication> medicationList,
            Boolean shareHealthSummary) {
        engagementResource.setMedications(medicationList);
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final UpdateMemberMedicationsResponderFragment fragment =
                UpdateMemberMedicationsResponderFragment.newInstance(engagementResource.getDependent(), medicationList);
        ft.add(fragment, "UpdateMemberMedicationsResponderFragment");
        ft.commit();
    }

    @Override
    public void onMemberMedicationsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedications(fm);
    }

    ///////////////////////////////////////////
    // Vitals Fragment Handler Methods       //
    ///////////////////////////////////////////

    @Override
    public void onVitalsContinue(Vitals vitals, Boolean shareHealthSummary) {
        // Stores the vitals and sends them for the visit's dependent, or the member when that is
        // null. The flow continues only once onMemberVitalsUpdated arrives.
        engagementResource.setVitals(vitals);
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final UpdateMemberVitalsResponderFragment fragment =
                UpdateMemberVitalsResponderFragment
                        .newInstance(engagementResource.getDependent(), vitals);
        ft.add(fragment, "UpdateMemberVitalsResponderFragment");
        ft.commit();
    }

    @Override
    public void onMemberVitalsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterVitals(fm);
    }

    ///////////////////////////////////////////////////
    // Review Insurance Fragment Handler Methods     //
    ///////////////////////////////////////////////////

    @Override
    public void onReviewInsuranceContinue(Subscription subscription) {
        // Saves the reviewed subscription through a responder for the visit's dependent. Its
        // outcome arrives in onHealthPlanUpdated, onHealthPlanNotModified,
        // onHealthPlanUpdatedError or onHealthPlanUpdatedPerformEligibilityCheck.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final UpdateHealthPlanResponderFragment fragment =
                UpdateHealthPlanResponderFragment
                        .newInstance(subscription, engagementResource.getDependent(), true);
        ft.add(fragment, "UpdateHealthPlanResponder");
        ft.commit();
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        final Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(intent);
    }

    // A saved plan and an unchanged plan both go on to create or update the engagement.
    @Override
    public void onHealthPlanUpdated(Subscription subscription) {
        createOrUpdateEngagement();
    }

    @Override
    public void onHealthPlanNotModified() {
        createOrUpdateEngagement();
    }

    // A feed-controlled plan opens EDIHealthPlanFeedControlledActivity. An enrollment validation
    // error shows the server message, or a fallback string when that message is empty. Other
    // reasons show nothing, and no screen change happens here.
    @Override
    public void onHealthPlanUpdatedError(Subscription subscription,
            RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        final RestClientErrorReason reason = error.getOlcError();

        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            final Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                    TextUtils.isEmpty(error.getMessage()) ?
                            getString(R.string.health_plan_update_error) :
                            error.getMessage());
        }
    }

    // The eligibility request is not run here; the member sees the generic update-error dialog
    // instead.
    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription,
            EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedPerformEligibilityCheck Called");
        CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                R.string.health_plan_update_error);
    }

    // Looks YourVisitFragment up by the tag given in onEngagementRetrieved; the result is null
    // when it is not in the fragment manager.
    @Nullable
    private YourVisitFragment getYourVisitFragment() {
        return (YourVisitFragment) getSupportFragmentManager()
                .findFragmentByTag(YourVisitFragment.TAG);
    }

    // Upload outcomes are forwarded to YourVisitFragment, and dropped when it cannot be found.
    @Override
    public void onDocumentUploadSuccess(Uri documentUri, DocumentRecord documentRecord) {
        final YourVisitFragment yourVisitFragment = getYourVisitFragment();
        if (yourVisitFragment != null) {
            yourVisitFragment.onPhotoUploadSuccess(documentUri, documentRecord);
        }
    }

    @Override
    public void onDocumentUploadFailure(Uri documentUri,
            UploadDocumentResponderFragment.UploadDocumentFailureReason failureReason) {
        final YourVisitFragment yourVisitFragment = getYourVisitFragment();
        if (yourVisitFragment != null) {
            yourVisitFragment.onPhotoUploadFailure(documentUri, failureReason);
        }
    }

    ////////////////////////////////////////////
    //        Continue Flow Handlers          //
    ////////////////////////////////////////////

    private void showNextAfterYourVisit(FragmentManager fm) {
        // First link of the chain YourVisit, medical history, medications, vitals, insurance
        // review, then createOrUpdateEngagement. Each link either shows its screen or calls the
        // next link when its sections are disabled.
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called");
        }
        if (!engagementResource.isAllergiesEnabled() &&
                !engagementResource.isConditionsEnabled()) {
            showNextAfterMedicalHistory(fm);
        } else {

            final FragmentTransaction ft = fm.beginTransaction();

            // The health summary option is offered on the last health screen. Medical history is
            // last when medications and vitals are both disabled; for example, allergies on,
            // medications off and vitals off gives true.
            boolean showHealthSummary = false;
            if (!engagementResource.isMedicationsEnabled() &&
                    !engagementResource.isVitalsEnabled()) {
                showHealthSummary = true;
            }

            // The screen starts from the lists already on engagementResource, so going back and
            // forward keeps earlier entries.
            final Conditions conditions = new Conditions(engagementResource.getConditions());
            final Allergies allergies = new Allergies(engagementResource.getAllergies());
            MedicalHistoryFragment fragment = MedicalHistoryFragment
                    .newInstance(conditions, allergies, onDemandSpecialty, showHealthSummary, engagementResource.getDependent() != null);

            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    // Medications are shown when enabled, with the summary option when vitals are off. Otherwise
    // the chain continues with vitals.
    private void showNextAfterMedicalHistory(FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called");
        }
        if (engagementResource.isMedicationsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();
            boolean showHealthSummary = false;
            if (!engagementResource.isVitalsEnabled()) {
                showHealthSummary = true;
            }
            MedicationsFragment fragment = MedicationsFragment
                    .newInstance(engagementResource.getMedications(),
                            onDemandSpecialty, showHealthSummary, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterMedications(fm);
        }
    }

    // Vitals is the last health screen whenever it is shown, so the summary option is passed as
    // true.
    private void showNextAfterMedications(FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called");
        }
        if (engagementResource.isVitalsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();
            VitalsFragment fragment = VitalsFragment
                    .newInstance(engagementResource.getVitals(), onDemandSpecialty, true, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterVitals(fm);
        }
    }

    // Insurance review is shown only when the installation configuration turns on health plan info
    // and the member's isHP() is false. Otherwise the engagement is created or updated straight
    // away.
    private void showNextAfterVitals(FragmentManager fm) {
        final Member member = MemberAppData.getInstance().getMemberInfo();
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called");
        }
        final InstallationConfiguration installConfig =
                MemberAppData.getInstance().getInstallationConfiguration();
        if (installConfig.isShowHealthPlanInfo() && !member.isHP()) {
            LogUtil.d(LOG_TAG, "showing review insurance");
            final FragmentTransaction ft = fm.beginTransaction();
            Subscription subscription;
            boolean isDependent;

            // The subscription under review is the dependent's for a dependent visit, and the
            // member's otherwise.
            if (engagementResource.getDependent() != null) {
                subscription = engagementResource.getDependent().getSubscription();
                isDependent = true;
            } else {
                subscription = member.getSubscription();
                isDependent = false;
            }

            final ReviewInsuranceFragment fragment =
                    ReviewInsuranceFragment.newInstance(subscription,
                            isDependent,
                            onDemandSpecialty != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();

        } else {
            createOrUpdateEngagement();
        }
    }

    /////////////////////////////////////////////
    // VidyoEngagementResponder Methods     //
    /////////////////////////////////////////////

    @Override
    public void onVidyoEngagementCreated(final EngagementInfo engagementInfo) {
        // Dispatches on the cost calculation status. "FAILED" shows an error with the CSR number,
        // and its OK button finishes the activity. "PROCESSING" starts the cost check for a
        // result. Otherwise the eligibility error test runs, then payment or start. A null status
        // skips the first two branches. onVidyoEngagementUpdated uses the same dispatch.
        if ((engagementInfo.getCostCalculationStatus() != null) && (engagementInfo
                .getCostCalculationStatus().equals("FAILED"))) {
            final InstallationConfiguration installationConfiguration = MemberAppData
                    .getInstance().getInstallationConfiguration();
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);
            final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                    new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            finish();
                        }

                        @Override
                        public void onNegativeClick(int id) {
                        }
                    };
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG,
                    messageText, listener);

        } else if ((engagementInfo.getCostCalculationStatus() != null) && (engagementInfo
                .getCostCalculationStatus().equals("PROCESSING"))) {
            final Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                .equals(engagementInfo.getEligRequestError()) ||
                (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                        .equals(engagementInfo.getEligRequestError()))) {
            showEligibilityDataErrorDialog(engagementInfo);
        } else {
            showPaymentOrStartEngagement(engagementInfo);
        }
    }

    // A non-null dependent id picks the dependent wording. Confirm moves to
    // ReviewInsuranceActivity and finishes this activity; Skip continues to payment or start with
    // the same EngagementInfo.
    private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        String messageText;
        if(engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edi_error_dependent_eligibility_info, csrPhoneNumber);
        } else {
            messageText = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
        }

        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildTwoButtonDialog(Utils.fromHtml(messageText), R.string.misc_confirm_info,
                R.string.misc_skip, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        startReviewInsuranceActivity(engagementInfo);
                    }

                    @Override
                    public void onNegativeClick(int id) {
                        showPaymentOrStartEngagement(engagementInfo);
                    }
                };

        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    // Hands off to ReviewInsuranceActivity with everything needed to continue the visit, then
    // finishes this activity, so this flow does not resume afterwards.
    private void startReviewInsuranceActivity(final EngagementInfo engagementInfo) {
        final Intent intent = ReviewInsuranceActivity
                .makeIntent(this, engagementInfo, providerInfo, appointment, onDemandSpecialty != null, onDemandSpecialty);
        startActivity(intent);
        finish();
    }

    // Payment is needed when deferred billing is on, the visit is not zero cost, or a residency
    // check is required. For example, zero cost, no deferred billing and no residency check skips
    // payment. Then a specialty visit with no provider goes to the matchmaker, and any other visit
    // starts directly.
    private void showPaymentOrStartEngagement(final EngagementInfo engagementInfo) {
        final boolean specialtyFlow = !(onDemandSpecialty == null);
        Log.i(LOG_TAG, "Engagement id: " + engagementInfo.getEngagementId().getEncryptedId()
                + " has Deferred billing enabled : " + engagementInfo.getEnabledDeferredBilling());
        // payment is skipped only for zero-cost visits without deferred billing or residency check
        if (engagementInfo.getEnabledDeferredBilling()
                || !engagementInfo.isZeroCostEngagement() || engagementInfo.isResidencyCheckRequired()) {
            // Hides this window before handing off to PaymentInfoActivity and finishing.
            setVisible(false);
            final Intent intent = PaymentInfoActivity
                    .makeIntent(this, engagementInfo, providerInfo, appointment, specialtyFlow, onDemandSpecialty);
            startActivity(intent);
            finish();
        } else {
            if (engagementInfo.getProvider() == null && onDemandSpecialty != null) {
                startMatchmaker(engagementInfo);
            } else {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                final StartVidyoEngagementResponderFragment responder =
                        StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
                ft.add(responder, "StartVidyoEngagementResponderFragment");
                // commitAllowingStateLoss lets the responder be added even after the activity's
                // state has been saved. The cost is that the transaction is not part of that saved
                // state.
                ft.commitAllowingStateLoss();
            }
        }
    }

    // Only PROVIDER_OFFLINE is handled: it shows VisitEndedActivity with the engagement and ends
    // this flow. Other reasons produce no reaction here.
    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo,
            RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    /////////////////////////////
    // StartEngagement Methods //
    /////////////////////////////

    @Override
    public void onStartVidyoEngagement(final EngagementInfo engagementInfo, AnalyticsData data) {
        // The visit is tracked only when both the tracker collection and the engagement are
        // present. The waiting room then opens and this activity finishes.
        final MemberAppData appData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = appData
                .getEventTrackerCollection();

        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisit(engagementInfo, data);
        }
        final Intent intent = WaitingRoomActivity
                .makeIntent(this, engagementInfo, providerInfo, true);
        startActivity(intent);
        finish();
    }

    // In the expired and invalid-disposition cases, the launching appointment's practice phone is
    // used when it is not blank. Invalid disposition otherwise falls back to the installation's
    // CSR number; for example, an appointment with a blank phone gets the CSR number. Both dialogs
    // pass this activity as listener, so their clicks arrive in onPositiveClick.
    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo,
            RestClientErrorReason reason) {
        if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String messageText;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call,
                        appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }
            CustomAlertDialogFragment
                    .showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG, Utils.fromHtml(messageText), this);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration()
                        .getCsrPhoneNumber();
            }
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG,
                    Utils.fromHtml(getString(R.string.appointment_error_invalid, phoneNumber)),
                    this);
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason) ||
                RestClientErrorReason.PROVIDER_BUSY.equals(reason) ||
                RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason) ||
                RestClientErrorReason.PROVIDER_OFFLINE.equals(reason) ||
                RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason) ||
                RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {

            // Provider-unavailable reasons name the engagement's provider in a one-button dialog
            // whose clicks do nothing, leaving the member on the current screen. Any other reason
            // shows a generic network error with the app name.
            final Provider engagementProvider = engagementInfo.getProvider();

            final String providerName = engagementProvider.getFirstName() + " " + engagementProvider
                    .getLastName();
            final String messageText = getString(R.string.provider_not_available, providerName);

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);

            final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                    new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            // don't do anything
                        }

                        @Override
                        public void onNegativeClick(int id) {
                            // don't do anything
                        }
                    };

            CustomAlertDialogFragment
                    .showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, params, listener);
        } else {
            final String messageText = Utils.formatMessage(this, getString(R.string.error_network_other),
                    getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        }
    }

    /////////////////////////////////////////////////////
    // Update VidyoEngagementResponder Methods         //
    /////////////////////////////////////////////////////

    @Override
    public void onVidyoEngagementUpdated(EngagementInfo engagementInfo) {
        // Result of updating an appointment engagement. It follows the same cost-status and
        // eligibility dispatch as onVidyoEngagementCreated.
        if ((engagementInfo.getCostCalculationStatus() != null) && (engagementInfo
                .getCostCalculationStatus().equals("FAILED"))) {
            final InstallationConfiguration installationConfiguration = MemberAppData
                    .getInstance().getInstallationConfiguration();
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);
            final CustomAlertDialogFragment.CustomAlertDialogListener listener =
                    new CustomAlertDialogFragment.CustomAlertDialogListener() {
                        @Override
                        public void onPositiveClick(int id) {
                            finish();
                        }

                        @Override
                        public void onNegativeClick(int id) {
                        }
                    };
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG,
                    messageText, listener);

        } else if ((engagementInfo.getCostCalculationStatus() != null) && (engagementInfo
                .getCostCalculationStatus().equals("PROCESSING"))) {
            final Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                .equals(engagementInfo.getEligRequestError()) ||
                (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                        .equals(engagementInfo.getEligRequestError()))) {
            showEligibilityDataErrorDialog(engagementInfo);
        } else {
            showPaymentOrStartEngagement(engagementInfo);
        }
    }

    // Expired and invalid-disposition dialogs are built with the ids from the constants, so OK
    // finishes the activity through onPositiveClick. getFragmentTransaction removes any dialog
    // already shown under the same tag first.
    @Override
    public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo,
            RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String messageText;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call,
                        appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);

            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment
                    .newInstance(ENGAGEMENT_EXPIRED_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration()
                        .getCsrPhoneNumber();
            }
            final String messageText = getString(R.string.appointment_error_invalid, phoneNumber);
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);

            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment
                    .newInstance(ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
        }
    }

    // Shared by the dialogs that take this activity as listener. Ids 0 and 1 end the flow, and any
    // other id is ignored.
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // nothing to do
    }

    ///////////////////////////////////////
    //   Session Helper Methods         //
    ///////////////////////////////////////

    private void createOrUpdateEngagement() {
        // if this is an appointment, we need to pass it to updateEngagement
        if (appointment != null) {
            // An update is reported to onVidyoEngagementUpdated or onVidyoEngagementUpdatedError,
            // and a creation to onVidyoEngagementCreated or onVidyoEngagementCreatedError.
            updateEngagement();
        } else {
            createEngagement();
        }
    }

    // setFlags replaces any flags already on the Intent. With CLEAR_TOP, activities above an
    // existing MatchmakerActivity in the task are cleared. This activity then finishes.
    private void startMatchmaker(final EngagementInfo engagementInfo) {
        final Intent intent = MatchmakerActivity.makeIntent(this, engagementInfo, onDemandSpecialty);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // Creates a new engagement from the assembled resource, using the specialty or the chosen
    // provider to match how the builder was created.
    private void createEngagement() {

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment;
        if (onDemandSpecialty != null) {
            responderFragment = VidyoEngagementResponderFragment
                    .newInstance(onDemandSpecialty, engagementResource);
        } else {
            responderFragment = VidyoEngagementResponderFragment
                    .newInstance(provider, engagementResource);
        }
        ft.add(responderFragment, "VidyoEngagementResponderFragment");
        ft.commit();
    }

    // Sends the assembled resource together with the appointment, so the appointment's engagement
    // is updated instead of a new one being created.
    private void updateEngagement() {

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment =
                VidyoEngagementUpdateResponderFragment
                        .newInstance(provider, engagementResource, appointment);
        ft.add(responderFragment, "VidyoEngagementUpdateResponderFragment");
        ft.commit();
    }

    // Returns an uncommitted transaction that removes any fragment under the tag and joins the
    // back stack. The caller commits it through DialogFragment.show(ft, tag).
    private FragmentTransaction getFragmentTransaction(final String tag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    // Holder fragment for an EngagementResource. setRetainInstance keeps the same instance across
    // configuration changes, so the field survives along with it.
    public static class StartVisitStateFragment extends TrackingFragment {
        EngagementResource engagementResource;

        public StartVisitStateFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setEngagementResource(final EngagementResource engagementResource) {
            this.engagementResource = engagementResource;
        }

        public EngagementResource getEngagementresource() {
            return engagementResource;
        }

    }


}
