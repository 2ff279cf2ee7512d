/*
 * Shows a member the cost and payment details of a visit and starts the visit once payment is
 * settled. The activity reads its extras into fields and places one PaymentInfoFragment in the
 * content area, handing it the same extras bundle. The fragment draws the cost, eligibility,
 * coupon and card sections, and adds headless responder fragments to apply a coupon or start the
 * engagement. Those responders report back through the listener methods the activity implements.
 * The activity then updates the fragment or leaves for the waiting room, the appointments list or
 * the visit-ended screen. The extra keys are shared, so the activity's extras and the fragment's
 * arguments must keep using the same names.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.billing.X12EligibilityStatus;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.NumberFormat;
import java.util.Currency;

/*
 * An activity for showing payment information to a member prior to starting a
 * visit.
 */
public class PaymentInfoActivity extends BaseApplicationFragmentActivity implements
        CouponResponderFragment.OnCouponAppliedListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {
    /**
     * Extra and argument keys below are read both by the activity from its intent and by the
     * fragment from its arguments, so each key must match in both places.
     */
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    /**
     * Request code for the add-card screen; it is compared against the int request code in the
     * fragment's onActivityResult by unboxing.
     */
    private static final Integer ADD_CREDIT_CARD = 1;
    private static final String APPOINTMENT = "appointment";
    private static final String PROVIDER_INFO = "providerInfo";
    private EngagementInfo engagementInfo;
    private ProviderInfo providerInfo;
    private boolean matchmakerFlow;
    /**
     * Static, so one value is shared by every instance of this activity and outlives a recreated
     * activity; onBackPressed clears it before rebuilding the payment fragment.
     */
    private static boolean currentlyShowingStackedCCView = false;
    private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String SPEED_PASS = "speedPass";
    private SpeedPass speedPass;
    private OnDemandSpecialty onDemandSpecialty;
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    /**
     * Builds the launch intent without a speed pass, so the SPEED_PASS extra is absent, the
     * activity's speedPass is null and the visit is treated as needing video. The appointment
     * extra is added only when non-null; the expired and invalid-disposition error paths later
     * read it back and handle its absence.
     */
    public static Intent makeIntent(Context packageContext, EngagementInfo engagementInfo, ProviderInfo providerInfo, Appointment appt, boolean matchMakerFlow, OnDemandSpecialty onDemandSpecialty) {
        Intent intent = new Intent(packageContext, PaymentInfoActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appt != null) {
            intent.putExtra(APPOINTMENT, appt);
        }
        intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        return intent;
    }

    /**
     * Same as the other overload, but also carries the speed pass that decides the no-charge text
     * and whether the waiting room requires video.
     */
    public static Intent makeIntent(Context packageContext, EngagementInfo engagementInfo, ProviderInfo providerInfo, Appointment appt, boolean matchMakerFlow, SpeedPass speedPass, OnDemandSpecialty onDemandSpecialty) {
        Intent intent = new Intent(packageContext, PaymentInfoActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appt != null) {
            intent.putExtra(APPOINTMENT, appt);
        }
        intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        intent.putExtra(SPEED_PASS, speedPass);
        intent.putExtra(PROVIDER_INFO, providerInfo);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // While the stacked card view flag is set, Back swaps in a fresh PaymentInfoFragment built
        // from the original extras instead of leaving; otherwise the member is asked to confirm
        // cancelling.
        if (currentlyShowingStackedCCView) {
            currentlyShowingStackedCCView = false;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new PaymentInfoFragment();
            // Reusing the intent extras gives the new fragment the same engagement, flow, speed
            // pass and specialty it was first created with, so anything changed only inside the
            // old fragment, such as an applied coupon or a newly added card, is not carried over.
            fragment.setArguments(getIntent().getExtras());
            ft.replace(android.R.id.content, fragment);
            ft.commit();
        } else {
            confirmAndCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar may be absent, depending on the theme, so it is checked before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final Intent intent = getIntent();
        // These fields serve the callbacks below: speedPass decides whether video is required,
        // providerInfo goes to the waiting room, and engagementInfo is used by gotoProviderGone.
        engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
        providerInfo = intent.getParcelableExtra(PROVIDER_INFO);
        speedPass = intent.getParcelableExtra(SPEED_PASS);
        onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);
        matchmakerFlow = intent.getBooleanExtra(MATCH_MAKER_FLOW, false);

        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores the existing one, and the fragment retains its instance, so a second
        // copy is never stacked on top.
        if (savedInstanceState == null) {
            // add the initial fragment wrapper
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new PaymentInfoFragment();
            fragment.setArguments(intent.getExtras());
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onCouponApplied(EngagementInfo engagementInfo, Coupon coupon) {

        //
        // Inform the view
        //
        PaymentInfoFragment paymentInfoFragment = (PaymentInfoFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The cast relies on the content container holding a PaymentInfoFragment, which onCreate
        // and onBackPressed are the only places to put there.
        paymentInfoFragment.afterCouponApplied(coupon);

    }

    @Override
    public void onCouponRefused() {
        // Called when a coupon is refused, including a coupon passed in with the engagement. In
        // that case the fragment's view was hidden while the coupon was pending, so it is shown
        // again without a discount.
        PaymentInfoFragment paymentInfoFragment = (PaymentInfoFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // A refused passed-in coupon shows the payment screen as it is, so the member can go on.
        paymentInfoFragment.passedInCouponPending = false;
        paymentInfoFragment.v.setVisibility(View.VISIBLE);
    }

    /**
     * Success callback from the start-engagement responder: the visit is tracked if a tracker and
     * engagement are present, then the member moves to the waiting room and this screen finishes.
     */
    @Override
    public void onStartVidyoEngagement(EngagementInfo vidyoEngagementInfo, AnalyticsData analyticsData) {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackerCollection = memberAppData.getEventTrackerCollection();
        if (eventTrackerCollection != null && vidyoEngagementInfo != null) {
            eventTrackerCollection.trackVisit(vidyoEngagementInfo, analyticsData);
        }

        // Video is required unless a speed pass was passed in and reports itself eligible. For
        // example, a null speed pass or one with eligibility false gives true, and an eligible
        // speed pass gives false.
        boolean videoRequired = true;

        if (speedPass != null)
        {
            if (!speedPass.getSpeedPassEligible()) {
                videoRequired = true;
            } else {
                videoRequired = false;
            }
        }

        final Intent intent = WaitingRoomActivity.makeIntent(this, vidyoEngagementInfo, providerInfo, videoRequired);
        startActivity(intent);
        finish();
    }

    /**
     * Maps each failure reason from starting the engagement to a dialog or a new screen. Reasons
     * not named in any branch fall through every check and nothing is shown, leaving the member on
     * the payment screen.
     */
    @Override
    public void onStartVidyoEngagementError(EngagementInfo vidyoEngagementInfo,
                                            @NonNull RestClientErrorReason reason) {

        // A declined card and a card that fails validation share one message; the OK button only
        // dismisses, so the member stays here and can change the card.
        if (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR.equals(reason)
                || RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR.equals(reason)) {
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(R.string.credit_card_declined_error, R.string.misc_ok, true);
            CustomAlertDialogFragment.CustomAlertDialogListener creditCardError = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };
            CustomAlertDialogFragment.showDialog(this, "creditcard_declined_error", params, creditCardError);

        } else if (RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED.equals(reason)) {
            MemberAppData memAppData = MemberAppData.getInstance();
            // The residency message is filled with the current residence's name, so a current
            // residence must be set before this reason can arrive.
            State state = memAppData.getCurrentResidence();
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(getString(R.string.credit_card_residency_check_error,
                    state.getName()), R.string.misc_ok, true);
            CustomAlertDialogFragment.CustomAlertDialogListener residencyError = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };
            CustomAlertDialogFragment.showDialog(this, "creditcard_residency_check_error", params, residencyError);
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {

            // get the appointment (if any) out of the original intent
            final Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);

            final String messageText;
            // The practice number is put in the message only when there is an appointment and its
            // number is not blank. For example, a blank number gives the plain expired text, while
            // a real number gives the variant that asks the member to call it.
            if (appt == null || Utils.isBlank(appt.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired);
            } else {
                messageText = getString(R.string.appointment_error_expired_call, appt.getPracticePhoneNumber());
            }

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener alertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    // OK leads to the appointments list; CLEAR_TOP removes activities above an
                    // existing instance of that list so Back does not return to this expired
                    // visit.
                    final Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };
            CustomAlertDialogFragment.showDialog(this, "eng_expired", params, alertDialogListener);

        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {

            // get the appointment (if any) out of the original intent
            final Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);

            // fall back to the CSR number when the appointment has no practice number
            final String phoneNumbr;
            // Unlike the expired case, the message always contains a number: the practice number
            // when present, otherwise the support number from the installation configuration.
            if (appt == null || Utils.isBlank(appt.getPracticePhoneNumber())) {
                final MemberAppData memberAppData = MemberAppData.getInstance();
                final InstallationConfiguration installationConfiguration = memberAppData.getInstallationConfiguration();
                phoneNumbr = installationConfiguration.getCsrPhoneNumber();
            } else {
                phoneNumbr = appt.getPracticePhoneNumber();
            }

            final String messageText = getString(R.string.appointment_error_invalid, phoneNumbr);

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener alertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    final Intent intent = new Intent(PaymentInfoActivity.this, ShowAppointmentsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };
            CustomAlertDialogFragment.showDialog(this, "invalid_disposition", params, alertDialogListener);

        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {
            // Every provider-unavailable reason clears the end reason on the engagement from this
            // callback, then goes to the visit-ended screen. gotoProviderGone builds its intent
            // from the engagement info this activity was started with, not from this callback's
            // argument.
            vidyoEngagementInfo.setEndReason(null);
            gotoProviderGone();
        }
    }

    /**
     * Two-button confirmation: the positive button finishes the activity and abandons the visit,
     * and the negative button only closes the dialog.
     */
    private void confirmAndCancel() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                getString(R.string.matchmaker_search_cancel_verify),
                R.string.matchmaker_search_cancel_button, R.string.matchmaker_search_goback_button, true);
        CustomAlertDialogFragment.CustomAlertDialogListener verifyListener;
        verifyListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int id) {
                PaymentInfoActivity.this.finish();
            }

            @Override
            public void onNegativeClick(int id) {
            }
        };
        CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, params, verifyListener);
    }

    /**
     * Opens the visit-ended screen with CLEAR_TOP and finishes this activity so Back cannot return
     * to the payment step.
     */
    private void gotoProviderGone() {
        final Intent intent = VisitEndedActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A fragment for showing payment modal views
     */
    public static class PaymentInfoFragment extends TrackingFragment {

        /**
         * Fragment that draws the payment sections from its arguments. Coupon and start requests
         * go to headless responder fragments whose results reach it through the host activity. It
         * keeps engagementInfo current as coupons and new cards arrive, and startEngagement reads
         * that state to decide whether the visit may start.
         */
        private static final String COUPON_DIALOG = "couponDialog";
        private EngagementInfo engagementInfo;
        private boolean matchMakerFlow;
        private SpeedPass speedPass;
        private OnDemandSpecialty onDemandSpecialty;
        /**
         * True from the moment a coupon carried in the engagement info is sent for checking until
         * the host reports it applied or refused; while true the inflated view stays hidden.
         */
        private boolean passedInCouponPending;
        /**
         * Root view from onCreateView, shared by the listeners and helpers below; the host
         * activity also reads it directly when a coupon is refused.
         */
        View v;

        /**
         * Listener for the "apply this coupon?" dialog shown from Continue: Yes sends the trimmed
         * field text as a coupon, and No starts the visit without it.
         */
        private CustomAlertDialogFragment.CustomAlertDialogListener couponListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int id1) {
                EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
                applyCoupon(couponTextView.getText().toString().trim());
            }

            @Override
            public void onNegativeClick(int id) {
                startEngagement();
            }

        };

        /**
         * Builds the arguments with the same keys the activity uses for its intent extras, so a
         * fragment made here reads its state exactly like one given the activity's extras.
         */
        public static PaymentInfoFragment newInstance(EngagementInfo engagementInfo,
                                                      boolean matchMakerFlow, SpeedPass speedPass, OnDemandSpecialty onDemandSpecialty) {
            PaymentInfoFragment fragment = new PaymentInfoFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            args.putBoolean(MATCH_MAKER_FLOW, matchMakerFlow);
            args.putParcelable(SPEED_PASS, speedPass);
            args.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful return from the add-card screen is handled. The engagement info it
            // returns replaces the fragment's copy, which then carries the new payment method, and
            // the card section is redrawn from it. A cancelled return leaves everything as it was.
            if (requestCode == ADD_CREDIT_CARD && resultCode == Activity.RESULT_OK) {
                LogUtil.d(PaymentInfoActivity.LOG_TAG, "on activity result called");
                engagementInfo = data.getParcelableExtra(ENGAGEMENT_INFO);
                displayCreditCardOnFile();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the fields, including costs changed by a coupon and the
            // pending flag, across configuration changes, and onCreate does not run again, so a
            // passed-in coupon is sent only once.
            setRetainInstance(true);

            engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            matchMakerFlow = getArguments().getBoolean(MATCH_MAKER_FLOW);
            speedPass = getArguments().getParcelable(SPEED_PASS);
            onDemandSpecialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);

            // apply a coupon when the user passes one into the engagement info
            if (engagementInfo.getCouponCode() != null && engagementInfo.isAllowCouponCode()) {
                String couponCode = engagementInfo.getCouponCode();
                passedInCouponPending = true;
                applyCoupon(couponCode);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            v = inflater.inflate(
                    R.layout.payment_info_fragment, container, false);

            // In the matchmaker flow the timeline shows a different step image and greys out the
            // finish label.
            if (matchMakerFlow) {
                ImageView engagementTimeLineImage = (ImageView) v.findViewById(R.id.engagement_timeline_image);
                engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step4);

                TextView engagementTimelineFinishText = (TextView) v.findViewById(R.id.engagement_timeline_finish);
                engagementTimelineFinishText.setTextColor(getResources().getColor(R.color.color_disabled_text));
            }

            String eligRequestStatus = engagementInfo.getEligRequestStatus();
            final TextView ediErrorView = (TextView) v.findViewById(R.id.ediErrorLabel);

            //show message if edi request fails
            if (X12EligibilityStatus.FAILED.toString().equals(eligRequestStatus) || X12EligibilityStatus.CANCELLED.toString().equals(eligRequestStatus)) {

                if (engagementInfo.getDependentId() != null) {
                    ediErrorView.setText(getString(R.string.edicost_error_message_dependent_unable));

                } else {
                    ediErrorView.setText(getString(R.string.edicost_error_message_unable));

                }

                ediErrorView.setVisibility(View.VISIBLE);

            } else if (X12EligibilityStatus.REQUEST_VALIDATION_RESPONSE.toString().equals(eligRequestStatus)) {
                String eligRequestError = engagementInfo.getEligRequestError();
                final String messageText;

                // When the validation response names inaccurate subscriber details, the member
                // gets the support questions line and the "error" wording. For any other
                // validation error the "unable" wording is used and no questions line is added.
                if (EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(eligRequestError)
                        || EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(eligRequestError)) {
                    addQuestionsText();

                    if (engagementInfo.getDependentId() != null) {
                        messageText = getString(R.string.edicost_error_message_dependent_error);
                    } else {
                        messageText = getString(R.string.edicost_error_message_error);
                    }
                } else {
                    if (engagementInfo.getDependentId() != null) {
                        messageText = getString(R.string.edicost_error_message_dependent_unable);
                    } else {
                        messageText = getString(R.string.edicost_error_message_unable);
                    }
                }

                ediErrorView.setText(messageText);
                ediErrorView.setVisibility(View.VISIBLE);
            }

            //show no-charge text if speed pass applied
            TextView noChargeText = (TextView) v.findViewById(R.id.notCharged);
            // The no-charge line needs an eligible speed pass whose visit cost is waived or
            // cancelled. For example, eligible and waived shows it, while waived but not eligible
            // does not.
            if (speedPass != null && speedPass.getSpeedPassEligible())
                if (speedPass.getEngagementCostWaived() || speedPass.getEngagementCancelled())
                    noChargeText.setVisibility(View.VISIBLE);



            /*
             * if the payment is deferred
			 */
            if (engagementInfo.getEnabledDeferredBilling()) {

                // show or hide item that displays string
                String deferredBillingText = engagementInfo.getDeferredBillingText();
                // A null or empty deferred billing text leaves its label hidden.
                if (deferredBillingText != null && !deferredBillingText.isEmpty()) {
                    final TextView deferredBilling = (TextView) v.findViewById(R.id.deferredBillingText);
                    deferredBilling.setText(deferredBillingText);
                    deferredBilling.setVisibility(View.VISIBLE);
                }

            } else {
                // The cost-based card hints are only for visits billed now; deferred visits skip
                // them.
                showAdditionalTextBasedOnEngagementCost();
            }

            final TextView paymentMessageTextView = (TextView) v.findViewById(R.id.paymentMessageTextView);
            if (matchMakerFlow) {
                // The payment message appears only in the matchmaker flow and only when it is not
                // empty.
                if (!TextUtils.isEmpty(engagementInfo.getPaymentMessage())) {
                    paymentMessageTextView.setText(engagementInfo.getPaymentMessage());
                    paymentMessageTextView.setVisibility(View.VISIBLE);
                }
            }

            // The coupon form is hidden when coupons are not allowed or billing is deferred.
            // Continue then ignores the field, because isShown returns false for a view inside a
            // hidden parent.
            if (!engagementInfo.isAllowCouponCode() || engagementInfo.getEnabledDeferredBilling()) {
                View couponFormView = v.findViewById(R.id.couponFormSection);
                couponFormView.setVisibility(View.GONE);
            }

            // Formats with the device locale's currency pattern but the currency code from the
            // installation configuration. For example, a cost of 25 with code "USD" under a US
            // locale shows "$25.00". Currency.getInstance throws for a null code or one it does
            // not recognise.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            MemberAppData memberAppData = MemberAppData.getInstance();
            String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
            format.setCurrency(Currency.getInstance(currencyCode));

            final TextView coPayTextView = (TextView) v.findViewById(R.id.coPayTextField);
            coPayTextView.setText(Utils.fromHtml(getString(R.string.conversation_copay_label)
                    + "&nbsp;<font color='#1f952f'>"
                    + format.format(engagementInfo.getEngagementCost()) + "</font>"));
            //If the engagement is deferred, the copay text view should not appear.
            coPayTextView.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);
            final RelativeLayout costLayout = (RelativeLayout) v.findViewById(R.id.cost_layout);
            costLayout.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);

            //Credit Card
            displayCreditCardOnFile();
            TextView addCreditCard = (TextView) v.findViewById(R.id.addCreditCard);
            addCreditCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = AddCreditCardActivity.makeIntent(getContext(), engagementInfo);
                    // The result comes back to this fragment's onActivityResult with the
                    // ADD_CREDIT_CARD request code.
                    startActivityForResult(intent, ADD_CREDIT_CARD);
                }
            });


            Button btnApplyCoupon = (Button) v.findViewById(R.id.btnApplyCoupon);
            btnApplyCoupon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    TextView couponTextView = (TextView) v.findViewById(R.id.couponTextField);
                    String couponCode = couponTextView.getText().toString();
                    applyCoupon(couponCode);

                }

            });

            // Continue checks the coupon field first: visible, non-blank text, after trimming,
            // triggers a confirm dialog so an unapplied code is not silently dropped; otherwise
            // the visit starts directly.
            Button btnContinue = (Button) v.findViewById(R.id.btnContinue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                // The field is looked up once, when the listener is built, from the fragment's
                // root view.
                final EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);

                public void onClick(View arg0) {

                    if (couponTextView.isShown() && !couponTextView.getText().toString().trim().isEmpty()) {
                        showAddCouponYesNoDialog();
                    } else {
                        startEngagement();
                    }

                }
            });

            // Hiding the whole view avoids showing the undiscounted cost while a passed-in coupon
            // is still being checked.
            if (passedInCouponPending) {
                // hide the view until the passed-in coupon has been applied
                v.setVisibility(View.GONE);
            }

            return v;
        }

        /*
         * Show either the cca additional text or cca upsell information based on the engagement costs
         */
        private void showAdditionalTextBasedOnEngagementCost() {

            // Two hints can be set on the same label. The extension upsell needs an extension cost
            // above zero and the residency hint needs an extension cost of exactly zero, so at
            // most one of them applies.
            if (engagementInfo != null) {
                TextView ccAdditionalText = (TextView) v.findViewById(R.id.creditCardAdditionalText);

                //show extension cost upsell info
                if (engagementInfo.getEngagementCost() <= 0 && engagementInfo.getEngagementExtensionCost() > 0) {
                    TextView acceptDeclineExtensionCostText = (TextView) v.findViewById(R.id.acceptDeclineExtensionText);

                    if (engagementInfo.getPaymentMethod() != null)
                        ccAdditionalText.setText(R.string.credit_card_alert_for_extension);
                    else
                        ccAdditionalText.setText(R.string.valid_credit_card_alert_for_extension);

                    ccAdditionalText.setVisibility(View.VISIBLE);
                    acceptDeclineExtensionCostText.setVisibility(View.VISIBLE);
                }

                //show residency check message when applicable.
                if (engagementInfo.isResidencyCheckRequired()) {
                    // The address verification hint is shown only for a fully free visit, with
                    // both costs zero, when residency must be checked and no card is on file,
                    // because then there is no card address to check against.
                    if (engagementInfo.getEngagementCost() == 0 &&
                            engagementInfo.getEngagementExtensionCost() == 0 &&
                            engagementInfo.getPaymentMethod() == null) {

                        ccAdditionalText.setText(R.string.credit_card_verify_address);
                        ccAdditionalText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        private void displayCreditCardOnFile() {

            // With no engagement or no payment method nothing changes, so the add-card link keeps
            // its default text.
            if (engagementInfo != null && engagementInfo.getPaymentMethod() != null) {
                TextView creditCardExpiredText = (TextView) v.findViewById(R.id.creditCardExpired);
                // An expired card shows only the expired message with its last digits; the card
                // row stays as it was, and startEngagement will not accept this card.
                if (engagementInfo.getPaymentMethod().getCardExpired()) {
                    Log.d(PaymentInfoActivity.LOG_TAG, "credit card expired");
                    creditCardExpiredText.setText(Utils.formatString(getContext(),
                            getString(R.string.credit_card_expired_text), engagementInfo.getPaymentMethod().getLastDigits()));
                    creditCardExpiredText.setVisibility(View.VISIBLE);

                } else {
                    LinearLayout creditCardLayout = (LinearLayout) v.findViewById(R.id.credit_card_layout);
                    creditCardLayout.setVisibility(View.VISIBLE);

                    TextView creditCardName = (TextView) v.findViewById(R.id.ccText);

                    // The payment method's card resource is matched against the engagement's card
                    // list to get a display name and icon; if no match is found the row is shown
                    // without them.
                    CreditCard creditCard = EngagementUtils.getCreditCardByResourceName(engagementInfo.getCreditCards(), engagementInfo.getPaymentMethod().getCreditCardResource());

                    if (creditCard != null) {
                        // For example, a card named "<name>" with last digits 1234 shows "<name> -
                        // 1234".
                        String creditCardDetails = creditCard.getName() + " - " + engagementInfo.getPaymentMethod().getLastDigits();
                        creditCardName.setText(creditCardDetails);
                        ImageView creditCardImage = (ImageView) v.findViewById(R.id.ccImage);
                        creditCardImage.setImageResource(EngagementUtils.getCreditCardImageByName(creditCard.getName()));
                    }

                    creditCardExpiredText.setVisibility(View.GONE);
                    TextView addNewCard = (TextView) v.findViewById(R.id.addCreditCard);
                    // With a usable card on file, the add link is reworded to offer a different
                    // card.
                    addNewCard.setText(R.string.use_different_credit_card_text);
                }
            }
        }

        private void showAddCouponYesNoDialog() {

            EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
            // The confirm message quotes the trimmed coupon text, the same text the Yes button
            // sends.
            final String messageText = getString(R.string.payment_info_apply_coupon_dialog_msg, couponTextView.getText().toString().trim());
            CustomAlertDialogBuilderParams paramz = new CustomAlertDialogBuilderParams();
            paramz.buildTwoButtonDialog(messageText, R.string.misc_yes, R.string.misc_no, true);
            CustomAlertDialogFragment.showDialog(getActivity(), COUPON_DIALOG, paramz, couponListener);

        }

        private void startEngagement() {
            EditText couponTextView = (EditText) v.findViewById(R.id.couponTextField);
            couponTextView.requestFocus();

            // Since && binds tighter than ||, the visit starts when a card is on file and not
            // expired, or when billing is not deferred and the visit costs nothing. For example, a
            // deferred visit with no card is stopped and asked for a card, while a free,
            // non-deferred visit with no card goes ahead.
            if (engagementInfo.getPaymentMethod() != null && !engagementInfo.getPaymentMethod().getCardExpired()
                    || (!engagementInfo.getEnabledDeferredBilling()  && engagementInfo.isZeroCostEngagement())) {

                startVidyoEngagement();

            } else {
                CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                params.buildOneButtonDialog(getString(R.string.add_credit_card), R.string.misc_ok, false);
                CustomAlertDialogFragment.CustomAlertDialogListener alertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        // do nothing
                    }

                    @Override
                    public void onNegativeClick(int id) {
                        // do nothing
                    }
                };
                // The "add a credit card" dialog only informs; both buttons just dismiss it,
                // leaving the member here to add a card.
                CustomAlertDialogFragment.showDialog(this, "add a credit card", params, alertDialogListener);
            }
        }

        /*
         *  Shows a questions text with the CSR phone number, which can be dialed on phones.
         */
        private void addQuestionsText() {

            // Used only for the inaccurate subscriber info validation error, and shows the support
            // number from the installation configuration.
            TextView ediErrorQuestions = (TextView) v.findViewById(R.id.ediErrorQuestions);

            final MemberAppData memberAppData = MemberAppData.getInstance();
            final InstallationConfiguration installationConfiguration = memberAppData.getInstallationConfiguration();

            // On phones the number is underlined and the line opens the dialer when tapped; on
            // tablets it is plain text with no click handler.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            String phoneText = csrPhoneNumber;

            if (!isTablet) {
                phoneText = getString(R.string.misc_underline, csrPhoneNumber);
            }

            final String questionsText = getString(R.string.edicost_error_message_questions, phoneText);

            ediErrorQuestions.setText(Utils.fromHtml(questionsText));
            ediErrorQuestions.setVisibility(View.VISIBLE);

            if (!isTablet) {
                ediErrorQuestions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only fills in the dialer with the number; the member still
                        // places the call.
                        intent.setData(Uri.parse("tel:" + csrPhoneNumber));
                        startActivity(intent);
                    }
                });
            }
        }

        private void startVidyoEngagement() {
            // In the matchmaker flow the visit continues in the matchmaker screen, which gets the
            // engagement, specialty and speed pass; this activity finishes so Back skips payment.
            // Otherwise a headless responder starts the engagement and reports to the host's
            // onStartVidyoEngagement or onStartVidyoEngagementError.
            if (matchMakerFlow) {
                final Intent intent = MatchmakerActivity.makeIntent(getContext(),engagementInfo, onDemandSpecialty, speedPass);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish(); // finish the host activity
            } else {
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                final StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(
                        engagementInfo, true);
                ft.add(responder, "StartVidyoEngagementResponderFragment");
                ft.commit();
            }


        }

        /**
         * Called by the host activity once a coupon is accepted. It locks the coupon field and
         * button so the same or another code cannot be sent, and shows the applied code as the
         * field's hint.
         */
        public void afterCouponApplied(Coupon coupon) {
            TextView couponTextView = (TextView) getView().findViewById(R.id.couponTextField);
            Button applyCouponBtn = (Button) getView().findViewById(R.id.btnApplyCoupon);

            couponTextView.setText("");
            couponTextView.setHint(coupon.getCouponCode());
            couponTextView.setEnabled(false);
            applyCouponBtn.setEnabled(false);
            applyCouponBtn.setBackgroundColor(Color.GRAY);
            // The new costs and zero-cost flag are written into engagementInfo so that
            // startEngagement and the start request use the discounted visit.
            engagementInfo.setEngagementCost(coupon.getNewCost());
            engagementInfo.setEngagementExtensionCost(coupon.getNewExtensionCopay());

            engagementInfo.setZeroCostEngagement(coupon.isNewZeroCostEngagement());

            //
            // Hide the credit card section when the coupon makes the visit free and
            // no residency check is required or the coupon overrides it.
            if (coupon.getNewCost() <= 0 && coupon.getNewExtensionCopay() <= 0 && !engagementInfo.isResidencyCheckRequired())
                ((LinearLayout) v.findViewById(R.id.ccInfoLayout)).setVisibility(View.GONE);
            else if (coupon.getNewCost() <= 0 && coupon.getNewExtensionCopay() <= 0 && engagementInfo.isResidencyCheckRequired())
                if (coupon.isResidencyOverride())
                    ((LinearLayout) v.findViewById(R.id.ccInfoLayout)).setVisibility(View.GONE);

            TextView coPayTextView = (TextView) getView().findViewById(R.id.coPayTextField);

            NumberFormat format = NumberFormat.getCurrencyInstance();
            MemberAppData memberAppData = MemberAppData.getInstance();
            String currencyCode = memberAppData.getInstallationConfiguration().getCurrencyCode();
            format.setCurrency(Currency.getInstance(currencyCode));
            // Only the new base cost is shown; the extension amount is stored but not displayed
            // here.
            String costString = format.format(coupon.getNewCost());

            coPayTextView.setText(Utils.fromHtml(getString(R.string.conversation_copay_label)
                    + "&nbsp;<font color='#1f952f'>"
                    + costString));

            TextView couponAppliedTV = (TextView) getView().findViewById(R.id.couponAppliedLabel);
            couponAppliedTV.setVisibility(View.VISIBLE);
            // Clearing the pending flag and showing the view ends the hidden state that a
            // passed-in coupon starts in onCreateView.
            passedInCouponPending = false;
            v.setVisibility(View.VISIBLE);
        }

        /**
         * Adds a headless responder that sends the code with the current engagement. The host
         * activity implements its listener, and it forwards the result to this fragment through
         * afterCouponApplied or by clearing the pending state on refusal.
         */
        private void applyCoupon(String couponCode) {

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            CouponResponderFragment responder = CouponResponderFragment
                    .newInstance(engagementInfo, couponCode, true);
            ft.add(responder, "CouponResponderFragment");
            ft.commit();

        }
    }

}
