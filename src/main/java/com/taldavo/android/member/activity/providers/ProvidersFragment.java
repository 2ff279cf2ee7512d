/*
 * Holds one practice's providers under two tabs, each a child list fragment found by id: the
 * available-now list and the nested scheduling list. The host activity must implement
 * OnProviderListInteractionListener, because getListener casts getActivity to it.
 * updatePracticeProviders pushes a reply into both lists, keeps on-demand specialties across
 * replies for the same practice, shows the tab strip only when both tabs apply and picks a tab.
 * Every tab change goes through showList, which hides one child and shows the other, and is
 * reported to the host for tracking. A date picked in the scheduling list goes to the host's
 * refreshProviderList.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.providers.ProviderAvailabilitySearchResult;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ProviderListEmptyView;

import java.util.Calendar;

/**
 * The providers of one practice under an "available now" and a "scheduling" tab. The tab strip
 * shows only when the practice offers both.
 */
public class ProvidersFragment extends Fragment {

    /**
     * Index 1 is the scheduling tab and index 0 is available now, matching the order in which
     * onCreateView adds them.
     */
    private static final int SCHEDULE_TAB = 1;

    /**
     * The selected tab position is what decides which list is current. It is valid only once
     * onCreateView has run.
     */
    private TabLayout tabLayout;

    /**
     * The last reply. It is null before the first update and after clear. It is compared by
     * practice id to decide whether the specialties are kept.
     */
    private PracticeProviders practiceProviders;

    /**
     * Kept apart from practiceProviders because a reply may carry no specialties while the earlier
     * ones still apply.
     */
    private OnDemandSpecialty[] onDemandSpecialties;

    /**
     * Implemented by the host of the provider lists.
     */
    public interface OnProviderListInteractionListener {

        boolean isMenuDrawerOpen();

        /**
         * Three overloads let details be requested from a list provider, a name-search result or
         * an availability-search result.
         */
        void requestProviderDetails(Provider provider, boolean includeAvailability, Calendar appointmentDate,
                                    boolean showAppointmentDateDropdown);

        void requestProviderDetails(ProviderSearchResult searchedProvider, boolean includeAvailability, Calendar appointmentDate,
                                    boolean showAppointmentDateDropdown);

        void requestProviderDetails(ProviderAvailabilitySearchResult searchedProviderAvailability, boolean includeAvailability,
                                    Calendar appointmentDate, boolean showAppointmentDateDropdown);

        void clearProviderDetails();

        /**
         * Request the providers again, for a search text and a date (both may be null).
         */
        void refreshProviderList(String searchText, Calendar appointmentDate);

        void refreshSubCategoryAvailability(Calendar date);

        /**
         * @return The date of the scheduled providers shown, or null.
         */
        Calendar getAppointmentDate();

