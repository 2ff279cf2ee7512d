/*
 * Builds the practice tabs for a pager. Each update call sorts the given practices into
 * available-now and scheduling lists, then calls init to create fresh list fragments for either
 * one tab (all) or three tabs (all, available now, scheduling), and fills each fragment. The
 * titles and fragments arrays are indexed by page position, and page_count says how many leading
 * entries are live.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;
import com.taldavo.android.member.entities.practices.Practice;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter which sets up the list of practice pages.
 */
class PracticesFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final int MAX_TAB_COUNT = 3;

    private PracticeListFragment allPracticeListFragment;

    private PracticeListFragment availableNowPracticeListFragment;

    private PracticeListFragment schedulingPracticeListFragment;

    /**
     * Zero until update first runs init, so the pager shows no pages before then; afterwards it is
     * 1 or MAX_TAB_COUNT.
     */
    private int page_count;

    private final String[] titles = new String[MAX_TAB_COUNT];

    private PracticeListFragment[] fragments = new PracticeListFragment[MAX_TAB_COUNT];

    private Context context;

    PracticesFragmentPagerAdapter(FragmentManager fm, Context context) {

        super(fm);
        this.context = context;
    }

    /**
     * Slots 1 and 2 are not cleared when showSplit is false; page_count of 1 keeps getCount,
     * getItemPosition and the tabs from reaching them.
     */
    private synchronized void init(boolean showSplit) {

        page_count = 1;

        // [All] Tab
        titles[0] = context.getString(R.string.practices_all_tab);
        allPracticeListFragment = new PracticeListFragment();
        fragments[0] = allPracticeListFragment;

        if(showSplit) {
            // [Available Now] Tab
            titles[1] = context.getString(R.string.practices_available_tab);
            availableNowPracticeListFragment = new PracticeListFragment();
            fragments[1] = availableNowPracticeListFragment;

            // [Scheduling] Tab
            titles[2] = context.getString(R.string.practices_scheduling_tab);
            schedulingPracticeListFragment = new PracticeListFragment();
            fragments[2] = schedulingPracticeListFragment;

            page_count = MAX_TAB_COUNT;
        }
    }

    @Override
    public int getCount() {

        return page_count;
    }

    @Override
    public Fragment getItem(int position) {

        // Hands back the fragment built in init rather than creating one, so the position must be
        // below page_count.
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles[position];
    }

    /**
     * Returns the index of the fragment if it is one of the current pages, else POSITION_NONE.
     *
     * @see android.support.v4.app.FragmentStatePagerAdapter#getItemPosition(java.lang.Object)
     */
    @Override
    public int getItemPosition(Object object) {

        int rc = POSITION_NONE;
        // Compares by identity, so fragments from an earlier init are reported as POSITION_NONE
        // and dropped by the pager after notifyDataSetChanged.
        for(int i = 0; i < page_count; ++i) {
            if(fragments[i] == object) {
                rc = i;
                break;
            }
        }
        return rc;
    }

    /**
     * Update the adapter lists with categorized practices.
     */
    public void update(List<Practice> practiceList, PracticeSubCategory practiceSubCategory) {

        final List<Practice> availableNowPractices = new ArrayList<>(practiceList.size());
        final List<Practice> schedulingPractices = new ArrayList<>(practiceList.size());

        // A practice can land in both lists or in neither.
        for(Practice practice : practiceList){
            if(practice.isShowAvailableNow()){
                availableNowPractices.add(practice);
            }
            if(practice.isShowScheduling()) {
                schedulingPractices.add(practice);
            }
        }

        // Example: with a subcategory, three practices, one showing available now and two
        // scheduling, all four tests pass and three tabs are built; with no subcategory there is
        // always a single tab.
        boolean showSplit = practiceSubCategory != null && practiceList.size() > 1 && availableNowPractices.size() > 0 && schedulingPractices.size() > 0;

        init(showSplit);

        if (allPracticeListFragment != null) {
            // In the single-tab case with scheduling practices, the all list gets the subcategory,
            // and showAvailability reduces to whether a subcategory was given.
            if(showSplit || schedulingPractices.isEmpty()) {
                allPracticeListFragment.updatePractices(practiceList, null, false);
            }
            else {
                boolean showAvailability = practiceSubCategory != null
                        && schedulingPractices.size() > 0;
                allPracticeListFragment.updatePractices(practiceList, practiceSubCategory, showAvailability);
            }
        }

        if (availableNowPracticeListFragment != null) {
            availableNowPracticeListFragment.updatePractices(availableNowPractices, null, false);
        }

        if (schedulingPracticeListFragment != null) {
            schedulingPracticeListFragment.updatePractices(schedulingPractices, practiceSubCategory, true);
        }

        // Runs after every fragment is filled so the pager re-reads the count and positions of the
        // new fragments.
        notifyDataSetChanged();
    }

    public void clearSelection(int position) {

        PracticeListFragment listFragment = fragments[position];
        // Only a visible fragment is cleared; the position must still be below MAX_TAB_COUNT.
        if(listFragment != null && listFragment.isVisible()) {
            listFragment.clearSelection();
        }
    }
}
