/*
 * Drives a linked pair of country and state spinners and keeps the selected country and state
 * codes for callers. Both spinner lists start with two header rows, a prompt and a blank, ahead of
 * the real entries, so a listener subtracts SPINNER_HEADER_OFFSET from the spinner position to
 * index the plain countries or states list. The constructor builds the country list from the
 * installation configuration. With a single country, it hides the country spinner and shows that
 * country's states at once. Picking a country either fixes the state code when the country has
 * exactly one state, or rebuilds the state spinner through showStateSpinner.
 * setGeoLocationAddress, setStateSelectionIndex and setState preselect entries.
 */
package com.taldavo.android.member.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.states.State;

import java.util.ArrayList;
import java.util.List;

public class CountryStateSpinnerHelper {

	/**
	 * Number of header rows (prompt and blank) before real entries; for example, position 2 maps
	 * to list index 0.
	 */
	private static final int SPINNER_HEADER_OFFSET = 2;
	
	private Activity activity;
	private InstallationConfiguration installationConfig;
	/**
	 * Plain states of the current country, indexed by the state listener; statesListData is the
	 * same list with the two headers in front, and it backs the adapter.
	 */
	private List<State> states = new ArrayList<>();
	private Spinner mStateSpinner;
	/**
	 * Plain countries from the configuration; countryListData adds the two headers and backs the
	 * country adapter.
	 */
	private List<Country> countries = new ArrayList<>();
	private Spinner mCountrySpinner;
	private List<State> statesListData = new ArrayList<>();
	private List<Country> countryListData = new ArrayList<>();
	/**
	 * When set, used to preselect the country by name and the state by code.
	 */
	private Address geoLocationAddress;
	/**
	 * A null code means no valid entry is selected.
	 */
	private String mStateCode = null;
	private String mCountryCode = null;
	/**
	 * Chooses between legal residences and legal address states when the state list is built.
	 */
	private boolean isLegalResidence = false;
	/**
	 * A spinner position that includes the header rows; -1 means unset. When it is 0 or more, it
	 * takes priority over the geolocation match the next time the state spinner is built.
	 */
	private int stateSelectionIndex = -1;
	
