/*
 * Sends the signed-in identity's marketing id to the Appboy SDK, but only when the appboy_enabled
 * resource flag is true; when it is false every call does nothing. initializeTracking must run
 * first. It sets the context and the enabled flag that setUserId reads, points the SDK's API
 * endpoint at a fixed host, and registers the SDK's activity lifecycle listener. destroyTracking
 * removes that registration and clears the state.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.util.LogUtil;
import com.appboy.Appboy;
import com.appboy.AppboyLifecycleCallbackListener;
import com.appboy.IAppboyEndpointProvider;

public class AppBoyTracker extends BaseEventTracker {

	private static final String LOG_TAG = AppBoyTracker.class.getName();

	private boolean enabled;
    private Context context;
    private Application trackedApplication;
    private AppboyLifecycleCallbackListener lifecycleListener;
    
    public AppBoyTracker() {
	}
	
	@Override
	public void initializeTracking( Application application ) {
		context = application.getApplicationContext();
		// The flag is read once, here. When it is false nothing below runs, so lifecycleListener
		// stays null.
		enabled = context.getResources().getBoolean( R.bool.appboy_enabled );
		if ( enabled ) {
			Appboy.setAppboyEndpointProvider( new IAppboyEndpointProvider() {
				@Override
				public Uri getApiEndpoint( Uri appboyEndpoint ) {
					// Keeps the SDK's scheme and path and replaces only the authority, so every
					// request the SDK builds goes to the same host.
					return appboyEndpoint.buildUpon().authority( "aries.iad.appboy.com" ).build();
				}
			});
			// Kept so that destroyTracking unregisters from the same Application it registered
			// with.
			trackedApplication = application;
			lifecycleListener = new AppboyLifecycleCallbackListener();
			application.registerActivityLifecycleCallbacks( lifecycleListener );
		}
	}

	@Override
	public void destroyTracking() {
		// lifecycleListener is set only by an enabled initialize. This guard lets destroyTracking
		// run safely when tracking was disabled, or when it is called twice.
		if ( lifecycleListener != null ) {
			trackedApplication.unregisterActivityLifecycleCallbacks( lifecycleListener );
			lifecycleListener = null;
			trackedApplication = null;
		}
		enabled = false;
        context = null;
	}

	@Override
	public void trackMainEnrollment( Identity memberOrProvider ) {
		LogUtil.i( LOG_TAG, "tracking registration" );
		setUserId( memberOrProvider );
	}

	@Override
    public void setUserId( Identity memberOrProvider ) {
		// A null identity or a null marketing id is skipped without logging, so changeUser never
		// receives null.
		if ( enabled && memberOrProvider != null && memberOrProvider.getMarketingId() != null ) {
			LogUtil.i( LOG_TAG, "setting tracking user id=" + memberOrProvider.getMarketingId() );
			Appboy.getInstance( context ).changeUser( memberOrProvider.getMarketingId() );
		}
    }
}
