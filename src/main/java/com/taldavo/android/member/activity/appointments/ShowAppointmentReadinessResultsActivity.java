/*
 * Shows the result of an appointment readiness technical check, then sends the member back to the
 * post-login screen. The static factory packs the appointment, the check outcome and an email-link
 * flag into the intent, and onCreate reads them back under the same keys. onCreate also wires the
 * button and, only when the check failed, replaces the layout's default content with a warning
 * image, a not-ready title, support text and an OK label. Pressing the button always calls
 * startNextActivity.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.util.LogUtil;

public class ShowAppointmentReadinessResultsActivity extends BaseApplicationFragmentActivity {
  private static final String LOG_TAG = ShowAppointmentReadinessResultsActivity.class.getName();
  private static final String APPOINTMENT = "appointment";
  private static final String FROM_EMAIL_LINK = "fromEmailLink";
  private static final String TECH_CHECK_PASSED = "techCheckPassed";
  private static final String FINISH_APPOINTMENT_READINESS_FLOW = "finishAppointmentReadinessFlow";
  private static final String SHOW_APPOINTMENTS = "showAppointments";

  boolean fromEmailLink;
  private boolean techCheckPassed;
  Appointment appointment;
  
  ImageView techCheckResultImage;
  TextView techCheckResultTitle;
  TextView techCheckResultInfo;
  Button techCheckResultBtn;
  
  /**
   * Callers should build the intent here so the extra keys match what onCreate reads; the
   * appointment travels as a Parcelable.
   */
  public static Intent makeIntent(final Context context, final boolean techCheckPassed, final Appointment appointment, 
      final boolean fromEmailLink) {
    final Intent intent = new Intent(context, ShowAppointmentReadinessResultsActivity.class);
    intent.putExtra(APPOINTMENT, appointment);
    intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
    intent.putExtra(TECH_CHECK_PASSED, techCheckPassed);
    return(intent);
  }

  @Override
  protected void onCreate(final Bundle b) {
    super.onCreate(b);
    LogUtil.d(LOG_TAG, "OnCreate called");

    setContentView(R.layout.appt_ready_technical_checks_result);
    setTitle(R.string.appt_ready_upcoming_appointment);
    
    Intent intent = getIntent();
    appointment = intent.getParcelableExtra(APPOINTMENT);
    // Missing extras default to false, so an intent without the check flag shows the failure view.
    fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
    techCheckPassed = intent.getBooleanExtra(TECH_CHECK_PASSED, false);
    
    techCheckResultBtn = (Button) findViewById(R.id.done_btn);
    // The listener is attached before the branch, so the passed and failed outcomes share the same
    // exit.
    techCheckResultBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startNextActivity();
      }

    });
    
    // Only failure changes the views; a passed check keeps the layout's own image, texts and
    // button label.
    if (!techCheckPassed) {
      techCheckResultImage = (ImageView) findViewById(R.id.tech_check_result_image);
      techCheckResultImage.setImageResource(R.drawable.appt_ready_warning);

      techCheckResultTitle = (TextView) findViewById(R.id.tech_check_result_title_text);
      techCheckResultTitle.setText(R.string.appt_ready_tech_check_result_not_ready);
      
      final MemberAppData memAppData = MemberAppData.getInstance();
      memAppData.getInstallationConfiguration();
      
      techCheckResultInfo = (TextView) findViewById(R.id.tech_check_result_info_text);
      techCheckResultInfo.setText(getString(R.string.appt_ready_tech_check_result_support));
      techCheckResultBtn.setText(R.string.misc_ok);
    }
    
  }
  
  public void startNextActivity() {
    Intent intent = new Intent(this, AfterLoginActivity.class);
    intent.putExtra(FINISH_APPOINTMENT_READINESS_FLOW, SHOW_APPOINTMENTS);
    // CLEAR_TOP removes any activities above an existing AfterLoginActivity in the task, and
    // NO_ANIMATION suppresses the transition.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
    // Finishing keeps the Back button from returning to this result screen.
    finish();
  }
}
