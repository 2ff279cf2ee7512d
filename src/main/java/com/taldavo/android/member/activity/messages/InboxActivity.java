/*
 * Shows the member's secure messages in a list under an unread total, which the server fetch fills
 * in through a headless SecureMessagesResponderFragment that calls back onSecureMessagesRetrieved.
 * The fetch runs again on every onResumeFragments by swapping in a fresh responder under a fixed
 * tag. Tapping a row opens the message in a one-button dialog. If the message was unread, one
 * transaction adds a responder that marks it read and also queues a new list fetch, so the bold
 * rows and the count can update. The new-message button opens NewMessageActivity.
 */
package com.taldavo.android.member.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.ReadSecureMessageResponderFragment;
import com.taldavo.android.member.fragment.SecureMessagesResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * The member's secure messages with the unread count, unread ones in bold. Tapping a message shows
 * it and marks it read.
 */
public class InboxActivity extends AbsMenuDrawerActivity implements
        SecureMessagesResponderFragment.OnSecureMessagesRetrievedListener {

    /**
     * Fixed tags let refreshMessages and showMessage find the previous responder of each kind and
     * remove it before adding a new one, so only one of each is attached at a time.
     */
    private static final String SECURE_MESSAGES_RESPONDER_TAG = "SecureMessagesResponder";
    private static final String READ_SECURE_MESSAGE_RESPONDER_TAG = "ReadSecureMessageResponder";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);
        setTitle(R.string.menu_messages);

        final ListView list = (ListView) findViewById(R.id.inbox_list);
        // ListView shows this view while it has no adapter or an empty one, so it also covers the
        // time before the first fetch returns.
        list.setEmptyView(findViewById(R.id.inbox_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The clicked row's item is the SecureMessage that SecureMessagesAdapter holds at
                // that position.
                showMessage((SecureMessage) parent.getItemAtPosition(position));
            }
        });
        findViewById(R.id.inbox_new_message_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(InboxActivity.this, NewMessageActivity.class));
            }
        });
    }

    /**
     * Every resume fetches the messages again, so a message sent meanwhile shows up.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Committing here runs after the fragments have resumed, so the responder is added each
        // time the screen comes back, not only on creation.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        refreshMessages(ft);
        ft.commit();
    }

    /**
     * Removing the old responder and adding a new one restarts the fetch. It does not commit, so
     * the caller can put it in a larger transaction, as showMessage does.
     */
    private void refreshMessages(final FragmentTransaction ft) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment responder = fm.findFragmentByTag(SECURE_MESSAGES_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        ft.add(SecureMessagesResponderFragment.newInstance(), SECURE_MESSAGES_RESPONDER_TAG);
    }

    private void showMessage(final SecureMessage message) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.setTitleText(message.getSubject());
        params.buildOneButtonDialog(message.getBody(), R.string.misc_ok, true);
        // The dialog is shown whether or not the message was read; only the mark-read request
        // depends on the read flag.
        CustomAlertDialogFragment.showDialog(this, "secure_message", params, null);

        // Already-read messages send no request and trigger no refetch.
        if (!message.isRead()) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment responder = fm.findFragmentByTag(READ_SECURE_MESSAGE_RESPONDER_TAG);
            if (responder != null) {
                ft.remove(responder);
            }
            // The mark-read responder is identified to the server by the message's encrypted id.
            ft.add(ReadSecureMessageResponderFragment.newInstance(message.getId().getEncryptedId()), READ_SECURE_MESSAGE_RESPONDER_TAG);
            // Both responders start from the single commit below.
            refreshMessages(ft);
            ft.commit();
        }
    }

    /**
     * The unread total comes from MemberAppData's stored count, not from counting the array. A new
     * adapter replaces the old one on every fetch.
     */
    @Override
    public void onSecureMessagesRetrieved(final SecureMessage[] secureMessages) {
        ((TextView) findViewById(R.id.inbox_unread)).setText(Utils.formatMessage(this, getString(R.string.inbox_unread),
                MemberAppData.getInstance().getUnreadMsgTotal()));
        ((ListView) findViewById(R.id.inbox_list)).setAdapter(new SecureMessagesAdapter(this, secureMessages));
    }

    /**
     * Rows: subject (bold while unread), then sender and date.
     */
    private static class SecureMessagesAdapter extends ArrayAdapter<SecureMessage> {

        /**
         * The row layout passed to the superclass is also the one getView inflates, so the default
         * binding is never used.
         */
        SecureMessagesAdapter(final Context context, final SecureMessage[] messages) {
            super(context, R.layout.inbox_message_item, messages);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Context context = getContext();
            // There is only one row layout, so any recycled convertView can be rebound as is.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.inbox_message_item, parent, false);
            final SecureMessage message = getItem(position);
            final TextView subject = (TextView) view.findViewById(R.id.inbox_message_subject);
            subject.setText(message.getSubject());
            // The typeface is set on every bind, because a recycled row may still be bold from an
            // earlier unread message. The timestamp below is read as milliseconds since the epoch
            // through new Date(long).
            subject.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) view.findViewById(R.id.inbox_message_from)).setText(Utils.formatMessage(context,
                    context.getString(R.string.inbox_message_from), message.getSenderName(), new Date(message.getTimestamp())));
            return view;
        }
    }
}
