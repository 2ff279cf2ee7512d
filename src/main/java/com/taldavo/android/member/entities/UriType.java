package com.taldavo.android.member.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The deep link the app was launched with: 0 = none, 1 = an appointment (param "engagementId"),
 * 2 = the inbox.
 */
public class UriType {
    private int launchedURI;
    private final Map<String, Object> params = new HashMap<>();

    public UriType(int launchedURI) {
        this.launchedURI = launchedURI;
    }

    public int getLaunchedURI() {
        return launchedURI;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void resetAppLaunch() {
        launchedURI = 0;
        params.clear();
    }
}
