/*
 * Each subclass's call to setContentView(int) builds a drawer shell around its layout, fills the
 * drawer list from menuDrawerItems and wires an ActionBarDrawerToggle, which the lifecycle
 * overrides then keep in sync. A tap closes the drawer and lets the chosen item act: screen items
 * start their activity unless it is already the current one, and the last item asks to log out.
 * Subclasses can lock the drawer, change title handling on open and close, and take over Back
 * through allowSuperOnBackPressed and onBackPressedWithMenuDrawer.
 */
package com.taldavo.android.member.activity.menudrawer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;

/**
 * Base of the top screens: wraps the layout given to setContentView in a drawer that reaches home,
 * appointments, messages, settings and log out.
 */
public abstract class AbsMenuDrawerActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_OUT_DIALOG_TAG = "log_out";

    /**
     * The array order is the order of rows in the drawer list, and a row's position indexes
     * straight back into it.
     */
    private final AbsSimpleTextMenuDrawerItem[] menuDrawerItems = {
            screenItem(R.string.menu_practice_display, ShowPracticeProvidersActivity.class),
            screenItem(R.string.menu_appointments, ShowAppointmentsActivity.class),
            screenItem(R.string.menu_messages, InboxActivity.class),
            screenItem(R.string.menu_settings, SettingsActivity.class),
            new AbsSimpleTextMenuDrawerItem(R.string.menu_log_out) {
                @Override
                protected void onSelected(final AbsMenuDrawerActivity activity) {
                    activity.showLogOut();
                }
            }
    };

    /**
     * The title to show when the drawer closes; set while the drawer is open.
     */
    protected CharSequence lastTitle;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Builds a drawer item bound to one activity class; getMenuDrawerItemForActivityClass finds
     * items through the class it returns.
     */
    private static AbsSimpleTextMenuDrawerItem screenItem(final int textResId, final Class<?> activityClass) {
        return new AbsSimpleTextMenuDrawerItem(textResId) {
            @Override
            public Class<?> getActivityClass() {
                return activityClass;
            }

            @Override
            protected void onSelected(final AbsMenuDrawerActivity activity) {
                // Choosing the screen already shown does nothing. Otherwise CLEAR_TOP drops any
                // activities above an existing instance of that activity in the task rather than
                // stacking over them.
                if (activity.getClass() != activityClass) {
                    activity.startActivity(new Intent(activity, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        };
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Only this int overload is replaced, so subclasses must use it. It also creates
        // drawerToggle, which onPostCreate and onConfigurationChanged rely on.
        super.setContentView(R.layout.menu_drawer);
        // The subclass layout is inflated into the shell's content container, so its views stay
        // reachable through findViewById.
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.menu_drawer_content));
        drawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);

        final String[] texts = new String[menuDrawerItems.length];
        for (int i = 0; i < texts.length; i++) {
            // Texts are resolved once here, and the list shows them in menuDrawerItems order.
            texts[i] = getString(menuDrawerItems[i].getTextResId());
        }
        final ListView list = (ListView) findViewById(R.id.menu_drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The drawer is closed before the item acts, so it is not left open behind a
                // started activity or the log-out dialog.
                drawerLayout.closeDrawers();
                menuDrawerItems[position].onSelected(AbsMenuDrawerActivity.this);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.menu_drawer_open, R.string.menu_drawer_close) {
            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                onMenuDrawerOpened();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                onMenuDrawerClosed();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Showing the home button lets the toggle draw its drawer indicator there and receive its
        // taps in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the state restore, so the indicator matches whether the drawer came back open
        // or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // with the drawer disabled the home icon is an Up arrow, which goes back
        if (item.getItemId() == android.R.id.home && !drawerToggle.isDrawerIndicatorEnabled()) {
            onBackPressed();
            return true;
        }
        // When the indicator is on, the toggle takes the home tap and opens or closes the drawer;
        // other items fall through to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected void onMenuDrawerOpened() {
        // The current title is kept so onMenuDrawerClosed can put it back; subclasses overriding
        // either method should keep the pair in step.
        lastTitle = getSupportActionBar().getTitle();
        getSupportActionBar().setTitle(R.string.app_name);
    }

    protected void onMenuDrawerClosed() {
        getSupportActionBar().setTitle(lastTitle);
    }

    public boolean isMenuDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void enableMenuDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    public void disableMenuDrawer() {
        // LOCKED_CLOSED keeps the drawer shut against swipes, and turning off the indicator makes
        // home an Up arrow handled by onOptionsItemSelected.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    public AbsSimpleTextMenuDrawerItem getMenuDrawerItemForActivityClass(final Class<?> activityClass) {
        for (final AbsSimpleTextMenuDrawerItem item : menuDrawerItems) {
            // Calling equals on the given class means an item whose getActivityClass gives null
            // never matches; null is returned when no item matches.
            if (activityClass.equals(item.getActivityClass())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Asks to log out; yes forgets this device and signs out.
     */
    public void showLogOut() {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.menu_log_out_confirm), R.string.misc_yes, R.string.misc_no, true);
        CustomAlertDialogFragment.showDialog(this, LOG_OUT_DIALOG_TAG, params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int id) {
                ((MyApplication) getApplication()).removeDeviceId();
                requestLogin(false);
            }

            @Override
            public void onNegativeClick(final int id) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back never leaves the screen while the drawer shows.
        if (isMenuDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else if (allowSuperOnBackPressed()) {
            super.onBackPressed();
        } else {
            onBackPressedWithMenuDrawer();
        }
    }

    /**
     * @return false to have Back handled by onBackPressedWithMenuDrawer
     */
    public boolean allowSuperOnBackPressed() {
        return true;
    }

    public void onBackPressedWithMenuDrawer() {
    }
}
