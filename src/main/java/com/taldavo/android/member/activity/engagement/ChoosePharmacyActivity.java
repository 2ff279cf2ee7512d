/*
 * Runs two stages in one screen. First a search form and result list, then, for a mail-order
 * pharmacy, a shipping-address fragment added to a content container while the search area is
 * hidden. Each search adds a headless responder, and its callback replaces both the list rows and
 * the pharmacy list that taps read from. A plain pick and the address fragment's continue both end
 * in returnPharmacy, which sets the result and finishes.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.pharmacies.ShippingContainer;
import com.taldavo.android.member.fragment.PharmaciesResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.List;

/**
 * Lets the member search a pharmacy by zip code and name and pick one. A mail-order pharmacy then
 * asks where to ship (ShippingAddressFragment). The chosen pharmacy goes back as RESULT_OK under
 * "pharmacy".
 */
public class ChoosePharmacyActivity extends BaseApplicationFragmentActivity
        implements PharmaciesResponderFragment.OnPharmaciesRetrievedListener,
        ShippingAddressFragment.ShippingAddressListener {

    private static final String IGNORE_FORMULARY = "ignoreFormulary";
    private static final String PHARMACY = "pharmacy";

    /**
     * Row i of the adapter is built from pharmacies.get(i), and the click handler relies on that
     * match.
     */
    private ArrayAdapter<String> pharmacyAdapter;
    private List<Pharmacy> pharmacies;

    public static Intent makeIntent(Context context, boolean ignoreFormulary) {
        Intent intent = new Intent(context, ChoosePharmacyActivity.class);
        intent.putExtra(IGNORE_FORMULARY, ignoreFormulary);
        return intent;
    }

    /**
     * Opens directly on the shipping address of the given mail-order pharmacy.
     */
    public static Intent makeIntent(Context context, boolean ignoreFormulary, Pharmacy pharmacy) {
        return makeIntent(context, ignoreFormulary).putExtra(PHARMACY, pharmacy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_pharmacy);

        final EditText zipText = (EditText) findViewById(R.id.choose_pharmacy_zip);
        final EditText nameText = (EditText) findViewById(R.id.choose_pharmacy_name);
        Utils.setInputType(this, zipText);
        // Prefilled from the member's zip code only on a fresh start, so after a recreation the
        // EditText keeps the text it restores itself.
        if (savedInstanceState == null) {
            zipText.setText(MemberAppData.getInstance().getMemberInfo().getZipCode());
        }
        findViewById(R.id.choose_pharmacy_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(ChoosePharmacyActivity.this, v);
                // Both fields are trimmed, so "  12345 " searches for "12345". Each tap adds
                // another responder, and its callback replaces the current results.
                getSupportFragmentManager().beginTransaction()
                        .add(PharmaciesResponderFragment.newInstance(zipText.getText().toString().trim(),
                                nameText.getText().toString().trim(), getIntent().getBooleanExtra(IGNORE_FORMULARY, false)),
                                "PharmaciesResponderFragment")
                        .commit();
            }
        });

        pharmacyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView pharmacyList = (ListView) findViewById(R.id.choose_pharmacy_list);
        // The empty view shows until the first results arrive and whenever a search finds nothing.
        pharmacyList.setEmptyView(findViewById(R.id.choose_pharmacy_empty));
        pharmacyList.setAdapter(pharmacyAdapter);
        pharmacyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after onPharmaciesRetrieved, which sets pharmacies first, so a
                // tapped position always has a pharmacy.
                Pharmacy pharmacy = pharmacies.get(position);
                if (pharmacy.isMailOrder()) {
                    showShippingAddress(pharmacy);
                } else {
                    returnPharmacy(pharmacy);
                }
            }
        });

        Pharmacy mailOrderPharmacy = getIntent().getParcelableExtra(PHARMACY);
        // On a fresh start, a mail-order pharmacy passed in opens its address step at once. After
        // a recreation the address fragment is restored in the container, but view visibility is
        // not saved, so the search area is hidden again here.
        if (savedInstanceState == null && mailOrderPharmacy != null) {
            showShippingAddress(mailOrderPharmacy);
        } else if (getSupportFragmentManager().findFragmentById(R.id.choose_pharmacy_content) != null) {
            findViewById(R.id.choose_pharmacy_search).setVisibility(View.GONE);
        }
    }

    private void showShippingAddress(Pharmacy pharmacy) {
        // The transaction is not put on the back stack, so Back leaves the activity instead of
        // returning to the search.
        findViewById(R.id.choose_pharmacy_search).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.choose_pharmacy_content, ShippingAddressFragment.newInstance(pharmacy))
                .commit();
    }

    private void returnPharmacy(Pharmacy pharmacy) {
        Intent data = new Intent();
        data.putExtra(PHARMACY, pharmacy);
        // A Back press skips this, leaving the result at RESULT_CANCELED.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPharmaciesRetrieved(List<Pharmacy> pharmacies) {
        this.pharmacies = pharmacies;
        // Clearing first makes each search replace the rows instead of appending to them.
        pharmacyAdapter.clear();
        for (Pharmacy pharmacy : pharmacies) {
            // Mail-order rows show only the name; other rows show the name, street, city, state
            // and zip.
            pharmacyAdapter.add(pharmacy.isMailOrder()
                    ? getString(R.string.choose_pharmacy_mail_order_row, pharmacy.getName())
                    : getString(R.string.choose_pharmacy_row, pharmacy.getName(), pharmacy.getAddress1(),
                            pharmacy.getCity(), pharmacy.getState(), pharmacy.getZipCode()));
        }
    }

    // No request of the app stores a shipping address: the one chosen (null for the home address)
    // becomes the signed-in member's, which the visit shows under the mail-order pharmacy.
    @Override
    public void onShippingAddressContinue(Pharmacy pharmacy, ShippingContainer address) {
        MemberAppData appData = MemberAppData.getInstance();
        if (address == null) {
            // All five parts are set to null together, so nothing of an earlier shipping address
            // remains.
            appData.getMemberInfo().setShippingAddress(null, null, null, null, null);
        } else {
            // The state goes through the installation configuration's getState lookup before it is
            // stored.
            appData.getMemberInfo().setShippingAddress(address.getAddress1(), address.getAddress2(), address.getCity(),
                    appData.getInstallationConfiguration().getState(address.getState()), address.getZipCode());
        }
        // Both branches end the same way as picking a pharmacy that is not mail-order.
        returnPharmacy(pharmacy);
    }
}
