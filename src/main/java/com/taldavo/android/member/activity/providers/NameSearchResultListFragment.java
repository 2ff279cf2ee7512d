/*
 * Shows the results of a name search as two lists, providers and practices, and keeps the
 * action-bar search box in step with them across rebuilds. The hosting activity delivers each
 * result set through showSearchedProviders and showSearchedPractices, and these re-render in one
 * of three modes: a mixed view that shows a header plus at most two rows per list, all providers,
 * or all practices. Two nested adapters build the header and content rows, and their "view all"
 * headers switch the fragment into the matching full mode. The search box, its query text and the
 * cleared and closed flags are held in static fields, so every instance of this fragment shares
 * them. The static initSearchMenu must run before onPrepareOptionsMenu, which reads searchView.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.Utils;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

public class NameSearchResultListFragment extends ProviderListFragment {
    private static final String LOG_TAG = NameSearchResultListFragment.class.getName();

    /**
     * Bundle keys used by onSaveInstanceState and onActivityCreated to carry the search text, the
     * search box state and the current display mode across a rebuild.
     */
    private static final String SHOWING_ALL_PRACTICES = "showingAllPractices";
    private static final String SHOWING_ALL_PROVIDERS = "showingAllProviders";
    private static final String SEARCH_TEXT = "searchText";
    private static final String SEARCH_VIEW_CLOSED = "searchViewClosed";
    private static final String SEARCH_VIEW_CLEARED = "searchViewCleared";
    /**
     * Fragment tag for the alert that onQueryTextSubmit shows when a query is shorter than three
     * characters.
     */
    protected static final String TAG_TOO_SHORT = "searchTextTooShortDialog";
    /**
     * Number of header rows that each adapter puts at position 0 in mixed mode. In showAll mode
     * there is no header row.
     */
    private static final int NUM_OF_HEADERS = 1;
    /**
     * Most content rows each list shows in mixed mode. For example, 5 providers give one header
     * plus 2 provider rows.
     */
    private static final int MAX_ITEMS_TO_SHOW = 2;

    /**
     * Shared by all instances and written by the static initSearchMenu. searchText holds the
     * latest query text. searchViewCleared is true after the user empties the box, and
     * searchViewClosed is true after the box is closed or clearSearchMenu runs.
     */
    private static MenuItem searchMenu = null;
    private static SearchView searchView = null;
    private static String searchText;
    private static boolean searchViewClosed = false;
    private static boolean searchViewCleared = false;

    /**
     * Practice list and the row shown inside it when no practices match. The adapter reads
     * practiceNoneView's visibility to decide whether to show the "view all" link.
     */
    private ListView practiceListView = null;
    private View practiceNoneView = null;

    /**
     * noneView is the provider-side "none found" row. noSearchResultView replaces both lists when
     * neither list has any results.
     */
    private ListView listView = null;
    private View noneView = null;
    private View noSearchResultView = null;

    /**
     * Latest result lists delivered by the activity. They are emptied in onCreateView and replaced
     * wholesale, never merged, by showSearchedProviders and showSearchedPractices.
     */
    private List<Practice> searchedPractices = new ArrayList<Practice>();
    private List<ProviderSearchResult> searchedProviders = new ArrayList<ProviderSearchResult>();
    /**
     * Current display mode. If both are false, the mixed list is shown. Each show method checks
     * showingAllProviders before showingAllPractices.
     */
    private boolean showingAllPractices = false;
    private boolean showingAllProviders = false;

    /**
     * The hosting activity must implement OnNameSearchResultListener, or this cast throws
     * ClassCastException.
     */
    private OnNameSearchResultListener getListener() {
        return (OnNameSearchResultListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.name_search_results, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        noneView = view.findViewById(R.id.providers_searched_none_found);

        practiceListView = (ListView) view.findViewById(R.id.practiceList);
        practiceListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        practiceNoneView = view.findViewById(R.id.practices_searched_none_found);
        noSearchResultView = view.findViewById(R.id.searched_none_found);
        // Emptying the lists here means a rebuilt view shows nothing until the activity delivers
        // results again.
        searchedPractices.clear();
        searchedProviders.clear();
        // Causes onCreateOptionsMenu to run, which in turn wires the shared search box.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.practices_menu, menu);
        initSearchMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides every menu item, the search box included, while the menu drawer is open, and shows
        // them all again when it closes.
        if (listener != null) {
            final boolean displayItems = !listener.isMenuDrawerOpen();
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(displayItems);
            }
        }
        // Uses the static searchView that onCreateOptionsMenu set up through initSearchMenu.
        // Removing focus keeps the soft keyboard from popping up every time the menu is prepared.
        searchView.clearFocus();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The search text and flags are saved only once a search box exists. The display mode
            // is always saved.
            if (searchView != null && searchView.getQuery() != null) {
                outState.putString(SEARCH_TEXT, searchText);
                outState.putBoolean(SEARCH_VIEW_CLOSED, searchViewClosed);
                outState.putBoolean(SEARCH_VIEW_CLEARED, searchViewCleared);
            }
            outState.putBoolean(SHOWING_ALL_PRACTICES, showingAllPractices);
            outState.putBoolean(SHOWING_ALL_PROVIDERS, showingAllProviders);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the shared static search state and this instance's display mode. Missing keys
        // fall back to false, and a missing SEARCH_TEXT gives null.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT);
            searchViewClosed = savedInstanceState.getBoolean(SEARCH_VIEW_CLOSED, false);
            searchViewCleared = savedInstanceState.getBoolean(SEARCH_VIEW_CLEARED, false);

            showingAllPractices = savedInstanceState.getBoolean(SHOWING_ALL_PRACTICES, false);
            showingAllProviders = savedInstanceState.getBoolean(SHOWING_ALL_PROVIDERS, false);
        }
    }

    @Override
    public void clearSelection() {
        // ignore if there's no fragment
        if ((getView() != null) && (listView != null)) {
            listView.clearChoices();
            BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        // The position is reset even when there is no view, so checkCurrent will not re-select a
        // stale row later.
        currentCheckPosition = ListView.INVALID_POSITION;
        if (listener != null) {
            getListener().clearNameSearchProviderDetails();
        }
    }

    /**
     * Initializes the action bar search menu.
     *
     * @param menu - reference to Menu items on Action Bar
     *
     */
    public void initSearchMenu(Menu menu) {
        // Calls the static overload first, which stores the box in the shared fields and attaches
        // its listeners. The locals declared next shadow those fields but refer to the same menu
        // item and view.
        initSearchMenu(getActivity(), menu);
        final MenuItem searchMenu = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setIconifiedByDefault(true);
        searchView.setQuery(searchText, false);
        setMenuVisibility(true);

        // Decides whether the box opens or stays collapsed. Empty text with the box never cleared
        // (for example, on the first launch) collapses it, and so does empty text after a close.
        // Text "abc" expands it with the query restored. If the user emptied the box without
        // closing it (cleared true, closed false), it expands again with an empty query.
        if (TextUtils.isEmpty(searchText) && (!searchViewCleared || searchViewClosed)) {
            searchView.setIconified(true);
        } else {
            // The action view is expanded before setIconified(false), and the query is set again
            // so the restored text shows in the opened box.
            searchMenu.expandActionView();
            searchView.setQuery(searchText, false);
            searchView.setIconified(false);
        }
    }

    /**
     * Called when Providers are found.
     *
     * @param providerSearchResult   - resulting search providers
     */
    public void showSearchedProviders(List<ProviderSearchResult> providerSearchResult, String searchTerm) {
        // The old highlighted row does not match the new data, so the position is reset first.
        currentCheckPosition = ListView.INVALID_POSITION;
        searchedProviders = providerSearchResult;
        

        // Adopts the term that produced these results only if the user has not since emptied or
        // closed the box. This keeps a late result from putting text back into a box the user
        // cleared.
        if (!searchViewCleared && !searchViewClosed) {
            searchText = searchTerm;
        }

        // Re-renders in the mode the user last chose. This keeps a "view all" screen in place when
        // new results arrive, for example after a rebuild.
        if (showingAllProviders) {
            viewAllProviders();
        } else if (showingAllPractices) {
            viewAllPractices();
        } else {
            showMixedList();
        }
    }

    /**
     * Called when Practices are found.
     * 
     * @param practiceSearchResult   - resulting searched practices
     */
    public void showSearchedPractices(List<Practice> practiceSearchResult, String searchTerm) {
        currentCheckPosition = ListView.INVALID_POSITION;
        searchedPractices = practiceSearchResult;
        

        // Same guard as in showSearchedProviders.
        if (!searchViewCleared && !searchViewClosed) {
            searchText = searchTerm;
        }

        if (showingAllProviders) {
            viewAllProviders();
        } else if (showingAllPractices) {
            viewAllPractices();
        } else {
            showMixedList();
        }
    }

    
    /**
     * Asks the activity to open the practice's provider list and passes showSchedulingTab on
     * unchanged. The row adapter passes TRUE, FALSE or null here. The redraw afterwards refreshes
     * the practice rows.
     */
    public void showPractice(Practice practice, Boolean showSchedulingTab ) {
        getListener().requestPracticeProvidersList(practice, showSchedulingTab);
        practiceListView.invalidateViews();
    }
    /**
     * Display all searched Providers. Root has only one item type.
     *
     */
    public void viewAllProviders() {
        // Switches to full provider mode: it hides the practice side and the no-results view,
        // shows every provider with no header, and hides this fragment's menu items. It then sends
        // the provider header text to the activity.
        listView.invalidateViews();
        
        practiceListView.invalidateViews();
        practiceListView.setVisibility(View.GONE);
        practiceNoneView.setVisibility(View.GONE);
        noSearchResultView.setVisibility(View.GONE);

        showProviders(true);
        // Hides the search box while the full list is shown. showMixedList makes it visible again.
        setMenuVisibility(false);
        showingAllProviders = true;
        getListener().showingAllNameSearchResults(getResources().getString(R.string.search_provider_list_header));
    }

    /**
     * Display all searched Practices. Root has only one item type.
     *
     */
    public void viewAllPractices() {
        // The practice counterpart of viewAllProviders. It hides the provider side and lists every
        // practice without a header.
        listView.invalidateViews();
        listView.setVisibility(View.GONE);
        noneView.setVisibility(View.GONE);
        noSearchResultView.setVisibility(View.GONE);

        practiceListView.invalidateViews();
        showPractices(true);
        setMenuVisibility(false);
        showingAllPractices = true;
        getListener().showingAllNameSearchResults(getResources().getString(R.string.search_practice_list_header));
    }

    /**
     * Display the provider list in mixed mode - show headers for 1st items of array. If the array items are less than MAX_ITEMS_TO_SHOW
     * then no need for "viewAll" to be visible.
     *
     */
    public void showMixedList() {
        // Mixed mode is the default, so both flags are cleared first. A later onSaveInstanceState
        // then saves mixed mode.
        showingAllProviders = false;
        showingAllPractices = false;

        listView.invalidateViews();        
        // When both lists are empty, one shared no-results view replaces both lists and their
        // "none found" rows. If only one list is empty, that list still shows, with its header and
        // its "none found" row.
        if (searchedPractices.isEmpty() && searchedProviders.isEmpty()) {
            noSearchResultView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            noneView.setVisibility(View.GONE);
            practiceListView.setVisibility(View.GONE);
            practiceNoneView.setVisibility(View.GONE);
        } else {
            noSearchResultView.setVisibility(View.GONE);
            showProviders(false);
            showPractices(false);
        }
        setMenuVisibility(true);
    }

    /**
     * Helper method to show "list of providers" in the listView.
     *
     * @param showAll - boolean to indicate whether to list all providers or show mixed list
     */
    public void showProviders(boolean showAll) {
        // Stays null when there are no providers. The adapter then counts only the header in mixed
        // mode, or no rows in showAll mode.
        ProviderSearchResult[] providerArray = null;
        if (searchedProviders == null || searchedProviders.size() == 0) {
            listView.setVisibility(View.VISIBLE);
            noneView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noneView.setVisibility(View.GONE);
            // Runs before the new adapter is set, so it reads the row at currentCheckPosition from
            // the adapter that is still attached.
            checkCurrent();
            providerArray = new ProviderSearchResult[searchedProviders.size()];
            searchedProviders.toArray(providerArray);
        }

        // The adapter receives this fragment, which lets its header read noneView's visibility and
        // call viewAllProviders.
        ProviderSearchResultArrayAdapter listAdapter = new ProviderSearchResultArrayAdapter(getActivity(), providerArray, this, showAll);

        listView.setAdapter(listAdapter);
        // Rebuilds the options menu. getActivity is null once the fragment is detached, so the
        // call is skipped then.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        
        // make sure the item clicked is provider content
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts the header row in mixed mode. Header rows are ignored, so
                // only provider rows open details and become the checked row.
                ProviderSearchResultArrayAdapter.Item item =
                        (ProviderSearchResultArrayAdapter.Item) NameSearchResultListFragment.this.listView.getItemAtPosition(position);
                if (item.itemType == ProviderSearchResultArrayAdapter.PROVIDER_CONTENT_TYPE) {
                    ProviderSearchResult provider = item.provider;
                    currentCheckPosition = position;
                    NameSearchResultListFragment.this.listener.requestProviderDetails(provider, true, null, true);
                    NameSearchResultListFragment.this.listView.invalidateViews();
                    NameSearchResultListFragment.this.setSelection(currentCheckPosition);
                }
            }
        });
    }

    /**
     * Check the item at the currentCheckPosition in the listView. This sets the highlight for the list item selected.
     */
    public void checkCurrent() {
        // Re-opens the details for the remembered row and highlights it again. When the position
        // is INVALID_POSITION (-1), which every result delivery sets, it does nothing.
        if (listView.getAdapter() != null && currentCheckPosition > ListView.INVALID_POSITION) {
            ProviderSearchResultArrayAdapter.Item item =
                    (ProviderSearchResultArrayAdapter.Item) listView.getAdapter().getItem(currentCheckPosition);
            listener.requestProviderDetails(item.provider, true, null, true);
            setSelection(currentCheckPosition);
        }
    }

    @Override
    public void setSelection(final int position) {
        // The position is recorded before the view check, so it is kept even when the fragment has
        // no view yet.
        currentCheckPosition = position;
        // ignore if there's no fragment
        if (getView() != null && listView != null) {
            listView.setItemChecked(position, true);
            BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Helper method to show "list of practices" in the practiceListView.
     *
     * @param showAll - boolean to indicate whether to list all practices or show mixed list
     */
    public void showPractices(boolean showAll) {
        // The practice counterpart of showProviders. A null array means only the header row
        // appears in mixed mode. No item-click listener is set here, because practice rows handle
        // their own taps in handlePracticeSearchResultView.
        Practice[] practiceArray = null;
        if (searchedPractices == null || searchedPractices.size() == 0) {
            practiceListView.setVisibility(View.VISIBLE);
            practiceNoneView.setVisibility(View.VISIBLE);
        } else {
            practiceListView.setVisibility(View.VISIBLE);
            practiceNoneView.setVisibility(View.GONE);
            practiceArray = new Practice[searchedPractices.size()];
            searchedPractices.toArray(practiceArray);
        }

        PracticeSearchResultArrayAdapter listAdapter =
                new PracticeSearchResultArrayAdapter(getActivity(), practiceArray, this, showAll);

        practiceListView.setAdapter(listAdapter);

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Wires the shared search box and stores it, with its menu item, in the static fields.
     * Submitted queries go to the searchable configuration of ShowPracticeProvidersActivity. The
     * listeners capture the activity passed in, and they keep searchText and the two flags up to
     * date.
     */
    public static void initSearchMenu(final FragmentActivity activity, Menu menu) {
    	
        searchMenu = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(
                new ComponentName(activity.getApplicationContext(), ShowPracticeProvidersActivity.class)));
        searchView.setQueryHint(activity.getString(R.string.search_hint));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newSearchText) {
                // Emptying the box marks it as cleared but leaves the closed flag as it is. Typing
                // any text clears both flags, so later results can update searchText again.
                if (TextUtils.isEmpty(newSearchText)) {
                    searchText = "";
                    searchViewCleared = true;
                } else {
                    searchText = newSearchText;
                    searchViewCleared = false;
                    searchViewClosed = false;
                }
                searchView.setFocusable(true);
                // Returning false leaves the search box's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries of 0 to 2 characters, or a null query, show the "too short" alert.
                // Returning true then marks the submit as handled, so the search box does not
                // launch the search. Any longer query returns false and goes on to the searchable
                // activity.
                boolean isTooShort = false;
                // if text is too short, handle by popping up alert dialog.
                // return not-handled
                if (query == null || query.length() < 3) {
                    CustomAlertDialogFragment.showSimpleDialog(activity, TAG_TOO_SHORT, R.string.provider_search_too_short);
                    isTooShort = true;
                }
                return isTooShort;
            }
        });

        // Closing empties and collapses the box and records it as closed. From then on, arriving
        // results do not set searchText, and initSearchMenu keeps the box collapsed.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            
            @Override
            public boolean onClose() {
                searchView.setQuery("", false);
                searchView.onActionViewCollapsed();
                searchView.setFocusable(false);
                searchText = "";
                searchViewClosed = true;
                // Returning true replaces the search box's own close handling with the steps
                // above.
                return true;
            }
        });
    }
    
    /**
     * Collapses the shared box and puts the text and closed flag in the same state as the close
     * listener, without changing focusability.
     */
    public void clearSearchMenu() {
     searchView.onActionViewCollapsed();
     searchText = "";
     searchViewClosed = true;
    }
    /**
     * Removes the query listener from the static search box. That listener captures the activity,
     * and the static field would otherwise keep the destroyed activity reachable.
     */
    @Override
    public void onDestroy() {

        // Clear listener
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        super.onDestroy();
    }
    /**
     * Listener for search result list actions. Extends the practice list listener.
     */
    public static interface OnNameSearchResultListener extends PracticesFragment.OnPracticeListInteractionListener {
        /**
         * showingAllNameSearchResults receives the header text of the list now shown in full.
         * clearNameSearchProviderDetails is called when the provider selection is cleared.
         */
        void showingAllNameSearchResults(String headerText);
        void clearNameSearchProviderDetails();
    }

    /**
     * Provider matched list adapter.
     */
    public static class ProviderSearchResultArrayAdapter extends BaseAdapter {

        /**
         * Row view types. They must stay within 0 to getViewTypeCount()-1, because getItemViewType
         * returns them directly.
         */
        private static int HEADER_TYPE = 0;

        private static int PROVIDER_CONTENT_TYPE = 1;

        /**
         * Null when there were no results. Every read that counts rows checks for null first.
         */
        private ProviderSearchResult[] providers = null;

        private int providerHeaderTextResId;

        private Context context;

        private LayoutInflater layoutInflater;

        /**
         * When true, the list has no header and shows every provider. When false, it shows a
         * header and at most MAX_ITEMS_TO_SHOW rows.
         */
        private boolean showAll = false;

        private NameSearchResultListFragment fragment;

        private ProviderSearchResultArrayAdapter(Context ctx, ProviderSearchResult[] providers,
                NameSearchResultListFragment fragment, boolean showAll) {
            context = ctx;
            this.fragment = fragment;
            this.providers = providers;
            providerHeaderTextResId = R.string.search_provider_list_header;
            this.showAll = showAll;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Builds a header or provider row and reuses the recycled view only when its tagged holder
         * has the same row type. Otherwise it inflates the right layout and tags it with a new
         * holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            Item item = getItem(position);
            ItemViewHolder itemViewHolder = null;

            if (convertView != null) {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            if (item.itemType == HEADER_TYPE) {
                HeaderViewHolder headerViewHolder;
                if (itemViewHolder != null && itemViewHolder.itemType == HEADER_TYPE) {
                    headerViewHolder = itemViewHolder.headerViewHolder;
                } else {
                    view = layoutInflater.inflate(R.layout.name_search_header, parent, false);
                    headerViewHolder = new HeaderViewHolder(view);
                    view.setTag(new ItemViewHolder(headerViewHolder));
                }

                //Setting the values in corresponding views within the viewHolder.
                headerViewHolder.textViewHeader.setText(item.headerTextResId);
                // A header-only list with an empty provider list leaves noneView visible, so
                // headerPosition becomes 0 and getCount() equals 1. The check then stops before
                // providers.length is read, even though the array is null.
                int headerPosition = fragment.noneView.getVisibility() == View.GONE ? NUM_OF_HEADERS : 0;
                // Shows "view all" with the total count only in mixed mode, when more than
                // MAX_ITEMS_TO_SHOW providers exist. For example, 5 providers give getCount() 3,
                // which is not 2, and a length of 5, which is not 2, so the header text is
                // formatted with 5. One provider gives getCount() 2, which equals 1+1, so the link
                // is hidden. Exactly 2 providers also hide it.
                if (getCount() != (headerPosition + 1) && providers.length != MAX_ITEMS_TO_SHOW && !showAll) {
                    String viewAllWithCountText = Utils.formatString(fragment.getContext(),
                        String.valueOf(headerViewHolder.viewAllText.getText()), providers.length);
                    headerViewHolder.viewAllText.setText(viewAllWithCountText);
                } else {
                    headerViewHolder.viewAllText.setVisibility(View.GONE);
                }

                // on click of view all text, seach providers fragment action is called.
                headerViewHolder.viewAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.clearSelection();
                        fragment.viewAllProviders();
                    }
                });

            } else if (item.itemType == PROVIDER_CONTENT_TYPE) {
                ProviderListFragment.ProviderViewHolder providerViewHolder;
                if (itemViewHolder != null && itemViewHolder.itemType == PROVIDER_CONTENT_TYPE) {
                    providerViewHolder = itemViewHolder.providerViewHolder;
                } else {
                    view = layoutInflater.inflate(R.layout.providers_available_list_item, parent, false);
                    providerViewHolder = new ProviderListFragment.ProviderViewHolder(view);
                    view.setTag(new ItemViewHolder(providerViewHolder));
                }

                // Row filling is handed to ProviderListFragment, passing false for its boolean
                // argument.
                ProviderListFragment.handleProviderSearchResultView(item.provider, providerViewHolder, false, view);
            }
            return view;
        }

        /**
         * Counts one header row unless showAll is set, plus the content rows. Mixed mode with 5
         * providers gives 1+2=3, showAll with 5 gives 5, and mixed mode with none gives 1.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (!showAll) {
                count += NUM_OF_HEADERS;
            }
            if (providers != null && providers.length > 0) {
                // In mixed mode the content rows are capped at MAX_ITEMS_TO_SHOW.
                count += (showAll ? providers.length : (providers.length <= MAX_ITEMS_TO_SHOW ? providers.length : MAX_ITEMS_TO_SHOW));
            }
            return count;
        }

        /**
         * Maps a list position to a header or provider item and returns null for positions outside
         * both ranges.
         */
        @Override
        public Item getItem(int position) {
            Item item = null;
            // The header sits at position 0 in mixed mode. In showAll mode it is set to -1 so that
            // position 0 falls into the content range.
            int providerSearchHeader = (showAll ? -1 : 0);
            int providerSearchResultsSize = -1;
            
            if (providers != null && providers.length > 0) {
                providerSearchResultsSize = (showAll ? providers.length
                        : (providers.length > MAX_ITEMS_TO_SHOW ? MAX_ITEMS_TO_SHOW : providers.length));
            }

            // Mixed mode with 5 providers: position 0 is the header, and positions 1 and 2 are
            // content, because the upper bound is min(5, 2) = 2.
            if ((!showAll) && (position == providerSearchHeader)) {
                item = new Item(HEADER_TYPE, providerHeaderTextResId);
            } else if (position > providerSearchHeader && position <= providerSearchResultsSize) {
                // Removes the header offset in mixed mode. For example, position 2 reads
                // providers[1]. In showAll mode the position is used as the array index.
                int providerSearchResultsIndex = showAll ? position : position - NUM_OF_HEADERS;

                ProviderSearchResult provider = providers[providerSearchResultsIndex];
                item = new Item(PROVIDER_CONTENT_TYPE, provider);
            }
            return item;
        }

        /**
         * Two layouts, header and provider row, so the ListView recycles each kind only into its
         * own kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            Item item = getItem(position);
            return item.itemType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the header title and "view all" views of a name_search_header layout.
         */
        public class HeaderViewHolder {
            public TextView textViewHeader;
            public TextView viewAllText;

            public HeaderViewHolder(View view) {
                textViewHeader = (TextView) view.findViewById(R.id.name_search_header_text);
                viewAllText = (TextView) view.findViewById(R.id.name_search_view_all_text);
            }
        }

        /**
         * Stored as the row view's tag. itemType shows which of the two holders is filled, and
         * getView checks it before reusing a recycled view.
         */
        public class ItemViewHolder {
            public int itemType;
            public HeaderViewHolder headerViewHolder;
            public ProviderListFragment.ProviderViewHolder providerViewHolder;

            public ItemViewHolder(HeaderViewHolder headerViewHolder) {
                this.itemType = HEADER_TYPE;
                this.headerViewHolder = headerViewHolder;
            }

            public ItemViewHolder(ProviderListFragment.ProviderViewHolder providerViewHolder) {
                this.itemType = PROVIDER_CONTENT_TYPE;
                this.providerViewHolder = providerViewHolder;
            }

        }

        /**
         * One row's model. Header items carry headerTextResId, content items carry provider, and
         * the field not used stays at its default.
         */
        public class Item {
            public int itemType;
            public int headerTextResId;
            public ProviderSearchResult provider;

            public Item(int itemType, ProviderSearchResult content) {
                this.itemType = itemType;
                provider = content;
            }

            public Item(int itemType, int headerTextResId) {
                this.itemType = itemType;
                this.headerTextResId = headerTextResId;
            }
        }

        public ProviderSearchResult[] getProviders() {
            return providers;
        }

    }
    
    /**
     * Practice matched list adapter.
     */
    public static class PracticeSearchResultArrayAdapter extends BaseAdapter {

        /**
         * Row view types, with the same rule as in the provider adapter: getItemViewType returns
         * them directly, so they must stay below getViewTypeCount.
         */
        private static int HEADER_TYPE = 0;

        private static int PRACTICE_CONTENT_TYPE = 1;

        private Practice[] practices = null;

        private int practiceHeaderTextResId;

        private Context context;

        private LayoutInflater layoutInflater;

        private boolean showAll = false;

        private NameSearchResultListFragment fragment;

        private PracticeSearchResultArrayAdapter(Context ctx, Practice[] practices,
                NameSearchResultListFragment fragment, boolean showAll) {
            context = ctx;
            this.fragment = fragment;
            this.practices = practices;
            practiceHeaderTextResId = R.string.search_practice_list_header;
            this.showAll = showAll;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            Item item = getItem(position);
            ItemViewHolder itemViewHolder = null;

            if (convertView != null) {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            // Header rows follow the same reuse and "view all" rules as in the provider adapter,
            // except that practiceNoneView decides the header position.
            if (item.itemType == HEADER_TYPE) {
                HeaderViewHolder headerViewHolder;
                if (itemViewHolder != null && itemViewHolder.itemType == HEADER_TYPE) {
                    headerViewHolder = itemViewHolder.headerViewHolder;
                } else {
                    view = layoutInflater.inflate(R.layout.name_search_header, parent, false);
                    headerViewHolder = new HeaderViewHolder(view);
                    view.setTag(new ItemViewHolder(headerViewHolder));
                }

                headerViewHolder.textViewHeader.setText(item.headerTextResId);
                // An empty practice list leaves practiceNoneView visible. getCount() then equals
                // 1, so practices.length is never read while the array is null.
                int headerPosition = fragment.practiceNoneView.getVisibility() == View.GONE ? NUM_OF_HEADERS : 0;
                if (getCount() != (headerPosition + 1) && practices.length != MAX_ITEMS_TO_SHOW && !showAll ) {
                    String viewAllWithCountText = Utils.formatString(fragment.getContext(),
                        String.valueOf(headerViewHolder.viewAllText.getText()), practices.length);
                    headerViewHolder.viewAllText.setText(viewAllWithCountText);
                } else {
                    headerViewHolder.viewAllText.setVisibility(View.GONE);
                }

                // Unlike the provider header, this click switches to the full practice list
                // without clearing the provider selection first.
                headerViewHolder.viewAllText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.viewAllPractices();
                    }
                });

            } else if (item.itemType == PRACTICE_CONTENT_TYPE) {
                PracticeViewHolder practiceViewHolder;
                if (itemViewHolder != null && itemViewHolder.itemType == PRACTICE_CONTENT_TYPE) {
                    practiceViewHolder = itemViewHolder.practiceViewHolder;
                } else {
                    view = layoutInflater.inflate(R.layout.name_search_practice_list_item, parent, false);
                    practiceViewHolder = new PracticeViewHolder(view);
                    view.setTag(new ItemViewHolder(practiceViewHolder));
                }

              // Fills the practice row and attaches its click handlers.
              handlePracticeSearchResultView(item.practice, practiceViewHolder, view);
            }
            return view;
        }

        /**
         * Same counting as the provider adapter: one header in mixed mode, plus up to
         * MAX_ITEMS_TO_SHOW practices, or every practice in showAll mode.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (!showAll) {
                count += NUM_OF_HEADERS;
            }
            if (practices != null && practices.length > 0) {
                count += (showAll ? practices.length : (practices.length <= MAX_ITEMS_TO_SHOW ? practices.length : MAX_ITEMS_TO_SHOW));
            }
            return count;
        }

        /**
         * Same position mapping as the provider adapter. The header is at position 0 in mixed
         * mode, and practice rows are shifted back by NUM_OF_HEADERS.
         */
        @Override
        public Item getItem(int position) {
            Item item = null;
            int practiceSearchHeader = (showAll ? -1 : 0);
            int practiceSearchResultsSize = -1;

            if (practices != null && practices.length > 0) {
                practiceSearchResultsSize = (showAll ? practices.length : (practices.length > MAX_ITEMS_TO_SHOW ? MAX_ITEMS_TO_SHOW : practices.length));
            }

            if ((!showAll) && (position == practiceSearchHeader)) {
                item = new Item(HEADER_TYPE, R.string.search_practice_list_header);
            } else if (position > practiceSearchHeader && position <= practiceSearchResultsSize) {
                int practiceSearchResultsIndex = (showAll ? position : position - NUM_OF_HEADERS);
                Practice practice = practices[practiceSearchResultsIndex];
                item = new Item(PRACTICE_CONTENT_TYPE, practice);
            }

            return item;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            Item item = getItem(position);
            return item.itemType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the practice card's views: the logo or name fallback, the "available now" and
         * scheduling badges, and the divider shown between the two badges.
         */
        public class PracticeViewHolder {
            View container;

            ImageView practiceLogoImageView;

            TextView practiceNameTextView;
            
            View typeDividerView;

            View availableNowView;

            View schedulingView;

            TextView schedulingViewText;
            
            public PracticeViewHolder(View base) {
                container = base;
                practiceLogoImageView = (ImageView) base.findViewById(R.id.practice_card_image);
                practiceNameTextView = (TextView) base.findViewById(R.id.practice_card_name);
                typeDividerView = (View) base.findViewById(R.id.practice_card_type_divider);
                availableNowView = (View) base.findViewById(R.id.practice_card_type_availableNow);
                schedulingView = (View) base.findViewById(R.id.practice_card_type_scheduling);
                schedulingViewText = (TextView) base.findViewById(R.id.practice_card_type_scheduling_text);
            }
        }

        class HeaderViewHolder {
            public TextView textViewHeader;
            public TextView viewAllText;

            public HeaderViewHolder(View view) {
                textViewHeader = (TextView) view.findViewById(R.id.name_search_header_text);
                viewAllText = (TextView) view.findViewById(R.id.name_search_view_all_text);
            }
        }

        /**
         * Tag for practice-adapter rows. itemType tells getView which holder is filled.
         */
        class ItemViewHolder {
            public int itemType;
            public HeaderViewHolder headerViewHolder;
            public PracticeViewHolder practiceViewHolder;

            public ItemViewHolder(HeaderViewHolder headerViewHolder) {
                this.itemType = HEADER_TYPE;
                this.headerViewHolder = headerViewHolder;
            }

            public ItemViewHolder(PracticeViewHolder practiceViewHolder) {
                this.itemType = PRACTICE_CONTENT_TYPE;
                this.practiceViewHolder = practiceViewHolder;
            }

        }

        class Item {
            public int itemType;
            public int headerTextResId;
            public Practice practice;

            public Item(int itemType, Practice content) {
                this.itemType = itemType;
                practice = content;
            }

            public Item(int itemType, int headerTextResId) {
                this.itemType = itemType;
                this.headerTextResId = headerTextResId;
            }
        }

        public Practice[] getPractices() {
            return practices;
        }

        /**
         * Binds one practice to a recycled card. Every visibility and listener is set on both
         * branches, so nothing left from a previous practice stays on the reused view.
         */
        public void handlePracticeSearchResultView(final Practice practice, final PracticeViewHolder practiceViewHolder, View view) {
            practiceViewHolder.practiceLogoImageView.setContentDescription(practice.getName());
            practiceViewHolder.practiceNameTextView.setText(practice.getName());
            // While the logo loads, it is INVISIBLE, which keeps its space, and the name is GONE.
            // Success shows the logo. An error hides the logo and shows the name instead.
            if (practice.hasLogo()) {
                practiceViewHolder.practiceLogoImageView.setVisibility(View.INVISIBLE);
                practiceViewHolder.practiceNameTextView.setVisibility(View.GONE);
                ImageUtils.loadImageIntoImageView(practice.getLogoUrl(), practiceViewHolder.practiceLogoImageView, 0, new Callback() {

                    @Override
                    public void onSuccess() {
                        practiceViewHolder.practiceLogoImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        practiceViewHolder.practiceLogoImageView.setVisibility(View.GONE);
                        practiceViewHolder.practiceNameTextView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                practiceViewHolder.practiceLogoImageView.setVisibility(View.GONE);
                practiceViewHolder.practiceNameTextView.setVisibility(View.VISIBLE);
            }

            if (practice.isShowAvailableNow()) {
                practiceViewHolder.availableNowView.setVisibility(View.VISIBLE);
            } else {
                practiceViewHolder.availableNowView.setVisibility(View.GONE);
            }

            // The shorter scheduling label is used when the "available now" badge is also showing.
            final Context context = practiceViewHolder.schedulingView.getContext();
            if (practice.isShowScheduling()) {
                practiceViewHolder.schedulingView.setVisibility(View.VISIBLE);
                if (practice.isShowAvailableNow()) {
                    practiceViewHolder.schedulingViewText.setText(context.getText(R.string.practices_card_schedule_short_text));
                } else {
                    practiceViewHolder.schedulingViewText.setText(context.getText(R.string.practices_card_schedule_text));
                }
            } else {
                practiceViewHolder.schedulingView.setVisibility(View.GONE);
            }

            // The two badges become separate tap targets only when both are shown. "Available now"
            // passes FALSE and scheduling passes TRUE to showPractice.
            if (practice.isShowAvailableNow() && practice.isShowScheduling()) {
                practiceViewHolder.typeDividerView.setVisibility(View.VISIBLE);

                practiceViewHolder.availableNowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showPractice(practice, Boolean.FALSE);
                    }
                });
                practiceViewHolder.schedulingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showPractice(practice, Boolean.TRUE);
                    }
                });
            } else {
                // Otherwise the badge listeners are removed and the badges are made non-clickable,
                // so taps on them reach the container's listener.
                practiceViewHolder.typeDividerView.setVisibility(View.GONE);
                practiceViewHolder.availableNowView.setOnClickListener(null);
                practiceViewHolder.availableNowView.setClickable(false);
                practiceViewHolder.schedulingView.setOnClickListener(null);
                practiceViewHolder.schedulingView.setClickable(false);
            }

            // Tapping anywhere else on the card opens the practice with null for the scheduling
            // flag, then clears the provider selection.
            practiceViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showPractice(practice, null);
                    fragment.clearSelection();
                }
            });
        }
    }
}
