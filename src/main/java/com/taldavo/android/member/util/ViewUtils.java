package com.taldavo.android.member.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewUtils {

    /**
     * Fades the view in or out over the given duration and leaves it with the given visibility.
     */
    public static void animateView(final View view, final int visibility, int duration) {
        final boolean show = visibility == View.VISIBLE;
        view.setVisibility(View.VISIBLE);
        view.setAlpha(show ? 0f : 1f);
        view.animate().alpha(show ? 1f : 0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }
        });
    }

    public static void setVisibleOrGone(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
