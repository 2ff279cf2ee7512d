/*
 * Shows a two-button CustomAlertDialogFragment in a Robolectric activity and reads it back by its
 * tag. It then checks the dialog's message, cancelability, hidden middle button and positive
 * label. Finally it clicks both buttons to confirm the listener receives each press, in order.
 */
package com.taldavo.android.member.util;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogFragmentTest {

    @Test
    public void showsTheParamsAndReportsTheButtonPressed() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final List<String> clicks = new ArrayList<>();
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // The test expects these params to yield a fragment that cannot be cancelled, as asserted
        // below.
        params.buildTwoButtonDialog("Cancel this visit?", R.string.misc_ok, R.string.misc_dismiss, false);
        CustomAlertDialogFragment.showDialog(activity, "confirm", params,
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        clicks.add("yes");
                    }

                    @Override
                    public void onNegativeClick(int id) {
                        clicks.add("no");
                    }
                });
        // Running the main looper lets the fragment transaction from showDialog complete;
        // otherwise findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();

        CustomAlertDialogFragment fragment = (CustomAlertDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("confirm");
        Dialog dialog = fragment.getDialog();
        assertFalse(fragment.isCancelable());
        assertEquals("Cancel this visit?", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // In a two-button dialog the middle button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.button2).getVisibility());
        Button positive = (Button) dialog.findViewById(R.id.button3);
        assertEquals(activity.getString(R.string.misc_ok), positive.getText().toString());
        ((Button) dialog.findViewById(R.id.button1)).performClick();
        positive.performClick();
        // button1 reaches onNegativeClick and button3 reaches onPositiveClick, so clicking them in
        // that order gives no then yes.
        assertEquals("[no, yes]", clicks.toString());
    }
}
