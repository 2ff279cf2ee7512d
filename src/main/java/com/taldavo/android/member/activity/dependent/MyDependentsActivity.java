/*
 * Lists the member's dependents. The activity adds two headless responder fragments, and each time
 * fragments resume it swaps in a new dependent responder, whose onExistingDependentsRetrieved
 * callback puts a fresh MyDependentsFragment in the content area. That fragment shows the
 * dependents sorted by full name; tapping one either swaps the details pane of a SettingsActivity
 * host (dual pane) or starts MyDependentActivity. Add buttons start AddDependentActivity for a
 * result, and a returned dependent is inserted into the sorted list.
 */
package com.taldavo.android.member.activity.dependent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shows the member's dependents (launches the responder fragments and the dependents list fragment).
 */
public class MyDependentsActivity extends BaseApplicationFragmentActivity
        implements MemberDependentResponderFragment.OnExistingDependentListener {

    /**
     * Tag that onResumeFragments uses to find the previous responder and replace it.
     */
    private static final String EXISTING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponder";
    private static final String REQUEST_TYPE = "requestType";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.my_dependents);
        // After recreation the fragment manager restores the added fragments, so adding them again
        // would create duplicates.
        if (savedInstanceState == null) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responder = MemberDependentResponderFragment.newInstance();
            ft.add(responder, EXISTING_DEPENDENT_RESPONDER_TAG);
            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment,
                    "memberUpdatesPollingResponder");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button acts like Back, and the result still comes from super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Runs on every resume, so each resume leaves exactly one newly created responder under the
     * tag, replacing any that is found.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // replace the existing dependent responder with a new one
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment responder = fm.findFragmentByTag(EXISTING_DEPENDENT_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        responder = MemberDependentResponderFragment.newInstance();
        ft.add(responder, EXISTING_DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The activity always builds the single-pane form.
        MyDependentsFragment fragment = MyDependentsFragment.newInstance(false, dependents);
        ft.replace(R.id.my_dependents_content, fragment);
        // The callback can arrive after the state has been saved, when a plain commit would throw
        // IllegalStateException.
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces the Details fragment
     * 
     * @param details the fragment to show
     */
    public void replaceDetailsFragment(Fragment details) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.settings_details, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    public static class MyDependentsFragment extends TrackingFragment {

        /**
         * Request constants
         */
        protected static final int ADD_DEPENDENT_REQUEST = 1;
        protected static final int ADD_OR_LINK_DEPENDENT_REQUEST = 2;

        protected static final String DEPENDENTS = "dependents";
        protected static final String DUAL_PANE = "dualPane";
        protected static final String DEPENDENT = "dependent";
        protected static final String PARTIAL_DEPENDENT_MATCH_FOUND = "dependentMatchFound"; 

        // log tag
        protected static final String LOG_TAG = MyDependentsFragment.class.getName();

        int selectedPos = ListView.INVALID_POSITION;
        boolean dualPane;
        DependentsAdapter dependentsAdapter;

        View myDependentsNotFoundLayout;
        View myDependentsFoundLayout;

        /**
         * Arguments go in a Bundle so they survive when the fragment is recreated.
         */
        public static MyDependentsFragment newInstance(boolean dualPane, Dependents dependents) {
            MyDependentsFragment fragment = new MyDependentsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(DEPENDENTS, dependents);
            bundle.putBoolean(DUAL_PANE, dualPane);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View myDependentsView = null;
            if (container == null) {
                // no containing frame, so there is no view hierarchy to create
                return null;
            }
            // get the arguments to determine the layout
            // and set up the layout
            Bundle bundle = getArguments();
            dualPane = bundle.getBoolean(DUAL_PANE);
            Dependents dependents = bundle.getParcelable(DEPENDENTS);

            List<Dependent> dependentsList;
            // Null dependents give an empty list, and both add-button checks below fail, so no add
            // button appears.
            if (dependents == null) {
                dependentsList = new ArrayList<Dependent>();
            } else {
                // ArrayAdapter keeps the given list as its backing store, so the later add and
                // sort calls change this list.
                dependentsList = dependents.getExisting();
            }

            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            myDependentsView = vi.inflate(R.layout.my_dependents_fragment, container, false);

            myDependentsNotFoundLayout = myDependentsView.findViewById(R.id.my_dependents_none_found);
            myDependentsFoundLayout = myDependentsView.findViewById(R.id.my_dependents_found_layout);

            ListView dependentsListView = (ListView) myDependentsView.findViewById(R.id.my_dependents_list);
            dependentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Remembers the tapped row and redraws the list before acting on the tapped
                    // dependent.
                    selectedPos = position;
                    dependentsAdapter.notifyDataSetChanged();
                    Dependent dependent = dependentsAdapter.getItem(position);
                    // Dual pane assumes the host activity is a SettingsActivity; otherwise the
                    // dependent is passed as a parcelable extra.
                    if (dualPane) {
                        // replace the fragment
                        Fragment details = MyDependentActivity.MyDependentFragment.newInstance(dependent);
                        SettingsActivity activity = (SettingsActivity) getActivity();
                        activity.replaceDetailsFragment(details);
                    } else {
                        Intent intent = new Intent(getActivity(), MyDependentActivity.class);
                        intent.putExtra(DEPENDENT, dependent);

                        startActivity(intent);
                    }
                }
            });


            // The click listener reads this field at click time, so creating the adapter after the
            // listener is fine.
            dependentsAdapter = new DependentsAdapter(getActivity(), dependentsList);
            dependentsAdapter.sort(new DependentComparator());
            dependentsListView.setAdapter(dependentsAdapter);

            // if the user can add dependents, add in the button
            if(dependents != null && dependents.isCanAddDependents()) {
                Button addDependentBtn = (Button) myDependentsView.findViewById(R.id.my_dependents_addBtn);
                addDependentBtn.setVisibility(View.VISIBLE);
                addDependentBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                        startActivityForResult(intent, ADD_DEPENDENT_REQUEST);
                    }
                });
            }
            
            // in this case the user doesn't have any dependents.  If they are allowed to add them
            // show the button and give them that option.
            if(dependents != null && dependents.getNumberOfExistingDependents() == 0 && dependents.isCanAddDependents()) {
                Button myDependentsNotFoundBtn = (Button) myDependentsView
                        .findViewById(R.id.my_dependents_none_addMoreBtn);
                
                myDependentsNotFoundLayout.setVisibility(View.VISIBLE);
                myDependentsFoundLayout.setVisibility(View.GONE);
                
                myDependentsNotFoundBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                        // Only this button adds REQUEST_TYPE, but both buttons use
                        // ADD_DEPENDENT_REQUEST, so onActivityResult treats them the same.
                        intent.putExtra(REQUEST_TYPE, Constants.ADD_DEPENDENT_REQUEST);
                        startActivityForResult(intent,
                                MyDependentsFragment.ADD_DEPENDENT_REQUEST);    
                    }
                });
            }            
            return myDependentsView;
        }

    
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled results and other request codes are ignored; the layouts are swapped back
            // because the first add may come from the empty view.
            if (resultCode == Activity.RESULT_OK && requestCode == ADD_DEPENDENT_REQUEST) {
                LogUtil.d(LOG_TAG, "on activity result called with code RESULT_OK");
                
                // show the list in case it was previously hidden
                if (myDependentsNotFoundLayout != null)
                    myDependentsNotFoundLayout.setVisibility(View.GONE);
                if (myDependentsFoundLayout != null)
                    myDependentsFoundLayout.setVisibility(View.VISIBLE);
                
                Dependent dependent = data.getParcelableExtra(DEPENDENT);
                // The list is sorted again after the add, so the new dependent appears in name
                // order.
                dependentsAdapter.add(dependent);
                dependentsAdapter.sort(new DependentComparator());
                dependentsAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Provides the logic to compare Dependent names.
         * 
         */
        public class DependentComparator implements Comparator<Dependent> {

            @Override
            public int compare(Dependent d1, Dependent d2) {
                // The middle-initial setting is read on every compare, and String.compareTo is
                // case-sensitive, so "Zoe" sorts before "adam" because uppercase letters have
                // lower code points.
                boolean bUseMI = MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment();
                return d1.getFullName(bUseMI).compareTo(d2.getFullName(bUseMI));
            }
        }
        
        /**
         * The Array adapter for filling in the dependents list.
         * 
         * 
         */
        public class DependentsAdapter extends ArrayAdapter<Dependent> {

            public DependentsAdapter(Context context, List<Dependent> values) {
                super(context, R.layout.dependents_menu_item, values);
            }

            /**
             * Rows are reused: a new row is inflated only when convertView is null, and otherwise
             * the cached holder is used.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                ViewHolder holder;
                // if this is the first time the row is being drawn
                if (convertView == null) {
                    // setup the view
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.dependents_menu_item, parent, false);
                    
                    // set up the viewHolder for storing values later
                    holder = new ViewHolder();
                    holder.name = ((TextView) view.findViewById(R.id.dependent_name_text));
                    holder.dateOfBirth = ((TextView) view.findViewById(R.id.dependent_dob_text));
                    holder.sharedWith = ((TextView) view.findViewById(R.id.dependent_shared_with_info));
                    
                    // store the viewHolder object
                    view.setTag(holder);
                } else {
                    // grab the stored viewHolder object
                    holder = (ViewHolder) convertView.getTag();
                }

                // get the dependent for this row
                Dependent dependent= getItem(position);

                //set the text to the values from the dependents object
                Date formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
	        	// The stored date string is parsed, then formatted again in the app's date format.
	        	String dobISO = Utils.getDateFormat(getActivity()).format(formattedDate);
                holder.dateOfBirth.setText(getString(R.string.myDependents_dob_label)+" "+dobISO);
                holder.name.setText(dependent.getFullName(MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
                // The shared-with line is shown only when the dependent has at least one proxy.
                if(dependent.getProxies()!=null && !dependent.getProxies().isEmpty()){
                   	holder.sharedWith.setVisibility(View.VISIBLE);
                   	holder.sharedWith.setText(getString(R.string.myDependents_shared_with)+" "+dependent.getProxies());
                }else{
                	// Hidden explicitly because a reused row may still have it visible from an
                	// earlier dependent.
                	holder.sharedWith.setVisibility(View.GONE);
                }
                
                return view;
            }
            
            /**
             * Stores the various views for faster edit times when scrolling.
             * 
             */
            private class ViewHolder {
                TextView name;
                TextView dateOfBirth;
                TextView sharedWith;
            }
        }

    }
}
