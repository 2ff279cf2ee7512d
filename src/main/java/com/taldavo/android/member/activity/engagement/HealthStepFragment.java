/*
 * Base for the visit's health steps, which all build their view through inflateStep and pass the
 * three shared arguments made by newArguments. inflateStep sets the title, swaps the timeline
 * image when there is an on-demand specialty, optionally shows the health summary option, and
 * wires Continue to the subclass's onContinue. When the option is shown, the host activity must
 * implement HealthSummaryListener. getShareHealthSummary reads the option's checkbox, which is set
 * only when the option is shown.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;

/**
 * What the health steps of a visit (medical history, medications, vitals) share: the timeline
 * image, the option to share the health summary (on the last health step only) and Continue.
 */
abstract class HealthStepFragment extends TrackingFragment {

    /**
     * Subclasses add their own keys to the Bundle returned by newArguments, so their key names
     * must not clash with these.
     */
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String SHOW_HEALTH_SUMMARY = "showHealthSummary";
    private static final String IS_DEPENDENT = "isDependent";

    /**
     * Stays null unless inflateStep showed the health summary option.
     */
    private CheckBox shareHealthSummaryCheckBox;

    /**
     * Subclasses start their arguments from this Bundle and add their own entries to it.
     */
    static Bundle newArguments(OnDemandSpecialty onDemandSpecialty, boolean showHealthSummary, boolean isDependent) {
        Bundle args = new Bundle();
        args.putParcelable(ONDEMAND_SPECIALTY, onDemandSpecialty);
        args.putBoolean(SHOW_HEALTH_SUMMARY, showHealthSummary);
        args.putBoolean(IS_DEPENDENT, isDependent);
        return args;
    }

    View inflateStep(LayoutInflater inflater, ViewGroup container, int layoutResId, int titleResId) {
        getActivity().setTitle(titleResId);
        View view = inflater.inflate(layoutResId, container, false);
        // Only whether the specialty is present matters here; its content is not read.
        if (getArguments().getParcelable(ONDEMAND_SPECIALTY) != null) {
            ((ImageView) view.findViewById(R.id.engagement_timeline_image))
                    .setImageResource(R.drawable.img_intaketimeline_oncall_step3);
        }

        // The section is made visible only here, so when the flag is false it keeps whatever
        // visibility the layout gives it.
        if (getArguments().getBoolean(SHOW_HEALTH_SUMMARY)) {
            view.findViewById(R.id.share_health_summary_section).setVisibility(View.VISIBLE);
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled();
            int textResId;
            // Four texts come from two flags; for example, a dependent with electronic
            // prescriptions enabled gets the dependent medication-history text.
            if (getArguments().getBoolean(IS_DEPENDENT)) {
                textResId = electronicRxEnabled ? R.string.share_health_summary_medication_history_dependent_text
                        : R.string.share_health_summary_dependent_text;
            } else {
                textResId = electronicRxEnabled ? R.string.share_health_summary_medication_history_text
                        : R.string.share_health_summary_text;
            }
            ((TextView) view.findViewById(R.id.share_health_summary_checkbox_text)).setText(textResId);

            // The cast runs only when the option is shown, so hosts of steps without it need not
            // implement HealthSummaryListener.
            final HealthSummaryListener healthSummaryListener = (HealthSummaryListener) getActivity();
            view.findViewById(R.id.share_health_summary_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    healthSummaryListener.requestHealthSummary();
                }
            });
            shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
            // Only unticking is reported, so the host can confirm it; ticking again passes
            // silently.
            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        healthSummaryListener.onHealthSummaryUnChecked(buttonView);
                    }
                }
            });
        }

        // Every step shares one Continue button id, and each subclass decides what Continue hands
        // on.
        view.findViewById(R.id.health_step_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
        return view;
    }

    /**
     * Null when the option is not shown on this step.
     */
    Boolean getShareHealthSummary() {
        return shareHealthSummaryCheckBox == null ? null : shareHealthSummaryCheckBox.isChecked();
    }

    /**
     * The box is added at the end of the list, with no listener, and returned so the caller can
     * attach one.
     */
    CheckBox addCheckBox(ViewGroup list, String text, boolean checked) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(text);
        checkBox.setChecked(checked);
        list.addView(checkBox);
        return checkBox;
    }

    /**
     * Called from the Continue button; subclasses pass their data and getShareHealthSummary to
     * their host.
     */
    abstract void onContinue();
}
