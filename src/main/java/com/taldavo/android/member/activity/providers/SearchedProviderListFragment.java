/*
 * Shows the providers that matched a search in a list, using the practice-providers adapter with
 * the tab mode it is given. setProviders must run before any click, since it stores the tab mode
 * that onListItemClick passes to the listener when it asks for provider details.
 */
package com.taldavo.android.member.activity.providers;

import android.view.View;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * The providers of the current practice that match a search, drawn like the rows of the tab the
 * search was made from.
 */
public class SearchedProviderListFragment extends ProviderListFragment {

    /**
     * Set by setProviders and read by onListItemClick; it stays false until setProviders runs.
     */
    private boolean isScheduleTab;

    public void setProviders(Provider[] providers, String searchText, boolean isScheduleTab) {
        this.isScheduleTab = isScheduleTab;
        ProvidersAvailableListFragment.PracticeProvidersAdapter adapter =
                new ProvidersAvailableListFragment.PracticeProvidersAdapter(getActivity(), isScheduleTab, null);
        adapter.update(null, null, providers);
        setListAdapter(adapter);
        // Shown when the adapter is empty, with the search text placed into the resource string.
        setEmptyText(getString(R.string.providers_searched_none_found, searchText));
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        currentCheckPosition = position;
        if (listener != null) {
            // A date from the listener is passed only for the schedule tab, otherwise null.
            listener.requestProviderDetails((Provider) getListAdapter().getItem(position), isScheduleTab,
                    isScheduleTab ? listener.getAppointmentDate() : null, false);
        }
    }
}
