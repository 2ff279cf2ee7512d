/*
 * Gives every EventTracker callback an empty body, so a concrete tracker overrides only the events
 * it reports and ignores the rest. The class is abstract because it leaves initializeTracking and
 * destroyTracking unimplemented. Each subclass must therefore define how it starts and stops.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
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

public abstract class BaseEventTracker implements EventTracker {
	/**
	 * Ignores the identity by default. AppBoyTracker and FacebookTracker override this to record
	 * the marketing id, and both call it from trackMainEnrollment.
	 */
	@Override
	public void setUserId( Identity memberOrProvider ) {
	}

	/**
	 * Receives the launching activity and its intent. The empty default means a tracker that does
	 * not report launches needs no code for them.
	 */
	@Override
	public void trackAppLaunchFromSplash( Activity srcActivity, Intent intent ) {
	}

	@Override
	public void trackAppLaunchFromBase( Activity srcActivity ) {
	}

	@Override
	public void trackScreen( Fragment fragment ) {
	}

	/**
	 * A no-op here. Subclasses that override it decide for themselves whether enrollment also sets
	 * the user id.
	 */
	@Override
	public void trackMainEnrollment( Identity memberOrProvider ) {
	}

	@Override
	public void trackChildEnrollment() {
	}

	@Override
	public void trackMessageSent( Provider provider, SecureMessage message ) {
	}

	@Override
	public void trackTelehealthInvite() {
	}

	@Override
	public void trackFirstAvailable( Practice practice ) {
	}

	@Override
	public void trackFirstAvailableSearch( EngagementInfo engagementInfo ) {
	}
	
	@Override
	public void trackFirstAvailableSearchCancelled() {
	}

	@Override
	public void trackVisit( EngagementInfo engagementInfo, AnalyticsData analyticsData ) {
	}

	@Override
	public void trackVisitStarted( EngagementInfo engagementInfo ) {
	}

	@Override
	public void trackVisitRating( int providerRating, int engagementRating ) {
	}

	/**
	 * Does nothing by default. FacebookTracker overrides it to report the engagement cost as
	 * revenue.
	 */
	@Override
	public void trackVisitDone( EngagementInfo engagementInfo, WrapUp wrapUp ) {
	}
	
	@Override
	public void trackShareFacebook() {
	}
	
	@Override
	public void trackShareTwitter() {
	}

	@Override
	public void trackAutoTransferAccepted() {
	}

	@Override
	public void trackAutoTransferSuggested() {
	}

	@Override
	public void trackDeclineAndTransfer() {
	}

	@Override
	public void trackAppointmentScheduled(Dependent dependent) {
	}

	/**
	 * Kept as spelled, because overriding implementations must match this exact method name.
	 */
	@Override
	public void trackSucessfulLogin() {
	}

}
