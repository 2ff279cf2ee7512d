/*
 * Turns the Medications parcel from its start intent into a plain list of names, built in code
 * without a layout. The first tap on a row returns the matching Medication as the activity result
 * and closes the screen. Callers should start it for a result through makeIntent, since onCreate
 * reads the "medications" extra without a null check.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;

import java.util.List;

/**
 * Lists the medications a search found; the one tapped goes back as RESULT_OK under "medication".
 */
public class MedicationsListActivity extends BaseApplicationFragmentActivity {

    private static final String MEDICATIONS = "medications";
    private static final String MEDICATION = "medication";

    public static Intent makeIntent(Context context, Medications medications) {
        Intent intent = new Intent(context, MedicationsListActivity.class);
        intent.putExtra(MEDICATIONS, medications);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.medications_list_title);

        // The adapter is filled in this list's order, so a tapped row's position is also the index
        // of its Medication.
        final List<Medication> medications = ((Medications) getIntent().getParcelableExtra(MEDICATIONS)).getItems();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Medication medication : medications) {
            adapter.add(medication.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap sets RESULT_OK; leaving with Back gives the caller the default
                // cancelled result with no data.
                Intent data = new Intent();
                data.putExtra(MEDICATION, medications.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }
}
