package com.taldavo.android.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a provider list shows when it has no provider: a main text over a sub text. The
 * simplified view keeps the sub text alone.
 */
public class ProviderListEmptyView extends LinearLayout {

    private final TextView mainText;
    private final TextView subText;

    public ProviderListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mainText = new TextView(context);
        mainText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        mainText.setGravity(Gravity.CENTER);
        subText = new TextView(context);
        subText.setGravity(Gravity.CENTER);
        addView(mainText);
        addView(subText);
    }

    public void setMainText(int resId) {
        mainText.setText(resId);
    }

    public void setSubText(int resId) {
        subText.setText(resId);
    }

    public void showFullView() {
        mainText.setVisibility(VISIBLE);
    }

    public void showSimplifiedView() {
        mainText.setVisibility(GONE);
    }

    /**
     * On a tablet the texts sit in the middle of the pane.
     */
    public void showTabletLayout() {
        setGravity(Gravity.CENTER);
    }
}
