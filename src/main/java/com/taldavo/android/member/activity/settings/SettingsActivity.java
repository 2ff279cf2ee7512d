/*
 * Lists the settings items and opens the chosen one, either in a details pane or as a separate
 * activity. onCreate picks the pane mode by checking whether the layout holds settings_details,
 * and showSetting branches on it. Position 0 opens the account, position 1 always starts
 * preferences, and any later position handles dependents. In pane mode the dependents are fetched
 * first through a responder fragment, whose callback onExistingDependentsRetrieved fills the pane.
 * On a fresh start in pane mode, item 0 is checked and shown.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;

/**
 * Settings hub: My account, My preferences, My dependents. On a wide screen (layout with
 * settings_details) account and dependents open in the details pane beside the list.
 */
public class SettingsActivity extends AbsMenuDrawerActivity implements
        MemberDependentResponderFragment.OnExistingDependentListener {

    private static final String EXISTING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponder";

    /**
     * True when the inflated layout has the details container; every pane branch below depends on
     * it.
     */
    private boolean dualPane;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(R.string.menu_settings);
        dualPane = findViewById(R.id.settings_details) != null;

        final ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1,
                getResources().getStringArray(R.array.settings_items)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                showSetting(position);
            }
        });
        // Runs only on a fresh start, because after a restore the fragment manager brings back the
        // pane's fragment, and showing item 0 again would replace it.
        if (dualPane && savedInstanceState == null) {
            list.setItemChecked(0, true);
            showSetting(0);
        }
    }

    private void showSetting(final int position) {
        if (position == 0) {
            if (dualPane) {
                replaceDetailsFragment(MyAccountActivity.MyAccountFragment.newInstance(true));
            } else {
                startActivity(new Intent(this, MyAccountActivity.class));
            }
        } else if (position == 1) {
            startActivity(new Intent(this, MyPreferencesActivity.class));
        } else if (dualPane) {
            getSupportFragmentManager().beginTransaction()
                    .add(MemberDependentResponderFragment.newInstance(), EXISTING_DEPENDENT_RESPONDER_TAG)
                    .commit();
        } else {
            startActivity(new Intent(this, MyDependentsActivity.class));
        }
    }

    @Override
    public void onExistingDependentsRetrieved(final Dependents dependents) {
        replaceDetailsFragment(MyDependentsActivity.MyDependentsFragment.newInstance(true, dependents));
    }

    /**
     * Replaces whatever is in the details pane. commitAllowingStateLoss lets the change run even
     * when a callback arrives after state was saved, though such a change may be lost on restore.
     */
    public void replaceDetailsFragment(final Fragment details) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_details, details)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
    }
}
