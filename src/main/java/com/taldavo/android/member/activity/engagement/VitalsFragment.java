/*
 * Prefills four number fields from the Vitals in its arguments. When the base step's Continue hook
 * runs, it reads them back into that same Vitals object and passes it, with the
 * share-health-summary choice, to the host's VitalsListener. Arguments, layout inflation and the
 * share choice come from HealthStepFragment helpers.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Vitals;

/**
 * Visit step where the member enters weight, temperature and blood pressure. An empty field
 * leaves that value unset.
 */
public class VitalsFragment extends HealthStepFragment {

    private static final String VITALS = "vitals";

    /**
     * Set in onCreateView; onContinue reads them, so it must run only after the view exists.
     */
    private EditText weightText;
    private EditText temperatureText;
    private EditText systolicText;
    private EditText diastolicText;

    interface VitalsListener {
        void onVitalsContinue(Vitals vitals, Boolean shareHealthSummary);
    }

    public static VitalsFragment newInstance(Vitals vitals, OnDemandSpecialty onDemandSpecialty,
            boolean showHealthSummary, boolean isDependent) {
        VitalsFragment fragment = new VitalsFragment();
        Bundle args = newArguments(onDemandSpecialty, showHealthSummary, isDependent);
        // A missing Vitals becomes a new one, so prefill and onContinue never read a null.
        args.putParcelable(VITALS, vitals != null ? vitals : new Vitals());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.vitals_fragment, R.string.vitals_title);
        weightText = (EditText) view.findViewById(R.id.vitals_weight);
        temperatureText = (EditText) view.findViewById(R.id.vitals_temperature);
        systolicText = (EditText) view.findViewById(R.id.vitals_systolic);
        diastolicText = (EditText) view.findViewById(R.id.vitals_diastolic);
        // After recreation the fields restore the member's own edits, so prefill runs only on
        // first creation.
        if (savedInstanceState == null) {
            Vitals vitals = getArguments().getParcelable(VITALS);
            setText(weightText, vitals.getWeight());
            setText(temperatureText, vitals.getTemperature());
            setText(systolicText, vitals.getSystolic());
            setText(diastolicText, vitals.getDiastolic());
        }
        return view;
    }

    private static void setText(EditText editText, Number value) {
        if (value != null) {
            // Shows the number's own string form, e.g. a Double weight of 70.0 appears as "70.0";
            // a null value leaves the field as inflated.
            editText.setText(String.valueOf(value));
        }
    }

    private static String getText(EditText editText) {
        String text = editText.getText().toString().trim();
        // Trimming first makes a field of only spaces count as empty, so it maps to null and
        // leaves that vital unset.
        return TextUtils.isEmpty(text) ? null : text;
    }

    @Override
    void onContinue() {
        Vitals vitals = getArguments().getParcelable(VITALS);
        String weight = getText(weightText);
        String temperature = getText(temperatureText);
        String systolic = getText(systolicText);
        String diastolic = getText(diastolicText);
        // Weight and temperature parse as decimals, e.g. "98.6" gives 98.6; the two blood pressure
        // values parse as whole numbers.
        vitals.setWeight(weight == null ? null : Double.valueOf(weight));
        vitals.setTemperature(temperature == null ? null : Double.valueOf(temperature));
        vitals.setSystolic(systolic == null ? null : Integer.valueOf(systolic));
        vitals.setDiastolic(diastolic == null ? null : Integer.valueOf(diastolic));
        ((VitalsListener) getActivity()).onVitalsContinue(vitals, getShareHealthSummary());
    }
}
