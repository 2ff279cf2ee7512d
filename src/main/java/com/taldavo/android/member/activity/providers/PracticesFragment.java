package com.taldavo.android.member.activity.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.filter.PracticeCategory;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.PracticeList;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A Fragment consisting of a Pager holding list fragments of practices.
 */
public class PracticesFragment extends Fragment {

    private static final String LOG_TAG = PracticesFragment.class.getName();

    private static final String SELECTED_ITEM_POSITION = "selectedItemPosition";

    private static final String CURRENT_TAB_POSITION = "currentTabPosition";

    /**
     * The currently selected tab, or -1 if none.
     */
    private int currentTabPosition = -1;

    /**
     * Maintain the position of the last selected item in the list (practice), so that we can restore it.
     */
    private int selectedItemPosition = -1;

    private PracticeList practiceList;

    private PracticeSubCategory currentSubCategory;

    private ViewPager viewPager;

    private TabLayout tablayout;

    private ImageButton filterButton;

    /**
     * Primary interface for handling actions from a list of practices. From this list or its subfragments,
     * the user may want to view a list of Providers or filter the PracticeList by SubCategory.
     */
    interface OnPracticeListInteractionListener {

        boolean isMenuDrawerOpen();

        /**
         * Request the list of providers of a practice.
         *
         * @param practice The Practice selected.
         */
        void requestPracticeProvidersList(Practice practice, Boolean startOnSchedulingTab);

        /**
         * A new filter has been selected.
         *
         * @param practiceSubCategory The sub category of the PracticeList to filter by, or null to clear.
         */
        void onPracticeCategoryFilterUpdated(PracticeSubCategory practiceSubCategory);

        /**
         * Whether or not the filter menu item should be displayed.
         * In order to have a filter, there should be at least two subcategories. Else this method should be called with
         * isEnabled=false.
         */
        void setFilterEnabled(boolean isEnabled);

        /**
         * Show the provider availability.
         *
         * @param practiceSubCategory The sub category to show
         * @param date                The date to show availability
         */
        void showSubCategoryAvailability(PracticeSubCategory practiceSubCategory, Calendar date);
    }

    /**
     * @return The containing activity as the listener for events in this fragment.
     */
    private OnPracticeListInteractionListener getListener() {
        // The hosting activity must implement OnPracticeListInteractionListener or this cast
        // throws ClassCastException; it returns null while the fragment is detached.
        return (OnPracticeListInteractionListener) getActivity();
    }

    /**
     * @return A new instance of fragment PracticesFragment.
     */
    public static PracticesFragment newInstance() {

        return new PracticesFragment();
    }

