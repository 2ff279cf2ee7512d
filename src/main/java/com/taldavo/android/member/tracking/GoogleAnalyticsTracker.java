package com.taldavo.android.member.tracking;

import android.app.Application;

/**
 * The Google Analytics tracker. This build carries no Google Analytics SDK, so it reports no event.
 */
public class GoogleAnalyticsTracker extends BaseEventTracker {

	@Override
	public void initializeTracking( Application application ) {
	}

	@Override
	public void destroyTracking() {
	}
}
