// Stand-in for the TUNE SDK class of that name, which no package registry serves; it measures nothing.
package com.tune;

import android.app.Activity;
import android.content.Context;

public class Tune {

    private static Tune instance;

    public static void init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune();
    }

    /**
     * Null until init has run.
     */
    public static Tune getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setExistingUser(boolean existingUser) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void setUserId(String userId) {
    }

    public void measureSession() {
    }

    public void measureEvent(String eventName) {
    }

    public void measureEvent(TuneEvent event) {
    }
}
