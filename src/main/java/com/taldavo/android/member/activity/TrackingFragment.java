package com.taldavo.android.member.activity;

import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;

/**
 * The parent class for fragments in the app.
 * This fragment is used to track screens when it is started visible
 * or when it is shown again after being hidden.
 */
public class TrackingFragment extends Fragment {
    
    @Override
    public void onStart() {
        super.onStart();
        
        // A fragment that is hidden at start is not tracked here; onHiddenChanged tracks it later
        // when it is shown.
        if (isVisible()) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final EventTrackerCollection eventTrackers = memAppData
                    .getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }   
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        
        // Each time the fragment goes from hidden to shown it counts as another screen view.
        if (!hidden) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final EventTrackerCollection eventTrackers = memAppData
                    .getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }
    
}
