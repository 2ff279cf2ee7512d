/*
 * Reports enrollment and the start and end of visits to the Facebook app events SDK. Each event
 * carries the marketing id cached by setUserId. Tracking switches on only when the facebook_app_id
 * string resource is non-empty, and an internal build also turns on SDK debug logging. The
 * end-of-visit event also reports the engagement cost as revenue, with a fixed content type and
 * currency.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

public class FacebookTracker extends BaseEventTracker {

	private static final String LOG_TAG = FacebookTracker.class.getName();

	public static final String EVENT_NAME_VISIT_START = "Event 1";
    public static final String EVENT_NAME_VISIT_END = "Event 2";
    
	private Context context;
	private String appId;
	private boolean enabled;
	/**
	 * Static, so every instance shares one logger, and a second initializeTracking replaces it for
	 * all of them.
	 */
	private static AppEventsLogger logger;
	private String marketingId;

	public FacebookTracker() {
		super();
	}

	@Override
	public void initializeTracking( Application application ) {
		context = application.getApplicationContext();
		appId = context.getString( R.string.facebook_app_id );
		final boolean internalBuild = context.getResources().getBoolean( R.bool.internal_build );
		// An empty app id leaves enabled false, and every event method and setUserId then does
		// nothing.
		if ( !TextUtils.isEmpty( appId ) ) {
            logger = AppEventsLogger.newLogger( context, appId );
            AppEventsLogger.activateApp( application );
			enabled = true;
			
			// Debug logging is turned on only for internal builds that also have an app id.
			if ( internalBuild ) {
				FacebookSdk.setIsDebugEnabled( true );
				FacebookSdk.addLoggingBehavior( LoggingBehavior.APP_EVENTS );
			}
		}
	}

	@Override
	public void destroyTracking() {
		// enabled is not cleared here, so event calls made after destroyTracking still try to log.
		if ( enabled ) {
			LogUtil.d( LOG_TAG, "facebook onContextStop called" );
			AppEventsLogger.onContextStop();
		}
	}

	@Override
	public void trackMainEnrollment( Identity memberOrProvider ) {
		if ( enabled ) {
			// The id is cached before the bundle is built so the registration event carries it. If
			// the identity or its marketing id is null, the previously cached value, possibly
			// null, is sent instead.
			setUserId( memberOrProvider );
			final Bundle params = new Bundle();
	        params.putString( "marketingId", marketingId );
			LogUtil.i( LOG_TAG, "facebook tracking completed registration" );
			logger.logEvent("fb_mobile_complete_registration", params );
		}
	}

	@Override
	public void trackVisitStarted( EngagementInfo engagementInfo ) {
		if ( enabled ) {
			final Bundle params = new Bundle();
	        params.putString( "marketingId", marketingId );
	        LogUtil.d( LOG_TAG, "facebook tracking visit started" );
	        logger.logEvent( EVENT_NAME_VISIT_START, params );
		}

	}

	@Override
	public void trackVisitDone( EngagementInfo engagementInfo, WrapUp wrapUp ) {
		if ( enabled ) {
			final Bundle params = new Bundle();
			params.putString( "fb_content_type", "Revenue" );
			params.putString( "fb_currency", "USD" );
			// engagementInfo must not be null here. With a cost of 49.0 the event carries revenue
			// 49.0, content type Revenue and currency USD.
			params.putDouble( "revenue", engagementInfo.getEngagementCost() );
	        params.putString( "marketingId", marketingId );
	        LogUtil.d( LOG_TAG, "facebook tracking visit ended - " + params.getString( "fb_content_type" )
	        		+ " currency type " + params.getString( "fb_currency" ) + " Amount "
	        		+ params.getDouble( "revenue" ));
	        logger.logEvent( EVENT_NAME_VISIT_END, params );
		}
	}

	@Override
	public void setUserId( Identity memberOrProvider ) {
		// Caches the id and sends nothing. It goes out only with the next enrollment or visit
		// event.
		if ( enabled && memberOrProvider != null && memberOrProvider.getMarketingId() != null ) {
			LogUtil.i( LOG_TAG, "setting tracking user id" );
			marketingId = memberOrProvider.getMarketingId();
		}
	}

}
