/*
 * Shows the member why a visit ended and offers a way back to the provider list. makeIntent packs
 * the EngagementInfo into the starting Intent, and onCreate reads it back, so the activity must be
 * started with that extra. onCreate picks a message from the end reason, may show the provider's
 * comments, and hides the no-charge notice for zero-cost visits and provider disconnects.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;

/**
 * The activity that gets started after a visit ends.
 */

public class VisitEndedActivity extends BaseApplicationFragmentActivity {

    protected static final String LOG_TAG = VisitEndedActivity.class.getName();

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private EngagementInfo engagementInfo;

    public static Intent makeIntent(final Context context, final EngagementInfo engagementInfo) {
        final Intent intent = new Intent(context, VisitEndedActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home icon is hidden in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.visit_ended);
        // The engagement must be present; later calls use it without a null check.
        engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);

        final Provider provider = engagementInfo.getProvider();

        // Stays empty when the engagement has no provider, and is passed as is to the messages
        // below.
        String providerName = "";
        if (provider != null) {
            providerName = provider.getFirstName() + " " + provider.getLastName();
        }

        final TextView message = (TextView) findViewById(R.id.why_your_here);

        final View noCharge = findViewById(R.id.no_charge);

        // Zero-cost visits hide the no-charge notice because nothing was billed.
        if (engagementInfo.isZeroCostEngagement()) {
            noCharge.setVisibility(View.GONE);
        }

        // Decline by the provider or the assistant shares one message; the comment block appears
        // only when declined comments exist.
        if (EngagementInfo.EndReason.PROVIDER_DECLINE == engagementInfo.getEndReason()
                || EngagementInfo.EndReason.ASSISTANT_DECLINE == engagementInfo.getEndReason()) {
            message.setText(getString(R.string.provider_declined, providerName));
            if (engagementInfo.getDeclinedComments() != null) {
                final TextView comments = (TextView) findViewById(R.id.provider_declined_comment);
                comments.setText(getString(R.string.provider_declined_note, providerName, engagementInfo.getDeclinedComments()));
                findViewById(R.id.provider_declined_comment_block).setVisibility(View.VISIBLE);
            }
        } else if (EngagementInfo.EndReason.PROVIDER_BAIL == engagementInfo.getEndReason()) {
            message.setText(getString(R.string.provider_bail, providerName));
            final String providerComments = engagementInfo.getDeclinedComments();
            if (providerComments != null) {
                final TextView comments = (TextView) findViewById(R.id.provider_declined_comment);
                comments.setText(getString(R.string.provider_declined_note, providerName, engagementInfo.getDeclinedComments()));
                // make text scrollable
                comments.setMovementMethod(ScrollingMovementMethod.getInstance());
                comments.setVisibility(View.VISIBLE);
                findViewById(R.id.provider_declined_comment_block).setVisibility(View.VISIBLE);
            }
        } else if (EngagementInfo.EndReason.PROVIDER_DISCONNECT == engagementInfo.getEndReason()) {
            message.setText(getString(R.string.provider_disconnect, providerName));
            // Provider disconnects always hide the no-charge notice, even for visits that are not
            // zero-cost.
            noCharge.setVisibility(View.GONE);
        } else if (EngagementInfo.EndReason.MEMBER_CANCEL == engagementInfo.getEndReason()
                   || EngagementInfo.EndReason.MEMBER_DISCONNECT_PRE_THRESHOLD == engagementInfo.getEndReason()
                   || EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT == engagementInfo.getEndReason()) {
            // Member-side endings use a message without the provider's name.
            message.setText(getString(R.string.visit_canceled));
        } else {
            message.setText(getString(R.string.provider_not_available, providerName));
        }


        // Logging is guarded because getEndReason can be null here.
        if (engagementInfo.getEndReason() != null) {
            LogUtil.d(LOG_TAG, "End Reason: " + engagementInfo.getEndReason().toString());
        }

        final Button btnFindProvider = (Button) findViewById(R.id.btn_find_another_provider);
        btnFindProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(VisitEndedActivity.this, ShowPracticeProvidersActivity.class);
                // CLEAR_TOP reuses a provider-list activity already on the back stack and removes
                // the activities above it; the extra asks that list to refresh, and finish closes
                // this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("refreshProviderList", true);
                startActivity(intent);
                finish();
            }
        });

    }
}
