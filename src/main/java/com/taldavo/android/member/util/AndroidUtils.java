package com.taldavo.android.member.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Static helpers for querying installed packages, running tasks and intent resolution.
 */
public class AndroidUtils {

    //****************************************************************************
    // Constants and Enums
    //****************************************************************************

    private static final String LOG_TAG = AndroidUtils.class.getName();

    private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";

    //****************************************************************************
    // Public Methods
    //****************************************************************************

    /**
     * Helper method used to detect whether Google Maps is installed and enabled.
     * @param context the given context.
     * @return {@code true} if Google Maps is installed and enabled, {@code false}
     * otherwise.
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        return isPackageInstalled(context, PACKAGE_NAME_GOOGLE_MAPS);
    }

    /**
     * Helper method that returns whether a package with the given packagename is installed and
     * enabled. If the package is not installed, this method returns {@code false}. If it is
     * installed, this method returns whether the package is enabled.
     * @param context the given context.
     * @param packagename the given package name.
     * @return {@code true} if the package is installed and enabled. {@code false} otherwise.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        boolean installed = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks only for basic application info; an installed but disabled package
            // reports false.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packagename, 0);
            installed = applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Method used to bring an application identified by the given package name to be brought to the front of the
     * current list of recently used applications on Android.
     * @param applicationContext - the application context
     * @param packageName - name of package identifying application to be brought to front
     * @return - {@code true} if application was successfully brought to the front of the foreground,
     * {@code false} otherwise.
     */
    public static boolean bringAppToFront(Context applicationContext, String packageName) {
        boolean success = false;
        LogUtil.d(LOG_TAG, "Start bringAppToFront");
        ActivityManager activityManager = (ActivityManager) applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Integer.MAX_VALUE asks for every running task the system will return.
            List<ActivityManager.RunningTaskInfo> recentTasks = activityManager
                    .getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < recentTasks.size(); i++) {
                // A substring match on the short component string, so every task whose base
                // activity contains the package name is moved to the front and success is true if
                // any matched.
                if (recentTasks.get(i).baseActivity.toShortString().indexOf(packageName) > -1) {
                    activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                    success = true;
                    LogUtil.d(LOG_TAG, "bringAppToFront success");
                }
            }
        } catch (RuntimeException rte) {

            // Any runtime failure from the task queries is logged, and false or the matches so far
            // are returned instead of throwing.
            LogUtil.e(LOG_TAG, "bringAppToFront failed", rte);
        }
        return success;
    }

    /**
     * Simple method to return a boolean indicating whether the specified Intent for the {@code applicationContext}
     * is available.  Basically just checks the package manager to see if the Intent can be resolved
     * by any application.
     * @return {@code true} if the intent is invokable, {@code false} otherwise.
     */
    public static boolean isIntentAvailable(Context applicationContext, Intent intent) {
        PackageManager packageManager = applicationContext.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // An empty result means nothing can handle the intent.
        return resolveInfo.size() > 0;
    }
}
