/*
 * Sends one chat message from the member to an engagement and passes the returned chat items to
 * the hosting activity. newInstance packs the engagement, text and ordinal into the fragment's
 * arguments. sendRequest reads them back to build the POST path and parameters.
 * handleRestClientResult parses the reply, or hands a failure to the base class's error handling.
 * The hosting activity must implement OnChatItemAddedListener, because results are delivered by
 * casting it.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Posts a chat message of the member to the care assistant of an engagement. The server answers
 * with the chat items newer than the given ordinal.
 */
public class AddChatItemResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = AddChatItemResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String CHAT_ITEM_PATH = "/chatItem";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String TEXT = "text";
    private static final String CHAT_ORDINAL = "chatOrdinal";

    /**
     * Implemented by the hosting activity, which receives the list parsed from the response body.
     */
    public interface OnChatItemAddedListener {
        void onChatItemAdded(List<ChatItem> chatItems);
    }

    public static AddChatItemResponderFragment newInstance(final EngagementInfo engagementInfo, final String text,
                                                           final Long chatOrdinal) {
        AddChatItemResponderFragment fragment = new AddChatItemResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(TEXT, text);
        // Stored as a Serializable so that a null ordinal can be kept, which a primitive long
        // could not hold.
        args.putSerializable(CHAT_ORDINAL, chatOrdinal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fails early if the activity does not implement the listener
        getListener();
    }

    public OnChatItemAddedListener getListener() {
        // An unchecked cast that throws ClassCastException if the activity does not implement the
        // interface. It returns null while the fragment is detached, since getActivity does.
        return (OnChatItemAddedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Both 200 and 201 count as success. A success code with a null body goes down the error
        // path like any other failure.
        if ((responseCode == 200 || responseCode == 201) && responseBody != null) {
            // The TypeToken keeps the generic List<ChatItem> type for Gson; with a bare
            // List.class, the elements would come back as generic maps rather than ChatItem
            // objects.
            List<ChatItem> chatItems = new Gson().fromJson(responseBody, new TypeToken<List<ChatItem>>() {}.getType());
            getListener().onChatItemAdded(chatItems);
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        // Relies on the arguments set by newInstance; without them the engagement is null and
        // building the path below throws.
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);

        Bundle params = new Bundle();
        params.putString(TEXT, args.getString(TEXT));
        // A null ordinal is left out of the request.
        params.putSerializable(CHAT_ORDINAL, args.getSerializable(CHAT_ORDINAL));

        // Example: an encrypted id of abc gives /restws/mem/entities/vidyoEngagement/abc/chatItem.
        String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + CHAT_ITEM_PATH;
        // Sent as a POST to the online care base URL, with the account key and device token taken
        // from the shared app data.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, RestClientService.POST,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), params);
    }
}
