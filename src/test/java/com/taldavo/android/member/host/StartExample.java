package com.taldavo.android.member.host;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the program: `mvn -B test -Dtest=StartExample [-Duser=member -Dpassword=password1]
 * [-Dlink=taldavomember://inbox]`. It starts the replacement server, launches StartActivity with
 * Robolectric, signs in with the given credentials and prints each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.trace = System.out;
        String link = System.getProperty("link");
        host.signIn(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                System.getProperty("user", "member"), System.getProperty("password", "password1"));
        host.stop();
    }
}
