/*
 * Shows a fixed wrap-up message and, when the engagement has deferred billing enabled, reveals the
 * billing text the engagement carries; Done just finishes the activity. The message resource comes
 * from getMessageResId, which subclasses can override.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Shown after the member ended the video visit; Done returns to the screen the visit was started
 * from. With deferred billing it also tells how the visit will be billed.
 */
public class WrapUpActivity extends BaseApplicationFragmentActivity {

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, WrapUp wrapUp) {
        Intent intent = new Intent(context, WrapUpActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrap_up);

        // Only the engagementInfo extra is read, so the intent must be built with makeIntent or
        // carry that key.
        EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        ((TextView) findViewById(R.id.wrap_up_message)).setText(getMessageResId());
        // Without deferred billing, the billing text view keeps the visibility set in the layout.
        if (engagementInfo.getEnabledDeferredBilling()) {
            TextView billingText = (TextView) findViewById(R.id.wrap_up_billing_text);
            billingText.setText(engagementInfo.getDeferredBillingWrapUpText());
            billingText.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.wrap_up_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hook for subclasses to show a different message string on the same screen.
     */
    protected int getMessageResId() {
        return R.string.wrap_up_message;
    }
}
