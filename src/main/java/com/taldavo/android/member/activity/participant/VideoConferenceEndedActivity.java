/*
 * Shows a guest one closing message, picked by the caller as a string resource id in the intent,
 * with a button that closes the screen. Callers build the intent with makeIntent so the extra key
 * matches the one onCreate reads.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

/**
 * Tells a guest that the video conference ended or that they left it.
 */
public class VideoConferenceEndedActivity extends BaseApplicationFragmentActivity {

    private static final String MESSAGE_RES_ID = "messageResId";

    /**
     * The resource id is stored under MESSAGE_RES_ID and set as the text view's text in onCreate.
     */
    public static Intent makeIntent(Context context, int messageResId) {
        Intent intent = new Intent(context, VideoConferenceEndedActivity.class);
        intent.putExtra(MESSAGE_RES_ID, messageResId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_conference_ended);

        ((TextView) findViewById(R.id.video_conference_ended_text))
                .setText(getIntent().getIntExtra(MESSAGE_RES_ID, 0));
        // Closing only finishes this screen.
        findViewById(R.id.video_conference_ended_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
