package com.taldavo.android.member.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

/**
 * The app-wide indeterminate progress spinner. One instance at a time, shown over the activity
 * while the given fragment waits for its content.
 */
public class CustomIndeterminate {

    private static final String LOG_TAG = CustomIndeterminate.class.getName();

    private static CustomIndeterminate instance;

    private final ProgressDialog dialog;
    private final Fragment fragment;

    private CustomIndeterminate(Activity activity, Fragment fragment) {
        this.fragment = fragment;
        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
    }

    /**
     * Replaces any current instance, dismissing its spinner.
     */
    public static void initInstance(Activity activity, Fragment fragment) {
        destroyInstance("initInstance");
        instance = new CustomIndeterminate(activity, fragment);
    }

    public static void showDialog() {
        if (instance != null) {
            LogUtil.d(LOG_TAG, "showing spinner for " + instance.fragment.getClass().getSimpleName());
            instance.dialog.show();
        }
    }

    /**
     * Dismisses the spinner and drops the instance; the reason is only logged.
     */
    public static void destroyInstance(String reason) {
        if (instance != null) {
            LogUtil.d(LOG_TAG, "destroying spinner: " + reason);
            instance.dialog.dismiss();
            instance = null;
        }
    }
}
