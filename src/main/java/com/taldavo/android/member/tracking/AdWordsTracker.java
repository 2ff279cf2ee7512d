package com.taldavo.android.member.tracking;

import android.app.Application;

/**
 * The AdWords conversion tracker. This build carries no AdWords SDK, so it reports no event.
 */
public class AdWordsTracker extends BaseEventTracker {

	@Override
	public void initializeTracking( Application application ) {
	}

	@Override
	public void destroyTracking() {
	}
}
