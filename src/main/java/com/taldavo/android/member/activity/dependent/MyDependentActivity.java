/*
 * Shows one dependent in a fragment placed directly in the activity's content view. The activity
 * copies the dependent from its intent into the fragment's arguments, so a recreated fragment
 * rebuilds from the same data. The fragment titles the activity with the dependent's name and
 * fills in the date of birth and the sharing line, and the Up button acts as Back.
 */
package com.taldavo.android.member.activity.dependent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.Utils;

/**
 * Shows one dependent (extra "dependent").
 */
public class MyDependentActivity extends BaseApplicationFragmentActivity {

    private static final String DEPENDENT = "dependent";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs only on a fresh start. After a recreation the fragment is restored, and adding it
        // again would stack a second copy in the content view.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MyDependentFragment.newInstance((Dependent) getIntent().getParcelableExtra(DEPENDENT)))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same path as Back, and the item is still passed to the
            // superclass, whose answer is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dependent's name, date of birth and who the dependent is shared with.
     */
    public static class MyDependentFragment extends TrackingFragment {

        public static MyDependentFragment newInstance(final Dependent dependent) {
            final MyDependentFragment fragment = new MyDependentFragment();
            final Bundle args = new Bundle();
            args.putParcelable(DEPENDENT, dependent);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final Dependent dependent = getArguments().getParcelable(DEPENDENT);
            final View view = inflater.inflate(R.layout.dependents_menu_item, container, false);
            // The installation configuration decides whether the middle initial is part of the
            // name.
            final String name = dependent.getFullName(MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment());
            // The same name serves as the activity title and the heading. Below, the date of birth
            // is parsed from its stored string and re-shown with the app's date format after the
            // label.
            getActivity().setTitle(name);
            ((TextView) view.findViewById(R.id.dependent_name_text)).setText(name);
            ((TextView) view.findViewById(R.id.dependent_dob_text)).setText(getString(R.string.myDependents_dob_label) + " "
                    + Utils.getDateFormat(getActivity()).format(Utils.convertDateString(getContext(), dependent.getDob())));
            final TextView sharedWith = (TextView) view.findViewById(R.id.dependent_shared_with_info);
            // A null proxy list and an empty one both hide the line. Otherwise the list's string
            // form follows the label.
            if (dependent.getProxies() != null && !dependent.getProxies().isEmpty()) {
                sharedWith.setText(getString(R.string.myDependents_shared_with) + " " + dependent.getProxies());
            } else {
                sharedWith.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
