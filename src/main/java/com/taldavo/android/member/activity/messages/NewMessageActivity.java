/*
 * Composes a secure message and sends it through a headless NewSecureMessageResponderFragment. An
 * optional Provider parcelable under the "provider" extra fills in and shows the "to" line and
 * supplies the recipient's encrypted id; without it the id passed is null. When the fragment
 * reports success through onSecureMessageSent, the send is tracked, a toast is shown and the
 * screen closes.
 */
package com.taldavo.android.member.activity.messages;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.NewSecureMessageResponderFragment;
import com.taldavo.android.member.util.Utils;

/**
 * Writes a secure message, to the provider of the extra "provider" when there is one.
 */
public class NewMessageActivity extends BaseApplicationFragmentActivity implements
        NewSecureMessageResponderFragment.OnSecureMessageSentListener {

    private static final String PROVIDER = "provider";
    private static final String NEW_SECURE_MESSAGE_RESPONDER_TAG = "NewSecureMessageResponder";

    /**
     * Null when the intent has no provider extra. onSecureMessageSent passes it to the event
     * tracker even then.
     */
    private Provider provider;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);
        setTitle(R.string.new_message_title);

        provider = getIntent().getParcelableExtra(PROVIDER);
        // The "to" line is made visible only when a provider was given.
        if (provider != null) {
            final TextView to = (TextView) findViewById(R.id.new_message_to);
            to.setText(getString(R.string.new_message_to, provider.fullName()));
            to.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.new_message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final EditText subject = (EditText) findViewById(R.id.new_message_subject);
                final EditText body = (EditText) findViewById(R.id.new_message_body);
                // The && short-circuits, so the body is checked only after the subject passes, and
                // at most one field error comes from a tap.
                if (Utils.validateHasText(NewMessageActivity.this, subject, R.string.new_message_subject_error, 1)
                        && Utils.validateHasText(NewMessageActivity.this, body, R.string.new_message_body_error, 1)) {
                    // The subject and body texts, plus the provider's encrypted id or null, go to
                    // the responder, which performs the send.
                    getSupportFragmentManager().beginTransaction()
                            .add(NewSecureMessageResponderFragment.newInstance(subject.getText().toString(), body.getText().toString(),
                                    provider == null ? null : provider.getId().getEncryptedId()), NEW_SECURE_MESSAGE_RESPONDER_TAG)
                            .commit();
                }
            }
        });
    }

    @Override
    public void onSecureMessageSent(final SecureMessage secureMessage) {
        // provider may be null here when the message had no provider recipient.
        MemberAppData.getInstance().getEventTrackerCollection().trackMessageSent(provider, secureMessage);
        Toast.makeText(this, R.string.new_message_sent, Toast.LENGTH_SHORT).show();
        finish();
    }
}
