/*
 * Fans each EventTracker call out to every registered tracker, in the order they were added. Most
 * methods catch a RuntimeException from one tracker, log it at debug level under that tracker's
 * class name, and go on to the next tracker, so one failing backend cannot block the others or the
 * caller. trackScreen and setUserId have no such guard: an exception there stops the loop and
 * reaches the caller. A tracker whose initializeTracking threw stays in the list and keeps
 * receiving every later call.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Specialization of {@link EventTracker} that calls methods on a collection of event trackers so that clients of this class needn't know about
 * the specific tracking implementations.
 */
public class EventTrackerCollection implements EventTracker {
	
	/**
	 * Dispatch order is insertion order. Add all trackers before the first dispatch: the list is
	 * an unsynchronized ArrayList, and adding during a loop makes the iterator throw
	 * ConcurrentModificationException in the loop header, outside any try.
	 */
	private List<EventTracker> eventTrackerList = new ArrayList<>();
	
	@Override
	public void initializeTracking( Application application ) {		
		// A failed initialize is logged and skipped. The tracker is not removed, so it must cope
		// with later calls while half-initialized.
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.initializeTracking( application );
			} catch (RuntimeException rte) {
				// The tag is the failing tracker's class name, which shows which backend threw.
				// Only RuntimeException is caught; an Error still propagates and aborts the loop.
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling initializeTracking", rte );
			}
		}
	}

	@Override
	public void destroyTracking() {		
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				// Every tracker still gets its destroy call even if an earlier one throws, so each
				// backend can release its own state.
				eventTracker.destroyTracking();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling destroyTracking", rte );
			}
		}
	}

	@Override
	public void trackAppLaunchFromSplash(Activity srcActivity, Intent intent) {		
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackAppLaunchFromSplash(srcActivity, intent);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromSplash", rte );
			}
		}		
	}
	
	@Override
	public void trackAppLaunchFromBase(Activity srcActivity) {		
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackAppLaunchFromBase(srcActivity);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromBase", rte );
			}
		}
	}
	
	@Override
	public void trackScreen( Fragment fragment ) {
		// Unguarded, unlike most methods. If the second of three trackers throws, the third never
		// sees the screen and the exception reaches the caller.
		for ( EventTracker eventTracker : eventTrackerList ) {
			eventTracker.trackScreen( fragment );
		}
	}

	@Override
	public void trackMainEnrollment( Identity memberOrProvider ) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				// AppBoyTracker and FacebookTracker both set their user id inside this call, so a
				// separate setUserId is not required for them at enrollment.
				eventTracker.trackMainEnrollment( memberOrProvider );
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackMainEnrollment", rte );
			}
		}		
	}

	@Override
	public void trackChildEnrollment() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackChildEnrollment();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackChildEnrollment", rte );
			}
		}
	}

	@Override
	public void trackMessageSent( Provider provider, SecureMessage message ) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackMessageSent( provider, message );
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackMessageSent", rte );
			}
		}
		
	}

	@Override
	public void trackTelehealthInvite() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackTelehealthInvite();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackTelehealthInvite", rte );
			}
		}
	}

	@Override
	public void trackFirstAvailable(Practice practice) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackFirstAvailable( practice );
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackFirstAvailable", rte );
			}
		}
	}
	
	@Override
	public void trackFirstAvailableSearch( EngagementInfo engagementInfo ) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackFirstAvailableSearch( engagementInfo );
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackFirstAvailableSearch", rte );
			}
		}
	}

	@Override
	public void trackFirstAvailableSearchCancelled() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackFirstAvailableSearchCancelled();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackFirstAvailableSearch", rte );
			}
		}
	}

	
	@Override
	public void trackVisit( EngagementInfo engagementInfo, AnalyticsData events ) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackVisit( engagementInfo, events );
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackVisit", rte );
			}
		}		
	}

	@Override
	public void trackVisitStarted(EngagementInfo engagementInfo ) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackVisitStarted(engagementInfo);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackVisitSarted", rte );
			}
		}		
	}
	
	@Override
	public void trackShareFacebook() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackShareFacebook();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackShareFacebook", rte );
			}
		}		
	}
	
	@Override
	public void trackShareTwitter() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackShareTwitter();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackShareTwitter", rte );
			}
		}		
	}

	@Override
	public void trackVisitRating(int providerRating, int engagementRating) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackVisitRating(providerRating, engagementRating);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackVisitRating", rte );
			}
		}
	}

	@Override
	public void trackVisitDone(EngagementInfo engagementInfo, WrapUp wrapUp) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackVisitDone(engagementInfo, wrapUp);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackVisitDone", rte );
			}
		}		
	}

	@Override
	public void trackAutoTransferAccepted() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackAutoTransferAccepted();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackAutoTransferAccepted", rte );
			}
		}
	}

	@Override
	public void trackAutoTransferSuggested() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackAutoTransferSuggested();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackAutoTransferSuggested", rte );
			}
		}
	}

	@Override
	public void trackDeclineAndTransfer() {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackDeclineAndTransfer();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackDeclineAndTransfer", rte );
			}
		}
	}

	@Override
	public void trackAppointmentScheduled(Dependent dependent) {
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackAppointmentScheduled(dependent);
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling trackAppointmentScheduled", rte );
			}
		}		
	}

	@Override
	public void trackSucessfulLogin() {
		// Each failure is still isolated per tracker, as in the other guarded methods.
		for ( EventTracker eventTracker : eventTrackerList ) {
			try {
				eventTracker.trackSucessfulLogin();
			} catch (RuntimeException rte) {
				LogUtil.d( eventTracker.getClass().getName(), "Exception calling setUserId", rte );
			}
		}
	}
	
	@Override
	public void setUserId( Identity memberOrProvider ) {
		// Unguarded like trackScreen. A throwing tracker stops delivery of the identity to every
		// tracker after it.
		for ( EventTracker eventTracker : eventTrackerList ) {
			eventTracker.setUserId( memberOrProvider );
		}
	}

	/**
	 * Returns a read-only view that reflects later additions. Any attempt to modify it throws
	 * UnsupportedOperationException.
	 */
	public List<EventTracker> getEventTrackerList() {
		return Collections.unmodifiableList( eventTrackerList );
	}

	/**
	 * Adding a tracker twice makes it receive every event twice. Callers must not add null:
	 * dispatch dereferences each entry, including in the catch block's log tag.
	 */
	public void addEventTracker( EventTracker eventTracker ) {
		eventTrackerList.add( eventTracker );
	}
}
