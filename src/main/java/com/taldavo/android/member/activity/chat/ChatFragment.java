package com.taldavo.android.member.activity.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AddChatItemResponderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The waiting-room chat with the care assistant. The host polls for new items and hands them in;
 * the member's messages are posted through AddChatItemResponderFragment, whose answer also reaches
 * the host. The host hands in the first items as it adds this fragment, before its view exists, so
 * the items are kept here and shown once it does.
 */
public class ChatFragment extends TrackingFragment {

    private final List<ChatItem> chatItems = new ArrayList<>();
    private ArrayAdapter<String> chatAdapter;

    public interface ChatHost {
        EngagementInfo getEngagementInfo();

        Long getChatOrdinal();
    }

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        chatAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.chat_list)).setAdapter(chatAdapter);
        show(chatItems);

        final EditText chatText = (EditText) view.findViewById(R.id.chat_text);
        view.findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = chatText.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    ChatHost host = (ChatHost) getActivity();
                    getFragmentManager().beginTransaction()
                            .add(AddChatItemResponderFragment.newInstance(host.getEngagementInfo(), text,
                                    host.getChatOrdinal()), "AddChatItemResponderFragment")
                            .commit();
                    chatText.setText(null);
                }
            }
        });
        return view;
    }

    public void addChatItems(List<ChatItem> items) {
        chatItems.addAll(items);
        if (chatAdapter != null) {
            show(items);
        }
    }

    private void show(List<ChatItem> items) {
        for (ChatItem chatItem : items) {
            chatAdapter.add(getString(R.string.chat_item, chatItem.getName(), chatItem.getText()));
        }
    }
}
