// Stand-in for the Appboy SDK class of that name, which no package registry serves; it sends nothing.
package com.appboy;

import android.content.Context;

public class Appboy {

    private static final Appboy INSTANCE = new Appboy();

    public static void setAppboyEndpointProvider(IAppboyEndpointProvider endpointProvider) {
    }

    public static Appboy getInstance(Context context) {
        return INSTANCE;
    }

    public void changeUser(String userId) {
    }
}
