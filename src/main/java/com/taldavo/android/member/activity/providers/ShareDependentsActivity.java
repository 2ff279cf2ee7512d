/*
 * Asks the member to answer a request to share dependents, naming the requestor and every existing
 * dependent, and sends a grant or a denial through a responder fragment added without a container
 * view. makeIntent packs the requestor name, the dependents and the notification id as extras, and
 * onCreate reads them back. Either button adds the responder with the notification id and the
 * answer. When the responder reports back through onShareDependentsGrantOrDeny, the activity
 * finishes.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the member whether another member (the requestor) may share the member's dependents, and
 * sends the answer.
 */
public class ShareDependentsActivity extends BaseApplicationFragmentActivity
        implements ShareDependentResponderFragment.OnShareDependentListener {

    /**
     * Extra keys shared by makeIntent and onCreate; renaming one side alone makes the other read
     * null.
     */
    private static final String REQUESTOR_NAME = "requestorName";
    private static final String DEPENDENTS = "dependents";
    private static final String NOTIFICATION_ID = "notificationId";
    /**
     * Each answer's responder fragment is added under this tag.
     */
    private static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";

    /**
     * The requestor's id and gender and the host's pane mode are not shown here.
     */
    public static Intent makeIntent(Context context, boolean dualPane, String requestorId, String requestorName,
                                    String requestorGender, Dependents dependents, String notificationId) {
        Intent intent = new Intent(context, ShareDependentsActivity.class);
        intent.putExtra(REQUESTOR_NAME, requestorName);
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dependents);

        // Requires an intent built by makeIntent with non-null dependents; otherwise getExisting
        // is called on null and onCreate throws.
        Dependents dependents = getIntent().getParcelableExtra(DEPENDENTS);
        List<String> names = new ArrayList<>();
        for (Dependent dependent : dependents.getExisting()) {
            names.add(dependent.getFullName(false));
        }
        TextView text = (TextView) findViewById(R.id.share_dependents_text);
        // For example, requestor "R" with existing dependents "A" and "B" fills the string with
        // "R" and "A, B"; no dependents gives an empty list text.
        text.setText(getString(R.string.share_dependents_text, getIntent().getStringExtra(REQUESTOR_NAME),
                TextUtils.join(", ", names)));

        findViewById(R.id.share_dependents_grant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
            }
        });
        findViewById(R.id.share_dependents_deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
    }

    /**
     * Adds a fresh responder on each call, carrying the intent's notification id and the chosen
     * answer; the screen stays open until the responder calls back.
     */
    private void answer(boolean grant) {
        getSupportFragmentManager().beginTransaction()
                .add(ShareDependentResponderFragment.newInstance(getIntent().getStringExtra(NOTIFICATION_ID), grant),
                        SHARE_DEPENDENT_RESPONDER_TAG)
                .commit();
    }

    @Override
    public void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender,
                                             Dependents dependents, String notificationId) {
        // only answers are sent from here
    }

    @Override
    public void onShareDependentsGrantOrDeny() {
        // Closes the screen once the responder has handled the answer.
        finish();
    }
}
