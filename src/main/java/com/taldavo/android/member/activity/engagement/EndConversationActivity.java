package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * The wrap-up shown when the visit ended other than by the member: the provider ended it or its
 * time ran out.
 */
public class EndConversationActivity extends WrapUpActivity {

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, WrapUp wrapUp) {
        return WrapUpActivity.makeIntent(context, engagementInfo, wrapUp)
                .setClass(context, EndConversationActivity.class);
    }

    @Override
    protected int getMessageResId() {
        return R.string.end_conversation_message;
    }
}