	/**
	 * Tell the helper what to handle
	 * @param activity  the hosting activity
	 * @param countrySpinner  the country spinner
	 * @param stateSpinner  the state spinner
	 * @param isLegalResidence  whether the states are legal residences or legal address states
	 */
	public CountryStateSpinnerHelper(Activity activity, Spinner countrySpinner, Spinner stateSpinner, boolean isLegalResidence) {
		this.activity = activity;
		this.isLegalResidence  = isLegalResidence;
		MemberAppData memAppData = MemberAppData.getInstance();
		this.installationConfig = memAppData.getInstallationConfiguration();
	
		// Setup the country spinnner
		mCountrySpinner = countrySpinner;
		// Must follow the assignment of mCountrySpinner, because its prompt is read here, and must
		// come before the adapter is created, since the adapter holds countryListData.
		buildCountryListData();
		mCountrySpinner.setAdapter(new SpinnerCountryAdapter(activity, countryListData));
		mCountrySpinner.setOnItemSelectedListener(getCountrySelectionListener());
		// Hide keyboard when touched
		mCountrySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard
				Utils.hideKeyboard(activity, v);
				// Returning false lets the spinner still handle the touch and open, after the
				// keyboard is hidden.
				return false;
			}});
	
		// Setup the state spinner (may not be visible until country selected)
		mStateSpinner = stateSpinner;
		if (!installationConfig.isMultiCountry()) {   // Only one country -- hide country spinner and show state spinner
		    mCountrySpinner.setVisibility(View.GONE);
		    // Assumes the configuration returns at least one country.
		    mCountryCode = countries.get(0).getCode();
		    showStateSpinner(mCountryCode);
		}
	}

	/**
	 * @return the country selection listener
	 */
	public AdapterView.OnItemSelectedListener getCountrySelectionListener() {
		AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 (prompt) gives -2, position 1 (blank) gives -1, and position 3 gives
				// country index 1.
				int myCountryIndex = pos-SPINNER_HEADER_OFFSET;
				if (myCountryIndex > -1) {  // Valid Country code index
					Country selected = countries.get(myCountryIndex);
					mCountryCode = selected.getCode();
					// Hide the state spinner if only one state or show country state spinner
					if ((selected.getStates() != null) && (selected.getStates().size() == 1)) {
						mStateCode = selected.getStates().get(0).getCode();
						mStateSpinner.setVisibility(View.GONE);
					}
					else {
						mStateCode = null;
						showStateSpinner(mCountryCode);
					}
					
				} else {
				    // Choosing the blank row resets the spinner to the prompt and clears the
				    // country code; the prompt row (-2) changes nothing.
				    if (myCountryIndex == -1) {
				        mCountrySpinner.setSelection(0);
	                    mCountryCode = null;
				    }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// nothing
			}
		};
		return itemSelectedListener;
	}
	
	private void showStateSpinner(String countryCode) {
		// The state list is rebuilt before the new adapter and listener are attached; this runs
		// again on each country change.
		buildStateListData(countryCode);
		mStateSpinner.setVisibility(View.VISIBLE);
		mStateSpinner.setAdapter(new SpinnerStateAdapter(activity, statesListData));
		mStateSpinner.setOnItemSelectedListener(getStateSelectionListener());
		// Hide keyboard when touched
		mStateSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard
				Utils.hideKeyboard(activity, v);
				return false;
			}
		});

		if (stateSelectionIndex >= 0) {
			// An explicit index wins; the geolocation lookup runs only when no index has been set.
			mStateSpinner.setSelection(stateSelectionIndex);
		} else if (geoLocationAddress != null) {
		    int position = 0;
		    // The address admin area is turned into a state code and matched against codes in the
		    // built list; with no match, the spinner keeps its current selection.
		    String stateCode = Utils.getStateCode(geoLocationAddress.getAdminArea());
		    for (State state : statesListData) {
                if (TextUtils.equals(state.getCode(), stateCode)) {
                    mStateSpinner.setSelection(position);
                    break;
                }
                position++;
            }
		}
	}
	
	/**
	 * @return the state selection listener
	 */
	public AdapterView.OnItemSelectedListener getStateSelectionListener() {
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Same header mapping as the country listener, applied to the plain states list.
				int myStateIndex = pos-SPINNER_HEADER_OFFSET;
				if (myStateIndex > -1) {  // Valid state code index
					State selected = states.get(myStateIndex);
					mStateCode = selected.getCode();
				} else {
				    // The blank row resets to the prompt and clears the state code; the prompt row
				    // leaves the state as it is.
				    if (myStateIndex == -1) {
                    mStateSpinner.setSelection(0);
	                mStateCode = null;
				    }
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// nothing to do
			}
		};
		return listener;
	}
	
	public String getCountryCode() { 
		return mCountryCode;
	}
	
	public String getStateCode(){
		return mStateCode;
	}

	/**
	 * Replaces states and refills statesListData in place, so both stay aligned with the two-row
	 * offset.
	 */
	private void buildStateListData(String countryCode) {
		if (isLegalResidence){
			states = this.installationConfig.getLegalResidences(countryCode);
		} else {
			states = this.installationConfig.getLegalAddressStates(countryCode);
		}
		statesListData.clear();
		String stateSpinnerPrompt = (String) mStateSpinner.getPrompt();
		// A null or empty spinner prompt falls back to the string resource.
		if (stateSpinnerPrompt == null || stateSpinnerPrompt.isEmpty()) {
		    stateSpinnerPrompt = activity.getResources().getString(R.string.myLocation_state_title);
		}
		// These two header rows are why SPINNER_HEADER_OFFSET is 2.
		statesListData.add(new State(stateSpinnerPrompt));
		statesListData.add(new State(""));
		statesListData.addAll(states);
	}
	
	/**
	 * Appends without clearing, which is why it is called once, from the constructor.
	 */
	private void buildCountryListData() {
		//get the list of countries
		countries = this.installationConfig.getCountries();
		//copy to the listData list, adding prompt as first item
		String countrySpinnerPrompt = (String) mCountrySpinner.getPrompt();
		if (countrySpinnerPrompt == null || countrySpinnerPrompt.isEmpty()) {
		    countrySpinnerPrompt = activity.getResources().getString(R.string.myLocation_country_title);
		}
		countryListData.add(new Country(countrySpinnerPrompt));
		countryListData.add(new Country(""));
		countryListData.addAll(countries);
	}

	
	public void setGeoLocationAddress(Address geoLocationAddress) {
		this.geoLocationAddress = geoLocationAddress;
		if (this.geoLocationAddress != null) {
		    int position = 0;
		    String geoCountryName = geoLocationAddress.getCountryName();
		    // Compares names across countryListData, headers included, so the matched position can
		    // be passed to setSelection as is; then it matches the state against the state list as
		    // it is currently built.
		    for (Country country : countryListData) {
		        if (country.getName().equals(geoCountryName)) {
                    mCountrySpinner.setSelection(position);
		            break;
		        }
		        position++;
		    }
		    setState(Utils.getStateCode(geoLocationAddress.getAdminArea()));
		}
	}

	public void setStateSelectionIndex(int stateSelectionIndex) {
		// Only stored; showStateSpinner reads it when the state spinner is next built.
		this.stateSelectionIndex = stateSelectionIndex;
	}
	
    /**
     * Linear search by code through statesListData, headers included; with no match, the selection
     * stays as it is.
     */
    public void setState(String newStateCode) {
        int position = 0;
        for (State state : statesListData) {
            if (TextUtils.equals(state.getCode(), newStateCode)) {
                mStateSpinner.setSelection(position);
                break;
            }
            position++;
        }
    }

    /**
	 * Custom Country adapter.
	 */
	public static class SpinnerCountryAdapter extends ArrayAdapter<Country> {

		/**
		 * The same list instance passed in, so adapter positions match countryListData.
		 */
		private final List<Country> spinnerData;

		public SpinnerCountryAdapter(Context context, List<Country> spinnerData) {
			super(context, R.layout.form_filter_spinner, spinnerData);
			this.spinnerData = spinnerData;
		}

		@Override
		public boolean isEnabled(int position) {
			// Position 0 (prompt) cannot be picked; the blank row at 1 can, and the listener
			// treats it as a reset.
			return position >= 1;
		}

		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			// A new row is inflated on every call, so the closed spinner shows whatever entry is
			// selected, including the prompt.
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
			TextView spinnerLine = (TextView)view.findViewById(android.R.id.text1);
			spinnerLine.setText(spinnerData.get(position).getName());
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			// The prompt row is drawn with the empty row layout inside the open dropdown.
			if (position == 0) {
				view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
			} else {
				view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
				TextView spinnerLine = (TextView)view.findViewById(android.R.id.text1);
				spinnerLine.setText(spinnerData.get(position).getName());
			}
			return view;
		}
	}

	/**
	 * State adapter
	 *
	 */
	private static class SpinnerStateAdapter extends ArrayAdapter<State> {

		/**
		 * Mirrors the country adapter for states: the prompt is disabled and drawn empty in the
		 * dropdown, and the blank row is enabled.
		 */
		private final List<State> spinnerData;

		public SpinnerStateAdapter(Context context, List<State> spinnerData) {
			super(context, R.layout.form_filter_spinner, spinnerData);
			this.spinnerData = spinnerData;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= 1;
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
			TextView spinnerLine = (TextView)view.findViewById(android.R.id.text1);
			spinnerLine.setText(spinnerData.get(position).getName());
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			if (position == 0) {
				view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
			} else {
				view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
				TextView spinnerLine = (TextView)view.findViewById(android.R.id.text1);
				spinnerLine.setText(spinnerData.get(position).getName());
			}
			return view;
		}
	}

}
