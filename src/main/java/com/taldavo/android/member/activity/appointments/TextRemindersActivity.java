/*
 * Runs the text-reminder step of the appointment readiness flow. The member either gives a phone
 * number to subscribe or declines. onCreate pre-fills the field from the cached member's phone
 * number, formats input as it is typed, and checks the number when focus leaves the field.
 * Continue validates the number and normalizes it into normalizedPhoneNumber; "no thanks" sends no
 * number. Both go through a headless UpdateMemberResponderFragment. Its success callback opens
 * CheckDeviceForVisitActivity with the same appointment and flags, while its error callback shows
 * a one-button alert and stays on this screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.UpdateMemberResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

/**
 * The Text Reminders screen of the Appointment readiness flow
 * where the user is asked for a phone number to subscribe
 * to text reminders, or may decline them.
 *
 */
public class TextRemindersActivity extends BaseApplicationFragmentActivity implements
        UpdateMemberResponderFragment.onUpdateMemberListener {

    private static final String LOG_TAG = TextRemindersActivity.class.getName();

    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String TECH_CHECK_READY = "techCheckReady";

    public static final String CREATE_TEXT_REMINDERS_RESPONDER_TAG = "CreateTextRemindersResponder";

    private Appointment appointment;
    private boolean fromEmailLink;
    private EditText phoneNumberEditText;
    /**
     * Created for the supported locale. It decides what counts as a valid number, how stored
     * digits are displayed, and how typed text is reduced to the raw form sent to the server.
     */
    private PhoneNumberFormatter phoneFormatter;
    /**
     * Set only by validate() when it succeeds, and read right after by the continue handler. It
     * holds the normalized form of the displayed text.
     */
    private String normalizedPhoneNumber;
    /**
     * Not used on this screen; passed through unchanged to the next step.
     */
    private boolean techReady;

    public static Intent makeIntent(Context context, boolean techReady, Appointment appointment, boolean fromEmailLink) {
        Intent intent = new Intent(context, TextRemindersActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra(TECH_CHECK_READY, techReady);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "OnCreate called");

        setContentView(R.layout.appt_ready_text_reminders);
        setTitle(R.string.appt_ready_upcoming_appointment);

        Intent intent = getIntent();
        appointment = intent.getParcelableExtra(APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
        techReady = intent.getBooleanExtra(TECH_CHECK_READY, false);

        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_text);
        phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Utils.getSupportedLocale(this));

        MemberAppData memAppData = MemberAppData.getInstance();
        Member member = memAppData.getMemberInfo();
        String sourcePhoneNum = null;
        // The cached member may be missing; in that case the field starts empty.
        if (member != null && member.getPhoneNumber() != null) {
            sourcePhoneNum = member.getPhoneNumber();
        }

        if (sourcePhoneNum != null) {
            phoneNumberEditText.setText(phoneFormatter.displayStringForDigits(sourcePhoneNum));
        }

        // The formatter is attached after the pre-fill, so the pre-filled display string is set as
        // is rather than reformatted by this watcher.
        phoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        phoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates the input if the focus has moved away from this view
                if (!hasFocus) {
                    Utils.validateHasText(TextRemindersActivity.this, (EditText) v, R.string.get_started_phoneNumber_text, 1);

                    String digits = phoneNumberEditText.getText().toString();
                    // Validation runs on the formatted text in the field. The formatter is
                    // expected to accept the separators the watcher inserts.
                    boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
                    if (!isPhoneValid) {
                        setPhoneError();
                    }
                }

            }
        });

        Button continueBtn = (Button) this.findViewById(R.id.continue_btn);
        Button noThanksBtn = (Button) this.findViewById(R.id.no_thanks_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update is sent only when validation passes. On failure validate() has
                // already set the field error and focus.
                if (validate()) {
                    updateMemberDetails(normalizedPhoneNumber, true);
                }
            }
        });

        noThanksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update Member Details without a phone number, declining text reminders
                updateMemberDetails(null, false);
            }
        });
    }

    /**
     * This method starts the {@link UpdateMemberResponderFragment}
     * to update the value of the member.
     */
    public void updateMemberDetails(String phoneNumber, boolean subscribeToTextReminders) {
        LogUtil.d(LOG_TAG, "Update Member Details");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each call adds a new responder under the same tag. Tapping a button twice before the
        // first update answers therefore adds two fragments.
        UpdateMemberResponderFragment createTextReminderResponderFragment = UpdateMemberResponderFragment
                .newInstance(phoneNumber, subscribeToTextReminders);
        ft.add(createTextReminderResponderFragment, CREATE_TEXT_REMINDERS_RESPONDER_TAG);
        // A plain commit, which throws if called after the activity state was saved. It is safe
        // from button clicks here, which happen while the activity is resumed.
        ft.commit();
    }

    @Override
    public void onUpdateMemberResponse() {
        // Start the next module on success
        startNextActivity();
    }

    @Override
    public void onUpdateMemberResponseError() {
        LogUtil.i(LOG_TAG, "Error Updating Member data");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.appt_ready_member_update_error, R.string.misc_ok, true);
        // No listener is passed, so the dialog only dismisses and the member can try again from
        // this screen.
        CustomAlertDialogFragment.showDialog(this, "appointment_readiness_member_update_error", params, null);
    }

    /**
     * This method starts the {@link CheckDeviceForVisitActivity}
     * to start the next activity.
     */
    private void startNextActivity() {
        LogUtil.d(LOG_TAG, "Start the Activity to check if the visit is for this device");
        // The techReady value received from the previous step is forwarded unchanged, together
        // with the appointment and the email-link flag.
        Intent intent = CheckDeviceForVisitActivity.makeIntent(this, techReady, appointment, fromEmailLink);
        startActivity(intent);
    }

    private void setPhoneError() {
        String message = getString(R.string.get_started_phoneNumber_text);
        // The error text is built from the generic phone-number string filled with the number of
        // digit slots in the locale's format.
        String phoneNumInvalidTitle = Utils.formatMessage(this, message, phoneFormatter.countDigitsInFormat());
        phoneNumberEditText.setError(phoneNumInvalidTitle);
        // Requesting focus puts the member back in the field so the error is visible. When this
        // comes from the focus-loss handler, focus is pulled back there.
        phoneNumberEditText.requestFocus();
    }

    private boolean validate() {
        boolean result = false;
        String digits = phoneNumberEditText.getText().toString();
        boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
        if (!isPhoneValid) {
            setPhoneError();
        } else {
            // Normalization happens only after the digits pass validation, so
            // normalizedPhoneNumber is never set from invalid input.
            normalizedPhoneNumber = phoneFormatter.normalizedRawPhoneNumberForDigits(digits);
            result = true;
        }

        return result;
    }
}
