/*
 * Shows a screen where the member turns appointment text reminders on or off. The activity adds
 * the fragment to the content root, and the fragment fills its text and switch from the member
 * held by MemberAppData. Each user toggle of the switch adds an UpdateMemberResponderFragment
 * carrying the phone number and the new state. If the activity's error callback runs, it shows a
 * dialog and asks the fragment to put the switch back to the member's stored flag; a flag in the
 * fragment stops that reset from sending another update.
 */
package com.taldavo.android.member.activity.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.UpdateMemberResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

/**
 * Activity to display the appointment text reminder preferences.
 */
public class MyPreferencesActivity extends BaseApplicationFragmentActivity
    implements
    UpdateMemberResponderFragment.onUpdateMemberListener {

  public static final String APPOINTMENT_TEXT_REMINDER_FRAGMENT_TAG = "appointmentTextReminderFragment";

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate( @Nullable Bundle savedInstanceState ) {
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Add the fragment only on first creation; on re-creation the fragment manager restores it,
    // and adding again would stack a second copy in the content root.
    if (savedInstanceState == null) {
      final FragmentManager fm = getSupportFragmentManager();
      final FragmentTransaction ft = fm.beginTransaction();
      final AppointmentTextReminderFragment fragment = AppointmentTextReminderFragment.newInstance();
      ft.add(android.R.id.content, fragment);
      ft.commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected( final MenuItem item ) {

    // The Up arrow enabled above is routed to the back handling, and the superclass still gets the
    // item afterwards.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUpdateMemberResponse() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUpdateMemberResponseError() {
    // The fragment was added without a tag, so it is found by its container id; the null check
    // covers the case where no fragment is attached there.
    CustomAlertDialogFragment.showSimpleDialog(this, "member_update_error_dialog_tag", R.string.appt_ready_member_update_error);
    AppointmentTextReminderFragment fragment;
    fragment = (AppointmentTextReminderFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    if (fragment != null) {
      fragment.resetAppointmentReminderEnabled();
    }
  }

  /**
   * Class to display and pass user data.
   */
  public static class AppointmentTextReminderFragment extends TrackingFragment {

    /**
     * Every toggle adds a new responder under this same tag.
     */
    private static String APPOINTMENT_REMINDERS_RESPONDER_TAG = "appointment_reminder_responder_tag";

    /**
     * Both fields are read when the fragment object is constructed, so member info must already be
     * loaded by then; onCreateView and the other methods use member without a null check.
     */
    final MemberAppData memAppData = MemberAppData.getInstance();
    final Member member = memAppData.getMemberInfo();
    Switch reminderSwitch = null;
    /**
     * True only while resetAppointmentReminderEnabled changes the switch, letting the listener
     * tell that change apart from a user tap.
     */
    boolean resettingSwitch = false;

    /**
     * Create a new instance of the fragment.
     */
    public static AppointmentTextReminderFragment newInstance() {
      final AppointmentTextReminderFragment fragment = new AppointmentTextReminderFragment();
      return fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public @Nullable
    View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
      super.onCreateView(inflater, container, savedInstanceState);

      final View appointmentReminderLayout = inflater.inflate(R.layout.appointment_reminder_layout, container, false);

      String apptReminderPhoneNumberString;
      String apptReminderPlatformUrl;

      // Set the strings to display depending on if the user has a registered number
      if (member.getPhoneNumber() != null) {
        apptReminderPhoneNumberString =
                                      getString(R.string.appointment_reminder_phone_number_text,
                                                Utils.getFormattedPhoneNumber(getActivity(), member.getPhoneNumber()));
        apptReminderPlatformUrl =
                                getString(R.string.appointment_reminder_update_phone_platform_url, Utils.getOnlineCareBaseUrl(getActivity()));
      }
      else {
        apptReminderPhoneNumberString = getString(R.string.appointment_reminder_your_number_text);
        apptReminderPlatformUrl =
                                getString(R.string.appointment_reminder_add_phone_platform_url, Utils.getOnlineCareBaseUrl(getActivity()));
      }

      final TextView apptReminderPhoneNumberTextView =
          (TextView) appointmentReminderLayout.findViewById(R.id.description1);
      apptReminderPhoneNumberTextView.setText(apptReminderPhoneNumberString);

      final TextView apptReminderPlatformTextView =
          (TextView) appointmentReminderLayout.findViewById(R.id.description2);
      apptReminderPlatformTextView.setText(apptReminderPlatformUrl);

      reminderSwitch = (Switch) appointmentReminderLayout.findViewById(R.id.appoitment_reminder_toggle);

      // The checked state is set before the listener is attached, so filling in the initial value
      // does not send an update.
      reminderSwitch.setChecked(isReminderEnabled());
      reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged( CompoundButton compoundButton, boolean checked ) {

          // Fires on every state change. A setChecked call from
          // resetAppointmentReminderEnabled does not send an update.
          if (!resettingSwitch) {
            updateMemberDetails(checked);
          }
        }
      });

      return appointmentReminderLayout;
    }

    /**
     * Update the member information to reflect the fact that the member wants text call reminders turned on or off.
     */

    private void updateMemberDetails( boolean turnOnTextReminders ) {

      // The responder is added with no container, so it has no view; the activity implements
      // onUpdateMemberListener to receive the outcome.
      final FragmentManager fm = getActivity().getSupportFragmentManager();
      final FragmentTransaction ft = fm.beginTransaction();

      // The phone number is passed as held by member, which may be null when no number is on file.
      final UpdateMemberResponderFragment createTxtReminderResponderFragment =

                                                                             UpdateMemberResponderFragment.newInstance(member.getPhoneNumber(),

                                                                                                                       turnOnTextReminders);
      ft.add(createTxtReminderResponderFragment, APPOINTMENT_REMINDERS_RESPONDER_TAG);
      ft.commit();
    }

    /**
     * Check if is text reminders are enabled for this member.
     *
     * @return true to indicate either the 'on' or 'off' state to be selected (true for 'on', false for 'off')
     */
    private boolean isReminderEnabled() {
      // Reads the flag from the member captured at construction, so the result is whatever that
      // object holds when this is called.
      return member.isAppointmentReminderTextsEnabled();
    }

    /**
     * Get and set the text message appointment reminder status, from the member object.
     */
    public void resetAppointmentReminderEnabled() {
      if (reminderSwitch != null) {
        // setChecked calls the listener synchronously when the state actually changes, so the flag
        // must be set before and cleared after; if the switch already matches, no callback fires.
        // For example, a user turns it on, the update fails, and this sets it back to off without
        // sending another update.
        resettingSwitch = true;
        reminderSwitch.setChecked(isReminderEnabled());
        resettingSwitch = false;
      }
    }
  }
}
