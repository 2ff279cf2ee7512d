/*
 * Runs the technical-check step of the appointment readiness flow, in which the app needs camera,
 * microphone and phone-state permissions. If all three are already granted, onCreate skips the UI
 * and goes straight to a headless UpdateAppointmentReadinessResponderFragment. Otherwise it shows
 * an explanation screen whose button asks for the permissions. The base class then calls one of
 * the permissions callbacks; a denial shows a two-button dialog that either moves on or retries or
 * opens settings. The responder's success or error callback starts
 * ShowAppointmentReadinessResultsActivity and finishes this screen. isTechReady, set only when
 * every permission is granted, is the readiness value sent to the server.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseManagePermissionsActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.member.AppointmentReadiness;
import com.taldavo.android.member.fragment.UpdateAppointmentReadinessResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.List;

/**
 * The Technical Checks screen of the Appointment readiness flow
 * where the user is prompted to grant app permission to use the
 * camera, record audio and read the phone state, if the permissions
 * are not already granted.
 *
 */
public class TechCheckPermissionsActivity extends BaseManagePermissionsActivity implements
        UpdateAppointmentReadinessResponderFragment.OnUpdateAppointmentReadinessListener {

    private static final String LOG_TAG = TechCheckPermissionsActivity.class.getName();

    /**
     * The permissions checked and requested as a group. getPermissionName has display text for
     * each of these, and also for CALL_PHONE.
     */
    private static final String REQUIRED_PERMISSIONS[] = {android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE};

    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String TECH_CHECK_READY = "techCheckReady";

    /**
     * Tag of the readiness responder fragment. onCreate looks it up to tell whether an update is
     * already in flight after recreation.
     */
    public static final String UPDATE_APPOINTMENT_READINESS_RESPONDER_TAG = "UpdateAppointmentReadinessResponder";

    private Appointment appointment;
    private boolean fromEmailLink;
    /**
     * True only after this instance has seen all required permissions granted. It is false when
     * the flow moves on from a denial dialog, so the server is then told the device is not
     * tech-ready.
     */
    private boolean isTechReady;
    private boolean techReady;

    ImageView techCheckImage;
    TextView techCheckTitleText;
    TextView techCheckInfoText;

    public static Intent makeIntent(Context context, boolean techReady, Appointment appointment, boolean fromEmailLink) {
        Intent intent = new Intent(context, TechCheckPermissionsActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra(TECH_CHECK_READY, techReady);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "OnCreate called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        Intent intent = getIntent();
        appointment = intent.getParcelableExtra(APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
        // The incoming techReady extra is stored here, but the readiness sent onward comes from
        // isTechReady or the server response.
        techReady = intent.getBooleanExtra(TECH_CHECK_READY, false);

        // With every permission granted, no layout is set and the activity moves straight on to
        // the readiness update.
        if (checkPermissions(this, REQUIRED_PERMISSIONS)) {
            isTechReady = true;
            // A restored responder fragment means an update is already running from before
            // recreation. Starting another would send a duplicate update and, later, a second
            // results screen.
            if (getSupportFragmentManager().findFragmentByTag(UPDATE_APPOINTMENT_READINESS_RESPONDER_TAG) == null) {
                startNextTechnicalCheckActivity();
            }
        } else {
            // The explanation screen is built only when at least one permission is missing. Its
            // continue button hands the request to the base class, whose result comes back through
            // the permissions callbacks below.
            setContentView(R.layout.appt_ready_technical_checks);
            setTitle(R.string.appt_ready_upcoming_appointment);

            techCheckImage = (ImageView) findViewById(R.id.tech_check_image);
            techCheckImage.setImageResource(R.drawable.appt_ready_tech_check_2);

            techCheckTitleText = (TextView) findViewById(R.id.tech_check_title_text);
            techCheckTitleText.setText(R.string.appt_ready_tech_check_title_text);

            techCheckInfoText = (TextView) findViewById(R.id.tech_check_info_text);
            techCheckInfoText.setText(R.string.appt_ready_tech_check_info_text);

            Button continueBtn = (Button) this.findViewById(R.id.continue_btn);
            continueBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request the permissions
                    requestPermissions(REQUIRED_PERMISSIONS);
                }
            });
        }
    }

    /**
     * This method starts the {@link UpdateAppointmentReadinessResponderFragment}
     * to update the readiness status; the next activity is then
     * {@link ShowAppointmentReadinessResultsActivity}.
     */
    private void startNextTechnicalCheckActivity() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // appointment must be non-null here, since its engagement id is dereferenced. The
        // readiness flag is whatever isTechReady holds at call time.
        UpdateAppointmentReadinessResponderFragment updateAppointmentReadinessResponder = UpdateAppointmentReadinessResponderFragment
                .newInstance(isTechReady, appointment.getEngagementId().getEncryptedId());
        ft.add(updateAppointmentReadinessResponder, UPDATE_APPOINTMENT_READINESS_RESPONDER_TAG);
        // This can run from permission-result and dialog callbacks, possibly after the state has
        // been saved. commitAllowingStateLoss avoids the exception a plain commit would throw
        // then, at the cost of losing the fragment if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onUpdateAppointmentReadinessResponse(AppointmentReadiness appointmentReadiness) {
        LogUtil.d(LOG_TAG, "Updated appointment readiness status successfully");
        // On success the readiness shown next comes from the server's answer, not from the local
        // flag.
        Intent intent = ShowAppointmentReadinessResultsActivity.makeIntent(this, appointmentReadiness.isTechCheckReady(),
                appointment, fromEmailLink);
        startActivity(intent);
        finish();
    }

    @Override
    public void onUpdateAppointmentReadinessError() {
        LogUtil.d(LOG_TAG, "Error updating appointment readiness status");
        // On error the local isTechReady is passed instead, so the results screen still reflects
        // the permission outcome.
        Intent intent = ShowAppointmentReadinessResultsActivity.makeIntent(this, isTechReady,
                appointment, fromEmailLink);
        startActivity(intent);
        finish();
    }

    @Override
    public void permissionsAlreadyGranted() {
        LogUtil.d(LOG_TAG, "permissionsAlreadyGranted");
        isTechReady = true;
        startNextTechnicalCheckActivity();
    }

    @Override
    public void permissionsGranted() {
        LogUtil.d(LOG_TAG, "permissionsGranted");
        isTechReady = true;
        startNextTechnicalCheckActivity();
    }

    @Override
    public void permissionsDenied(List<String> permissionsDenied) {
        LogUtil.d(LOG_TAG, "permissionsDenied");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        // Builds text such as a sentence naming the denied features, followed by the settings
        // hint. This dialog is used for denials where the system will not show a rationale.
        String accessRequiredText = getTextForDeniedPermission(permissionsDenied)
                + " " + getString(R.string.appt_ready_tech_permissions_settings_text);
        params.buildTwoButtonDialog(accessRequiredText,
                R.string.misc_not_now, R.string.misc_settings, false);
        // One dialog callback moves on with the current isTechReady, which is false after a
        // denial. The other opens the app's system settings so the member can grant permissions
        // there.
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                startNextTechnicalCheckActivity();
            }

            @Override
            public void onNegativeClick(int id) {
                openSettingsApp();
            }
        };

        CustomAlertDialogFragment.showDialog(this, "camera_permission_not_allowed",
                params, listener);
    }

    @Override
    public void permissionsDeniedShowRationale(List<String> permissionsDeniedShowRationale) {
        LogUtil.d(LOG_TAG, "permissionsDeniedShowRationale");
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        // Same message structure as in permissionsDenied, but followed by a retry hint, because
        // the permission can still be requested from within the app.
        String accessRequiredText = getTextForDeniedPermission(permissionsDeniedShowRationale)
                + " " + getString(R.string.appt_ready_tech_permissions_retry_text);
        params.buildTwoButtonDialog(accessRequiredText,
                R.string.misc_not_now, R.string.misc_retry, false);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                startNextTechnicalCheckActivity();
            }

            @Override
            public void onNegativeClick(int id) {
                // Request the permissions
                if (!checkPermissions(TechCheckPermissionsActivity.this, REQUIRED_PERMISSIONS)) {
                    requestPermissions(REQUIRED_PERMISSIONS);
                }
            }
        };

        CustomAlertDialogFragment.showDialog(this, "camera_permission_not_allowed",
                params, listener);
    }

    /**
     * Picks the format string by count: one denied permission uses the one-name string, two use
     * the two-name string, three use the three-name string. For example, [CAMERA, RECORD_AUDIO]
     * gives the two-name format filled with the camera and microphone texts. An empty list or more
     * than three entries returns null.
     */
    private String getTextForDeniedPermission(List<String> permissionsDenied) {
        String techCheckText = null;
        if (!permissionsDenied.isEmpty()) {
            if (permissionsDenied.size() == 1) {
                techCheckText = String.format(Utils.getSupportedLocale(this),
                        getString(R.string.appt_ready_tech_check_permissions_1),
                        getPermissionName(permissionsDenied.get(0)));
            } else if (permissionsDenied.size() == 2) {
                techCheckText = String.format(Utils.getSupportedLocale(this),
                        getString(R.string.appt_ready_tech_check_permissions_2),
                        getPermissionName(permissionsDenied.get(0)), getPermissionName(permissionsDenied.get(1)));
            } else if (permissionsDenied.size() == 3) {
                techCheckText = String.format(Utils.getSupportedLocale(this),
                        getString(R.string.appt_ready_tech_check_permissions_3),
                        getPermissionName(permissionsDenied.get(0)), getPermissionName(permissionsDenied.get(1)),
                        getPermissionName(permissionsDenied.get(2)));
            }
        }
        return techCheckText;
    }

    /**
     * Maps a permission constant to its feature label. READ_PHONE_STATE and CALL_PHONE share the
     * phone text, and any other permission returns null.
     */
    private String getPermissionName(String deniedPermission) {
        String techCheckDeniedPermissionText = null;
        if (android.Manifest.permission.CAMERA.equals(deniedPermission)) {
            techCheckDeniedPermissionText = getString(R.string.appt_ready_tech_check_camera_text);
        } else if (android.Manifest.permission.RECORD_AUDIO.equals(deniedPermission)) {
            techCheckDeniedPermissionText = getString(R.string.appt_ready_tech_check_microphone_text);
        } else if (android.Manifest.permission.READ_PHONE_STATE.equals(deniedPermission)
                || android.Manifest.permission.CALL_PHONE.equals(deniedPermission)) {
            techCheckDeniedPermissionText = getString(R.string.appt_ready_tech_check_phone_text);
        }

        return techCheckDeniedPermissionText;
    }
}
