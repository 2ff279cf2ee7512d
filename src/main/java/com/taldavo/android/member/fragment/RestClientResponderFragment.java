package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.R;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the headless responder fragments. Once attached it sends its request a single time
 * (after any runtime permissions it needs), runs it through RestClientService and hands the status
 * code and body to handleRestClientResult while the fragment is resumed (or as canDeliverResult
 * says). A result that arrives while it may not be delivered is held until it may.
 */
public abstract class RestClientResponderFragment extends Fragment {

    private static final String LOG_TAG = RestClientResponderFragment.class.getName();

    private static final String ERROR_DIALOG_TAG = "rest_client_error";

    private static final int REQUEST_PERMISSIONS = 1;

    // Set once the request is started (or waits for permissions) until resetRequestStatus.
    private boolean requestSent;

    // The result not yet delivered, or the delivered one when cacheResult accepted it.
    private Integer resultCode;
    private String result;

    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int code, Bundle resultData) {
            resultCode = code;
            result = resultData == null ? null
                    : new String(resultData.getByteArray(RestClientService.REST_RESULT), Charset.forName("UTF-8"));
            if (canDeliverResult()) {
                processRestClientResult(code, result);
            }
        }
    };

    public abstract void sendRequest();

    public abstract void handleRestClientResult(int code, String result);

    protected boolean canDeliverResult() {
        return isResumed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkRequestStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkRequestStatus();
    }

    /**
     * Sends the request if it has not been sent yet, otherwise delivers a held or cached result
     * while resumed.
     */
    public void checkRequestStatus() {
        if (!requestSent) {
            requestSent = true;
            sendWithPermissions();
        } else if (resultCode != null && canDeliverResult()) {
            processRestClientResult(resultCode, result);
        }
    }

    protected void resetRequestStatus() {
        requestSent = false;
        clearCache();
    }

    public void processRestClientResult(int code, String result) {
        if (showProgressDialog()) {
            CustomIndeterminate.destroyInstance(LOG_TAG);
        }
        if (!cacheResult(code)) {
            clearCache();
        }
        handleRestClientResult(code, result);
    }

    public boolean cacheResult(Integer code) {
        return false;
    }

    public void clearCache() {
        resultCode = null;
        result = null;
    }

    public boolean showProgressDialog() {
        return true;
    }

    protected String[] getRequiredPermissions() {
        return null;
    }

    protected void onPermissionsDenied(String permission) {
    }

    /**
     * Forgets a denial, so the next resume checks the permissions again and sends once granted.
     */
    protected void clearDeniedPermission() {
        requestSent = false;
    }

    private void sendWithPermissions() {
        List<String> missing = new ArrayList<>();
        String[] permissions = getRequiredPermissions();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            sendRequest();
        } else {
            requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            String deniedPermission = null;
            for (int i = 0; i < grantResults.length && deniedPermission == null; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission = permissions[i];
                }
            }
            if (grantResults.length == 0) {
                // The request was interrupted: ask again on the next resume.
                requestSent = false;
            } else if (deniedPermission == null) {
                sendRequest();
            } else {
                onPermissionsDenied(deniedPermission);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void requestData(String baseUrl, String path, int verb, String user, String password, Bundle params) {
        requestData(baseUrl, path, verb, user, password, params, null, null);
    }

    /**
     * Sends body as JSON (verbs POST_JSON / PUT_JSON).
     */
    public void requestData(String baseUrl, String path, int verb, String user, String password, Object body) {
        requestData(baseUrl, path, verb, user, password, null, null, new Gson().toJson(body));
    }

    /**
     * @param fileNameParam the params key whose value is the URI of a file to send (multipart verbs)
     * @param jsonParam     the JSON body (JSON verbs)
     */
    public void requestData(String baseUrl, String path, int verb, String user, String password, Bundle params,
                            String fileNameParam, String jsonParam) {
        requestSent = true;
        Activity activity = getActivity();
        Intent intent = new Intent(activity, RestClientService.class);
        intent.setData(Uri.parse(baseUrl + path));
        intent.putExtra(RestClientService.EXTRA_HTTP_VERB, verb);
        intent.putExtra(RestClientService.EXTRA_PARAMS, params);
        intent.putExtra(RestClientService.EXTRA_FILENAME_PARAM, fileNameParam);
        intent.putExtra(RestClientService.EXTRA_JSON_PARAM, jsonParam);
        intent.putExtra(RestClientService.EXTRA_HTTP_BASICAUTH_USER, user);
        intent.putExtra(RestClientService.EXTRA_HTTP_BASICAUTH_PASSWORD, password);
        intent.putExtra(RestClientService.EXTRA_RESULT_RECEIVER, resultReceiver);
        if (showProgressDialog()) {
            CustomIndeterminate.initInstance(activity, this);
            CustomIndeterminate.showDialog();
        }
        activity.startService(intent);
    }

    /**
     * The standard handling of a result the subclass does not understand: an error dialog.
     */
    protected void handleRestClientError(int code, String result) {
        LogUtil.e(LOG_TAG, "request failed with status " + code + ": " + result);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String message = getString(code == 0 ? R.string.error_no_connection : R.string.error_network_other);
        CustomAlertDialogFragment.showSimpleDialog(activity, ERROR_DIALOG_TAG,
                MessageFormat.format(message, getString(R.string.app_name)));
    }
}
