/*
 * Fills the review layout from the subscription in its arguments, adapting the timeline image to
 * the matchmaker flow and the header to whether the patient is a dependent. The host activity must
 * implement ReviewInsuranceListener. Continue writes the trimmed subscriber id into that same
 * subscription object and hands it over. View card asks the host for the plan's card by health
 * plan id.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.Subscription;

/**
 * Visit step where the member (or the dependent's guardian) checks the health plan on file and
 * corrects the subscriber id. The host saves the subscription and can show the plan's card.
 */
public class ReviewInsuranceFragment extends HealthPlanFragment {

    private static final String SUBSCRIPTION = "subscription";
    private static final String IS_DEPENDENT = "isDependent";
    private static final String MATCHMAKER_FLOW = "matchmakerFlow";

    interface ReviewInsuranceListener extends OnHealthPlanListener {
        void onReviewInsuranceContinue(Subscription subscription);
    }

    public static ReviewInsuranceFragment newInstance(Subscription subscription, boolean isDependent,
            boolean matchmakerFlow) {
        ReviewInsuranceFragment fragment = new ReviewInsuranceFragment();
        Bundle args = new Bundle();
        // A missing subscription becomes a new empty Subscription, so onCreateView can read its
        // fields without null checks.
        args.putParcelable(SUBSCRIPTION, subscription != null ? subscription : new Subscription());
        args.putBoolean(IS_DEPENDENT, isDependent);
        args.putBoolean(MATCHMAKER_FLOW, matchmakerFlow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.review_insurance_title);
        View view = inflater.inflate(R.layout.review_insurance_fragment, container, false);
        if (getArguments().getBoolean(MATCHMAKER_FLOW)) {
            ((ImageView) view.findViewById(R.id.engagement_timeline_image))
                    .setImageResource(R.drawable.img_intaketimeline_oncall_step3);
        }
        ((TextView) view.findViewById(R.id.review_insurance_header)).setText(getArguments().getBoolean(IS_DEPENDENT)
                ? R.string.review_insurance_dependent_header : R.string.review_insurance_header);

        final ReviewInsuranceListener listener = (ReviewInsuranceListener) getActivity();
        final Subscription subscription = getArguments().getParcelable(SUBSCRIPTION);
        ((TextView) view.findViewById(R.id.review_insurance_plan_name)).setText(subscription.getHealthPlanName());
        final EditText subscriberIdText = (EditText) view.findViewById(R.id.review_insurance_subscriber_id);
        // On recreation the EditText restores what the member typed, so the stored id is filled in
        // only on first creation.
        if (savedInstanceState == null) {
            subscriberIdText.setText(subscription.getSubscriberId());
        }
        View viewCard = view.findViewById(R.id.review_insurance_view_card);
        // Without a plan id there is no card to fetch, so the button is hidden; its click listener
        // is still set but cannot fire while the view is gone.
        if (subscription.getHealthPlanId() == null) {
            viewCard.setVisibility(View.GONE);
        }
        viewCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHealthPlanInfoClicked(subscription.getHealthPlanId());
            }
        });
        view.findViewById(R.id.review_insurance_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, e.g. " AB123 " is sent as "AB123"; an all-space
                // entry becomes an empty id.
                subscription.setSubscriberId(subscriberIdText.getText().toString().trim());
                // The subscription passed on is the arguments' own instance, so the edited id also
                // stays in the fragment's arguments.
                listener.onReviewInsuranceContinue(subscription);
            }
        });
        return view;
    }
}
