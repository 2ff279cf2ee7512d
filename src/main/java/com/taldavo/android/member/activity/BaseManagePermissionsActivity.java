/*
 * Base for activities that need runtime permissions. A subclass calls requestPermissions with the
 * permissions it needs, and the outcome comes back through one of four abstract callbacks.
 * Permissions already held are skipped, and if none are missing, permissionsAlreadyGranted runs
 * without any system prompt. Otherwise the system dialog is shown, and onRequestPermissionsResult
 * sorts the answers into granted, denied with rationale, or denied. openSettingsApp lets a
 * subclass send the user to system settings to grant a permission by hand.
 */
package com.taldavo.android.member.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseManagePermissionsActivity extends BaseApplicationFragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Hides the parent's LOG_TAG so log lines from this class carry its own name.
     */
    protected static final String LOG_TAG = BaseManagePermissionsActivity.class.getName();

    /**
     * Ties onRequestPermissionsResult to requestPermissions; it differs from the 101 that the
     * parent's onActivityResult reacts to.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract void permissionsAlreadyGranted();
    public abstract void permissionsGranted();
    public abstract void permissionsDenied(final List<String> deniedPermissions);
    public abstract void permissionsDeniedShowRationale(final List<String> deniedPermissions);

    /**
     * Checks if all permissions required by app were granted
     */
    public boolean checkPermissions(final Context context, final String[] requestPermissions){

        // Returns false at the first permission not granted, and an empty array returns true;
        // below API 23 no check is made at all.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (String permission : requestPermissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else { //Pre-Android 23 the permissions were granted on install
            return true;
        }

    }

    protected void requestPermissions(final String[] requestPermissions) {

        // Only missing permissions are asked for: with CAMERA held and a location permission
        // missing, the system dialog lists only the location permission.
        final List<String> permissionsNotGranted = new ArrayList<>();

        for (int i = 0; i < requestPermissions.length; i++) {
            //Check if permission was granted.
            if (ContextCompat.checkSelfPermission(this, requestPermissions[i])
                    != PackageManager.PERMISSION_GRANTED) {

                permissionsNotGranted.add(requestPermissions[i]);
            }
        }

        if (permissionsNotGranted.isEmpty()) {
            permissionsAlreadyGranted();
        } else {
            // toArray fills the presized array, so both names refer to the same array.
            final String[] arrayPermissionNotGranted = new String[permissionsNotGranted.size()];
            final String[] permissionNotGrantedArray = permissionsNotGranted.toArray(arrayPermissionNotGranted);
            ActivityCompat.requestPermissions(this, permissionNotGrantedArray, REQUEST_CODE_ASK_PERMISSION);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        LogUtil.d(LOG_TAG, "Received response for permission request.");

        if (requestCode == REQUEST_CODE_ASK_PERMISSION) {

            // permissionNeeded gathers every denied permission, while permissionRationale gathers
            // only the denied ones for which shouldShowRequestPermissionRationale returns false.
            final List<String> permissionNeeded = new ArrayList<>();
            final List<String> permissionRationale = new ArrayList<>();

            boolean permissionNotGranted = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionNotGranted = true;
                    permissionNeeded.add(permissions[i]);

                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            permissionRationale.add(permissions[i]);
                        }
                    }
                }
            }

            // With nothing denied, including an empty grantResults array, permissionsGranted runs.
            // If every denial still allows a rationale, permissionsDeniedShowRationale runs; any
            // denial without one leads to permissionsDenied. Below API 23 the rationale list stays
            // empty, so every denial goes to permissionsDeniedShowRationale.
            if (!permissionNotGranted) {
                permissionsGranted();
            } else if (permissionRationale.isEmpty()){
                //Rationale about specific permission requested - let user manually grant it
                permissionsDeniedShowRationale(permissionNeeded);
            } else {
                permissionsDenied(permissionNeeded);
            }
        }
    }

    public void openSettingsApp() {
        // Need to include URI of app to show link to permissions
        try {
            // The package URI opens this app's own details page, where permissions can be changed;
            // if no activity handles it, the catch opens the general application list instead.
            final Uri packeageURI = Uri.parse("package:" + getPackageName());
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packeageURI);
            startActivity(intent);
        }  catch (ActivityNotFoundException anfe ) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }

    }
}