        void trackScheduleTabSelection(boolean isScheduleTabSelected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * The search, which the host runs within this practice's providers.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.practices_menu, menu);
        // Wiring of the search item is handed to NameSearchResultListFragment.initSearchMenu.
        NameSearchResultListFragment.initSearchMenu(getActivity(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search is hidden while the drawer is open or when the current tab's list has search
        // disabled.
        menu.findItem(R.id.search).setVisible(!getListener().isMenuDrawerOpen() && getCurrentList().isSearchEnabled());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.providers, container, false);
        tabLayout = (TabLayout) result.findViewById(R.id.providers_tabs);
        // Adding the first tab selects it, before the listener below exists, so no callback fires
        // for that first selection.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.practices_available_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.practices_scheduling_tab));
        // The listener does nothing on reselection, so selectTab covers that case itself.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showList(tab.getPosition() == SCHEDULE_TAB);
                getListener().trackScheduleTabSelection(tab.getPosition() == SCHEDULE_TAB);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This brings the shown child list in line with the selected tab, which after fresh
        // creation is tab 0 with no callback having run.
        showList(isScheduleTabSelected());
    }

    private OnProviderListInteractionListener getListener() {
        // Throws ClassCastException if the host activity does not implement the interface.
        return (OnProviderListInteractionListener) getActivity();
    }

    private ProvidersAvailableListFragment getAvailableList() {
        // Both lists are looked up by id in the child manager, so they must exist once the view is
        // inflated.
        return (ProvidersAvailableListFragment) getChildFragmentManager().findFragmentById(R.id.providers_available_list);
    }

    private ScheduledProviderListFragment getScheduledList() {
        return (ScheduledProviderListFragment) getChildFragmentManager().findFragmentById(R.id.providers_scheduled_list);
    }

    private ProviderListFragment getCurrentList() {
        return isScheduleTabSelected() ? getScheduledList() : getAvailableList();
    }

    private void showList(boolean schedule) {
        // The hide and the show share one transaction, so both lists change together when it runs.
        getChildFragmentManager().beginTransaction()
                .hide(schedule ? getAvailableList() : getScheduledList())
                .show(schedule ? getScheduledList() : getAvailableList())
                .commit();
    }

    /**
     * The host is told the tab even when it was already selected.
     */
    private void selectTab(boolean schedule) {
        // The check comes before select, because selecting the already selected tab reaches only
        // the empty onTabReselected. For example, while on scheduling, selectTab(true) would
        // otherwise neither call showList nor track.
        boolean alreadySelected = isScheduleTabSelected() == schedule;
        tabLayout.getTabAt(schedule ? SCHEDULE_TAB : 0).select();
        if (alreadySelected) {
            showList(schedule);
            getListener().trackScheduleTabSelection(schedule);
        }
    }

    public void updatePracticeProviders(PracticeProviders practiceProviders) {
        // For example, a first reply for practice A with 2 specialties stores them, and a later
        // reply for A with none keeps those 2. A reply for practice B with none replaces them with
        // B's.
        Practice practice = practiceProviders.getPractice();
        // A scheduling reply carries no on-demand specialties: those of the same practice stay.
        if (practiceProviders.getOnDemandSpecialtiesCount() > 0 || this.practiceProviders == null || !practice.getId()
                .getEncryptedId().equals(this.practiceProviders.getPractice().getId().getEncryptedId())) {
            onDemandSpecialties = practiceProviders.getOnDemandSpecialties();
        }
        // Assigned only after the comparison above, which needs the previous reply.
        this.practiceProviders = practiceProviders;
        getAvailableList().update(practice, onDemandSpecialties, practiceProviders.getAvailableProviders());
        // hasScheduledProvidersAvailable reads the field just assigned, so the assignment must
        // come first.
        getScheduledList().update(practice, practiceProviders.getScheduledProviders(), hasScheduledProvidersAvailable());
        boolean bothTabs = practice.isShowAvailableNow() && practice.isShowScheduling();
        tabLayout.setVisibility(bothTabs ? View.VISIBLE : View.GONE);
        // The scheduling tab is picked when the practice does not show available-now, or when both
        // tabs show and scheduling is already selected. Otherwise available-now is picked. For
        // example, a practice with only available-now, or with both tabs while on available-now,
        // gets available-now.
        selectTab(!practice.isShowAvailableNow() || (bothTabs && isScheduleTabSelected()));
    }

    public void clear() {
        // With practiceProviders null, the next updatePracticeProviders replaces the kept
        // specialties whatever the practice.
        practiceProviders = null;
        getAvailableList().update(null, null, null);
        getScheduledList().update(null, null, false);
        // Only the currently shown list loses its selection.
        clearCurrentSelection();
    }

    public void clearCurrentSelection() {
        getCurrentList().clearSelection();
    }

    public void selectScheduleTab() {
        selectTab(true);
    }

    public void selectAvailableTab() {
        selectTab(false);
    }

    public boolean isScheduleTabSelected() {
        return tabLayout.getSelectedTabPosition() == SCHEDULE_TAB;
    }

    /**
     * The practice has a date with scheduled providers.
     */
    public boolean hasScheduledProvidersAvailable() {
        // A non-blank appointment date on the reply is what counts as the practice having
        // scheduled providers.
        return practiceProviders != null && !Utils.isBlank(practiceProviders.getAppointmentDate());
    }

    public int getSelectedItemPosition() {
        return getCurrentList().getSelectedItemPosition();
    }

    /**
     * More than one provider of the practice can be seen now.
     */
    public boolean isOtherProvidersAvailable() {
        // The same isAvailable rule as the list rows is used. Two available providers return true;
        // one returns false.
        int availableCount = 0;
        if (practiceProviders != null && practiceProviders.getAvailableProviders() != null) {
            for (Provider provider : practiceProviders.getAvailableProviders()) {
                if (ProvidersAvailableListFragment.PracticeProvidersAdapter.isAvailable(provider)) {
                    availableCount++;
                }
            }
        }
        return availableCount > 1;
    }

    /**
     * The "scheduling" tab: a date selector over the providers with appointment times on that
     * date.
     */
    public static class ScheduledProviderListFragment extends ProviderListFragment
            implements DatePickerDialogFragment.DatePickerDialogFragmentListener {

        private static final String DATE_PICKER_TAG = "datePickerDialog";

        private TextView appointmentTimeSelector;
        private View appointmentTimeSelectorDivider;
        private ProviderListEmptyView emptyView;

        @Override
        public void onAttach(final Context context) {
            super.onAttach(context);
            // Schedule mode with a null specialty listener. update below passes null specialties,
            // so that listener is never called.
            setListAdapter(new ProvidersAvailableListFragment.PracticeProvidersAdapter(context, true, null));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.providers_schedule_tab, container, false);
            appointmentTimeSelector = (TextView) root.findViewById(R.id.appointment_time_selector);
            appointmentTimeSelectorDivider = root.findViewById(R.id.appointment_time_selector_divider);
            emptyView = (ProviderListEmptyView) root.findViewById(R.id.providers_schedule_list_empty);
            appointmentTimeSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePickerDialog();
                }
            });
            return root;
        }

        private void showDatePickerDialog() {
            // The picker opens on the host's current date, or on today in the member's time zone
            // when there is none.
            Calendar initialDate = listener.getAppointmentDate();
            if (initialDate == null) {
                initialDate = Calendar.getInstance();
                initialDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
            }
            DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            datePickerFragment.setInitialDate(initialDate);
            datePickerFragment.setAllowPastDates(false);
            datePickerFragment.setListener(this);
            FragmentManager fragmentManager = getFragmentManager();
            // The picker goes through the manager this fragment is attached to, not its child
            // manager. executePendingTransactions runs the show transaction at once instead of
            // later.
            datePickerFragment.show(fragmentManager.beginTransaction(), DATE_PICKER_TAG);
            fragmentManager.executePendingTransactions();
        }

        /**
         * Without a date with scheduled providers the selector is hidden and the empty view
         * says so; otherwise it shows the host's appointment date.
         */
        void update(Practice practice, Provider[] providers, boolean scheduledProvidersAvailable) {
            ((ProvidersAvailableListFragment.PracticeProvidersAdapter) getListAdapter()).update(practice, null, providers);
            // The selector's date comes from the host, not from the reply.
            Calendar appointmentDate = listener.getAppointmentDate();
            if (scheduledProvidersAvailable && appointmentDate != null) {
                String formattedDate = Utils.formatAppointmentDate(getContext(), appointmentDate.getTime());
                // Only the first character is upper-cased, so a text starting "monday" becomes
                // "Monday". An empty formatted date would fail substring.
                appointmentTimeSelector.setText(formattedDate.substring(0, 1).toUpperCase() + formattedDate.substring(1));
            }
            // The selector and its divider are shown or hidden together.
            int selectorVisibility = scheduledProvidersAvailable ? View.VISIBLE : View.GONE;
            appointmentTimeSelector.setVisibility(selectorVisibility);
            appointmentTimeSelectorDivider.setVisibility(selectorVisibility);
            // The simplified empty view covers a chosen date with no providers. The full view
            // covers a practice with no scheduled providers at all.
            if (scheduledProvidersAvailable) {
                emptyView.showSimplifiedView();
                emptyView.setMainText(R.string.home_no_schedule_providers_date_text);
                emptyView.setSubText(R.string.home_no_schedule_providers_date_subtext);
            } else {
                emptyView.showFullView();
                emptyView.setMainText(R.string.home_no_schedule_providers_text);
                emptyView.setSubText(R.string.home_no_schedule_providers_subtext);
            }
        }

        @Override
        public void onDateSet(DatePicker view, Calendar date) {
            // A picked date goes to the host's refreshProviderList with no search text.
            listener.refreshProviderList(null, date);
        }

        /**
         * Only onDateSet triggers a refresh; date changes before confirming are ignored.
         */
        @Override
        public void onDateChanged(Calendar date) {
            // only a set date counts
        }

        @Override
        public void onListItemClick(final ListView l, final View v, final int position, final long id) {
            currentCheckPosition = position;
            // Availability is requested together with the host's date, so the details can show
            // times on that date.
            listener.requestProviderDetails((Provider) getListAdapter().getItem(position), true, listener.getAppointmentDate(), false);
        }
    }
}
