/*
 * Runs the flow for requesting an appointment from a chosen practice, provider and time.
 * makeIntent packs the inputs, and onCreate unpacks them. onCreate then either fetches the
 * member's dependents through a headless responder fragment or builds a member-only list, and
 * shows RequestAppointmentFragment with it. When the form is submitted, updateAppointmentRequest
 * stores who, which phone number and the reminder. If the practice requires payment, it chains
 * payment-method and credit-card lookups that end on AppointmentPaymentFragment. Otherwise it adds
 * a responder fragment that sends the request, and the completion callback shows the confirmation
 * screen. The dependent, phone number, reminder and payment method fields carry state between
 * these callbacks.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.GetCreditCardsResponderFragment;
import com.taldavo.android.member.fragment.GetMemberPaymentResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.RequestAppointmentResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RequestAppointmentActivity extends BaseApplicationFragmentActivity
        implements RequestAppointmentFragment.AppointmentRequestListener,
        MemberDependentResponderFragment.OnExistingDependentListener,
        RequestAppointmentResponderFragment.OnRequestAppointmentListener,
        GetMemberPaymentResponderFragment.OnMemberPaymentRetrievedListener,
        GetCreditCardsResponderFragment.OnCreditCardsRetrievedListener{

    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String BY_PROVIDER = "byProvider";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String MINUTES_REMINDER = "minutesReminder";
    private static final String DEPENDENT = "dependent";
    public static final int REQUEST_CODE_APPOINTMENT_STATUS = 100;
    /**
     * Set as this activity's result once the request completes, so the caller can tell a confirmed
     * appointment apart.
     */
    public static final int RESULT_CODE_APPOINTMENT_CONFIRMED = 5;
    /**
     * Set as this activity's result when the flow moves on to the payment screen.
     */
    public static final int RESULT_CODE_APPOINTMENT_PAYMENT = 6;
    protected static final String LOG_TAG = RequestAppointmentActivity.class.getName();
    private Practice practice;
    private Provider provider;
    /**
     * Stays null when the intent carries no date text or the text does not parse.
     */
    private Calendar appointmentDate;
    private boolean byProvider;
    /**
     * Null means the appointment is for the member themselves, matching what the form passes for
     * its first row.
     */
    private Dependent dependent;
    private String phoneNumber;
    private int minutesBeforeReminder;
    /**
     * Kept from the payment-method callback until the credit cards arrive, because both go to the
     * payment screen together.
     */
    private PaymentMethod paymentMethod;

    public static Intent makeIntent(
            final Context context,
            final Practice practice,
            final Provider provider,
            final Calendar appointmentDate,
            boolean byProvider) {
        Intent intent = new Intent(context, RequestAppointmentActivity.class);
        intent.putExtra(PRACTICE, practice);
        intent.putExtra(PROVIDER, provider);
        // A null date leaves the extra out entirely. onCreate then finds blank text and leaves
        // appointmentDate null.
        if (appointmentDate != null) {
            // The Calendar travels as ISO text formatted in the member's time zone, and onCreate
            // parses it back.
            intent.putExtra(APPOINTMENT_DATE,
                    Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(context)));
        }
        intent.putExtra(BY_PROVIDER, byProvider);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  //keep any keyboard hidden

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayShowHomeEnabled(false);
        }

        Intent myIntent = getIntent();

        practice = myIntent.getParcelableExtra(PRACTICE);
        provider = myIntent.getParcelableExtra(PROVIDER);
        byProvider = myIntent.getBooleanExtra(BY_PROVIDER, false);
        String appointmentDateText = myIntent.getStringExtra(APPOINTMENT_DATE);
        if (!Utils.isBlank(appointmentDateText)) {
            Date parsedAppointmentDate = Utils.parseISODateTime(appointmentDateText);
            if (parsedAppointmentDate != null) {
                appointmentDate = Calendar.getInstance();
                appointmentDate.setTime(parsedAppointmentDate);
                // The zone is set after the instant, so the moment stays the same while later
                // field reads follow the member's time zone.
                appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
            }
        }

        MemberAppData memberAppData = MemberAppData.getInstance();
        Member memberInfo = memberAppData.getMemberInfo();

        // Fragments are added only on first creation. After recreation the fragment manager
        // restores the ones already added, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            if (memberInfo.isShowDependentsSection()) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Added without a container, so it has no UI and only fetches data for the
                // callback.
                MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
                // this'll call onExistingDependentsRetrieved
                ft.add(responder, "ExistingDependentResponderFragment");
                ft.commit();
            } else { //The member themselves is specified
                // Without a dependents section, the list holds only the member and adding
                // dependents is switched off, which hides the form's add link.
                Dependents memberOnly = new Dependents();
                memberOnly.setCanAddDependents(false);

                Dependent member = new Dependent(memberInfo);
                memberOnly.setMember(member);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, memberOnly);
                ft.add(android.R.id.content, fragment);
                ft.commit();
            }
        } else {    //Probably an orientation change
            // Practice, provider and date are re-read from the intent above on every creation, so
            // only the values entered on the form are restored here.
            dependent = savedInstanceState.getParcelable(DEPENDENT);
            phoneNumber = savedInstanceState.getString(PHONE_NUMBER);
            minutesBeforeReminder = savedInstanceState.getInt(MINUTES_REMINDER);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The dependent is null when the member is the patient, so it is only stored when present.
        if (dependent != null) {
            outState.putParcelable(DEPENDENT, dependent);
        }
        outState.putString(PHONE_NUMBER, phoneNumber);
        outState.putInt(MINUTES_REMINDER, minutesBeforeReminder);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from a child activity is passed up as this activity's own result, and
        // the activity closes.
        if (resultCode == 1) {
            setResult(1);
            // return to the parent activity, and on upward
            finish();
        }
    }

    /**
     * Called by MemberDependentResponderFragment once the dependents are loaded. It opens the form
     * with the fetched list in place of the member-only list.
     */
    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, dependents);
        ft.add(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void updateAppointmentRequest(Dependent appointmentForDependent, String phoneNumber, int minutesBeforeReminder) {
        // Stored first because both the payment branch and the direct send read these fields
        // later.
        this.dependent = appointmentForDependent;
        this.phoneNumber = phoneNumber;
        this.minutesBeforeReminder = minutesBeforeReminder;
        // Practices that require payment go through two lookups before the payment screen. The
        // rest send the request at once.
        if (practice.isPaymentRequiredForScheduledVisits()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GetMemberPaymentResponderFragment fragment = GetMemberPaymentResponderFragment.newInstance();
            // onAvailablePaymentMethod(PaymentMethod) will be called with the member's payment method.
            ft.add(fragment, GetMemberPaymentResponderFragment.TAG);
            ft.commit();
        } else {
            sendAppointmentRequest();
        }
    }

    @Override
    public void onAvailablePaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
        // Second step of the payment chain: the credit cards are fetched next, and the result
        // comes back in onCreditCardsRetrieved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        GetCreditCardsResponderFragment fragment = GetCreditCardsResponderFragment.newInstance();
        // a call to onCreditCardsRetrieved will be made with the members credit cards list.
        ft.add(fragment, GetCreditCardsResponderFragment.TAG);
        ft.commit();
    }

    @Override
    public void onCreditCardsRetrieved(ArrayList<CreditCard> creditCards) {
        // The practice's text explaining why payment is needed is shown on the payment screen.
        String paymentReasonText = practice.getPaymentRequiredForScheduledVisitsText();
        AppointmentPaymentFragment fragment = AppointmentPaymentFragment.newInstance(appointmentDate, provider, paymentMethod, paymentReasonText, creditCards);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace is used together with the back stack, so pressing back returns to the form.
        ft.replace(android.R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
        setResult(RESULT_CODE_APPOINTMENT_PAYMENT);
    }


    @Override
    public void sendAppointmentRequest() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The reminder minutes are whatever the form passed, and the form shown here always passes
        // 0.
        RequestAppointmentResponderFragment fragment = RequestAppointmentResponderFragment.newInstance(practice, provider, dependent, phoneNumber, appointmentDate, minutesBeforeReminder, byProvider);
        ft.add(fragment, RequestAppointmentResponderFragment.TAG);
        ft.commit();
    }

    @Override
    public void onAppointmentRequestComplete() {

        // Track the scheduled appointment.
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Tracking is skipped when no tracker is set. A null dependent means the member booked for
        // themselves.
        EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        if(eventTracker != null)
            eventTracker.trackAppointmentScheduled(dependent);


        AppointmentConfirmedFragment fragment = AppointmentConfirmedFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Not added to the back stack, so back does not return to the finished form.
        ft.replace(android.R.id.content, fragment);
        ft.commit();

        setResult(RESULT_CODE_APPOINTMENT_CONFIRMED);
    }
}
