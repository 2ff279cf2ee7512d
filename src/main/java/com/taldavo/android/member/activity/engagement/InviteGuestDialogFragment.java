/*
 * Builds an alert around a plain EditText and checks the address only when the invite button is
 * tapped. A valid address adds an InviteGuestToEngagementResponderFragment carrying the engagement
 * from the arguments and the trimmed address, then closes the dialog. An invalid one puts an error
 * on the field and leaves the dialog open.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.InviteGuestToEngagementResponderFragment;

/**
 * Asks for the e-mail address of a guest and invites the guest to the running visit. The host
 * activity hears of the invitation through the responder's listener.
 */
public class InviteGuestDialogFragment extends DialogFragment {

    /**
     * The engagement is read back from the arguments only when a valid address is submitted.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static InviteGuestDialogFragment newInstance(EngagementInfo engagementInfo) {
        InviteGuestDialogFragment fragment = new InviteGuestDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText emailText = new EditText(getActivity());
        // The e-mail input type only changes the keyboard; the address is still checked on submit.
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailText.setHint(R.string.invite_guest_hint);

        // Cancel keeps its null listener, so it just dismisses without inviting.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.invite_guest_title)
                .setView(emailText)
                .setPositiveButton(R.string.invite_guest_button, null)
                .setNegativeButton(R.string.misc_cancel, null)
                .create();
        // The positive button is wired after the dialog shows, so an invalid address keeps it open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = emailText.getText().toString().trim();
                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
                            // The responder is added to the same manager that holds this dialog,
                            // so it stays alive after the dialog is dismissed.
                            getFragmentManager().beginTransaction()
                                    .add(InviteGuestToEngagementResponderFragment.newInstance(engagementInfo, email),
                                            "InviteGuestToEngagementResponderFragment")
                                    .commit();
                            dismiss();
                        } else {
                            // The text is kept, so the user can correct the address.
                            emailText.setError(getString(R.string.invite_guest_email_error));
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
