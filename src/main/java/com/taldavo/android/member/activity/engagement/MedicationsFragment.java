/*
 * Shows the medications from its arguments as ticked checkboxes, kept in step with the medications
 * list. Unticking drops a medication from both the list and the view, and the search button adds a
 * MedicationsResponderFragment for the query. The pick from the search results comes back through
 * addMedication, which adds to both. Continue hands the current list and the share choice to the
 * host, which must implement MedicationsListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Visit step listing the medications the member takes. Unticking one removes it; a search adds
 * one: the host shows what the search found and hands the pick back through addMedication.
 */
public class MedicationsFragment extends HealthStepFragment {

    /**
     * The list under this key is the one read and changed in onCreateView.
     */
    private static final String MEDICATIONS = "medications";

    private ArrayList<Medication> medications;
    private LinearLayout medicationsList;

    interface MedicationsListener {
        void onMedicationsContinue(ArrayList<Medication> medicationList, Boolean shareHealthSummary);
    }

    public static MedicationsFragment newInstance(List<Medication> medications, OnDemandSpecialty onDemandSpecialty,
            boolean showHealthSummary, boolean isDependent) {
        MedicationsFragment fragment = new MedicationsFragment();
        Bundle args = newArguments(onDemandSpecialty, showHealthSummary, isDependent);
        // The caller's list is copied, so later edits here never reach it, and a null list becomes
        // an empty one.
        args.putParcelableArrayList(MEDICATIONS,
                medications != null ? new ArrayList<>(medications) : new ArrayList<Medication>());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.medications_fragment, R.string.medications_title);
        // The list lives in the arguments, so changes to it survive recreation.
        medications = getArguments().getParcelableArrayList(MEDICATIONS);
        // medications and medicationsList are set only here; addMedicationRow and addMedication
        // need both.
        medicationsList = (LinearLayout) view.findViewById(R.id.medications_list);
        for (Medication medication : medications) {
            addMedicationRow(medication);
        }

        final EditText searchText = (EditText) view.findViewById(R.id.medications_search_text);
        view.findViewById(R.id.medications_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchText.getText().toString().trim();
                // A blank query is ignored, so no request is sent.
                if (!TextUtils.isEmpty(text)) {
                    // The responder only receives the query; the results reach this fragment when
                    // the host calls addMedication.
                    getFragmentManager().beginTransaction()
                            .add(MedicationsResponderFragment.newInstance(text), "MedicationsResponderFragment")
                            .commit();
                }
            }
        });
        return view;
    }

    private void addMedicationRow(final Medication medication) {
        // Every row starts ticked, so the only change a box can report is being unticked.
        final CheckBox checkBox = addCheckBox(medicationsList, medication.getName(), true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The medication is removed by equality, then its row goes, so the list and the
                // view stay in step.
                medications.remove(medication);
                medicationsList.removeView(checkBox);
            }
        });
    }

    /**
     * Only valid after onCreateView, because medications and medicationsList are still null before
     * it. The addition is kept in the arguments too.
     */
    public void addMedication(Medication medication) {
        medications.add(medication);
        addMedicationRow(medication);
    }

    /**
     * Continue passes the arguments' own list, with additions and removals applied.
     */
    @Override
    void onContinue() {
        ((MedicationsListener) getActivity()).onMedicationsContinue(medications, getShareHealthSummary());
    }
}
