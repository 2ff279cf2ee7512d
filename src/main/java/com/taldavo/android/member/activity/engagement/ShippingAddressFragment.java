/*
 * Lets the member ship a prescription either to the home address on file or to an alternate
 * address typed into the form, then hands the pharmacy and the choice to a listener. onCreate
 * reads the member and seeds the alternate-address fields from saved state or from the member's
 * stored alternate address. onCreateView binds the views, and populateViews fills them and adds
 * watchers that copy each edit into the matching field and switch the selection to the alternate
 * option. On Continue, the alternate fields are validated only when home is not checked, and the
 * listener receives a null container when home is chosen.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.pharmacies.ShippingContainer;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen that is shown for users to either select their address on file or provide a temporary address for
 * prescription shipment
 */

public class ShippingAddressFragment extends TrackingFragment {
    protected static final String LOG_TAG = ShippingAddressFragment.class.getName();

    /**
     * Argument key under which newInstance stores the pharmacy; validateAndContinue reads it back
     * to pass to the listener.
     */
    private static final String PHARMACY = "pharmacy";
    private TextView headerView;
    private View homeLayout;
    private View anotherSection;
    private TextView homeAddressView;
    private EditText address1View;
    private EditText address2View;
    private EditText cityView;
    private Spinner stateView;
    private EditText zipView;
    private Button continueButton;
    private CheckableRelativeLayout crlHome;
    private CheckableRelativeLayout crlAnother;
    /**
     * True only when the member's primary address line is non-empty; when false, the home option
     * is hidden and checkChecks leaves both checkmarks alone.
     */
    private boolean bHasHomeAddress = true;
    /**
     * Member's stored preference; populateViews uses it to pick the initially checked option.
     */
    private boolean bUseAlternateAddress = false;

    private Member member;

    /**
     * Spinner rows are allStatesListData: index 0 is a placeholder, index 1 is an empty row, and
     * each state name follows in allStates order, so spinner position = allStates index + 2.
     */
    private List<State> allStates = new ArrayList<State>();
    private List<String> allStatesListData = new ArrayList<String>();

    private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";
    private static final String ADDRESS1 = "ADDRESS1";
    private static final String ADDRESS2 = "ADDRESS2";
    private static final String CITY = "CITY";
    private static final String STATE = "STATE";
    private static final String ZIP = "ZIP";
    /**
     * Working copy of the alternate address, kept current by the text watchers and spinner, saved
     * across recreation, and used to build the ShippingContainer; state holds a state code, not a
     * name.
     */
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private ShippingAddressListener shippingAddressListener;

    public interface ShippingAddressListener {
        void onShippingAddressContinue(Pharmacy pharmacy, ShippingContainer addressContainer);
    }

