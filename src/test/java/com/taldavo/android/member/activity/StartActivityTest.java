/*
 * Robolectric tests of signing in from launch, each with its own AndroidHost that is stopped
 * afterwards. A plain launch as solo must land on the practice providers screen, store the user in
 * the MemberAppData singleton and persist the device id. The splash form must refuse an empty
 * password with a field error and a wrong one with a login error, leaving no member info.
 */
package com.taldavo.android.member.activity;

import android.app.Activity;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aPlainLaunchSignsInAndLandsOnTheHomeScreenWithItsPractice() {
        Activity home = host.signIn(null, "solo", "password1");

        assertTrue(host.describe(), home instanceof ShowPracticeProvidersActivity);
        assertTrue(host.describe(), host.describe().contains("Harbor Urgent Care"));
        assertEquals("solo", MemberAppData.getInstance().getMemberInfo().getUsername());
        // Mode 0 is MODE_PRIVATE; the device id held in memory must match the one saved under
        // my_device_id in MyPrefsFile.
        assertEquals(MemberAppData.getInstance().getDeviceId(),
                host.app.getSharedPreferences("MyPrefsFile", 0).getString("my_device_id", null));
    }

    @Test
    public void theSignInFormRefusesAnEmptyFieldAndAWrongPassword() {
        Activity splash = host.signIn(null, "member", "");
        assertTrue(splash instanceof SplashActivity);
        assertEquals(splash.getString(R.string.splash_password_error),
                String.valueOf(((EditText) splash.findViewById(R.id.splash_password)).getError()));

        ((EditText) splash.findViewById(R.id.splash_password)).setText("wrong");
        splash.findViewById(R.id.splash_sign_in).performClick();
        // A wrong password keeps the splash screen on top and shows the login error, and the
        // member info stays null.
        assertTrue(host.run() instanceof SplashActivity);
        assertTrue(host.describe(), host.describe().contains(splash.getString(R.string.splash_login_error)));
        assertNull(MemberAppData.getInstance().getMemberInfo());
    }
}
