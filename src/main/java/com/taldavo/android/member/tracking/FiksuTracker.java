package com.taldavo.android.member.tracking;

import android.app.Application;

/**
 * The Fiksu install tracker. This build carries no Fiksu SDK, so it reports no event.
 */
public class FiksuTracker extends BaseEventTracker {

	@Override
	public void initializeTracking( Application application ) {
	}

	@Override
	public void destroyTracking() {
	}
}
