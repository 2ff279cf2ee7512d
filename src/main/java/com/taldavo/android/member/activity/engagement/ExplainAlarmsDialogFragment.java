/*
 * Shows a one-button alert with a fixed title and message. It keeps no state and takes no
 * arguments.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.taldavo.android.member.R;

/**
 * Explains the connection quality icon of the video console.
 */
public class ExplainAlarmsDialogFragment extends DialogFragment {

    /**
     * This tag is meant for use when the dialog is shown through a fragment manager.
     */
    public static final String TAG = ExplainAlarmsDialogFragment.class.getSimpleName();

    public static ExplainAlarmsDialogFragment newInstance() {
        return new ExplainAlarmsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the OK button means a tap only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.explain_alarms_title)
                .setMessage(R.string.explain_alarms_message)
                .setPositiveButton(R.string.misc_ok, null)
                .create();
    }
}
