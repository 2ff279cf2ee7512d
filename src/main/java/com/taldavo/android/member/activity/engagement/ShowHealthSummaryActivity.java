/*
 * Reads a HealthSummaryResponse from the start intent and fills three text views with one name per
 * line. Conditions and allergies appear only where the item is current; every medication appears.
 * An empty list leaves its text view blank, since joining no names gives an empty string.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.MedicalHistoryItem;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the health summary that the visit would share with the provider: current conditions,
 * allergies and medications. The summary comes in the "healthSummaryResponse" extra.
 */
public class ShowHealthSummaryActivity extends BaseApplicationFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_health_summary);

        HealthSummaryResponse healthSummary = getIntent().getParcelableExtra("healthSummaryResponse");
        List<String> medications = new ArrayList<>();
        // Medications do not go through setList's filter, so every one is listed.
        for (Medication medication : healthSummary.getMedications()) {
            medications.add(medication.getName());
        }
        setList(R.id.health_summary_conditions, healthSummary.getConditions());
        setList(R.id.health_summary_allergies, healthSummary.getAllergies());
        ((TextView) findViewById(R.id.health_summary_medications)).setText(TextUtils.join("\n", medications));
    }

    private void setList(int textViewId, List<MedicalHistoryItem> items) {
        List<String> names = new ArrayList<>();
        for (MedicalHistoryItem item : items) {
            // Past items are dropped, e.g. a current Asthma and a past Flu give the single line
            // "Asthma".
            if (item.isCurrent()) {
                names.add(item.getName());
            }
        }
        ((TextView) findViewById(textViewId)).setText(TextUtils.join("\n", names));
    }
}