    public PracticesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // ensure we get called back when the options menu is created
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // inflate our menu
        inflater.inflate(R.menu.practices_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setVisible(true);

        // initialize search items for this searchable activity
        NameSearchResultListFragment.initSearchMenu(getActivity(), menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rc = false;

        switch (item.getItemId()) {
        case R.id.search: {
            getActivity().onSearchRequested();
            rc = true;
            break;
        }

        default:
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        if (getListener() == null) {
            // menu might get called before we've been attached to an activity
            return;
        }

        // Every menu item, search included, is hidden while the menu drawer is open and shown
        // again once it closes.
        boolean drawerClosed = (getListener().isMenuDrawerOpen() == false);
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.search) {
                item.setVisible(drawerClosed);
            }
            else {
                item.setVisible(drawerClosed);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // initialize the currently selected index
            this.currentTabPosition = savedInstanceState.getInt(CURRENT_TAB_POSITION);
            this.selectedItemPosition = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
            // A saved value of -1 means no tab was chosen, so the pager is left on its default
            // page.
            if(this.currentTabPosition > -1) {
                viewPager.setCurrentItem(this.currentTabPosition);
            }
        }
        else {
            this.currentTabPosition = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The button was disabled when the picker was launched, so it is re-enabled on any
        // returning result, but only if the filter is still shown.
        if(filterButton.getVisibility() == View.VISIBLE) {
            filterButton.setEnabled(true);
        }
        // The filter picker is started from the filter button; only a confirmed choice replaces the
        // subcategory and re-filters.
        if(requestCode == PracticeCategoriesActivity.REQUEST_FILTER_CATEGORY && resultCode == Activity.RESULT_OK) {
            this.currentSubCategory = data.getParcelableExtra(PracticeCategoriesActivity.SELECTED_SUB_CATEGORY);
            filterPractices();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.practices, container, false);

        viewPager = (ViewPager) result.findViewById(R.id.viewpager);
        // The pager holds at most three pages, so a limit of 2 keeps every page alive from any
        // tab.
        viewPager.setOffscreenPageLimit(2);
        PracticesFragmentPagerAdapter adapter = new PracticesFragmentPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Moving to a different tab clears the row selection on the newly selected page
                // and forgets the saved item; reselecting the same tab keeps it.
                if(PracticesFragment.this.currentTabPosition != position) {
                    clearItemSelection(position);
                }
                PracticesFragment.this.currentTabPosition = position;
                // Page callbacks can arrive after the fragment has been detached from its
                // activity.
                if(PracticesFragment.this.getActivity() != null) {
                    PracticesFragment.this.getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        tablayout = (TabLayout) result.findViewById(R.id.tabs);
        tablayout.setupWithViewPager(viewPager);
        tablayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        filterButton = (ImageButton) result.findViewById(R.id.filter_button);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_ITEM_POSITION, this.selectedItemPosition);
        outState.putInt(CURRENT_TAB_POSITION, this.currentTabPosition);
    }

    /**
     * Set the current SubCategory.
     */
    public void setCurrentSubCategory(PracticeSubCategory newSubCategory) {

        currentSubCategory = newSubCategory;
    }

    /**
     * Update the PracticeList to display in the tabs when viewing practices, filtered by the given SubCategory.
     */
    public void updatePractices(PracticeList practiceList, PracticeSubCategory practiceSubCategory) {

        this.practiceList = practiceList;
        this.currentSubCategory = practiceSubCategory;
        filterPractices();
    }

    /**
     * Put practices into pages and show the appropriate tabs.
     */
    private void updatePages(List<Practice> practiceList, PracticeSubCategory practiceSubCategory) {

        if(practiceSubCategory != null) {
            LogUtil.d(LOG_TAG, "Updating practice pages" + " with filter practiceSubCategory=" + practiceSubCategory.getName());
        }
        else {
            LogUtil.d(LOG_TAG, "Updating practice pages");
        }

        // Already reloaded the PracticeList by this point, so the below is just updating the views
        PracticesFragmentPagerAdapter adapter = new PracticesFragmentPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        adapter.update(practiceList, practiceSubCategory);
        tablayout.setupWithViewPager(viewPager);

        // A value of -1 means no tab has been chosen yet, so the first tab is used.
        if(currentTabPosition == -1) {
            currentTabPosition = 0;
        }
        // The saved position may be out of range for the new adapter
        if(currentTabPosition >= adapter.getCount()) {
            currentTabPosition = 0;
        }

        LogUtil.d(LOG_TAG, "Setting tab to position=" + currentTabPosition);
        viewPager.setCurrentItem(currentTabPosition);

        // With only the All page there is nothing to switch between, so the tab strip is hidden.
        if(adapter.getCount() > 1) {
            tablayout.setVisibility(View.VISIBLE);
        }
        else {
            tablayout.setVisibility(View.GONE);
        }

        // Re-applies the previously selected row to the page now showing.
        if(selectedItemPosition != -1) {
            setSelectedItemPosition(selectedItemPosition);
        }

        showFilter();
    }

    public void setSelectedItemPosition(int itemPosition) {

        // Only the page currently shown is affected, and the position is remembered only when that
        // page has a fragment.
        int currentTab = viewPager.getCurrentItem();
        PracticesFragmentPagerAdapter adapter = (PracticesFragmentPagerAdapter) viewPager.getAdapter();
        ListFragment frag = (ListFragment) adapter.getItem(currentTab);
        if(frag != null) {
            frag.setSelection(itemPosition);
            selectedItemPosition = itemPosition;
        }
    }

    /**
     * Unselect the current practice selection, and reset the selected tab that was previously saved.
     */
    public void clear() {

        clearCurrentSelection();
        // Resetting to -1 makes the next page rebuild start on the first tab.
        this.currentTabPosition = -1;
    }

    /**
     * Unselect the practice in the current tab.
     */
    public void clearCurrentSelection() {

        // Syncs the stored tab with the pager before clearing, so the cleared tab is the one on
        // screen.
        currentTabPosition = viewPager.getCurrentItem();
        clearItemSelection(currentTabPosition);
    }

    private void clearItemSelection(int position) {

        selectedItemPosition = -1;
        PracticesFragmentPagerAdapter adapter = (PracticesFragmentPagerAdapter) viewPager.getAdapter();
        adapter.clearSelection(position);
    }

    /**
     * Filter the found practices
     */
    void filterPractices() {

        // Does nothing until updatePractices has supplied a list.
        if(practiceList != null) {

            if (currentSubCategory == null) {
                updatePages(practiceList.getPractices(), null);
            }
            else {
                List<Practice> filteredPracticeList = new ArrayList<>();
                for(Practice practice : practiceList.getPractices()) {
                    // Practices are matched by the persistent id of their subcategory;
                    // TextUtils.equals also treats two null ids as equal.
                    if(TextUtils.equals(practice.getSubCategoryId().getPersistentId(), currentSubCategory.getId().getPersistentId())) {
                        filteredPracticeList.add(practice);
                    }
                }
                updatePages(filteredPracticeList, currentSubCategory);
            }
            // Fires on every filter pass, including when the filter is cleared (null). This needs
            // an attached activity.
            getListener().onPracticeCategoryFilterUpdated(currentSubCategory);
        }
    }

    /**
     * Show the filter button according to the latest Practice list.
     * Displayed if the current list of practices has more than one subcategory.
     */
    private void showFilter() {

        if(filterButton != null && practiceList != null) {
            // The filter is hidden when there are no categories, or when there is exactly one
            // category with exactly one subcategory. For example, two categories with one
            // subcategory each still show it.
            boolean enabled = !hasOneSubCategory();
            if(enabled) {
                filterButton.setVisibility(View.VISIBLE);
                filterButton.setEnabled(true);
                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled until onActivityResult re-enables it, so repeated taps cannot
                        // open the picker twice.
                        filterButton.setEnabled(false);
                        Intent intent = PracticeCategoriesActivity.makeIntent(PracticesFragment.this.getActivity(), practiceList.getCategories(), currentSubCategory);
                        PracticesFragment.this.startActivityForResult(intent, PracticeCategoriesActivity.REQUEST_FILTER_CATEGORY);
                        PracticesFragment.this.getActivity().overridePendingTransition(
                                R.anim.slide_in_up,
                                R.anim.stay);
                    }
                });
            }
            else {
                filterButton.setVisibility(View.GONE);
            }
            getListener().setFilterEnabled(enabled);
        }
    }

    private boolean hasOneSubCategory() {

        List<PracticeCategory> categoryList = practiceList.getCategories();
        return categoryList.size() == 0 || (categoryList.size() == 1 && categoryList.get(0).getSubCategories().size() == 1);
    }
}
