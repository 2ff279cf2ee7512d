package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.view.View;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Tells the member that the health plan is kept up to date by the plan's own feed and cannot be
 * changed here.
 */
public class EDIHealthPlanFeedControlledActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edi_health_plan_feed_controlled);
        findViewById(R.id.edi_health_plan_feed_controlled_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
