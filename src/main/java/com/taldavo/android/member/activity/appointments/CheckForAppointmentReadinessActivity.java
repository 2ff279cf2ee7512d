/*
 * Opens the appointment readiness flow by summarising one upcoming appointment: its time, its
 * provider or specialty, and its dependent when there is one. The appointment, the email-link flag
 * and the tech-check result come from intent extras. They are passed on to the text reminder step,
 * or to the appointment details when the summary is tapped. Remind later and the back button both
 * leave the flow by returning to AfterLoginActivity with a marker extra, then finishing this
 * screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;
import java.util.TimeZone;

public class CheckForAppointmentReadinessActivity extends BaseApplicationFragmentActivity {
    private static final String LOG_TAG = CheckForAppointmentReadinessActivity.class.getName ();
    private static final String FINISH_APPOINTMENT_READINESS_FLOW = "finishAppointmentReadinessFlow";
    private static final String SHOW_SERVICES = "showServices";
    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String TECH_CHECK_READY = "techCheckReady";

    /**
     * Set in onCreate from the intent and carried unchanged to each screen started from here.
     */
    Appointment appointment;
    boolean fromEmailLink;
    boolean techReady;

    public static Intent makeIntent (final Context context, final boolean techReady,  final Appointment appointment,
                                     final boolean fromEmailLink) {
        Intent intent = new Intent (context, CheckForAppointmentReadinessActivity.class);
        intent.putExtra (APPOINTMENT, appointment);
        intent.putExtra (FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra (TECH_CHECK_READY, techReady);
        return intent;
    }

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        LogUtil.d (LOG_TAG, "Showing Let's get Ready Screen for appointment readiness");

        // Hide the home icon in the action bar
        if (getSupportActionBar ()!=null) {
            getSupportActionBar ().setDisplayShowHomeEnabled (false);
        }

        // Load content view
        setContentView (R.layout.appt_ready_check_for_appointment_readiness);
        setTitle(R.string.appt_ready_upcoming_appointment);

        // Read old values appointment, techCheckReady , fromEmailLink
        Intent intent = getIntent ();
        // The summary below reads its fields from this appointment, so the extra has to be
        // present.
        appointment = intent.getParcelableExtra (APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra (FROM_EMAIL_LINK, false);
        techReady = intent.getBooleanExtra (TECH_CHECK_READY, false);

        // Prepare widget for populating
        LinearLayout appointmentDetails = (LinearLayout) findViewById (R.id.appointment_details);
        // The appointment row is an included list-item layout. Its image is hidden, and its
        // details block gets new params.
        LinearLayout view = (LinearLayout) findViewById (R.id.included_appointment_layout);
        ImageView appointmentItemImage = (ImageView) view.findViewById (R.id.appointments_menu_item_appointment_image);
        appointmentItemImage.setVisibility (View.GONE);
        LinearLayout appointmentItemDetails = (LinearLayout) view.findViewById (R.id.appointment_item_details);
        TextView textView1 =  (TextView) view.findViewById (R.id.appointments_menu_item_when);
        TextView textView2 = (TextView) view.findViewById (R.id.appointments_menu_item_with);
        TextView textView3 = (TextView) view.findViewById (R.id.appointments_menu_item_forDependent);
        // Replacing the layout params drops the sizing the included layout gave the details block.
        // It becomes wrap-content with only a bottom margin, taken from the dimension resource.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottom = (int) getResources().getDimension(R.dimen.appt_ready_info_text_margin);
        int left = 0;
        int right = 0;
        int top = 0;
        params.setMargins(left, top, right, bottom);
        appointmentItemDetails.setLayoutParams(params);

        // Populate widget
        // Set date and time
        Date startTimestamp = new Date(appointment.getScheduledStartTimestamp());
        String dateFormatString = getString(R.string.appointments_list_startDateTime);
        TimeZone tz = Utils.getMemberTimeZone(this);
        String startDateText = Utils.formatMessageTimeZone(this, tz, dateFormatString, startTimestamp);
        textView1.setText(startDateText);

        // Set with provider
        String withText, withFormatString;
        Provider provider = appointment.getProvider();
        // With a provider, the text is formatted from first name, last name and specialty title.
        // Otherwise only the appointment's specialty title is shown.
        if (provider != null) {
            withFormatString = getString(R.string.appointments_list_with_provider);
            withText = Utils.formatMessage(this, withFormatString, provider.getFirstName(), provider.getLastName(), provider.getSpecialty().getTitle());
        } else {
            // provider TBD
            withText = appointment.getSpecialty().getTitle();
        }
        textView2.setText(withText);

        // Set for dependent
        Dependent dependent = appointment.getDependent();
        // The dependent line appears only for an appointment booked for a dependent. The name is
        // joined from first name, middle initial and last name before it goes into the format
        // string.
        if (dependent != null)
        {
            textView3.setVisibility (View.VISIBLE);
            String fullName = Utils.getFullName(this, dependent.getFirstName(), dependent.getMiddleInitial(), dependent.getLastName());
            String forFormatString = getString(R.string.appointments_list_for);
            String forText = Utils.formatMessage(this, forFormatString, fullName);
            textView3.setText(forText);
        } else {
            textView3.setVisibility(View.GONE);
        }

        // Tapping the summary opens the appointment details within this flow.
        appointmentDetails.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                showAppointmentDetails();
            }
        });

        // hook up to buttons
        Button continueBtn = (Button) findViewById (R.id.continue_btn);
        Button remindLaterBtn = (Button) findViewById (R.id.remind_later_btn);

        continueBtn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                //start next activity
                Intent intent = TextRemindersActivity.makeIntent (CheckForAppointmentReadinessActivity.this, techReady, appointment, fromEmailLink);
                // Continue moves to text reminders and leaves this screen on the back stack,
                // unlike remind later.
                startActivity (intent);
            }
        });

        remindLaterBtn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                //start next activity
                startNextActivity ();
            }
        });
    }


    /**
     * Back does the same as remind later, so it leaves the flow for AfterLoginActivity instead of
     * returning to the previous screen.
     */
    @Override
    public void onBackPressed () {
        startNextActivity();
    }

    /**
     * CLEAR_TOP returns to an existing AfterLoginActivity in the task and removes the screens
     * above it, and NO_ANIMATION skips the transition. The marker extra pairs the flow-finish key
     * with the services value. finish then removes this screen.
     */
    private void startNextActivity(){
        Intent intent = new Intent (this, AfterLoginActivity.class);
        intent.putExtra(FINISH_APPOINTMENT_READINESS_FLOW, SHOW_SERVICES);
        intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity (intent);
        finish();
    }

    /**
     * Tablets open the appointments screen with the appointment and the tech-check flag. Phones
     * open the single detail screen, which gets no tech-check flag. Both receive the trailing true
     * argument.
     */
    public void showAppointmentDetails(){
        boolean isTablet = getResources().getBoolean (R.bool.isTablet);
        Intent intent;
        if (isTablet) {
            intent = ShowAppointmentsActivity.makeIntent(this, appointment, techReady, fromEmailLink, true);
        } else {
            intent = ShowAppointmentDetailActivity.makeIntent (this, appointment, fromEmailLink, true);
        }
        // CLEAR_TOP reuses an existing instance of the target in the task and closes what lies
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
