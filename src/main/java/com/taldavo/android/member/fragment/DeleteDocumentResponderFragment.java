/*
 * Deletes one document record through the REST service and tells the host activity whether the
 * delete worked. newInstance puts the record into the fragment arguments. sendRequest reads the
 * record from there to build a DELETE path from its encrypted id. handleRestClientResult reads the
 * same record again and hands it to the matching listener method, so the host knows which document
 * the result is for.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

/**
 * Deletes an uploaded document (a photo attached to a visit).
 */
public class DeleteDocumentResponderFragment extends RestClientResponderFragment {

    public static final String TAG = DeleteDocumentResponderFragment.class.getSimpleName();

    private static final String DOCUMENT_RECORD_PATH = "/restws/mem/entities/healthSummary/documentRecord/";

    private static final String DOCUMENT_RECORD = "documentRecord";

    public interface DeleteDocumentListener {
        void onDocumentDeleteSuccess(DocumentRecord record);
        void onDocumentDeleteFailure(DocumentRecord record);
    }

    public static DeleteDocumentResponderFragment newInstance(final DocumentRecord record) {
        DeleteDocumentResponderFragment fragment = new DeleteDocumentResponderFragment();
        Bundle args = new Bundle();
        // Keeping the record in the arguments lets it survive re-creation and lets both
        // sendRequest and handleRestClientResult read it.
        args.putParcelable(DOCUMENT_RECORD, record);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public DeleteDocumentListener getListener() {
        // The listener is the host activity itself. The cast throws ClassCastException if the
        // activity does not implement the interface, and it returns null while the fragment is
        // detached.
        return (DeleteDocumentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        DocumentRecord record = getArguments().getParcelable(DOCUMENT_RECORD);
        // Both 200 and 204 count as deleted. Every other code goes to onDocumentDeleteFailure
        // instead of handleRestClientError, so the host handles all failures itself.
        if (responseCode == 200 || responseCode == 204) {
            getListener().onDocumentDeleteSuccess(record);
        } else {
            getListener().onDocumentDeleteFailure(record);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        DocumentRecord record = getArguments().getParcelable(DOCUMENT_RECORD);
        // The encrypted id is appended directly to the base path. An id of "abc" gives
        // "/restws/mem/entities/healthSummary/documentRecord/abc".
        String path = DOCUMENT_RECORD_PATH + record.getId().getEncryptedId();
        // The id travels in the path, so there are no query parameters (null). The stored account
        // key and device token are sent as credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.DELETE,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
