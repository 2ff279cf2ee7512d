/*
 * Takes a session from a cold start to AfterLoginActivity. onCreate has the application set the
 * device id and token, restores the saved language, and adds a headless responder fragment that
 * fetches the installation configuration. That responder's callback stores the configuration and
 * reveals the login form. A valid sign-in adds a login responder. Its success stores the account
 * key and device token and only then adds an account-info responder, so the two requests always
 * run in that order. The account-info callback records the member for event tracking and leaves
 * this screen.
 */
package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.InstallationConfigurationResponderFragment;
import com.taldavo.android.member.fragment.LoginResponderFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.util.UUID;

/**
 * Start of every session: loads the device identity and the installation configuration, then
 * signs the member in with username and password and hands over to AfterLoginActivity. It is no
 * BaseApplicationFragmentActivity, whose session guard would send it back to itself.
 */
public class SplashActivity extends AppCompatActivity implements
        InstallationConfigurationResponderFragment.OnInstallationConfigurationListener,
        LoginResponderFragment.OnLoginListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    /**
     * With this extra the sign-in form shows at once, else once the configuration is loaded.
     */
    private static final String BYPASS_SPLASH_TIME = "bypassSplashTime";
    /**
     * The language key and the device-id key below are both read from and written to this one
     * private preferences file.
     */
    private static final String PREFS_FILE = "MyPrefsFile";
    private static final String MY_DEVICE_ID = "my_device_id";
    private static final String LANGUAGE_KEY = "language_key";
    private static final String INSTALLATION_CONFIGURATION_RESPONDER_TAG = "InstallationConfigurationResponder";
    /**
     * These tags let replaceResponder find and drop the earlier responder of the same kind before
     * adding a new one.
     */
    private static final String LOGIN_RESPONDER_TAG = "LoginResponder";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";

    /**
     * The flag travels as a boolean extra that onCreate reads with a default of false, so an
     * intent not built here behaves like makeIntent(context, false).
     */
    public static Intent makeIntent(final Context context, final boolean bypassSplashTime) {
        final Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra(BYPASS_SPLASH_TIME, bypassSplashTime);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language key falls back to LANGUAGE_SYSTEM_SETTINGS when none has been saved.
        final MyApplication app = (MyApplication) getApplication();
        app.setDeviceId();
        app.setDeviceToken();
        final MemberAppData memAppData = MemberAppData.getInstance();
        memAppData.setLanguageKey(getSharedPreferences(PREFS_FILE, MODE_PRIVATE)
                .getString(LANGUAGE_KEY, MemberAppData.LANGUAGE_SYSTEM_SETTINGS));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        // The layout must be in place before showLoginForm, which looks up the form view by id.
        setContentView(R.layout.splash);
        if (getIntent().getBooleanExtra(BYPASS_SPLASH_TIME, false)) {
            showLoginForm();
        }

        // Runs only on a fresh start. After a recreation the fragment manager restores the
        // responder under its tag, and repeating this would add a second responder and track the
        // launch twice.
        if (savedInstanceState == null) {
            memAppData.getEventTrackerCollection().trackAppLaunchFromSplash(this, getIntent());
            getSupportFragmentManager().beginTransaction()
                    .add(InstallationConfigurationResponderFragment.newInstance(), INSTALLATION_CONFIGURATION_RESPONDER_TAG)
                    .commit();
        }

        findViewById(R.id.splash_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                signIn();
            }
        });
    }

    private void showLoginForm() {
        // No screen of the app stays behind the form, e.g. after a log-out.
        sendBroadcast(new Intent(BaseApplicationFragmentActivity.KILL_APP));
        findViewById(R.id.splash_login_form).setVisibility(View.VISIBLE);
    }

    private void signIn() {
        final EditText username = (EditText) findViewById(R.id.splash_username);
        final EditText password = (EditText) findViewById(R.id.splash_password);
        // The && short-circuits, so the password is checked only after the username passes, and at
        // most one error shows per tap.
        if (Utils.validateHasText(this, username, R.string.splash_username_error, 1)
                && Utils.validateHasText(this, password, R.string.splash_password_error, 1)) {
            // a new device gets its id here; the sign-in registers it
            if (MemberAppData.getInstance().isFirstTimeUse()) {
                // Editor.commit writes synchronously, so the new id is stored before setDeviceId
                // runs.
                getSharedPreferences(PREFS_FILE, MODE_PRIVATE).edit()
                        .putString(MY_DEVICE_ID, UUID.randomUUID().toString()).commit();
                ((MyApplication) getApplication()).setDeviceId();
            }
            // A second tap after a failed login replaces the earlier login responder instead of
            // adding a duplicate under the same tag.
            replaceResponder(LOGIN_RESPONDER_TAG,
                    LoginResponderFragment.newInstance(username.getText().toString(), password.getText().toString()));
        }
    }

    /**
     * Does the remove and the add in one transaction, so only one fragment sits under tag and
     * findFragmentByTag returns the current one.
     */
    private void replaceResponder(final String tag, final Fragment responder) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment old = fm.findFragmentByTag(tag);
        if (old != null) {
            ft.remove(old);
        }
        ft.add(responder, tag);
        ft.commit();
    }

    @Override
    public void onInstallationConfigurationRetrieved(final InstallationConfiguration installationConfiguration) {
        MemberAppData.getInstance().setInstallationConfiguration(installationConfiguration);
        // With the bypass extra the form is already visible, so this only sends the KILL_APP
        // broadcast a second time.
        showLoginForm();
    }

    @Override
    public void onInstallationConfigurationError() {
        // No retry starts here. Without the bypass extra the form stays hidden, so the member
        // cannot sign in from this screen.
        CustomAlertDialogFragment.showSimpleDialog(this, "installation_configuration_error", R.string.splash_configuration_error);
    }

    @Override
    public void onLoginSuccess(final String accountKey, final String deviceToken) {
        // The account key is stored before the account-info request is added, and that request is
        // given the same key.
        MemberAppData.getInstance().setAccountKey(accountKey);
        ((MyApplication) getApplication()).saveDeviceToken(deviceToken);
        replaceResponder(ACCOUNT_INFO_RESPONDER_TAG, GetAccountInfoResponderFragment.newInstance(accountKey));
    }

    @Override
    public void onLoginError(final int code) {
        // Every error code gives the same message, and the form keeps its input for another
        // attempt.
        CustomAlertDialogFragment.showSimpleDialog(this, "login_error", R.string.splash_login_error);
    }

    @Override
    public void onAccountInfoRetrieved(final Member memberInfo) {
        final EventTrackerCollection eventTrackers = MemberAppData.getInstance().getEventTrackerCollection();
        // The member id is set before the login event is tracked, so that event carries the id.
        eventTrackers.setUserId(memberInfo.getId());
        eventTrackers.trackSucessfulLogin();
        startActivity(new Intent(this, AfterLoginActivity.class));
        // Finishing the splash screen means Back from AfterLoginActivity does not return to the
        // login form.
        finish();
    }
}
