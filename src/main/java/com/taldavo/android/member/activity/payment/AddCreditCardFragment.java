/*
 * Shows a payment form and, once every field passes its checks, passes the values to the host
 * activity through CreditCardListener. onCreateView inflates the layout and keeps the root view
 * and field references; onActivityCreated then fills the month and year spinners, attaches
 * focus-loss validators to the card number, security code and zip fields, and builds the
 * country/state spinner helper, so both must run before any validation. The card list from the
 * fragment arguments is used to match an entered number to a card type, which in turn decides the
 * required security code length. Pressing Continue runs validateCreditCard, which either calls the
 * listener or moves focus or shows a dialog for the first failing field.
 */
package com.taldavo.android.member.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.engagement.SecurityCodesActivity;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.util.CountryStateSpinnerHelper;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomSpinnerAdapter;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddCreditCardFragment extends TrackingFragment {

    /**
     * Root of the inflated layout; every findViewById in the validators goes through it, so they
     * work only after onCreateView has run.
     */
    private View v;
    /**
     * Accepted card types, taken from the arguments in onCreate and used to match a typed number
     * to a card.
     */
    ArrayList<CreditCard> creditCards;
    private TextView ccNumberTextView;
    private EditText ccNameEditText;
    private TextView ccZipTextView;
    private EditText ccSecCodeEditText;
    private EditText address1EditText;
    private EditText address2EditText;
    private EditText cityEditText;
    private Button btnContinue;
    /**
     * Created in generateCCCountryStateSpinner during onActivityCreated; stateValid, countryValid
     * and the listener call read the selected codes from it.
     */
    protected CountryStateSpinnerHelper countryStateSpinnerHelper;

    /**
     * Shared by both the state and the country error dialogs.
     */
    private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";
    /**
     * Must match the key used in newInstance and read in onCreate.
     */
    private static final String CREDIT_CARD = "creditCard";
    private static final String INVALID_EXP_DIALOG_TAG = "invalidExpirationDateDialog";

    public static AddCreditCardFragment newInstance(
            ArrayList<CreditCard> creditCards) {
        AddCreditCardFragment fragment = new AddCreditCardFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(CREDIT_CARD, creditCards);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set by newInstance, so this relies on the fragment being created through
        // that factory.
        creditCards = getArguments().getParcelableArrayList(CREDIT_CARD);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Generate all data for spinners
        generateCreditCardSection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.add_creditcard_fragment,
                container, false);

        ccNameEditText = (EditText) v.findViewById(R.id.nameOnCreditCard);
        ccNumberTextView = (TextView) v.findViewById(R.id.creditCardNumber);
        ccZipTextView = (TextView) v.findViewById(R.id.ccZipCode);
        ccSecCodeEditText = (EditText) v.findViewById(R.id.ccSecCode);
        address1EditText = (EditText) v.findViewById(R.id.ccAddress1);
        address2EditText = (EditText) v.findViewById(R.id.ccAddress2);
        cityEditText = (EditText) v.findViewById(R.id.ccCity);
        btnContinue = (Button) v.findViewById(R.id.btnContinue);

        ImageView imgSecCodeInfo = (ImageView) v.findViewById(R.id.paymentInfo_secCode_img);
        imgSecCodeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecCodeInfo();
            }

        });

        // All validation and the hand-off to the host activity start from this button.
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCreditCard();
            }
        });

        Utils.setInputType(getContext(), ccZipTextView);

        return v;
    }

    private void showSecCodeInfo() {
        Intent intent = new Intent(getActivity(), SecurityCodesActivity.class);
        startActivity(intent);
    }

    private void validateCreditCard() {
        // The && chain stops at the first check that fails, so the checks after it do not run and
        // do not set their error markers. ccExpValid comes last, so its dialog appears only when
        // every other field passes. Several of these checks also trim and rewrite the field text
        // as a side effect.
        final boolean infoValid = ccNameValid() && ccNumValid()
                && address1Valid() && address2Valid() && cityValid()
                && stateValid() && countryValid() && ccZipCodeValid()
                && ccSecCodeValid(ccSecCodeEditText) && ccExpValid();
        if (infoValid) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction();


            // Looked up again from the current text; the result matches the type that ccNumValid
            // just accepted.
            CreditCard creditCardType = EngagementUtils.getCreditCardByNumber(creditCards,
                    ccNumberTextView.getText().toString());
            String creditCardNumber = ccNumberTextView.getText().toString();

            // The prompt is the first entry of the spinner, so we need to compensate
            final Spinner ccMonthSpinner = (Spinner) v
                    .findViewById(R.id.ccMonthSpinner);
            final int expMonthPos = ccMonthSpinner.getSelectedItemPosition();
            // Position 0 is the prompt, so choosing March (position 3) gives expMonth 2.
            int expMonth = expMonthPos - 1;
            final Spinner ccYearSpinner = (Spinner) v
                    .findViewById(R.id.ccYearSpinner);
            // The year is passed on as display text, such as the current year; ccExpValid has
            // already checked that it parses as an integer.
            String expYear = (String) ccYearSpinner.getSelectedItem();

            String creditCardZip = ccZipTextView.getText().toString();
            String cvvCode = ccSecCodeEditText.getText().toString().trim();
            String creditCardName = ccNameEditText.getText().toString();
            String address1 = address1EditText.getText().toString();
            String address2 = address2EditText.getText().toString();
            String city = cityEditText.getText().toString();

            // Each validator sets an error marker on its view when it fails, and the card number
            // and security code checks also clear theirs when they pass. The listener is called
            // only when none of these three views still carries an error.
            if (ccNumberTextView.getError() != null
                    || ccZipTextView.getError() != null
                    || ccSecCodeEditText.getError() != null) {
                // nothing we can do because errors are already shown in UI
            } else {
                // Null when the fragment is detached or the host activity does not implement
                // CreditCardListener.
                CreditCardListener listener = getActivityListener();
                listener.sendUpdatedBillingRequest(creditCardType,
                        creditCardName, creditCardNumber, cvvCode, address1,
                        address2, city, creditCardZip,
                        countryStateSpinnerHelper.getStateCode(),
                        countryStateSpinnerHelper.getCountryCode(), expYear,
                        expMonth);
            }
        } else {
            // The checks run again only to pick the field to report, in a different order from the
            // chain above: zip and security code come before state and country. The state and
            // country checks show dialogs instead of moving focus because those fields are
            // spinners. An expiry failure has no branch here because ccExpValid already showed its
            // dialog when the chain reached it.
            if (!ccNameValid()) {
                ccNameEditText.requestFocus();
            } else if (!ccNumValid()) {
                ccNumberTextView.requestFocus();
            } else if (!address1Valid()) {
                address1EditText.requestFocus();
            } else if (!address2Valid()) {
                address2EditText.requestFocus();
            } else if (!cityValid()) {
                cityEditText.requestFocus();
            } else if (!ccZipCodeValid()) {
                ccZipTextView.requestFocus();
            } else if (!ccSecCodeValid(ccSecCodeEditText)) {
                ccSecCodeEditText.requestFocus();
            } else if (!stateValid()) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG,
                        R.string.address_state_alertdialog);
            } else if (!countryValid()) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG,
                        R.string.address_country_alertdialog);
            }
        }
    }

    /**
     * Validates that credit card number correctly matches credit card type
     */
    private boolean ccNumValid() {
        // Looked up by the same id as ccNumberTextView and cast to EditText so setError can be
        // used.
        EditText ccNumberEditText = (EditText) v
                .findViewById(R.id.creditCardNumber);
        boolean infoValid = true;

        // An empty field counts as invalid and is marked with the same error as an unknown number.
        if (ccNumberEditText.getText() != null
                && ccNumberEditText.getText().toString().length() != 0) {
            CreditCard cc = EngagementUtils.getCreditCardByNumber(creditCards,
                    ccNumberEditText.getText().toString());
            // A number is valid only if EngagementUtils matches it to one of the cards in
            // creditCards.
            infoValid = (cc != null);

            if (!infoValid) {
                ccNumberEditText.setError(getString(R.string.credit_card_number_error));
            } else {
                // Clearing the marker here lets validateCreditCard's getError check pass once the
                // number is corrected.
                ccNumberEditText.setError(null);
            }
        } else {
            // no value to check yet
            ccNumberEditText.setError(getString(R.string.credit_card_number_error));
            infoValid = false;
        }

        return infoValid;
    }

    private boolean ccNameValid() {
        final EditText et = (EditText) v.findViewById(R.id.nameOnCreditCard);
        String trimmed = et.getText().toString().trim();
        // The trimmed text is written back, so the value later sent to the listener has no leading
        // or trailing spaces.
        et.setText(trimmed);
        // Utils decides validity and shows the given message on the field.
        return Utils.validateNameOnCreditCard(getActivity(), et,
                R.string.cc_validation_name);
    }

    private boolean address1Valid() {
        final EditText et = (EditText) v.findViewById(R.id.ccAddress1);
        String trimmed = et.getText().toString().trim();
        et.setText(trimmed);
        return Utils.validateAddress(getActivity(), et,
                R.string.enrollment_validation_address, true);
    }

    private boolean address2Valid() {
        final EditText et = (EditText) v.findViewById(R.id.ccAddress2);
        String trimmed = et.getText().toString().trim();
        et.setText(trimmed);
        // The same as address1Valid except for the final flag passed to Utils.validateAddress.
        return Utils.validateAddress(getActivity(), et,
                R.string.enrollment_validation_address, false);
    }

    private boolean cityValid() {
        final EditText et = (EditText) v.findViewById(R.id.ccCity);
        String trimmed = et.getText().toString().trim();
        et.setText(trimmed);
        return Utils.validateHasText(getActivity(), et,
                R.string.enrollment_validation_city,
                1);
    }

    /**
     * A state counts as chosen when the helper returns a non-empty code; null and "" both fail.
     */
    private boolean stateValid() {
        boolean state = false;
        final String code = countryStateSpinnerHelper.getStateCode();
        if (!TextUtils.isEmpty(code)) {
            state = true;
        }
        return state;
    }

    /**
     * A country counts as chosen when the helper returns a non-empty code; null and "" both fail.
     */
    private boolean countryValid() {
        boolean country = false;
        final String code = countryStateSpinnerHelper.getCountryCode();
        if (!TextUtils.isEmpty(code)) {
            country = true;
        }
        return country;
    }

    private boolean ccZipCodeValid() {
        boolean infoValid = true;
        EditText ccZipCodeEditText = (EditText) v.findViewById(R.id.ccZipCode);
        // Only the length is checked, and it must be exactly 5 characters: "1234" fails, "12345"
        // passes. The error is set only on failure.
        if (ccZipCodeEditText.getText() == null
                || ccZipCodeEditText.getText().toString().length() == 0
                || ccZipCodeEditText.getText().toString().length() != 5) {
            infoValid = false;
            ccZipCodeEditText
                    .setError(getString(R.string.credit_card_zipCode_error));
        }
        return infoValid;
    }

    private boolean ccSecCodeValid(final EditText cvvCode) {
        boolean infoValid = false;

        EditText ccNumberEditText = (EditText) v
                .findViewById(R.id.creditCardNumber);
        final String cvvCodeString = cvvCode.getText().toString().trim();

        // reset error
        cvvCode.setError(null);

        CreditCard ccType = null;

        // An empty number also puts an error on the number field, and ccType stays null, so the
        // generic security code error below is shown.
        if (ccNumberEditText.getText() == null
                || ccNumberEditText.getText().toString().length() == 0) {
            ccNumberEditText.setError(getString(R.string.credit_card_number_error));
        } else {
            ccType = EngagementUtils.getCreditCardByNumber(creditCards,
                    ccNumberEditText.getText().toString());
        }

        if (ccType != null) {
            int cvvLength = ccType.getCvvLength();
            String errorMessage = null;
            // For example, a card type with a cvv length of 4 and input "123" gives 3 != 4, so the
            // message is formatted with the type's name and 4, using the app's supported locale.
            if (cvvCodeString.length() != cvvLength) {
                final Locale locale = Utils.getSupportedLocale(getContext());
                errorMessage = String.format(locale, getString(R.string.credit_card_secCode_type_error),
                        ccType.getName(), cvvLength);
                cvvCode.setError(errorMessage);
            } else {
                infoValid = true;
            }
        } else {
            cvvCode.setError(getString(R.string.credit_card_secCode_error));
        }

        return infoValid;
    }

    private boolean ccExpValid() {
        final Spinner ccMonthSpinner = (Spinner) v
                .findViewById(R.id.ccMonthSpinner);
        // Position 0 is the month prompt, so it is rejected below.
        final int expMonth = ccMonthSpinner.getSelectedItemPosition();
        final Spinner ccYearSpinner = (Spinner) v
                .findViewById(R.id.ccYearSpinner);
        final String expYear = (String) ccYearSpinner.getSelectedItem();
        boolean infoValid = false;

        // Passes when a real month is chosen and the year text parses as an integer; whether the
        // date lies in the past is not checked here.
        if (isNumeric(expYear) && (expMonth != 0)) {
            infoValid = true;
        } else {
            // The dialog is shown from here, which is why validateCreditCard's focus branch has no
            // expiry case.
            showInvalidExpirationDateAlertDialog();
        }

        return infoValid;
    }

    private void generateCCCountryStateSpinner() {
        final Spinner ccCountrySpinner = (Spinner) v.findViewById(R.id.ccCountryFilter);
        final Spinner ccStateSpinner = (Spinner) v.findViewById(R.id.ccStateFilter);
        countryStateSpinnerHelper = new CountryStateSpinnerHelper(getActivity(), ccCountrySpinner,
                ccStateSpinner, false);
    }

    /**
     * Catching Exception also covers a null item, since Integer.parseInt(null) throws
     * NumberFormatException.
     */
    private boolean isNumeric(String s) {
        boolean valid = false;
        try {
            Integer.parseInt(s);
            valid = true;
        } catch (Exception e) {
            // do nothing
        }
        return valid;
    }

    private void showInvalidExpirationDateAlertDialog() {
        CustomAlertDialogFragment.showSimpleDialog(getActivity(), INVALID_EXP_DIALOG_TAG,
                R.string.credit_card_expDate_info);
    }

    /**
     * Called from onActivityCreated, after onCreateView has set v; the country/state helper is
     * built last, and the validators need it in place.
     */
    private void generateCreditCardSection() {
        generateCCMonthSpinner();
        generateCCYearSpinner();
        handleCCNumberValidation();
        handleSecurityCodeValidation();
        handleZipCodeValidation();
        generateCCCountryStateSpinner();
    }

    private void generateCCMonthSpinner() {
        final DateFormatSymbols dfs = new DateFormatSymbols(Utils.getSupportedLocale(getContext()));
        // For the Gregorian calendar getMonths returns 13 entries, the last one empty, so only the
        // first 12 are added.
        final String[] months = dfs.getMonths();

        CustomSpinnerAdapter monthArrayAdapter = new CustomSpinnerAdapter(
                getActivity());

        // The prompt takes position 0, so January is at position 1 and each month's position
        // equals its calendar number.
        monthArrayAdapter.addItem(getResources().getString(
                R.string.credit_card_spinner_month_prompt));

        for (int i = 0; i < 12; i++) {
            monthArrayAdapter.addItem(months[i]);
        }

        final Spinner ccMonthSpinner = (Spinner) v
                .findViewById(R.id.ccMonthSpinner);
        ccMonthSpinner.setAdapter(monthArrayAdapter);
        ccMonthSpinner.setSelection(0);
        // Consuming the touch hides the soft keyboard first and then opens the dropdown through
        // performClick.
        ccMonthSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(getActivity(), v);
                ccMonthSpinner.performClick();
                return true;
            }
        });
    }

    private void generateCCYearSpinner() {
        final Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Utils.getSupportedLocale(getContext()));
        final CustomSpinnerAdapter yearArrayAdapter = new CustomSpinnerAdapter(
                getActivity());

        yearArrayAdapter.addItem(getResources().getString(
                R.string.credit_card_spinner_year_prompt));

        // Twenty years starting with the current one: if the current year is Y, the items are Y
        // through Y+19, after the prompt at position 0.
        for (int i = 0; i < 20; i++) {
            yearArrayAdapter.addItem(sdf.format(date.getTime()));
            date.add(Calendar.YEAR, 1);
        }

        final Spinner ccYearSpinner = (Spinner) v
                .findViewById(R.id.ccYearSpinner);
        ccYearSpinner.setAdapter(yearArrayAdapter);
        ccYearSpinner.setSelection(0);
        ccYearSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(getActivity(), v);
                ccYearSpinner.performClick();
                return true;
            }
        });
    }

    private void handleCCNumberValidation() {
        EditText ccNumberEditText = (EditText) v
                .findViewById(R.id.creditCardNumber);
        // Validates as soon as the field loses focus, so the error marker appears before Continue
        // is pressed.
        ccNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ccNumValid();
                }
            }
        });
    }

    private void handleSecurityCodeValidation() {
        final EditText ccSecCodeEditText = (EditText) v
                .findViewById(R.id.ccSecCode);
        ccSecCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Checked again on focus loss, using whatever card type the number field
                    // currently matches.
                    ccSecCodeValid(ccSecCodeEditText);
                }
            }
        });
    }

    private void handleZipCodeValidation() {
        EditText ccZipCodeEditText = (EditText) v.findViewById(R.id.ccZipCode);
        // Validates on focus loss; because ccZipCodeValid never clears its marker, an earlier
        // error remains until the field is reset elsewhere.
        ccZipCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ccZipCodeValid();
                }
            }
        });
    }

    /**
     * Implemented by the host activity. expMonth is zero-based, expYear is the spinner's text, and
     * the state and country codes come from the spinner helper.
     */
    public interface CreditCardListener {
        void sendUpdatedBillingRequest(CreditCard creditCardType,
                                       String creditCardName, String creditCardNumber, String cvvCode,
                                       String address1, String address2, String city, String creditCardZip,
                                       String stateCode, String countryCode, String expYear, int expMonth);
    }

    /**
     * Returns null when the fragment has no activity or the activity does not implement
     * CreditCardListener.
     */
    private CreditCardListener getActivityListener() {
        FragmentActivity activity = getActivity();
        CreditCardListener listener = null;
        if (activity != null && activity instanceof CreditCardListener) {
            listener = (CreditCardListener) activity;
        }
        return listener;
    }

}
