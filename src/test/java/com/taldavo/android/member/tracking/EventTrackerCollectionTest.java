/*
 * Checks that EventTrackerCollection forwards each event to its trackers in the order they were
 * added. It also checks that an exception thrown by one tracker during init or destroy does not
 * keep the next tracker from getting the call. RecordingTracker appends "name event" to the shared
 * calls list before it throws, so the log shows every attempt.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerCollectionTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Non-static so every instance writes to the test's own calls list.
     */
    private class RecordingTracker extends BaseEventTracker {
        private final String name;
        private final boolean failing;

        RecordingTracker(String name, boolean failing) {
            this.name = name;
            this.failing = failing;
        }

        @Override
        public void initializeTracking(Application application) {
            calls.add(name + " init");
            if (failing) {
                throw new IllegalStateException("SDK missing");
            }
        }

        @Override
        public void destroyTracking() {
            calls.add(name + " destroy");
            if (failing) {
                throw new IllegalStateException("SDK missing");
            }
        }

        @Override
        public void trackSucessfulLogin() {
            calls.add(name + " login");
        }
    }

    @Test
    public void everyTrackerGetsEachEventInOrderEvenAfterOneFails() {
        EventTrackerCollection trackers = new EventTrackerCollection();
        trackers.addEventTracker(new RecordingTracker("a", true));
        trackers.addEventTracker(new RecordingTracker("b", false));

        // A null Application is enough here because RecordingTracker never reads it.
        trackers.initializeTracking(null);
        trackers.trackSucessfulLogin();
        trackers.destroyTracking();

        // Tracker b still receives init and destroy even though a threw first on each.
        assertEquals("[a init, b init, a login, b login, a destroy, b destroy]", calls.toString());
    }
}
