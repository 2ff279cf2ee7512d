/*
 * Contract shared by every analytics backend and by the collection that fans calls out to them. A
 * caller runs initializeTracking with the Application, then passes the user's identity and app
 * events as they happen, and ends with destroyTracking. Each event method reports one user action
 * and returns nothing, so the caller cannot tell whether a backend recorded it.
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

/**
 * Specifies the behavior of a tracking object used to capture application events.
 */
public interface EventTracker {

	/**
	 * Needed before any event call. AppBoyTracker and FacebookTracker read their enable settings
	 * here and ignore every event until this has run and enabled them.
	 */
	public void initializeTracking( Application application );
	
	/**
	 * Releases what initializeTracking set up. AppBoyTracker tolerates a call even when tracking
	 * was never enabled.
	 */
	public void destroyTracking();
	
	/**
	 * The identity may be null. The trackers shown skip a null identity and a null marketing id.
	 */
	public void setUserId( Identity memberOrProvider );
	
	public void trackAppLaunchFromSplash( Activity srcActivity, Intent intent );
	
	public void trackAppLaunchFromBase( Activity srcActivity );
	
	public void trackScreen( Fragment fragment );
	
	public void trackMainEnrollment( Identity memberOrProvider );
	
	public void trackChildEnrollment();
	
	public void trackMessageSent( Provider provider, SecureMessage message );
	
	public void trackTelehealthInvite();
	
	public void trackFirstAvailable( Practice practice );
	
	public void trackFirstAvailableSearch( EngagementInfo engagementInfo );
	
	public void trackFirstAvailableSearchCancelled();
	
	public void trackVisit( EngagementInfo engagementInfo, AnalyticsData analyticsData );
	
	public void trackVisitStarted(EngagementInfo engagementInfo );
	
	/**
	 * Both ratings are plain ints. No range is enforced at this level.
	 */
	public void trackVisitRating( int providerRating, int engagementRating );
	
	/**
	 * FacebookTracker reads only the engagement cost here and ignores wrapUp.
	 */
	public void trackVisitDone( EngagementInfo engagementInfo, WrapUp wrapUp );
	
	public void trackShareFacebook();
	
	public void trackShareTwitter();

	public void trackAutoTransferAccepted();
	
	public void trackAutoTransferSuggested();
	
	public void trackDeclineAndTransfer();	
	
	public void trackAppointmentScheduled(Dependent dependent);

	public void trackSucessfulLogin();
	
}
