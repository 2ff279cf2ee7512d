/*
 * Shows the appointment request form: a banner with the date, time and provider, a single-choice
 * list of who the appointment is for, a phone field and a continue button. The list puts the
 * member at position 0, then the existing dependents, then any dependents added in this session.
 * Continue checks that a phone number is present and passes the choice to the host activity
 * through AppointmentRequestListener. Adding a dependent starts AddDependentActivity, and the
 * returned dependent is appended to the list. Newly added dependents and the checked row are saved
 * so the list rebuilds in the same order after recreation.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RequestAppointmentFragment extends TrackingFragment {
    private static final String KEY_PRACTICE = "Appointments:Practice";
    private static final String KEY_PROVIDER = "Appointments:Provider";
    private static final String KEY_DEPENDENTS = "Appointments:Dependents";
    private static final String KEY_APPOINTMENT_DATES = "Appointments:Dates";
    private static final String KEY_CHECKED_DEPENDENT = "Appointments:CheckedDependent";
    private static final String KEY_RECENTLY_ADDED_DEPENDENTS = "Appointments:RecentlyAddedDependents";
    private AppointmentViewHolder holder;
    private Provider provider;
    private Dependents dependents;
    private Calendar appointmentDate;
    private DependentsAdapter dependentsAdapter;
    /**
     * Only the dependents added through the add link during this session. It stays null until the
     * first one arrives, and it is saved so the rows survive recreation.
     */
    private ArrayList<Dependent> recentlyAddedDependents;

    public static RequestAppointmentFragment newInstance(Practice practice, Provider provider, Calendar appointmentDate,
                                                         Dependents dependents) {
        RequestAppointmentFragment fragment = new RequestAppointmentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PRACTICE, practice);
        args.putParcelable(KEY_PROVIDER, provider);
        args.putParcelable(KEY_DEPENDENTS, dependents);
        // Calendar is Serializable, so it is stored as is and cast back in onCreateView.
        args.putSerializable(KEY_APPOINTMENT_DATES, appointmentDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_appointment, container, false);
        holder = new AppointmentViewHolder(view);

        Bundle arguments = getArguments();
        // Practice is kept only locally, because it is needed just to choose the button label.
        Practice practice = getArguments().getParcelable(KEY_PRACTICE);
        provider = arguments.getParcelable(KEY_PROVIDER);
        dependents = arguments.getParcelable(KEY_DEPENDENTS);
        appointmentDate = (Calendar) arguments.getSerializable(KEY_APPOINTMENT_DATES);

        setupTopBanner();

        // This needs the holder built above, and must run before the continue listener reads the
        // adapter.
        setUpDependentsLayout(view, savedInstanceState);

        // Telephone number
        holder.phoneNumberView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // On recreation the field is left untouched, so the number the user typed is kept instead
        // of being reset to the profile number.
        if (savedInstanceState == null) {
            // Populate field with the member's phone number.
            holder.phoneNumberView.setText(MemberAppData.getInstance().getMemberInfo().getPhoneNumber());
        }

        boolean requestPayment = practice.isPaymentRequiredForScheduledVisits();
        // When payment is required another screen follows, so the button reads continue rather
        // than the request label.
        holder.continueButton.setText(requestPayment ? getString(R.string.misc_continue) : getString(R.string.appointment_button_text));

        holder.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = holder.phoneNumberView.getText().toString();

                // First, check for non-empty phone number.
                if (TextUtils.isEmpty(phoneNumber)) {
                    holder.phoneNumberView.setError(getString(R.string.appointment_error_phone_text));
                } else {
                    if(getActivityListener() != null) {
                        // When no row is checked, ListView returns -1, which the test below also
                        // treats as the member.
                        int position = holder.dependentsContainer.getCheckedItemPosition();
                        //Position 0 is the member themselves, passed on as null
                        Dependent dependent = position > 0 ? dependentsAdapter.getItem(position) : null;
                        // The reminder is always sent as 0 minutes from this form.
                        getActivityListener().updateAppointmentRequest(dependent, phoneNumber, 0);
                    } else {
                        // Reached when the fragment is detached or its host does not implement the
                        // listener.
                        showErrorDialog(R.string.appointment_error_unknown_text);
                    }
                }
            }
        });

        getActivity().setTitle(R.string.appointment_request_header);
        return view;
    }

    private void setupTopBanner() {
        //appointment date, start time, provider information
        Date appointmentDateTime = appointmentDate.getTime();
        String date = Utils.formatMessage(getContext(),
                                          getString(R.string.appointment_details_startDate_banner),
                                           appointmentDateTime);
        // Only the first character is upper-cased. The rest of the formatted date is kept as is.
        String formattedDate = date.substring(0, 1).toUpperCase() + date.substring(1);
        String formattedTime = Utils.formatMessageTimeZone(getContext(),
                                                    Utils.getMemberTimeZone(getContext()),
                                                    getString(R.string.appointment_details_startTime),
                                                    appointmentDateTime);
        String at = getString(R.string.request_appointment_banner_at);
        // The banner reads date, connector, time. Only the connector is restyled below.
        String combinedDate = formattedDate + at + formattedTime;
        SpannableString spannableDate = new SpannableString(combinedDate);

        int spanBegin = formattedDate.length();
        // If the formatted date has 10 characters and the connector has 4, the span covers indices
        // 10 to 14.
        int spanEnd = spanBegin + at.length();
        int spanFlag = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        spannableDate.setSpan(new StyleSpan(Typeface.NORMAL), spanBegin, spanEnd, spanFlag);
        // Shrinks the connector to 80% of the surrounding text size, and the style span above sets
        // it to normal weight.
        spannableDate.setSpan(new RelativeSizeSpan(0.8f), spanBegin, spanEnd, spanFlag);
        holder.appointmentDateView.setText(spannableDate);
        holder.providerView.setText(String.format(Utils.getSupportedLocale(getContext()), "%s, %s", provider.fullName(), provider.getSpecialty()));
    }

    private void setUpDependentsLayout(View view, @Nullable Bundle savedInstanceState) {
        // Defaults to row 0, the member.
        int dependentCheckedPosition = 0;
        recentlyAddedDependents = null;
        if (savedInstanceState != null) {
            dependentCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_DEPENDENT, 0);
            recentlyAddedDependents = savedInstanceState.getParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS);
        }

        boolean dependentsAdded = false;
        // Holds every row despite its name. The order of additions below fixes the positions that
        // the saved checked index refers to.
        ArrayList<Dependent> member = new ArrayList<>();
        member.add(dependents.getMember());
        if (!dependents.getExisting().isEmpty()) {
            member.addAll(dependents.getExisting());
            dependentsAdded = true;
        }
        // Restored new dependents are appended after the existing ones, in the same order as
        // before. This keeps a saved checked position pointing at the same person.
        if (recentlyAddedDependents != null) {
            member.addAll(recentlyAddedDependents);
            dependentsAdded = true;
        }

        // Once any dependent is listed, the link asks to add another instead of a first one.
        if (dependentsAdded) {
            holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
        }
        dependentsAdapter = new DependentsAdapter(view.getContext(), member);
        holder.dependentsContainer.setAdapter(dependentsAdapter);
        // Marks the saved or default row as the selected patient.
        holder.dependentsContainer.setItemChecked(dependentCheckedPosition, true);
        dependentsAdapter.notifyDataSetChanged();
        // The add link shows only when the dependents data allows adding.
        ViewUtils.setVisibleOrGone(holder.addDependentsView, dependents.isCanAddDependents());

        holder.dependentsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                holder.dependentsContainer.setItemChecked(position, true);
            }
        });
        holder.addDependentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Add a new dependent; the result comes back in onActivityResult
                Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult and not only to the activity.
                startActivityForResult(intent, Constants.CHOOSE_WHO_REQUEST);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null list is saved as null and restored as null, so the list stays at just the member
        // and the existing dependents.
        outState.putParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS, recentlyAddedDependents);
        // Read back in setUpDependentsLayout to re-check the same row.
        outState.putInt(KEY_CHECKED_DEPENDENT, holder.dependentsContainer.getCheckedItemPosition());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_OK) {
            // A result without a dependent extra changes nothing.
            Dependent dependent = data.getParcelableExtra("dependent");
            if (dependent != null) {
                dependentsAdapter.add(dependent);
                // Checks the row just appended. With the member and two existing dependents the
                // count becomes 4, so row 3 is checked.
                holder.dependentsContainer.setItemChecked(dependentsAdapter.getCount() - 1, true);
                dependentsAdapter.notifyDataSetChanged();

                //Remember the newly added dependent
                if (recentlyAddedDependents == null) {
                    recentlyAddedDependents = new ArrayList<>();
                }
                recentlyAddedDependents.add(dependent);
                holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
            }
        }
    }

    private void showErrorDialog(final int messageId) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(messageId, R.string.misc_ok, true);
        // Shows a single OK button under a fixed tag.
        CustomAlertDialogFragment.showDialog(getActivity(), "appointment_time_error", params, null);
    }


    /**
     * Looks up the form's views once, so the setup code and the listeners share them.
     */
    private static class AppointmentViewHolder {
        final TextView appointmentDateView;
        final TextView providerView;
        final ListView dependentsContainer;
        final TextView addDependentsView;
        final EditText phoneNumberView;
        final Button continueButton;

        public AppointmentViewHolder(View containerView) {
            appointmentDateView = (TextView) containerView.findViewById(R.id.request_appointment_date);
            providerView = (TextView) containerView.findViewById(R.id.request_appointment_provider);
            dependentsContainer = (ListView) containerView.findViewById(R.id.request_appointment_dependentsView);
            addDependentsView = (TextView) containerView.findViewById(R.id.request_appointment_addDependent);
            phoneNumberView = (EditText) containerView.findViewById(R.id.request_appointment_phone_number);
            continueButton = (Button) containerView.findViewById(R.id.request_appointment_continue);
        }
    }

    /***
     * Adapter for choosing who to add an appointment of, whether the member or a dependent
     */
    private static class DependentsAdapter extends ArrayAdapter<Dependent> {

        /**
         * Rows are inflated in getView, which overrides the default row building.
         */
        public DependentsAdapter(Context context, List<Dependent> dependents) {
            super(context, R.layout.dependents_menu_item, dependents);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View convertView;

            ViewHolder holder;

            // A recycled row keeps its holder in the tag, so lookups happen only when a row is
            // first inflated.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.choose_who_menu_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                convertView = view;
                holder = (ViewHolder) convertView.getTag();
            }

            Dependent dependent = getItem(position);

            // A second row without an id is the "add dependent" place holder
            if (position == 1 && (dependent.getId() == null)) {
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_dependent);
                holder.dateOfBirth.setText("");
            } else if (position > 1 && (dependent.getId() == null)) {
                // A later row without an id is the "add another" place holder
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_another);
                holder.dateOfBirth.setText("");
            } else {
                holder.check.setVisibility(View.VISIBLE);
                // Otherwise, it's the member (top row) or a dependent
                if (position == 0) {
                    holder.name.setText(R.string.choose_who_me);
                } else {
                    // Whether the middle initial is shown follows the installation configuration.
                    holder.name.setText(dependent.getFullName(MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
                }
                // Both branches below set the centering rule, because a recycled row may still
                // carry the rule from its last use.
                RelativeLayout.LayoutParams namelp = (RelativeLayout.LayoutParams) holder.name.getLayoutParams();

                // The member row never shows a birth date. A dependent row shows one only when it
                // has one.
                if (position != 0 && dependent.getDob() != null) {
                    Date formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
                    String formattedText = Utils.getDateFormat(holder.check.getContext()).format(formattedDate);
                    String dobText = holder.check.getContext().getString(R.string.choose_who_dob, formattedText);
                    holder.dateOfBirth.setText(dobText);
                    holder.dateOfBirth.setVisibility(View.VISIBLE);
                    // A value of 0 removes the centering rule, so the name sits above the
                    // date-of-birth line.
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                } else {
                    holder.dateOfBirth.setVisibility(View.GONE);
                    // With no date line, the name is centered vertically in the row.
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                }
            }
            return convertView;
        }


        private class ViewHolder {
            final View check;
            final TextView name;
            final TextView dateOfBirth;

            public ViewHolder(View view) {
                check = view.findViewById(R.id.choose_who_name_check);
                name = (TextView) view.findViewById(R.id.choose_who_name_text);
                dateOfBirth = (TextView) view.findViewById(R.id.choose_who_dob_text);
            }
        }
    }

    /**
     * Implemented by the host activity, which receives the form's result and runs the send.
     */
    public interface AppointmentRequestListener {
        /***
         * Update the request to have this dependent, phone number and minutes before reminder
         * @param appointmentForDependent The dependent the appointment is for, if the patient themselves
         *                                this will be null
         * @param phoneNumber             The phone number for this appointment
         * @param minutesBeforeReminder   The minutes before the reminder
         */
        public void updateAppointmentRequest(Dependent appointmentForDependent, String phoneNumber, int minutesBeforeReminder);

        /**
         * Triggers the actual request using the values stored by updateAppointmentRequest.
         */
        public void sendAppointmentRequest();
    }

    private AppointmentRequestListener getActivityListener() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment has no activity or its activity does not implement the
        // listener.
        return (activity != null && activity instanceof AppointmentRequestListener) ? (AppointmentRequestListener) activity : null;
    }

}
