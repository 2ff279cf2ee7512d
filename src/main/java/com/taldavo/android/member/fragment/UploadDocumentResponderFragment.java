/*
 * Uploads one document, picked by its Uri, for a dependent as a multipart POST, then reports the
 * outcome to the hosting activity. newInstance stores the Uri and dependent id in the fragment
 * arguments. onCreate copies the Uri into a field that both sendRequest and handleRestClientResult
 * read, so it must run before either. The hosting activity must implement
 * UploadAttachmentListener, because getListener casts it on every call. A success hands back the
 * parsed DocumentRecord, and any other status is mapped to an UploadDocumentFailureReason.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * A fragment that handles document uploads.
 */
public class UploadDocumentResponderFragment extends RestClientResponderFragment {

    public static final String TAG = UploadDocumentResponderFragment.class.getSimpleName();

    /**
     * Relative path, appended to the base URL from Utils.getOnlineCareBaseUrl when the request is
     * sent.
     */
    private static final String UPLOAD_PATH = "/restws/mem/entities/healthSummary/documentRecord";

    // arguments
    private static final String ARG_DOCUMENT_URI = "documentUri";

    // request parameter keys
    private static final String FILE_NAME = "filename";
    private static final String MIME_TYPE = "mimeType";
    /**
     * Serves both as the argument key written by newInstance and as the form field name sent to
     * the server.
     */
    private static final String DEPENDENT_ID = "dependentId";
    /**
     * The form field whose value is the document Uri string; the same key is also passed to
     * requestData next to the params.
     */
    private static final String MEDIA = "media";

    /**
     * Null until onCreate reads it from the arguments; both callbacks echo it so the activity can
     * tell which upload finished.
     */
    private Uri documentUri;

    UploadAttachmentListener listener;


    /**
     * Callbacks for feedback from upload task.
     */
    public interface UploadAttachmentListener {

        void onDocumentUploadSuccess(Uri uri, DocumentRecord documentRecordId);


        void onDocumentUploadFailure(Uri uri, UploadDocumentFailureReason failureReason);
    }

    /**
     * Upload failure reasons.
     */
    public static enum UploadDocumentFailureReason {
        /**
         * NETWORK stands for status 0, DEPENDENT_NOT_FOUND for 404 and CONFLICT for 409; the two
         * file reasons come only from a 400 body.
         */
        FILE_TYPE_INVALID, FILE_VIRUS_SCAN_FAILED, DEPENDENT_NOT_FOUND, CONFLICT, NETWORK, UNKNOWN;
    }

    public static UploadDocumentResponderFragment newInstance(Uri documentUri, String dependentId) {
        UploadDocumentResponderFragment fragment = new UploadDocumentResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DOCUMENT_URI, documentUri);
        args.putString(DEPENDENT_ID, dependentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // extract requested document uri.
        documentUri = args.getParcelable(ARG_DOCUMENT_URI);
    }

    public UploadAttachmentListener getListener() {
        return (UploadAttachmentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, final String responseBody) {
        // Only 201 and 202 count as success; any other 2xx code, 200 included, falls through to
        // the failure path with UNKNOWN.
        if(resultCode == HttpURLConnection.HTTP_ACCEPTED || resultCode == HttpURLConnection.HTTP_CREATED) {
            DocumentRecord documentRecord = new Gson().fromJson(responseBody, DocumentRecord.class);
            getListener().onDocumentUploadSuccess(documentUri, documentRecord);
        } else {
            // Starts as UNKNOWN, so a 400 whose error reason is neither file case stays UNKNOWN;
            // for example, 400 with FILE_TYPE_INVALID maps to FILE_TYPE_INVALID, while 400 with
            // any other reason reports UNKNOWN.
            UploadDocumentFailureReason failureReason = UploadDocumentFailureReason.UNKNOWN;
            switch (resultCode) {
                // no response received
                case 0:
                    failureReason = UploadDocumentFailureReason.NETWORK;
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // An unparsable body, or a missing error or reason, throws here; a null reason
                    // makes the enum switch throw a NullPointerException, and the catch turns
                    // every such case into UNKNOWN.
                    try {
                        Gson gson = new Gson();
                        RestClientError error = gson.fromJson(responseBody, RestClientError.class);
                        RestClientErrorReason reason = error.getOlcError();
                        switch (reason) {
                            case FILE_TYPE_INVALID:
                                failureReason = UploadDocumentFailureReason.FILE_TYPE_INVALID;
                                break;
                            case FILE_VIRUS_SCAN_FAILED:
                                failureReason = UploadDocumentFailureReason.FILE_VIRUS_SCAN_FAILED;
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.w(TAG, "Unknown reason for upload failure", e);
                        failureReason = UploadDocumentFailureReason.UNKNOWN;
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    failureReason = UploadDocumentFailureReason.DEPENDENT_NOT_FOUND;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    failureReason = UploadDocumentFailureReason.UNKNOWN;
                    break;
                case HttpURLConnection.HTTP_CONFLICT:
                    failureReason = UploadDocumentFailureReason.CONFLICT;
                    break;
                default:
                    failureReason = UploadDocumentFailureReason.UNKNOWN;
            }
            getListener().onDocumentUploadFailure(documentUri, failureReason);
        }
    }

    @Override
    public boolean showProgressDialog() {
        // Returns false, so this upload does not ask for a progress dialog.
        return false;
    }

    @Override
    public void sendRequest() {
        // Needs documentUri already set by onCreate; the file name and MIME type are both derived
        // from it through the activity.
        Bundle args = getArguments();
        Bundle params = new Bundle();
        FragmentActivity activity = getActivity();
        // add the value to the form and submit to API
        String fileName = Utils.getNameFromUri(documentUri, activity.getContentResolver());
        String mimeType = Utils.getMimeTypeFromUri(documentUri, activity);
        String dependentId = args.getString(DEPENDENT_ID);
        params.putString(FILE_NAME, fileName);
        params.putString(MIME_TYPE, mimeType);
        params.putString(DEPENDENT_ID, dependentId);
        params.putString(MEDIA, documentUri.toString());
        // get account key and device token
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        // Account key and device token act as the user and password for the request.
        String password = memberAppData.getDeviceToken();
        // Sent as POST_MULTIPART with MEDIA as the extra key argument and null as the last
        // argument.
        requestData(Utils.getOnlineCareBaseUrl(activity), UPLOAD_PATH, RestClientService.POST_MULTIPART, user, password, params, MEDIA, null);
    }
}
