package com.taldavo.android.member.util;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's alert dialogs.
 */
public abstract class AbsAlertDialogFragment extends DialogFragment {

    private static final float DIALOG_WIDTH_FRACTION = 0.9f;

    /**
     * Puts the view into the dialog, so that its views can be found through the dialog window,
     * and makes the dialog most of the screen wide.
     */
    protected void sizeDialogView(Dialog dialog, View view, CustomAlertDialogBuilderParams params) {
        dialog.setContentView(view);
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * DIALOG_WIDTH_FRACTION);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
