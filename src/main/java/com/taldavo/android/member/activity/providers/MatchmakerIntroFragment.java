package com.taldavo.android.member.activity.providers;

import android.support.v4.app.Fragment;

/**
 * Introduces the first available provider; its host starts the matchmaker.
 */
public class MatchmakerIntroFragment extends Fragment {

    public interface MatchmakerStarterListener {
        void startMatchmaker();
    }
}
