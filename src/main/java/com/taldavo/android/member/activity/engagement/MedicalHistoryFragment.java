/*
 * Shows the conditions and allergies from its arguments as checkboxes through the base step's
 * inflateStep. Each tick writes isCurrent back to the item and flags its list as modified.
 * Continue hands both list objects and the share choice to the host, which must implement
 * MedicalHistoryListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.MedicalHistoryItem;

import java.util.List;

/**
 * Visit step where the member ticks the conditions and allergies that apply. The lists are changed
 * in place (they live in the arguments, so they survive recreation) and marked as modified.
 */
public class MedicalHistoryFragment extends HealthStepFragment {

    /**
     * Both objects are stored in the arguments and edited there directly.
     */
    private static final String CONDITIONS = "conditions";
    private static final String ALLERGIES = "allergies";

    private Conditions conditions;
    private Allergies allergies;

    interface MedicalHistoryListener {
        void onMedicalHistoryContinue(Conditions conditions, Allergies allergies, Boolean shareHealthSummary);
    }

    public static MedicalHistoryFragment newInstance(Conditions conditions, Allergies allergies,
            OnDemandSpecialty onDemandSpecialty, boolean showHealthSummary, boolean isDependent) {
        MedicalHistoryFragment fragment = new MedicalHistoryFragment();
        Bundle args = newArguments(onDemandSpecialty, showHealthSummary, isDependent);
        args.putParcelable(CONDITIONS, conditions);
        args.putParcelable(ALLERGIES, allergies);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateStep(inflater, container, R.layout.medical_history_fragment, R.string.medical_history_title);
        // These are the objects held in the arguments, so ticks are written into the arguments
        // themselves.
        conditions = getArguments().getParcelable(CONDITIONS);
        allergies = getArguments().getParcelable(ALLERGIES);
        // Each section gets its own callback, so a tick marks only its own list as modified.
        addItems(view, R.id.medical_history_conditions, conditions.getConditions(), new Runnable() {
            @Override
            public void run() {
                conditions.setModifiedConditions(true);
            }
        });
        addItems(view, R.id.medical_history_allergies, allergies.getAllergies(), new Runnable() {
            @Override
            public void run() {
                allergies.setModifiedAllergies(true);
            }
        });
        return view;
    }

    /**
     * A section without items is hidden.
     */
    private void addItems(View view, int sectionId, List<MedicalHistoryItem> items, final Runnable onModified) {
        LinearLayout section = (LinearLayout) view.findViewById(sectionId);
        // Both null and empty lists hide the section; for example, no allergies hides the allergy
        // section.
        if (items == null || items.isEmpty()) {
            section.setVisibility(View.GONE);
            return;
        }
        for (final MedicalHistoryItem item : items) {
            // Each box starts from the item's isCurrent value.
            addCheckBox(section, item.getName(), item.isCurrent())
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The item is updated before the list is flagged, so a flagged list
                            // always already holds the change.
                            item.setCurrent(isChecked);
                            // Any change, even ticking a box back to its first state, leaves the
                            // list flagged as modified.
                            onModified.run();
                        }
                    });
        }
    }

    /**
     * Continue passes the same conditions and allergies objects that were edited, not copies.
     */
    @Override
    void onContinue() {
        ((MedicalHistoryListener) getActivity()).onMedicalHistoryContinue(conditions, allergies, getShareHealthSummary());
    }
}
