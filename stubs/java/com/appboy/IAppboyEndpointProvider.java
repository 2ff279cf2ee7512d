// Stand-in for the Appboy SDK interface of that name, which no package registry serves.
package com.appboy;

import android.net.Uri;

public interface IAppboyEndpointProvider {

    Uri getApiEndpoint(Uri appboyEndpoint);
}
