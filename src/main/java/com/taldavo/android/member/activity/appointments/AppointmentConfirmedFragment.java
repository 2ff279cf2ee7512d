/*
 * Shows the last screen of the appointment request flow. The confirmation message is filled with
 * the signed-in member's email, and the close button finishes the whole host activity instead of
 * returning to an earlier step.
 */
package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;

public class AppointmentConfirmedFragment extends TrackingFragment {

    public static AppointmentConfirmedFragment newInstance (){
        return new AppointmentConfirmedFragment ();
    }

    @Nullable
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View containerView = inflater.inflate (R.layout.appointment_confirmed, container, false);
        TextView confirmationText = (TextView) containerView.findViewById (R.id.request_appointment_confirmation_text);
        Button confirmCloseButton = (Button) containerView.findViewById (R.id.request_appointment_confirmation_close);

        // The email is read from the app-wide MemberAppData singleton, so member info must already
        // be loaded before this view is built. It becomes the single argument of the confirmation
        // format string.
        String userEmail = MemberAppData.getInstance ().getMemberInfo ().getEmail ();
        confirmationText.setText (getString (R.string.request_appointment_confirmation_text, userEmail));
        confirmCloseButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (final View view) {
                // Finishing the activity, rather than popping a fragment, leaves the request flow
                // in one tap.
                getActivity ().finish ();
            }
        });
        getActivity ().setTitle (getString (R.string.appointment_request_header));
        return containerView;
    }

}