    /**
     * The pharmacy travels in the fragment arguments so it survives recreation until Continue
     * passes it on.
     */
    public static ShippingAddressFragment newInstance(Pharmacy pharmacy) {
        ShippingAddressFragment fragment = new ShippingAddressFragment();
        Bundle args = new Bundle();
        args.putParcelable(PHARMACY, pharmacy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemberAppData memAppData = MemberAppData.getInstance();
        member = memAppData.getMemberInfo();
        bHasHomeAddress = !TextUtils.isEmpty(member.getAddress1());
        bUseAlternateAddress = member.useAlternateAddress();

        // Saved values win over the member's stored alternate address, so text typed before a
        // rotation is not replaced.
        if (savedInstanceState != null) {
            address1 = savedInstanceState.getString(ADDRESS1);
            address2 = savedInstanceState.getString(ADDRESS2);
            city = savedInstanceState.getString(CITY);
            state = savedInstanceState.getString(STATE);
            zip = savedInstanceState.getString(ZIP);
        } else {
            address1 = member.getAlternateAddress1();
            address2 = member.getAlternateAddress2();
            city = member.getAlternateCity();
            // With no stored alternate state, state stays null and the spinner opens on the
            // placeholder.
            if(member.getAlternateAddressState() != null) {
                state = member.getAlternateAddressState().getCode();
            }
            zip = member.getAlternateZipCode();
        }
    }

    public void setListener(ShippingAddressListener shippingAddressListener) {
        this.shippingAddressListener = shippingAddressListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ADDRESS1, address1);
        outState.putString(ADDRESS2, address2);
        outState.putString(CITY, city);
        outState.putString(STATE, state);
        outState.putString(ZIP, zip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipping_address_fragment, container, false);

        headerView = (TextView) view.findViewById(R.id.shipping_address_header);
        homeLayout = view.findViewById(R.id.shipping_home_address_layout);
        // anotherSection and crlAnother are bound to the same view id, so hiding anotherSection
        // also hides the alternate choice row.
        anotherSection = view.findViewById(R.id.shipping_address_another_section);
        homeAddressView = (TextView) view.findViewById(R.id.shipping_address_home);
        address1View = (EditText) view.findViewById(R.id.shipping_address1);
        address2View = (EditText) view.findViewById(R.id.shipping_address2);
        cityView = (EditText) view.findViewById(R.id.shipping_city);
        stateView = (Spinner) view.findViewById(R.id.shipping_state);
        zipView = (EditText) view.findViewById(R.id.shipping_zip);
        continueButton = (Button) view.findViewById(R.id.shipping_address_continue_btn);
        crlHome = (CheckableRelativeLayout) view.findViewById(R.id.shipping_address_home_section);
        crlAnother = (CheckableRelativeLayout) view.findViewById(R.id.shipping_address_another_section);

        populateViews();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndContinue();
            }
        });


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that implements the listener is registered automatically; otherwise
        // setListener must be called, since validateAndContinue calls the listener without a null
        // check.
        if (context instanceof ShippingAddressListener) {
            setListener((ShippingAddressListener) context);
        }
    }

    private void validateAndContinue() {
        boolean bValid = true;
        ShippingContainer sc = null;
        if (!isHomeChecked()) {
            // The && chain stops at the first failing check, so only that field shows its error or
            // takes focus.
            bValid = validateAddress1() && validateAddress2() && validateCity() && validateState() && validateZip();
            if (bValid) {
                sc = new ShippingContainer(address1, address2, city, state, zip);
            }

        }
        // When home is checked, bValid stays true and sc stays null, so the listener gets a null
        // container to mean "use the address on file".
        if (bValid) {
            Pharmacy pharmacy = getArguments().getParcelable(PHARMACY);
            shippingAddressListener.onShippingAddressContinue(pharmacy, sc);
        }
    }

    /**
     * Fill in all the fields with either existing data and add necessary handlers.
     */
    private void populateViews() {

        // With no home address there is nothing to choose between, so the header changes and both
        // the home block and the alternate choice row are hidden.
        if (!bHasHomeAddress) {
            headerView.setText(R.string.shipping_address_header_nohome);
            homeLayout.setVisibility(View.GONE);
            anotherSection.setVisibility(View.GONE);
        } else {
            StringBuilder homeAddress = new StringBuilder();
            homeAddress.append(member.getAddress1()).append("\n");
            if (!TextUtils.isEmpty(member.getAddress2())) {
                homeAddress.append(member.getAddress2()).append("\n");
            }
            // Builds lines like "Austin TX, 78701" for city Austin, state code TX and zip 78701; a
            // missing state leaves "Austin , 78701".
            homeAddress.append(member.getCity()).append(" ").append(member.getAddressState() != null ? member.getAddressState().getCode() : "").append(", ").append(member.getZipCode());

            homeAddressView.setText(homeAddress);

        }

        // Restored text is set before the watchers are added, so filling the form does not switch
        // the selection to the alternate option.
        if (!TextUtils.isEmpty(address1)) {
            address1View.setText(address1);
        }

        if (!TextUtils.isEmpty(address2)) {
            address2View.setText(address2);
        }

        if (!TextUtils.isEmpty(city)) {
            cityView.setText(city);
        }

        if (!TextUtils.isEmpty(zip)) {
            zipView.setText(zip);
        }

        address1View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the alternate fields means the member is using them, so the
                // alternate option becomes checked.
                checkChecks(false);
                address1 = s.toString().trim();
            }
        });

        address2View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                address2 = s.toString().trim();
            }
        });

        cityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                city = s.toString().trim();
            }
        });

        // Utils.setInputType configures the zip field before its watcher is attached.
        Utils.setInputType(getContext(), zipView);

        zipView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                zip = s.toString().trim();
            }
        });

        // Tapping the address text counts the same as tapping the home row.
        crlHome.setOnClickListener(new CheckClickListener(true));
        homeAddressView.setOnClickListener(new CheckClickListener(true));
        crlAnother.setOnClickListener(new CheckClickListener(false));

        setupStateSpinner();

        // Sets the starting selection only after every listener is in place.
        checkChecks(!bUseAlternateAddress);

    }

    /**
     * Keeps the two options mutually exclusive; does nothing when there is no home address.
     */
    private void checkChecks(boolean bHome) {
        if (bHasHomeAddress) {
            crlHome.setChecked(bHome);
            crlAnother.setChecked(!bHome);
        }
    }

    private boolean isHomeChecked() {
        return crlHome.isChecked();
    }

    private void setupStateSpinner() {

        MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();
        // The state list comes from the installation configuration, and the whole row list is
        // rebuilt on each call.
        allStates = installationConfig.getStates();
        allStatesListData.clear();
        allStatesListData.add(getResources().getString(R.string.tell_us_about_yourself_state_placeholderText));
        allStatesListData.add("");
        int currentStateIndex = -1;
        if (!TextUtils.isEmpty(state)) {
            State currentState = installationConfig.getState(state);
            // A code found at allStates index 3 selects spinner position 5; a code that getState
            // cannot match to the list gives indexOf -1, so the empty row at position 1 is
            // selected.
            currentStateIndex = allStates.indexOf(currentState) + 2;
        }

        // The loop variable shadows the state field, so the field keeps the selected code.
        for (State state : allStates) {
            allStatesListData.add(state.getName());
        }
        stateView.setAdapter(new SpinnerAdapter(getActivity(), allStatesListData));
        if (currentStateIndex > -1) {
            stateView.setSelection(currentStateIndex);
        }

        // The listener consumes every touch (returns true), so the spinner opens only through the
        // performClick below.
        stateView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Hide the keyboard (if it's open)
                    Utils.hideKeyboard(getActivity(), v);
                    // Opening the state picker counts as choosing the alternate address.
                    checkChecks(false);
                    stateView.performClick();
                }
                return true;
            }
        });

        stateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reverses the +2 row offset: position 5 gives allStates index 3, position 1 (the
                // empty row) gives -1 and clears the choice, and position 0 gives -2 and changes
                // nothing. The setSelection(0) reset re-enters here with position 0, so it does
                // not loop.
                int myStateIndex = pos - 2;
                if (myStateIndex > -1) {
                    state = allStates.get(myStateIndex).getCode();
                } else if (myStateIndex == -1) {    // manual reset
                    stateView.setSelection(0);
                    state = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private boolean validateAddress1() {
        boolean valid;
        // Each validator trims the field and writes the result back; setText fires the watcher,
        // which stores the trimmed value again and keeps the alternate option checked.
        address1 = address1View.getText().toString().trim();
        address1View.setText(address1);
        valid = Utils.validateAddress(getActivity(), address1View, R.string.enrollment_validation_address, true);
        if (!valid) {
            address1View.requestFocus();
        }
        return valid;
    }

    /**
     * Differs from validateAddress1 only in the final flag passed to Utils.validateAddress.
     */
    private boolean validateAddress2() {
        boolean valid;
        address2 = address2View.getText().toString().trim();
        address2View.setText(address2);
        valid = Utils.validateAddress(getActivity(), address2View, R.string.enrollment_validation_address, false);
        if (!valid) {
            address2View.requestFocus();
        }
        return valid;
    }

    private boolean validateCity() {
        boolean valid;
        city = cityView.getText().toString().trim();
        cityView.setText(city);
        valid = Utils.validateHasText(getActivity(), cityView, R.string.enrollment_validation_city, 1);
        return valid;
    }

    /**
     * Checks only that a state code was picked from the spinner, showing an alert dialog
     * otherwise, since a spinner has no inline error.
     */
    private boolean validateState() {
        boolean valid = false;

        if (!TextUtils.isEmpty(state)) {
            valid = true;
        }

        if (!valid) {
            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                    STATE_ERROR_DIALOG_TAG, R.string.address_state_alertdialog);
        }
        return valid;
    }

    private boolean validateZip() {
        boolean infoValid = true;
        zip = zipView.getText().toString().trim();
        // Accepts only exactly five characters as typed in the field; any other length, including
        // empty, puts an error on the field and focuses it.
        if (zipView.getText() == null || zipView.getText().toString().length() == 0 || (zipView.getText().toString().length() != 5)) {
            zipView.setError(getString(R.string.credit_card_zipCode_error));
            zipView.requestFocus();
            infoValid = false;

        }
        return infoValid;
    }

    /**
     * Shared click handler that checks home or alternate according to the flag it was built with.
     */
    private class CheckClickListener implements View.OnClickListener {
        private boolean bIsHomeAddress;

        public CheckClickListener(boolean bIsHomeAddress) {
            this.bIsHomeAddress = bIsHomeAddress;
        }

        @Override
        public void onClick(View v) {
            checkChecks(bIsHomeAddress);
        }
    }

    /**
     * Keeps the placeholder row from being chosen and draws it with an empty dropdown layout.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        private final List<String> spinnerData;

        public SpinnerAdapter(Context ctx, List<String> spinnerData) {
            super(ctx, R.layout.form_filter_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        /**
         * Only position 0 is disabled; the empty row at 1 stays selectable so the member can clear
         * the state.
         */
        @Override
        public boolean isEnabled(int position) {
            //This makes the first Item Disabled.
            if (position >= 1) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false whenever any row is disabled, here the placeholder.
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            if (position == 0) {
                view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else {

                view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
                TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }
            return view;
        }
    }
}
