/*
 * Runs the screen for browsing practices and their providers. Practices, a practice's providers,
 * in-practice search results, name search results and a scheduling availability list are all
 * fragments of one layout, and they are shown and hidden inside fragment transactions; when the
 * layout has a details container, provider details appear beside the list. Each network request is
 * made by a headless responder fragment added under a fixed tag, and any earlier responder with
 * that tag is removed first; the responder then calls back into one of the listener methods
 * implemented here. A group of "showing…" booleans records which list is on screen; they are saved
 * and restored with the instance state, and they decide back navigation, the title and whether the
 * menu drawer is enabled. Starting a visit can pass through a speed pass eligibility check, then a
 * dependents lookup, and ends with an intent to the visit screen.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.RequestAppointmentActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.menudrawer.AbsSimpleTextMenuDrawerItem;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.filter.PracticeCategory;
import com.taldavo.android.member.entities.filter.PracticeSubCategory;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.PracticeList;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.providers.ProviderAvailabilitySearchResult;
import com.taldavo.android.member.entities.providers.ProviderFutureAvailabilitySearchResult;
import com.taldavo.android.member.entities.providers.ProviderSearchResult;
import com.taldavo.android.member.fragment.CheckSpeedPassResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.PracticeProvidersResponderFragment;
import com.taldavo.android.member.fragment.PracticesResponderFragment;
import com.taldavo.android.member.fragment.ProviderFutureAvailaibilitySearchResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.ProviderSearchResultResponderFragment;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Implements every responder and list listener, so each callback arrives directly here. The
 * fragments found by id for the practices, providers, searchedProviders, nameSearchResult and
 * availabilitySearchResult containers are used without null checks throughout, so the
 * show_providers layout must contain all five.
 */
