/*
 * Lists the member's appointments in a menu-drawer screen. On first creation it adds a headless
 * responder, and each report from it sets a fresh adapter on the list. Tapping a row opens that
 * appointment's details. If the launching intent carries an appointment, its detail screen starts
 * at once on top of the list with the intent's two flags forwarded, so Back from the details lands
 * on the list.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.AppointmentsResponderFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * The member's appointments. An appointment passed in is opened in its details screen at once.
 */
public class ShowAppointmentsActivity extends AbsMenuDrawerActivity implements
        AppointmentsResponderFragment.OnAppointmentsUpdatedListener {

    private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
    private static final String SHOW_UPCOMING_APPOINTMENT = "showUpcomingAppointment";
    private static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponder";

    /**
     * Short form that sets showUpcomingAppointment to false.
     */
    public static Intent makeIntent(final Context context, final Appointment appointment, final boolean fromEmailLink) {
        return makeIntent(context, appointment, false, fromEmailLink, false);
    }

    /**
     * appointment may be null, in which case onCreate only shows the list.
     */
    public static Intent makeIntent(final Context context, final Appointment appointment, final boolean techReady,
                                    final boolean fromEmailLink, final boolean showUpcomingAppointment) {
        final Intent intent = new Intent(context, ShowAppointmentsActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        intent.putExtra(SHOW_UPCOMING_APPOINTMENT, showUpcomingAppointment);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_appointments);
        setTitle(R.string.menu_appointments);

        final ListView list = (ListView) findViewById(R.id.appointments_list);
        // The empty view also shows before the responder first answers, because an AdapterView
        // with no adapter counts as empty.
        list.setEmptyView(findViewById(R.id.appointments_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // getItemAtPosition returns the adapter's Appointment for the tapped row.
                startActivity(ShowAppointmentDetailActivity.makeIntent(ShowAppointmentsActivity.this,
                        (Appointment) parent.getItemAtPosition(position), false));
            }
        });

        // Both steps run only on a fresh start. After a recreation the responder is restored and
        // any detail screen is already on the back stack, so repeating either would add a
        // duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(AppointmentsResponderFragment.newInstance(), APPOINTMENTS_RESPONDER_TAG)
                    .commit();

            final Intent intent = getIntent();
            final Appointment appointment = intent.getParcelableExtra(APPOINTMENT);
            if (appointment != null) {
                // Both flags default to false when absent, as in an intent not built by
                // makeIntent.
                startActivity(ShowAppointmentDetailActivity.makeIntent(this, appointment,
                        intent.getBooleanExtra(FROM_EMAIL_LINK, false),
                        intent.getBooleanExtra(SHOW_UPCOMING_APPOINTMENT, false)));
            }
        }
    }

    /**
     * Sets a new adapter on each report rather than updating the old one, so the rows always
     * mirror the latest array.
     */
    @Override
    public void onAppointmentsUpdated(final Appointments appointments) {
        ((ListView) findViewById(R.id.appointments_list)).setAdapter(new AppointmentsAdapter(this, appointments.getAppointments()));
    }

    /**
     * Rows of the appointment list: provider photo, start date and time, with whom, for whom.
     */
    private static class AppointmentsAdapter extends ArrayAdapter<Appointment> {

        /**
         * ArrayAdapter keeps the array's order. The layout id given here is not used for rows,
         * because getView inflates them itself.
         */
        AppointmentsAdapter(final Context context, final Appointment[] appointments) {
            super(context, R.layout.appointments_menu_item, appointments);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final Context context = getContext();
            // Reuses convertView when the list offers one. Every field below is set on each call,
            // including the dependent line's visibility, so a recycled row keeps nothing from its
            // previous appointment.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.appointments_menu_item, parent, false);
            final Appointment appointment = getItem(position);
            final Provider provider = appointment.getProvider();
            final Dependent dependent = appointment.getDependent();

            // The start time is built from the epoch-millisecond timestamp and formatted in the
            // member's time zone. The with-line falls back to the specialty title when no provider
            // is set.
            final ImageView image = (ImageView) view.findViewById(R.id.appointments_menu_item_appointment_image);
            // With no provider, a null URL is passed along with the placeholder drawable.
            ImageUtils.loadImageIntoImageView(provider == null ? null : provider.getProviderImageURL(), image,
                    R.drawable.img_provider_photo_placeholder);

            ((TextView) view.findViewById(R.id.appointments_menu_item_when)).setText(Utils.formatMessageTimeZone(context,
                    Utils.getMemberTimeZone(context), context.getString(R.string.appointments_list_startDateTime),
                    new Date(appointment.getScheduledStartTimestamp())));

            ((TextView) view.findViewById(R.id.appointments_menu_item_with)).setText(provider == null
                    ? appointment.getSpecialty().getTitle()
                    : Utils.formatMessage(context, context.getString(R.string.appointments_list_with_provider),
                    provider.getFirstName(), provider.getLastName(), provider.getSpecialty().getTitle()));

            final TextView forDependent = (TextView) view.findViewById(R.id.appointments_menu_item_forDependent);
            // GONE rather than INVISIBLE, so rows without a dependent take no space for the line.
            forDependent.setVisibility(dependent == null ? View.GONE : View.VISIBLE);
            if (dependent != null) {
                forDependent.setText(Utils.formatMessage(context, context.getString(R.string.appointments_list_for),
                        Utils.getFullName(context, dependent.getFirstName(), dependent.getMiddleInitial(), dependent.getLastName())));
            }
            return view;
        }
    }
}
