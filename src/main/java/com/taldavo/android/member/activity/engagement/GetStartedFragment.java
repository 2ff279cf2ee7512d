/*
 * Builds the first visit screen from its arguments: a header naming the provider, or the
 * first-available option, then radio buttons for the patient, the callback phone number and the
 * guest e-mails. Each radio button's id is its 1-based position in the local patients list, and
 * the click handler relies on that match to map the checked button back to a Dependent. Continue
 * checks the inputs in a fixed order, phone number first and then the guest list. Only when both
 * pass does it hand the choice to the host activity, which must implement GetStartedListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a visit: who the visit is for (the member, passed on as null, or one of the
 * dependents offered), the number to call back and, where the installation allows guests, the
 * e-mail addresses of the guests to invite.
 */
public class GetStartedFragment extends TrackingFragment {

    /**
     * These keys are read only from this fragment's own arguments.
     */
    private static final String PROVIDER = "provider";
    private static final String DEPENDENTS = "dependents";
    private static final String SHOW_FIRST_AVAILABLE = "showFirstAvailable";

    public interface GetStartedListener {
        void onGetStartedContinue(Dependent dependent, String phoneNumber, ArrayList<String> guestEmails);
    }

    public static GetStartedFragment newInstance(Provider provider, OnDemandSpecialty onDemandSpecialty,
            Dependents dependents, boolean showFirstAvailable) {
        GetStartedFragment fragment = new GetStartedFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putParcelable(DEPENDENTS, dependents);
        args.putBoolean(SHOW_FIRST_AVAILABLE, showFirstAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.get_started_title);
        View view = inflater.inflate(R.layout.get_started_fragment, container, false);
        final InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();

        TextView header = (TextView) view.findViewById(R.id.get_started_header);
        // If showFirstAvailable is false, the provider argument must be set, because its name and
        // specialty are read without a null check.
        if (getArguments().getBoolean(SHOW_FIRST_AVAILABLE)) {
            header.setText(R.string.get_started_first_available);
        } else {
            Provider provider = getArguments().getParcelable(PROVIDER);
            header.setText(getString(R.string.get_started_provider, provider.getFullName(),
                    provider.getSpecialty().getTitle()));
        }

        // The member, when offered, is the first choice and stands as null.
        Dependents dependents = getArguments().getParcelable(DEPENDENTS);
        final List<Dependent> patients = new ArrayList<>();
        final RadioGroup whoGroup = (RadioGroup) view.findViewById(R.id.get_started_who);
        // The member entry goes in first, so it gets radio id 1 and patients index 0.
        if (dependents.getMember() != null) {
            patients.add(null);
            addChoice(whoGroup, getString(R.string.choose_who_me));
        }
        // Dependents follow in the same order as their radio buttons, so index i+1 of the radio
        // ids matches patients.get(i).
        if (dependents.getExisting() != null) {
            for (Dependent dependent : dependents.getExisting()) {
                patients.add(dependent);
                addChoice(whoGroup, dependent.getFullName(config.isShowMiddleInitialOnEnrollment()));
            }
        }
        if (savedInstanceState == null) {
            // Preselects id 1, the member if offered or else the first dependent, but only on
            // first creation, so a restored selection is not overwritten.
            whoGroup.check(1);
        }

        final EditText phoneText = (EditText) view.findViewById(R.id.get_started_phone);
        // The watcher reformats the number as the user types; input is still taken raw, only
        // trimmed, when Continue is tapped.
        phoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        if (savedInstanceState == null) {
            // The member's stored number is filled in only on first creation, so edits survive
            // recreation.
            phoneText.setText(MemberAppData.getInstance().getMemberInfo().getPhoneNumber());
        }

        final EditText guestsText = (EditText) view.findViewById(R.id.get_started_guest_emails);
        // With guests disabled the section is hidden, but its field is still read on Continue; if
        // it is left empty, the guest list stays empty and passes the check.
        if (!config.isEnableMultipleVideoParticipants()) {
            view.findViewById(R.id.get_started_guests_section).setVisibility(View.GONE);
        }

        view.findViewById(R.id.get_started_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneText.getText().toString().trim();
                ArrayList<String> guestEmails = new ArrayList<>();
                for (String email : guestsText.getText().toString().split("[,;\\s]+")) {
                    if (!email.isEmpty()) {
                        guestEmails.add(email);
                    }
                }
                // The error text is filled in with the number of digits the supported locale's
                // phone format expects.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneText.setError(Utils.formatMessage(getActivity(), getString(R.string.get_started_phoneNumber_text),
                            PhoneNumberFormatter.getInstanceForLocale(Utils.getSupportedLocale(getActivity())).countDigitsInFormat()));
                } else if (!validGuestEmails(guestsText, guestEmails, config.getMaxVideoInvites())) {
                    guestsText.requestFocus();
                } else {
                    // Radio button ids are the 1-based positions in patients.
                    ((GetStartedListener) getActivity()).onGetStartedContinue(
                            patients.get(whoGroup.getCheckedRadioButtonId() - 1), phoneNumber, guestEmails);
                }
            }
        });
        return view;
    }

    private void addChoice(RadioGroup group, String text) {
        RadioButton button = new RadioButton(getActivity());
        // Ids count from 1 in the order the buttons are added, so the second button added gets id
        // 2. This holds only if the group starts empty.
        button.setId(group.getChildCount() + 1);
        button.setText(text);
        group.addView(button);
    }

    private boolean validGuestEmails(EditText guestsText, List<String> guestEmails, int maxVideoInvites) {
        // The count is checked before the format, so too many addresses fail even when every one
        // is valid; for example, 4 addresses against a limit of 3 fails.
        if (guestEmails.size() > maxVideoInvites) {
            guestsText.setError(getString(R.string.get_started_invite_guest_limit_reached, maxVideoInvites));
            return false;
        }
        for (String email : guestEmails) {
            // The first address that does not match rejects the whole list, and the error is set
            // on the field rather than on the address.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                guestsText.setError(getString(R.string.invite_guest_email_error));
                return false;
            }
        }
        return true;
    }
}
