/*
 * Checks that starting the application from its manifest registers six tracker types, in a fixed
 * order, in MemberAppData's tracker collection.
 */
package com.taldavo.android.member.application;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.AppBoyTracker;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.TuneTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startsFromTheManifestWithItsTrackers() {
        RuntimeEnvironment.getApplication(); // the application starts from the manifest
        List<Class<?>> trackers = new ArrayList<>();
        // Only each tracker's class is kept, so the list compares by type and order; subList(0, 6)
        // throws if fewer than six were added, and ignores any added after them.
        for (EventTracker tracker : MemberAppData.getInstance().getEventTrackerCollection().getEventTrackerList()) {
            trackers.add(tracker.getClass());
        }
        // MemberAppData outlives each test's application, so later starts add their trackers after these.
        assertEquals(Arrays.asList(AdWordsTracker.class, AppBoyTracker.class, TuneTracker.class,
                FacebookTracker.class, FiksuTracker.class, GoogleAnalyticsTracker.class), trackers.subList(0, 6));
    }
}