public class ShowPracticeProvidersActivity extends AbsMenuDrawerActivity implements PracticesResponderFragment.OnPracticesUpdatedListener,
		PracticeProvidersResponderFragment.OnPracticeProvidersUpdatedListener, ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
		OnProviderInfoButtonClickedListener, MemberDependentResponderFragment.OnExistingDependentListener,
		GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener, MatchmakerIntroFragment.MatchmakerStarterListener,
		PracticesFragment.OnPracticeListInteractionListener, ProvidersFragment.OnProviderListInteractionListener,
		ProviderFutureAvailaibilitySearchResponderFragment.OnProviderFutureAvailabilitySearchResultListener,
		ProvidersAvailableListFragment.PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener,
		ShareDependentResponderFragment.OnShareDependentListener, CheckSpeedPassResponderFragment.OnCheckSpeedPassListener,
		ProviderSearchResultResponderFragment.OnProviderSearchResultListener, NameSearchResultListFragment.OnNameSearchResultListener {
	/**
	 * Also passed to CustomIndeterminate.destroyInstance wherever the loading dialog is dismissed.
	 */
	protected static final String LOG_TAG = ShowPracticeProvidersActivity.class.getName();

	/**
	 * Bundle key for the layout resource id of a placeholder details fragment, used both in its
	 * arguments and in its own saved state.
	 */
	private static final String DEFAULT_LAYOUT_ID = "defaultLayoutID";

	/**
	 * Intent extra and saved-state key for the selected Practice. If the extra is absent, practice
	 * stays null and init loads the whole practice list instead of one practice's providers.
	 */
	static final String PRACTICE = "practice";
	static final String PRACTICES_RESPONDER_TAG = "PracticesResponder";
	static final String PRACTICE_PROVIDERS_RESPONDER_TAG = "PracticeProvidersResponder";
	static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
	/**
	 * The keys from here down are used only by onSaveInstanceState and restoreInstanceState, so
	 * every key has to be written and read under the same name in both.
	 */
	static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";
	static final String IN_MIXED_CONTEXT = "inMixedContext";
	static final String SELECTED_PROVIDER = "selectedProvider";
	static final String SELECTED_PROVIDER_INFO = "selectedProviderInfo";
	static final String SHOWING_PROVIDERS_LIST = "showingProvidersList";
	static final String SHOWING_PRACTICES_LIST = "showingPracticesList";
	static final String SHOWING_PROVIDER_DETAILS = "showingProviderDetails";
	static final String SHOWING_SEARCH_RESULTS = "showingSearchResults";
	static final String SHOWING_FILTERED_PRACTICE_LIST = "showingFilteredPractices";
	static final String SHOWING_NAME_SEARCH_RESULTS = "showingNameSearchResults";
	static final String NAME_SEARCH_VIEW_ALL_TITLE = "nameSearchViewAllTitle";
	static final String SHOWING_ALL_NAME_SEARCH_RESULTS = "showingAllNameSearchResults";
	static final String SHOWING_ALL_SCHEDULING_RESULTS = "showingAllSchedulingResults";
	static final String DEFAULT_PRACTICE_SUBCATEGORY = "defaultPracticeSubCategory";
	static final String SELECTED_PRACTICE_SUBCATEGORY = "selectedPracticeSubCategory";

	/**
	 * Removed again by requestPracticeList and removeOldFragments, so a pending availability
	 * search cannot deliver after the member has gone back to the practice list.
	 */
	static final String PROVIDER_FUTURE_AVAILABILITY_SEARCH_RESPONDER_TAG = "ProviderFutureAvailaibilitySearchResponderFragment";

	static final String ACCOUNT_INFO_RESPONDER_TAG = "accountInfoResponder";

	public static final String PRACTICE_SEARCH_RESULT_RESPONDER_TAG = "PracticeSearchResultResponderFragment";
	public static final String PROVIDER_SEARCH_RESULT_RESPONDER_TAG = "ProviderSearchResultResponderFragment";
	public static final String CHECK_SPEED_PASS_RESPONDER_TAG = "CheckSpeedPassResponderFragment";
	public static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";

	/**
	 * Boolean extra. When an intent carrying it reaches onNewIntent, only the current practice's
	 * providers are reloaded and the screen is not re-initialised.
	 */
	public static final String REFRESH_PROVIDER_LIST = "refreshProviderList";

	ActionBar actionBar;
	/**
	 * True when the layout has a details container. This decides whether provider info opens in
	 * place or in ShowProviderDetailActivity, and whether placeholder fragments are put in the
	 * details pane.
	 */
	boolean dualPane;

	/**
	 * These flags mirror which list fragment is visible. Several back-press branches and the
	 * timeout runnable read the flags instead of the fragments, so each method that shows or hides
	 * a list must also set its flag.
	 */
	boolean showingProvidersList = false;
	boolean showingPracticesList = false;
	boolean showingDetails = false;
	boolean showingMatchmakerIntro = false;
	boolean showingSearchResults = false;
	boolean showingFilteredPractices = false;
	boolean showingNameSearchResults = false;
	boolean showingAllNameSearchResults = false;
	boolean showingAllSchedulingResults = false;
	/**
	 * The first subcategory of the first category in the latest practice list.
	 * showSubCategoryAvailability falls back to it when no subcategory has been chosen.
	 */
	PracticeSubCategory defaultPracticeSubCategory;
	/**
	 * The current category filter on the practice list; null means no filter is applied.
	 */
	PracticeSubCategory practiceSubCategory;
	/**
	 * Null means the screen is at the practice-list level. Any non-null value is the practice
	 * whose providers are listed or whose provider is being viewed.
	 */
	Practice practice;
	/**
	 * A null provider together with a non-null onDemandSpecialty marks the first-available
	 * matchmaker flow. The speed pass and dependents callbacks use that pairing to choose which
	 * visit intent to build.
	 */
	Provider provider;
	ProviderInfo providerInfo;
	/**
	 * True when the practice is browsed for scheduling rather than immediate visits. It selects
	 * scheduled or searched providers in search results and is passed on to the detail screens.
	 */
	boolean inSchedulingContext = false;
	boolean inMixedContext = false;
	/**
	 * State code used for the last load. onResumeFragments compares it with the current member
	 * state to decide whether to reload.
	 */
	String state;
	String country;
	String languageKey;
	/**
	 * Requested appointment date. It is set from refreshProviderList, from provider info time
	 * slots or from a practice-providers response, and it is reused when a confirmed appointment
	 * triggers a reload.
	 */
	Calendar appointmentDate;
	boolean showAppointmentDateDropdown;
	OnDemandSpecialty onDemandSpecialty;
	// current search term
	private String searchTerm;
	/**
	 * Becomes true once SpeedPassActivity returns the not-speed-pass result, and is passed to
	 * StartVisitActivity. Nothing in this class sets it back to false.
	 */
	private boolean speedPassOffered = false;
	/**
	 * Read once in onCreate. onPracticesUpdated and onPracticeProvidersUpdated use it for the
	 * multi-parent dependents switch, while other methods read the configuration fresh from
	 * MemberAppData.
	 */
	private InstallationConfiguration installationConfig;

	/**
	 * Posts providerListRunnable. It is replaced each time a timeout is armed and is cleared of
	 * callbacks in onPause.
	 */
	Handler timeoutHandler;

	/**
	 * Recorded in onActivityResult and consumed in onPostResume, which resets both to 0 so a later
	 * resume without a result takes no action.
	 */
	private int lastRequestCode, lastResultCode;

	/**
	 * Three states: null leaves the providers tab as it is, true selects the schedule tab and
	 * false selects the available tab. onPracticeProvidersUpdated applies it once and then sets it
	 * back to null.
	 */
	private Boolean startOnSchedulingTab = null;

	/**
	 * Title of the "view all" name search list. It is saved in the instance state so
	 * onResumeFragments can show it again after re-creation.
	 */
	private String viewAllTitle = null;

	// whether the action bar title may be set (false while the menu drawer is open)
	private boolean bOkToSetTitle = true;

	// 10 second timeout for app, will be overriden by the installation
	// configuration
	static final Integer DEFAULT_PROVIDER_TIMEOUT = 10000;

	/**
	 * Chooses between the "all services" and the practice-menu title whenever no subcategory is
	 * selected.
	 */
	private boolean isFilterEnabled = false;
	/**
	 * Filled in lazily by getMyDrawerItem.
	 */
	private AbsSimpleTextMenuDrawerItem myDrawerItem = null;

	/**
	 * Builds the launch intent. The Practice may be null; in that case the activity starts on the
	 * full practice list.
	 */
	public static Intent makeIntent(final Context context, final Practice practice) {
		Intent intent = new Intent(context, ShowPracticeProvidersActivity.class);
		intent.putExtra(PRACTICE, practice);
		return intent;
	}

	/**
	 * On a first start, init resets the lists and starts loading. On re-creation, stale responders
	 * are dropped and the saved flags and selections are restored instead.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "on create called");

		isReauthenticationRequired = true;
		practice = getIntent().getParcelableExtra(PRACTICE);
		MemberAppData memberAppData = MemberAppData.getInstance();
		installationConfig = memberAppData.getInstallationConfiguration();
		state = memberAppData.getStateCode();
		// The state and language are taken as a baseline here, so onResumeFragments can detect a
		// change made elsewhere in the app.
		languageKey = memberAppData.getLanguageKey(true);

		setContentView(R.layout.show_providers);

		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.practice_providers_title);
		actionBar.setSubtitle(R.string.practice_providers_subtitle);

		View providerInfoFrame = findViewById(R.id.details);
		// Only the two-pane layout contains R.id.details, so the presence of that view tells which
		// layout was inflated.
		dualPane = (providerInfoFrame != null);

		if (savedInstanceState == null) {
			// If bundle is null this is going to be the first time the activity is starting
			init();

			// Add the member updates polling responder
			FragmentManager fm = getSupportFragmentManager();
			// The fragment manager re-creates the fragments it saved when the activity is
			// restored, so the polling responder is added only on a first start.
			FragmentTransaction ft = fm.beginTransaction();
			MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
			ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
			ft.commit();
		} else {
			// Bundle is not null, we have to manually clean up old
			// fragments and restore our state.
			LogUtil.d(LOG_TAG, "Cleaning up old fragments");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Clean up old unwanted fragments
			Fragment responder = fm.findFragmentByTag(ShowPracticeProvidersActivity.PROVIDER_INFO_RESPONDER_TAG);
			if (responder != null) {
				ft.remove(responder);
			}
			responder = fm.findFragmentByTag("ExistingDependentResponderFragment");
			if (responder != null) {
				ft.remove(responder);
			}
			// The in-practice search result list is hidden on re-creation.
			responder = fm.findFragmentById(R.id.searchedProviders);
			if (responder != null) {
				ft.hide(responder);
			}
			ft.commit();

			// Restore state to this activity
			restoreInstanceState(savedInstanceState);
		}

	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * A search intent goes to the name search across practices and providers when the practice
	 * list is on screen; otherwise it searches within the current practice's providers. An intent
	 * that is neither a search nor a refresh request replaces the practice and starts over through
	 * init.
	 */
	private void handleIntent(final Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (showingPracticesList) {
				requestSearchResults(query);
			} else {
				refreshProviderList(query, null);
			}
		} else if (intent.getBooleanExtra(REFRESH_PROVIDER_LIST, false)) {
			refreshProviderList(null, null);
		} else {
			practice = intent.getParcelableExtra(PRACTICE);
			init();
		}
	}

	/**
	 * Hides every list, clears the provider list, removes any details fragment and opens the
	 * loading dialog, then loads either all practices or the current practice's providers. The
	 * request methods commit their own transactions before this one is committed at the end.
	 */
	private void init() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		AvailableProvidersScheduleListFragment availableProvidersScheduleListFragment = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		providersFragment.clear();
		ft.hide(practicesFragment);
		showingPracticesList = false;
		ft.hide(providersFragment);
		showingProvidersList = false;
		ft.hide(searchedProvidersListFragment);
		ft.hide(nameSearchResultListFragment);
		ft.hide(availableProvidersScheduleListFragment);
		showingAllSchedulingResults = false;
		Fragment detailsFragment = fm.findFragmentById(R.id.details);
		if (detailsFragment != null) {
			ft.remove(detailsFragment);
		}

		// initialize the drawer layout
		enableMenuDrawer();
		// The dialog is tied to the practices fragment. It is closed by destroyInstance when
		// practices (with more than one result) or providers arrive, or when loading providers
		// fails.
		CustomIndeterminate.initInstance(this, practicesFragment);
		CustomIndeterminate.showDialog();

		// if this activity has a null practice get all practices
		if (practice == null) {
			// The empty-list view stays hidden while the practice list is loading.
			View noPracticesView = findViewById(R.id.practices_empty);
			if (noPracticesView != null) {
				noPracticesView.setVisibility(View.GONE);
			}

			// The state is refreshed before the practice list is requested, so a later
			// onResumeFragments comparison starts from the value used for this load.
			state = MemberAppData.getInstance().getStateCode();
			requestPracticeList();
		} else {
			requestPracticeProvidersList(practice, null);
		}
		ft.commit();
	}

	/**
	 * Get the drawer menu item for this activity.
	 */
	private AbsSimpleTextMenuDrawerItem getMyDrawerItem() {
		// The drawer item is looked up by this activity's class on first use, and the result is
		// kept for later calls.
		if (myDrawerItem == null) {
			myDrawerItem = (AbsSimpleTextMenuDrawerItem) getMenuDrawerItemForActivityClass(getClass());
		}
		return myDrawerItem;
	}

	/**
	 * Stores the navigation flags, the category selections, the provider, the provider info and
	 * the practice. searchTerm, appointmentDate, onDemandSpecialty and the matchmaker-intro flag
	 * are not written here, so they start from their defaults after re-creation.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWING_PRACTICES_LIST, showingPracticesList);
		outState.putBoolean(SHOWING_PROVIDERS_LIST, showingProvidersList);
		outState.putBoolean(SHOWING_SEARCH_RESULTS, showingSearchResults);
		outState.putBoolean(SHOWING_NAME_SEARCH_RESULTS, showingNameSearchResults);
		outState.putBoolean(SHOWING_ALL_NAME_SEARCH_RESULTS, showingAllNameSearchResults);
		outState.putString(NAME_SEARCH_VIEW_ALL_TITLE, viewAllTitle);
		outState.putBoolean(SHOWING_ALL_SCHEDULING_RESULTS, showingAllSchedulingResults);
		outState.putBoolean(SHOWING_FILTERED_PRACTICE_LIST, showingFilteredPractices);
		outState.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);
		outState.putBoolean(IN_MIXED_CONTEXT, inMixedContext);
		outState.putParcelable(DEFAULT_PRACTICE_SUBCATEGORY, defaultPracticeSubCategory);
		outState.putParcelable(SELECTED_PRACTICE_SUBCATEGORY, practiceSubCategory);
		outState.putParcelable(SELECTED_PROVIDER, provider);
		outState.putParcelable(SELECTED_PROVIDER_INFO, providerInfo);
		outState.putBoolean(SHOWING_PROVIDER_DETAILS, showingDetails);
		outState.putParcelable(PRACTICE, practice);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.d(LOG_TAG, "onRestoreInstanceState");
		restoreInstanceState(savedInstanceState);
	}

	/**
	 * Bundle.getBoolean returns false for an absent key and getParcelable returns null, so a
	 * bundle missing any of these keys leaves that field at its default.
	 */
	private void restoreInstanceState(final Bundle savedInstanceState) {
		showingPracticesList = savedInstanceState.getBoolean(SHOWING_PRACTICES_LIST);
		showingProvidersList = savedInstanceState.getBoolean(SHOWING_PROVIDERS_LIST);
		showingSearchResults = savedInstanceState.getBoolean(SHOWING_SEARCH_RESULTS);
		showingNameSearchResults = savedInstanceState.getBoolean(SHOWING_NAME_SEARCH_RESULTS);
		showingAllNameSearchResults = savedInstanceState.getBoolean(SHOWING_ALL_NAME_SEARCH_RESULTS);
		viewAllTitle = savedInstanceState.getString(NAME_SEARCH_VIEW_ALL_TITLE);
		showingAllSchedulingResults = savedInstanceState.getBoolean(SHOWING_ALL_SCHEDULING_RESULTS);
		showingFilteredPractices = savedInstanceState.getBoolean(SHOWING_FILTERED_PRACTICE_LIST);
		inSchedulingContext = savedInstanceState.getBoolean(IN_SCHEDULING_CONTEXT);
		inMixedContext = savedInstanceState.getBoolean(IN_MIXED_CONTEXT);
		provider = savedInstanceState.getParcelable(SELECTED_PROVIDER);
		providerInfo = savedInstanceState.getParcelable(SELECTED_PROVIDER_INFO);
		defaultPracticeSubCategory = savedInstanceState.getParcelable(DEFAULT_PRACTICE_SUBCATEGORY);
		practiceSubCategory = savedInstanceState.getParcelable(SELECTED_PRACTICE_SUBCATEGORY);
		showingDetails = savedInstanceState.getBoolean(SHOWING_PROVIDER_DETAILS);
		practice = savedInstanceState.getParcelable(PRACTICE);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		LogUtil.d(LOG_TAG, "on resume fragments called");
		MemberAppData memberAppData = MemberAppData.getInstance();
		String currentLanguageKey = memberAppData.getLanguageKey(true);
		String currentStateCode = memberAppData.getStateCode();

		// If language key is not null
		boolean languageKeyChanged = false;
		// Null-safe comparison of the stored and current values. For example, a stored "CA" with a
		// current null counts as changed, and null against null counts as unchanged.
		if (currentLanguageKey != null) {
			if (!currentLanguageKey.equals(languageKey)) {
				languageKeyChanged = true;
			} else {
				languageKeyChanged = false;
			}
		} else {
			if (languageKey != null) {
				languageKeyChanged = true;
			} else {
				languageKeyChanged = false;
			}
		}

		// If state code is not null
		boolean stateCodeChanged = false;
		if (currentStateCode != null) {
			if (!currentStateCode.equals(state)) {
				stateCodeChanged = true;
			} else {
				stateCodeChanged = false;
			}
		} else {
			if (state != null) {
				stateCodeChanged = true;
			} else {
				stateCodeChanged = false;
			}
		}

		// reload the practices or providers when the state or language changed
		if (practice == null) {
			if (stateCodeChanged) {
				state = currentStateCode;
				requestPracticeList();
			}
		} else if (stateCodeChanged || languageKeyChanged) {
			state = currentStateCode;
			languageKey = currentLanguageKey;
			refreshProviderList(null, null);
		}

		// Name search screens keep the drawer disabled. The view-all title is shown again from
		// viewAllTitle, which survives re-creation through the saved state.
		if (showingAllNameSearchResults) {
			disableMenuDrawer();
			actionBar.setTitle(viewAllTitle);
		} else if (showingNameSearchResults && !showingProvidersList) {
			disableMenuDrawer();
		}

		supportInvalidateOptionsMenu();
	}

	/**
	 * Starts two searches at once for the same text: a provider search and a practice search, each
	 * under its own tag, replacing any earlier responder with that tag. Each reports back through
	 * its listener callback.
	 */
	public void requestSearchResults(final String searchText) {
		LogUtil.d(LOG_TAG, "Showing Search results");
		searchTerm = searchText;

		MemberAppData memberAppData = MemberAppData.getInstance();
		state = memberAppData.getStateCode();
		country = memberAppData.getCountryCode();
		languageKey = memberAppData.getLanguageKey(true);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldResponder = fm.findFragmentByTag(PROVIDER_SEARCH_RESULT_RESPONDER_TAG);
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		// The language key just refreshed from MemberAppData is passed along with the search text.
		ProviderSearchResultResponderFragment responder = ProviderSearchResultResponderFragment.newInstance(searchText, languageKey);
		ft.add(responder, PROVIDER_SEARCH_RESULT_RESPONDER_TAG);

		oldResponder = fm.findFragmentByTag(PRACTICE_SEARCH_RESULT_RESPONDER_TAG);
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		PracticesResponderFragment pResponder = PracticesResponderFragment.newInstance(searchText);
		ft.add(pResponder, PRACTICE_SEARCH_RESULT_RESPONDER_TAG);
		showingNameSearchResults = true;
		showingAllNameSearchResults = false;

		// need to clear the details fragment also
		showNoDetailsForPractice();

		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ft.hide(practicesFragment);
		ft.commit();
	}

	/**
	 * Goes back from a practice's provider list to the name search results and disables the
	 * drawer. In two-pane mode the title and details pane depend on whether a view-all list or a
	 * provider list was showing.
	 */
	private void showNameSearchResults() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		ft.show(nameSearchResultListFragment);
		ft.hide(providersFragment);

		if (dualPane) {
			if (showingAllNameSearchResults) {
				hideDetailsPane();
			} else if (showingProvidersList) {
				actionBar.setTitle(R.string.practice_providers_subtitle);
			} else {
				showNoDetailsForPractice(true);
				actionBar.setTitle(R.string.search_practice_list_header);
				actionBar.setSubtitle(R.string.practice_providers_subtitle);
			}
		}

		// disable menu drawer, can't go anywhere while searching
		showingProvidersList = false;
		disableMenuDrawer();
		ft.commit();
	}

	/**
	 * Refresh this activity with the specified search text and, optionally, the {@link Calendar} object representing this initial requested
	 * appointment date.
	 * 
	 * @param searchText
	 *            The search text to use, may be null
	 * @param appointmentDate
	 *            The requested appointment date, may be null
	 */
	@Override
	public void refreshProviderList(final String searchText, final Calendar appointmentDate) {
		// Always builds a new practice-providers request for the current practice, with refreshed
		// state, country and language, and removes any details fragment. A null searchText gives
		// the plain provider list, while non-empty text leads onPracticeProvidersUpdated to show
		// search results.
		LogUtil.d(LOG_TAG, "refreshing provider list");
		MemberAppData memberAppData = MemberAppData.getInstance();
		state = memberAppData.getStateCode();
		country = memberAppData.getCountryCode();
		languageKey = memberAppData.getLanguageKey(true);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment detailsFragment = fm.findFragmentById(R.id.details);
		if (detailsFragment != null) {
			ft.remove(detailsFragment);
		}
		String appointmentDateText = null;
		this.appointmentDate = appointmentDate;
		if (appointmentDate != null) {
			// The date is sent as ISO date-time text in the member's time zone. It is also kept in
			// appointmentDate, including when it is null, which clears any previous date.
			appointmentDateText = Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(this));
		}
		Fragment oldResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		PracticeProvidersResponderFragment responder = PracticeProvidersResponderFragment.newInstance(practice, country, state, searchText,
				appointmentDateText, inSchedulingContext);
		ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);
		ft.commit();
		// Replaces the details pane with a placeholder and clears list selections. It commits in a
		// separate transaction after this one.
		showNoDetails();
	}

	/**
	 * If speed pass is enabled, check whether this engagement is speed pass eligible, otherwise call startFirstAvailableMatchMaker.
	 * <p/>
	 * To support on-demand calling {@link #onSpeedPassEligibilityResponse(SpeedPass)} we set instance fields for onDemandSpecialty and provider.
	 * 
	 * @param onDemandSpecialty
	 *            {@link OnDemandSpecialty} member wanted to chat about
	 */
	@Override
	public void startFirstAvailable(final OnDemandSpecialty onDemandSpecialty) {
		// isSpeedPassVisit starts the eligibility check itself when speed pass is enabled. The
		// specialty is then stored and provider is cleared so onSpeedPassEligibilityResponse
		// recognises the first-available flow.
		LogUtil.d(LOG_TAG, "Start FirstAvailable");
		if (!isSpeedPassVisit(onDemandSpecialty)) {
			startFirstAvailableMatchMaker(onDemandSpecialty);
		} else {
			LogUtil.d(LOG_TAG, "This is a speed pass visit through first available work flow");
			provider = null; // make sure this initially null
			this.onDemandSpecialty = onDemandSpecialty;
		}
	}

	/**
	 * Refresh the availability of the current practice sub category for the given date.
	 * 
	 * @param date
	 *            the requested appointment date
	 */
	@Override
	public void refreshSubCategoryAvailability(final Calendar date) {
		// Re-runs the availability search for the current subcategory, or for the default one when
		// none is selected.
		showSubCategoryAvailability(practiceSubCategory, date);
	}

	/**
	 * Proceed with the first available process:
	 * <ul>
	 * <li>Track this selection via our tracking component</li>
	 * <li>Start the matchmaker by checking if a member has any dependents.</li>
	 * </ul>
	 * 
	 * @param onDemandSpecialty
	 *            {@link OnDemandSpecialty} member wanted to chat about
	 */
	private void startFirstAvailableMatchMaker(final OnDemandSpecialty onDemandSpecialty) {
		// Records the first-available event for the current practice, then sets up the matchmaker
		// state pair (null provider, this specialty) that onExistingDependentsRetrieved checks
		// before starting the dependents lookup.
		LogUtil.d(LOG_TAG, "Start FirstAvailableMatchMaker");
		EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
		eventTracker.trackFirstAvailable(practice);
		provider = null; // make sure this initially null
		this.onDemandSpecialty = onDemandSpecialty;
		startMatchmaker();
	}

	/**
	 * Check whether this engagement is speed pass eligible. If so get the response from CheckSpeedPassResponderFragment and move the engagement
	 * over to the activity handling Speed Pass.
	 * 
	 * @param onDemandSpecialty
	 *            {@link OnDemandSpecialty} member wanted to chat about
	 * @return true when speed pass is enabled and the eligibility check was started, otherwise false
	 */
	private boolean isSpeedPassVisit(final OnDemandSpecialty onDemandSpecialty) {
		// check enable speedpass flag from installation config here
		InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
		// Returns true whenever speed pass is enabled in the configuration, whatever the
		// eligibility outcome; eligibility is decided later in onSpeedPassEligibilityResponse.
		// When speed pass is disabled, no request is made and false is returned.
		boolean isSpeedPass = false;
		if (installationConfiguration.isEnableSpeedPass()) {
			isSpeedPass = true;
			LogUtil.d(LOG_TAG, "Check if this engagement is eligible for speedpass");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment responderFragment = fm.findFragmentByTag(CHECK_SPEED_PASS_RESPONDER_TAG);
			if (responderFragment != null) {
				ft.remove(responderFragment);
			}
			// The specialty and its id must be non-null, because the encrypted id is read without
			// a check.
			responderFragment = CheckSpeedPassResponderFragment.newInstance(false, onDemandSpecialty.getId().getEncryptedId());
			ft.add(responderFragment, CHECK_SPEED_PASS_RESPONDER_TAG);
			ft.commit();
		}
		return isSpeedPass;
	}

	@Override
	public Calendar getAppointmentDate() {
		return appointmentDate;
	}

	@Override
	public void trackScheduleTabSelection(final boolean isScheduleTabSelected) {
		// The providers list reports tab changes here, so the next refresh and search use the
		// right context.
		inSchedulingContext = isScheduleTabSelected;
	}

	@Override
	protected void onPause() {
		// A pending details timeout is cancelled while paused. Only a later
		// handleProviderListTimeout call posts it again.
		if (timeoutHandler != null) {
			LogUtil.d(LOG_TAG, "Removing callback from handler");
			timeoutHandler.removeCallbacks(providerListRunnable);
		}
		super.onPause();
	}

	@Override
	public boolean allowSuperOnBackPressed() {
		return false;
	}

	@Override
	public void onBackPressedWithMenuDrawer() {
		LogUtil.d(LOG_TAG, "onBackPressed Called");
		FragmentManager fm = getSupportFragmentManager();

		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		LogUtil.d(LOG_TAG, "is searchedProvidersListFragment visible " + searchedProvidersListFragment.isVisible());

		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		LogUtil.d(LOG_TAG, "is providersFragment visible " + providersFragment.isVisible());

		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		LogUtil.d(LOG_TAG, "is nameSearchResultListFragment visible " + nameSearchResultListFragment.isVisible());

		AvailableProvidersScheduleListFragment availableProvidersScheduleListFragment = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		LogUtil.d(LOG_TAG, "is availableProvidersScheduleListFragment visible " + availableProvidersScheduleListFragment.isVisible());

		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		LogUtil.d(LOG_TAG, "is practicesFragment visible " + practicesFragment.isVisible());

		// The first two checks read the fragments' actual visibility, while the later ones rely on
		// the flags.
		if (searchedProvidersListFragment.isVisible()) {
			if (showingDetails) {
				showNoDetails(true);
			} else {
				// clear the search results and show the provider list for the search practice or the current provider list
				showingSearchResults = false;
				// Reloading with no search text and no date brings back the unfiltered provider
				// list.
				refreshProviderList(null, null);
			}
		} else if (providersFragment.isVisible()) {
			if (showingDetails) {
				showNoDetails(true);
			} else if (showingNameSearchResults) {
				showNameSearchResults();
			} else {
				// always return to the practice list
				if (showingFilteredPractices) {
					showPracticeList();
				} else {
					// reset the category filter
					practiceSubCategory = null;
					showPracticeList();
				}
			}
		} else if (showingAllSchedulingResults) {
			if (showingDetails) {
				showNoDetails(true);
			} else {
				showingAllSchedulingResults = false;
				actionBar.setSubtitle(R.string.practice_providers_subtitle);
				showPracticeList();
			}
		} else if (showingAllNameSearchResults) {
			if (showingDetails) {
				showNoDetailsForPractice();
			} else {
				showingAllNameSearchResults = false;
				// Returns from the view-all list to the mixed practice and provider results.
				nameSearchResultListFragment.showMixedList();
				actionBar.setTitle(R.string.practice_providers_title);
			}
		} else if (showingNameSearchResults) {
			if (showingDetails) {
				showNoDetailsForPractice();
			} else {
				showingNameSearchResults = false;
				// Fully leaves name search by forgetting the term, clearing the search menu and
				// selection, and showing the practice list.
				searchTerm = null;
				nameSearchResultListFragment.clearSearchMenu();
				nameSearchResultListFragment.clearSelection();
				showPracticeList();
			}
		} else if (showingFilteredPractices) {
			showingFilteredPractices = false;
			practiceSubCategory = null;
			showPracticeList();
		} else {
			showLogOut();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		lastRequestCode = requestCode;
		lastResultCode = resultCode;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// This request code is the one ShowProviderDetailActivity is started with in single-pane
		// mode. Name search results disable the drawer again after that activity returns, whatever
		// its result.
		if (lastRequestCode == RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS) {
			// After a confirmed appointment, the list that is showing is reloaded. For example,
			// with the availability list visible, the availability search runs again for
			// appointmentDate; inside a practice, the provider list is refreshed with that date.
			if (lastResultCode == RequestAppointmentActivity.RESULT_CODE_APPOINTMENT_CONFIRMED) {
				if (showingAllSchedulingResults) {
					refreshSubCategoryAvailability(appointmentDate);
				} else if (showingNameSearchResults) {
					requestSearchResults(searchTerm);
				} else {
					refreshProviderList(null, appointmentDate);
				}
			}
			if (showingNameSearchResults) {
				disableMenuDrawer();
			}
		} else if (lastRequestCode == SpeedPassActivity.SPEED_PASS_CODE_START_VISIT
				&& lastResultCode == SpeedPassActivity.RESULT_CODE_NOT_SPEED_PASS) {
			speedPassOffered = true;
			boolean matchmakerFlow = (provider == null && onDemandSpecialty != null);
			if (matchmakerFlow) {
				startFirstAvailableMatchMaker(onDemandSpecialty);
			} else {
				startWithGetStartedFlow();
			}
		}
		lastRequestCode = 0;
		lastResultCode = 0;
	}

	@Override
	public void onPracticesUpdated(final PracticeList practiceList) {
		LogUtil.d(LOG_TAG, "updating practices");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		AvailableProvidersScheduleListFragment availableProvidersScheduleListFragment = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);

		// jump straight to the next level if only 1 practice
		int practiceCount = (practiceList.getPractices() != null ? practiceList.getPractices().size() : 0);
		if (practiceCount == 1) {
			practice = practiceList.getPractices().get(0);
			practicesFragment.updatePractices(practiceList, practiceSubCategory);
			requestPracticeProvidersList(practice, null);
		} else {
			// A pending link-dependent notice is shown only when the installation allows
			// multi-parent dependents.
			if (isNotifyLinkDependent() && installationConfig.isEnableMultiParentDependents()) {
				showNotificationForLinkingDependent();
			}
			practice = null;
			// While the drawer is open, the title goes into the inherited lastTitle instead of the
			// action bar; onMenuDrawerClosed sets bOkToSetTitle back to true.
			if (bOkToSetTitle) {
				if (practiceSubCategory != null) {
					actionBar.setTitle(practiceSubCategory.getName());
				} else {
					actionBar.setTitle(getString(isFilterEnabled ? R.string.all_services : R.string.menu_practice_display));
				}
				actionBar.setSubtitle(R.string.practice_providers_subtitle);
			} else {
				if (practiceSubCategory != null) {
					lastTitle = practiceSubCategory.getName();
				} else {
					lastTitle = getString(isFilterEnabled ? R.string.all_services : R.string.menu_practice_display);
				}
			}
			// Only the first category's first subcategory becomes the default. Empty or null lists
			// leave the previous default in place.
			if (practiceList.getCategories() != null && !practiceList.getCategories().isEmpty()) {
				PracticeCategory practiceCategory = practiceList.getCategories().get(0);
				if (practiceCategory.getSubCategories() != null && !practiceCategory.getSubCategories().isEmpty()) {
					defaultPracticeSubCategory = practiceCategory.getSubCategories().get(0);
				}
			}
			practicesFragment.updatePractices(practiceList, practiceSubCategory);
			// in dual pane, hide the details pane when no list is showing
			if (dualPane && providersFragment.isHidden() && availableProvidersScheduleListFragment.isHidden()
					&& nameSearchResultListFragment.isHidden() && searchedProvidersListFragment.isHidden()) {
				hideDetailsPane();
			}
			CustomIndeterminate.destroyInstance(LOG_TAG);
		}

		ft.hide(providersFragment);
		ft.show(practicesFragment);
		showingProvidersList = false;
		showingPracticesList = true;
		ft.hide(searchedProvidersListFragment);
		ft.hide(nameSearchResultListFragment);
		ft.hide(availableProvidersScheduleListFragment);
		enableMenuDrawer();
		ft.commit();
		invalidateOptionsMenu();
	}

	@Override
	public void onPracticeProvidersUpdated(final PracticeProviders practiceProviders, final String searchText) {
		LogUtil.d(LOG_TAG, "updating providers");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		practice = practiceProviders.getPractice();
		if (isNotifyLinkDependent() && installationConfig.isEnableMultiParentDependents()) {
			showNotificationForLinkingDependent();
		}

		if (bOkToSetTitle) {
			actionBar.setTitle(practice.getName());
		} else {
			lastTitle = practice.getName();
		}

		if (practiceProviders != null) {
			if (practiceProviders.getOnDemandSpecialtiesCount() > 0) {
				// The first on-demand specialty becomes the default for a later first-available
				// start.
				onDemandSpecialty = practiceProviders.getOnDemandSpecialties()[0];
			}
			String appointmentDateText = practiceProviders.getAppointmentDate();
			// A blank date in the response leaves the previous appointmentDate unchanged.
			if (!Utils.isBlank(appointmentDateText)) {
				appointmentDate = Calendar.getInstance();
				appointmentDate.setTime(Utils.parseISODateTime(appointmentDateText));
				appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
			}
		}

		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		practicesFragment.clearCurrentSelection();
		// While the availability list is on screen, only the details are cleared and the lists
		// stay as they are.
		if (showingAllSchedulingResults) {
			// clear the provider details here
			clearProviderDetails();
		} else if (TextUtils.isEmpty(searchText)) {
			providersFragment.updatePracticeProviders(practiceProviders);
			ft.hide(practicesFragment);
			showingPracticesList = false;
			ft.show(providersFragment);
			showingProvidersList = true;
			ft.hide(searchedProvidersListFragment);
			ft.hide(nameSearchResultListFragment);
			showingSearchResults = false;
			enableMenuDrawer();

			// The requested tab is applied once. Resetting it to null stops later refreshes from
			// forcing the tab again.
			if (startOnSchedulingTab != null) {
				if (startOnSchedulingTab) {
					providersFragment.selectScheduleTab();
				} else {
					providersFragment.selectAvailableTab();
				}
				startOnSchedulingTab = null;
			}
		} else {
			Provider[] searchedProviders;
			// Scheduled providers are searched in scheduling context and searched providers
			// otherwise. A null array becomes an empty one, so the list shows no results instead
			// of failing.
			if (inSchedulingContext) {
				searchedProviders = practiceProviders.getScheduledProviders();
			} else {
				searchedProviders = practiceProviders.getSearchedProviders();
			}
			if (searchedProviders == null) {
				searchedProviders = new Provider[0];
			}
			searchedProvidersListFragment.setProviders(searchedProviders, searchText, providersFragment.isScheduleTabSelected());
			ft.hide(practicesFragment);
			ft.hide(providersFragment);
			ft.show(searchedProvidersListFragment);
			ft.hide(nameSearchResultListFragment);
			showingSearchResults = true;
			disableMenuDrawer();
		}
		ft.commit();
		CustomIndeterminate.destroyInstance(LOG_TAG);
	}

	@Override
	public void onPracticeProvidersError() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ft.show(practicesFragment);
		ft.commit();
		CustomIndeterminate.destroyInstance(LOG_TAG);
	}

	/**
	 * Loads the full practice list with no category filter. It also clears the practice-providers
	 * responder's cache and drops any availability search still in progress.
	 */
	public void requestPracticeList() {
		LogUtil.d(LOG_TAG, "show Practice list");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		if (dualPane) {
			hideDetailsPane();
		}
		practiceSubCategory = null;
		PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
		ft.add(responder, PRACTICES_RESPONDER_TAG);
		PracticeProvidersResponderFragment ppresponder = (PracticeProvidersResponderFragment) fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
		if (ppresponder != null) {
			ppresponder.clearCache();
		}
		// remove availability fragment, if present.
		Fragment responderFragment = fm.findFragmentByTag(PROVIDER_FUTURE_AVAILABILITY_SEARCH_RESPONDER_TAG);
		if (responderFragment != null) {
			ft.remove(responderFragment);
		}
		ft.commit();
	}

	/**
	 * Returns to the practice list without a network call, filtering the practices already loaded
	 * by practiceSubCategory and removing the search, availability and provider responders.
	 */
	private void showPracticeList() {
		LogUtil.d(LOG_TAG, "showing practice list");
		showingPracticesList = true;
		showingProvidersList = false;
		practice = null;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		AvailableProvidersScheduleListFragment availableProvidersScheduleListFragment = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		providersFragment.clear();
		practicesFragment.setCurrentSubCategory(practiceSubCategory);
		practicesFragment.filterPractices();

		if (dualPane) {
			hideDetailsPane();
		}

		// remove the responders
		removeOldFragments(fm, ft);
		ft.hide(providersFragment);
		ft.hide(searchedProvidersListFragment);
		ft.hide(nameSearchResultListFragment);
		ft.hide(availableProvidersScheduleListFragment);
		ft.show(practicesFragment);
		ft.commit();

		enableMenuDrawer();
		invalidateOptionsMenu();
	}

	@Override
	public void requestPracticeProvidersList(final Practice practice, final Boolean startOnSchedulingTab) {
		LogUtil.d(LOG_TAG, "show Practice provider list");
		this.practice = practice;
		this.startOnSchedulingTab = startOnSchedulingTab;
		// A practice that does not offer immediate visits is browsed in scheduling context. A null
		// practice gives false.
		inSchedulingContext = (practice != null && !practice.isShowAvailableNow());

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment accountInfoResponder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
		if (accountInfoResponder != null) {
			ft.remove(accountInfoResponder);
		}
		MemberAppData memberAppData = MemberAppData.getInstance();
		String accountKey = memberAppData.getAccountKey();
		GetAccountInfoResponderFragment newAccountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
		ft.add(newAccountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
		ft.commit();
	}

	@Override
	public void onPracticeCategoryFilterUpdated(final PracticeSubCategory subCategory) {
		// set the provider list title to the filter title
		if (subCategory != null) {
			practiceSubCategory = subCategory;
			showingFilteredPractices = true;
			actionBar.setTitle(subCategory.getName());
		} else {
			practiceSubCategory = null;
			showingFilteredPractices = false;
			actionBar.setTitle(getString(isFilterEnabled ? R.string.all_services : R.string.menu_practice_display));
			actionBar.setSubtitle("");
		}
	}

	@Override
	public void setFilterEnabled(final boolean enabled) {
		isFilterEnabled = enabled;
	}

	/**
	 * Display the available providers schedule for a given practice sub category.
	 * 
	 * @param practiceSubCategory
	 *            the {@link PracticeSubCategory} object to use for the current availability search subcategory
	 * @param appointmentDate
	 *            the {@link Calendar} object representing the initial requested appointment date, if this member has selected a day from the
	 *            availability schedule list
	 */
	@Override
	public void showSubCategoryAvailability(final PracticeSubCategory practiceSubCategory, final Calendar appointmentDate) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldResponder = fm.findFragmentByTag(PROVIDER_FUTURE_AVAILABILITY_SEARCH_RESPONDER_TAG);
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		String formattedDate = "";
		if (appointmentDate != null) {
			formattedDate = Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(this));
		}
		ProviderFutureAvailaibilitySearchResponderFragment responder = ProviderFutureAvailaibilitySearchResponderFragment.newInstance(
				(practiceSubCategory != null ? practiceSubCategory : defaultPracticeSubCategory), null, formattedDate);
		ft.add(responder, PROVIDER_FUTURE_AVAILABILITY_SEARCH_RESPONDER_TAG);

		// need to clear the details fragment also
		showNoDetails();

		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ft.hide(practicesFragment);
		ft.commit();
	}

	@Override
	public void requestProviderDetails(final Provider provider, final boolean includeAvailability, final Calendar appointmentDate,
			final boolean showAppointmentDateDropdown) {
		LogUtil.d(LOG_TAG, "Show details for provider=" + provider.getId().getEncryptedId());
		inMixedContext = false;
		requestProviderInfo(provider, includeAvailability, appointmentDate, showAppointmentDateDropdown);
	}

	/**
	 * Fetches provider info, including availability when asked. The result arrives in
	 * onProviderInfoUpdated, which reads the provider, date and dropdown flag stored here.
	 */
	public void requestProviderInfo(final Provider provider, final boolean includeAvailability, final Calendar appointmentDate,
			final boolean showAppointmentDateDropdown) {
		LogUtil.d(LOG_TAG, "Show info for provider=" + provider.getId().getEncryptedId());

		this.provider = provider;
		// Clearing the specialty marks a provider-based flow for the speed pass and dependents
		// callbacks.
		onDemandSpecialty = null;
		this.appointmentDate = appointmentDate;
		this.showAppointmentDateDropdown = showAppointmentDateDropdown;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProviderInfoResponderFragment responder = (ProviderInfoResponderFragment) fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
		if (responder != null) {
			ft.remove(responder);
		}
		responder = ProviderInfoResponderFragment.newInstance(provider, includeAvailability,
				(appointmentDate != null ? Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(this)) : ""), true);
		ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
		// Allowing state loss lets this run even after the activity's state has been saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void requestProviderDetails(final ProviderSearchResult searchedProvider, final boolean includeAvailability, final Calendar appointmentDate,
			final boolean showAppointmentDateDropdown) {
		LogUtil.d(LOG_TAG, "Show details for searched provider=" + searchedProvider.getId().getEncryptedId());
		practice = searchedProvider.getPractice();

		inSchedulingContext = (includeAvailability && practice != null && practice.isShowScheduling());
		inMixedContext = (includeAvailability && practice != null && practice.isShowAvailableNow() && practice.isShowScheduling());
		requestProviderInfo(Utils.convertSearchedProviderToProvider(searchedProvider), includeAvailability, appointmentDate,
				showAppointmentDateDropdown);
	}

	@Override
	public void requestProviderDetails(final ProviderAvailabilitySearchResult searchedProviderAvailability, final boolean includeAvailability,
			final Calendar appointmentDate, final boolean showAppointmentDateDropdown) {
		LogUtil.d(LOG_TAG, "Show details for searched provider availability");
		// get the searched provider
		ProviderSearchResult searchedProvider = searchedProviderAvailability.getProviderSearchResult();
		// grab the practice from the searched provider
		practice = searchedProvider.getPractice();
		// convert the searched provider to a proper provider
		Provider provider = Utils.convertSearchedProviderToProvider(searchedProvider);
		// set the time slots from the search
		provider.setAvailableAppointmentTimeSlots(searchedProviderAvailability.getAvailableAppointmentTimeSlots());
		inSchedulingContext = true;
		inMixedContext = false;
		requestProviderInfo(provider, includeAvailability, appointmentDate, showAppointmentDateDropdown);
	}

	@Override
	public void clearProviderDetails() {
		showNoDetails(false);
	}

	public void showNoDetails() {
		showNoDetails(true);
	}

	/**
	 * In two-pane mode, shows the details pane and fills it with a placeholder. With a practice
	 * selected, the schedule tab with no scheduled providers gets the empty-schedule layout;
	 * without a practice, an availability list with nothing scheduled gets it too; every other
	 * case gets the default provider layout.
	 */
	private void showNoDetails(final boolean clearSelection) {
		LogUtil.d(LOG_TAG, "Show no details");
		showingDetails = false;
		showingMatchmakerIntro = false;
		FragmentManager fm = getSupportFragmentManager();
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedList = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		AvailableProvidersScheduleListFragment scheduleList = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		// Only the providers, in-practice search and availability lists have their selection
		// cleared here.
		if (clearSelection) {
			providersFragment.clearCurrentSelection();
			searchedList.clearSelection();
			scheduleList.clearSelection();
		}
		if (dualPane) {

			// blank out the details and add the correct placeholder
			View detailsDivider = findViewById(R.id.details_divider);
			View detailsPane = findViewById(R.id.details_pane);
			if (detailsDivider != null) {
				detailsDivider.setVisibility(View.VISIBLE);
			}
			if (detailsPane != null) {
				detailsPane.setVisibility(View.VISIBLE);
			}

			Fragment noDetailsFragment;
			int resourceId;
			if (practice != null) {
				if (providersFragment.isScheduleTabSelected() && !providersFragment.hasScheduledProvidersAvailable()) {
					LogUtil.d(LOG_TAG, "showing provider_schedule_list_empty");
					resourceId = R.layout.provider_schedule_list_empty;
				} else {
					LogUtil.d(LOG_TAG, "showing provider default details");
					resourceId = R.layout.provider_default_details;
				}
			} else if (showingAllSchedulingResults && !scheduleList.hasScheduledProvidersAvailable()) {
				LogUtil.d(LOG_TAG, "showing provider schedule list empty");
				resourceId = R.layout.provider_schedule_list_empty;
			} else {
				LogUtil.d(LOG_TAG, "showing provider default details");
				resourceId = R.layout.provider_default_details;
			}
			noDetailsFragment = new DefaultProviderDetailsFragment();
			Bundle noDetailsBundle = new Bundle();
			noDetailsBundle.putInt(DEFAULT_LAYOUT_ID, resourceId);
			noDetailsFragment.setArguments(noDetailsBundle);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.details, noDetailsFragment, "DefaultProviderDetailsFragment");
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void showingAllNameSearchResults(final String title) {
		showingAllNameSearchResults = true;
		viewAllTitle = title;
		actionBar.setTitle(title);
		disableMenuDrawer();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldPracticeProvidersFragment = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
		if (oldPracticeProvidersFragment != null) {
			ft.remove(oldPracticeProvidersFragment);
		}

		ft.commit();
	}

	@Override
	public void clearNameSearchProviderDetails() {
		showNoDetailsForPractice(false);
	}

	public void showNoDetailsForPractice() {
		showNoDetailsForPractice(true);
	}

	/**
	 * Like showNoDetails, but for name search and practice browsing: it clears the practice and
	 * name search selections and uses the fixed practice placeholder layout.
	 */
	private void showNoDetailsForPractice(final boolean clearSelection) {
		LogUtil.d(LOG_TAG, "Show no details");
		showingDetails = false;
		showingMatchmakerIntro = false;
		FragmentManager fm = getSupportFragmentManager();
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		NameSearchResultListFragment searchedList = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		if (clearSelection) {
			practicesFragment.clearCurrentSelection();
			searchedList.clearSelection();
		}
		if (dualPane) {

			// blank out the details and add the correct placeholder
			View detailsDivider = findViewById(R.id.details_divider);
			View detailsPane = findViewById(R.id.details_pane);
			if (detailsDivider != null) {
				detailsDivider.setVisibility(View.VISIBLE);
			}
			if (detailsPane != null) {
				detailsPane.setVisibility(View.VISIBLE);
			}
			Fragment noDetailsFragment = new DefaultPracticeDetailsFragment();
			Bundle noDetailsBundle = new Bundle();
			noDetailsBundle.putInt(DEFAULT_LAYOUT_ID, R.layout.practice_default_details);
			noDetailsFragment.setArguments(noDetailsBundle);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.details, noDetailsFragment, "DefaultPracticeDetailsFragment");
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void startMatchmaker() {
		LogUtil.d(LOG_TAG, "Start matchmaker");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment oldResponder = fm.findFragmentByTag("ExistingDependentResponderFragment");
		if (oldResponder != null) {
			ft.remove(oldResponder);
		}
		MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
		ft.add(responder, "ExistingDependentResponderFragment");
		ft.commit();

	}

	/**
	 * Clears the open details when the timeout fires, using the practice placeholder during name
	 * search and the provider placeholder otherwise.
	 */
	private final Runnable providerListRunnable = new Runnable() {

		@Override
		public void run() {
			LogUtil.d(LOG_TAG, "Provider List Timeout has been reached: Clearing Details");
			if (showingNameSearchResults) {
				showNoDetailsForPractice();
			} else {
				showNoDetails();
			}
		}
	};

	/**
	 * Arms the details timeout only while details are shown. The installation setting is in
	 * seconds: a value of 30 gives 30000 ms, and zero or less falls back to
	 * DEFAULT_PROVIDER_TIMEOUT (10000 ms). The earlier handler's callbacks are removed before it
	 * is replaced.
	 */
	public void handleProviderListTimeout() {
		LogUtil.d(LOG_TAG, "adding provider list timeout handler");

		if (showingDetails) {
			if (timeoutHandler != null) {
				LogUtil.d(LOG_TAG, "Removing callback from handler");
				timeoutHandler.removeCallbacks(providerListRunnable);
			}
			timeoutHandler = new Handler();

			MemberAppData memAppData = MemberAppData.getInstance();
			InstallationConfiguration config = memAppData.getInstallationConfiguration();
			if (config.getProvidersListTimeout() > 0) {
				timeoutHandler.postDelayed(providerListRunnable, config.getProvidersListTimeout() * 1000);
			} else {
				timeoutHandler.postDelayed(providerListRunnable, DEFAULT_PROVIDER_TIMEOUT);
			}
		}
	}

	@Override
	public void onProviderInfoUpdated(final ProviderInfo providerInfo) {

		LogUtil.d(LOG_TAG, "provider info updated");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);

		this.providerInfo = providerInfo;
		String[] appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
		if (appointmentTimeSlots != null && appointmentTimeSlots.length > 0) {
			appointmentDate = Calendar.getInstance();
			appointmentDate.setTime(Utils.parseISODateTime(appointmentTimeSlots[0]));
			appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
		} else if (providerInfo.getRequestedAppointmentDate() != null) {
			appointmentDate = Calendar.getInstance();
			appointmentDate.setTime(Utils.parseISODateTime(providerInfo.getRequestedAppointmentDate()));
			appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
		}
		if (dualPane) {
			showingDetails = true;
			handleProviderListTimeout();
			Fragment details;
			details = ShowProviderDetailActivity.ProviderInfoFragment.newInstance(providersFragment.getSelectedItemPosition(), practice, provider,
					providerInfo, providersFragment.isOtherProvidersAvailable(), inSchedulingContext, appointmentDate, showAppointmentDateDropdown,
					getApplicationContext(), inMixedContext);
			ft.replace(R.id.details, details, "ProviderInfoFragment");
			ft.commitAllowingStateLoss();
		} else {
			Intent intent = ShowProviderDetailActivity.makeIntent(ShowPracticeProvidersActivity.this, practice, provider, providerInfo,
					providersFragment.isOtherProvidersAvailable(), inSchedulingContext, appointmentDate, showAppointmentDateDropdown, inMixedContext);
			startActivityForResult(intent, RequestAppointmentActivity.REQUEST_CODE_APPOINTMENT_STATUS);
			providersFragment.clearCurrentSelection();
		}
	}

	/**
	 * Continues after a provider-based speed pass check fails or is declined. Members whose
	 * account shows a dependents section go through the dependents lookup; all others go straight
	 * to StartVisitActivity.
	 */
	public void startWithGetStartedFlow() {
		LogUtil.d(LOG_TAG, "This engagement is not speed pass eligible, start intake process");
		// check if member has existing dependent, go to get started
		MemberAppData memAppData = MemberAppData.getInstance();
		Member memInfo = memAppData.getMemberInfo();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Intent intent;
		if (memInfo.isShowDependentsSection()) {
			MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
			ft.add(responder, "ExistingDependentResponderFragment");
			ft.commit();

		} else {
			// Direct to the Start Visit activity, passing whether other providers are available.
			ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
			// A missing providers fragment counts as no other providers being available.
			boolean otherProvidersAvailable = providersFragment != null && providersFragment.isOtherProvidersAvailable();
			intent = StartVisitActivity.makeIntent(getApplicationContext(), provider, providerInfo, otherProvidersAvailable, speedPassOffered);
			startActivity(intent);
			// The list details are cleared once the visit screen has been started.
			onTalkNowClicked();
		}
	}

	@Override
	public void onSpeedPassEligibilityResponse(final SpeedPass speedPass) {
		LogUtil.d(LOG_TAG, "On Speed Pass Check response received : Speed Pass eligible");
		boolean matchmakerFlow = (provider == null && onDemandSpecialty != null);
		// check if the speed pass check was successful and go to speed pass activity
		if (speedPass.getSpeedPassEligible()) {
			Intent intent;
			if (matchmakerFlow) {
				intent = SpeedPassActivity.makeIntent(getApplicationContext(), false, speedPass, null, null, onDemandSpecialty, practice);
			} else {
				intent = SpeedPassActivity.makeIntent(getApplicationContext(), false, speedPass, provider, providerInfo, null, practice);
			}
			startActivityForResult(intent, SpeedPassActivity.SPEED_PASS_CODE_START_VISIT);
		} else if (matchmakerFlow) {
			// not speed pass eligible, continue with the first available matchmaker
			startFirstAvailableMatchMaker(onDemandSpecialty);
		} else {
			// not speed pass eligible, proceed to get started workflow
			startWithGetStartedFlow();
		}

	}

	@Override
	public void onExistingDependentsRetrieved(final Dependents dependents) {
		LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
		if (provider != null || onDemandSpecialty != null) {
			FragmentManager fm = getSupportFragmentManager();
			ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
			Intent intent;
			if (provider == null && onDemandSpecialty != null) {
				// it's on-demand
				intent = StartVisitActivity.makeIntent(ShowPracticeProvidersActivity.this, onDemandSpecialty, dependents, true, speedPassOffered);
			} else {
				// Direct to the Start Visit activity, passing whether other providers are available.
				intent = StartVisitActivity.makeIntent(ShowPracticeProvidersActivity.this, provider, providerInfo, dependents,
						providersFragment.isOtherProvidersAvailable(), speedPassOffered);
			}
			// The visit screen is reused if it is already at the top of the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			onTalkNowClicked();
		}
	}

	@Override
	public void onAccountInfoRetrieved(final Member memberInfo) {
		LogUtil.d(LOG_TAG, "account info retrieved");
		MemberAppData memberAppData = MemberAppData.getInstance();
		state = memberAppData.getStateCode();
		country = memberAppData.getCountryCode();

		if (practice != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// Also refresh the provider list with our current state.
			Fragment oldResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
			if (oldResponder != null) {
				ft.remove(oldResponder);
			}
			PracticeProvidersResponderFragment responder = PracticeProvidersResponderFragment.newInstance(practice, country, state);
			ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);

			PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
			ft.hide(practicesFragment);
			// Commits even after the state has been saved, since this callback can arrive at any
			// point in the lifecycle.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onMessageClicked(final Provider provider, final ProviderInfo providerInfo) {
		Intent intent = new Intent(this, NewMessageActivity.class);
		intent.putExtra("provider", provider);
		intent.putExtra("providerInfo", providerInfo);
		intent.putExtra("dualPane", true);
		startActivity(intent);
	}

	@Override
	protected void onMenuDrawerOpened() {
		super.onMenuDrawerOpened();
		bOkToSetTitle = false;
	}

	@Override
	protected void onMenuDrawerClosed() {
		super.onMenuDrawerClosed();
		bOkToSetTitle = true;
	}

	@Override
	public void onTalkNowClicked() {
		showNoDetails();
	}

	/**
	 * Placeholder details fragment whose layout id comes from its arguments. It also keeps the id
	 * in its own saved state so it can inflate the same layout after re-creation.
	 */
	public static class DefaultProviderDetailsFragment extends Fragment {
		private int layoutId;

		@Override
		public void setArguments(final Bundle args) {
			super.setArguments(args);
			// The arguments must contain the layout key; getInt returns 0 when it is absent.
			layoutId = args.getInt(DEFAULT_LAYOUT_ID);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			if (savedInstanceState != null) {
				layoutId = savedInstanceState.getInt(DEFAULT_LAYOUT_ID);
			}
			return inflater.inflate(layoutId, container, false);
		}

		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt(DEFAULT_LAYOUT_ID, layoutId);
		}

	}

	/**
	 * Placeholder for practice details. It always inflates the practice default layout and does
	 * not read its arguments.
	 */
	public static class DefaultPracticeDetailsFragment extends Fragment {
		public static DefaultPracticeDetailsFragment newInstance() {
			return new DefaultPracticeDetailsFragment();
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.practice_default_details, container, false);
		}

	}

	/**
	 * Asks whether another parent has requested dependents to be shared, replacing any earlier
	 * request of the same kind.
	 */
	public void showNotificationForLinkingDependent() {
		LogUtil.d(LOG_TAG, "show Sharing the Dependents list");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment responderFragment = fm.findFragmentByTag(SHARE_DEPENDENT_RESPONDER_TAG);
		if (responderFragment != null) {
			ft.remove(responderFragment);
		}
		responderFragment = ShareDependentResponderFragment.newInstance(true);
		ft.add(responderFragment, SHARE_DEPENDENT_RESPONDER_TAG);
		ft.commit();
	}

	@Override
	public void onUnsharedDependentsReceived(final String requestorId, final String requestorName, final String requestorGender,
			final Dependents dependents, final String notificationId) {
		LogUtil.d(LOG_TAG, "On Dependents list received");
		if (dependents.getExisting().size() > 0) {
			Intent intent = ShareDependentsActivity.makeIntent(this, dualPane, requestorId, requestorName, requestorGender, dependents, notificationId);
			startActivity(intent);
		}
	}

	@Override
	public void onShareDependentsGrantOrDeny() {
		// Nothing to do when the member shares or denies the dependent list.
	}

	/**
	 * Reads the link-dependent notification flag from the shared app data; callers also check the
	 * multi-parent switch.
	 */
	private boolean isNotifyLinkDependent() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		return memberAppData.isNotifyLinkDependent();
	}

	/**
	 * Collapses the details divider and pane. showNoDetails and showNoDetailsForPractice make them
	 * visible again.
	 */
	private void hideDetailsPane() {
		View detailsDivider = findViewById(R.id.details_divider);
		View detailsPane = findViewById(R.id.details_pane);
		if (detailsDivider != null) {
			detailsDivider.setVisibility(View.GONE);
		}
		if (detailsPane != null) {
			detailsPane.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProviderSearchResultResponse(final List<ProviderSearchResult> providerSearchResults, final String searchTerm) {
		LogUtil.d(LOG_TAG, "on Receiving Provider Search Result");
		showingNameSearchResults = true;
		showingAllNameSearchResults = false;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		ft.hide(practicesFragment);
		ft.hide(providersFragment);
		ft.hide(searchedProvidersListFragment);
		supportInvalidateOptionsMenu();
		nameSearchResultListFragment.showSearchedProviders(providerSearchResults, searchTerm);
		ft.show(nameSearchResultListFragment);
		ft.commit();
		// disable menu drawer, can't go anywhere while searching
		disableMenuDrawer();
	}

	@Override
	public void onProviderSearchResultError() {
		LogUtil.e(LOG_TAG, "on Error for Provider Search Result");
	}

	@Override
	public void onPracticeSearchResultResponse(final PracticeList practiceSearchResults, final String searchTerm) {
		LogUtil.d(LOG_TAG, "on Receiving Practice Search Result");
		showingNameSearchResults = true;
		showingAllNameSearchResults = false;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		NameSearchResultListFragment nameSearchResultListFragment = (NameSearchResultListFragment) fm.findFragmentById(R.id.nameSearchResult);
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		ft.hide(practicesFragment);
		ft.hide(providersFragment);
		ft.hide(searchedProvidersListFragment);
		supportInvalidateOptionsMenu();
		nameSearchResultListFragment.showSearchedPractices(practiceSearchResults.getPractices(), searchTerm);
		ft.show(nameSearchResultListFragment);
		ft.commit();
		// disable menu drawer, can't go anywhere while searching
		disableMenuDrawer();
		actionBar.setTitle(R.string.practice_providers_title);
	}

	@Override
	public void onProviderFutureAvailabilitySearchResultResponse(final ProviderFutureAvailabilitySearchResult providerFutureAvailabilitySearchResult,
			final String searchTerm, final String appointmentDateString) {
		LogUtil.d(LOG_TAG, "on Receiving Provider Future Availability Search Result");
		showingAllSchedulingResults = true;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		AvailableProvidersScheduleListFragment availableProvidersScheduleListFragment = (AvailableProvidersScheduleListFragment) fm
				.findFragmentById(R.id.availabilitySearchResult);
		PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
		ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
		SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
		ft.hide(practicesFragment);
		ft.hide(providersFragment);
		ft.hide(searchedProvidersListFragment);
		availableProvidersScheduleListFragment.updateProviderAvailabilitySearchResult(providerFutureAvailabilitySearchResult, appointmentDateString);
		ft.show(availableProvidersScheduleListFragment);
		ft.commit();
		// disable menu drawer, can't go anywhere while searching
		disableMenuDrawer();
		if (practiceSubCategory != null) {
			actionBar.setTitle(practiceSubCategory.getName());
		} else {
			actionBar.setTitle(getString(isFilterEnabled ? R.string.all_services : R.string.menu_practice_display));
		}
		actionBar.setSubtitle(R.string.available_providers_schedule_subtitle);
	}

	@Override
	public void onProviderFutureAvailabilitySearchResultError() {
		LogUtil.e(LOG_TAG, "on Error for Provider Future Availability Search Result");
		if (!showingAllSchedulingResults) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			PracticesFragment practicesFragment = (PracticesFragment) fm.findFragmentById(R.id.practices);
			ft.show(practicesFragment);
			ft.commit();
		}
	}

	/**
	 * Clean up old responder fragments.
	 */
	private void removeOldFragments(final FragmentManager fm, final FragmentTransaction ft) {
		Fragment responderFragment = null;
		final String[] fragmentArray = { PROVIDER_FUTURE_AVAILABILITY_SEARCH_RESPONDER_TAG, PROVIDER_SEARCH_RESULT_RESPONDER_TAG,
				PRACTICE_SEARCH_RESULT_RESPONDER_TAG, PRACTICE_PROVIDERS_RESPONDER_TAG };
		for (String aFragmentArray : fragmentArray) {
			responderFragment = fm.findFragmentByTag(aFragmentArray);
			if (responderFragment != null) {
				ft.remove(responderFragment);
			}
		}
	}
}
