/*
 * Shows the payment step of an appointment request: a banner with the appointment date, time and
 * provider, the member's reason text, and the card to be charged. Every input arrives through the
 * argument bundle built by newInstance. The chosen payment method is the only state that changes.
 * It is restored from saved state on recreation, replaced when the add-card activity returns, and
 * redrawn by displayCreditCardOnFile. Continue checks that method, then either shows an error
 * dialog or hands off to the host activity's AppointmentRequestListener to send the request.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.payment.AddCreditCardForAppointmentActivity;
import com.taldavo.android.member.entities.creditcard.CreditCard;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AppointmentPaymentFragment extends TrackingFragment {

    /**
     * Request code that matches the add-card activity's result in onActivityResult. It is unboxed
     * when compared with the int request code.
     */
    private static final Integer ADD_APPOINTMENT_CREDIT_CARD = 2;
    private static final String PROVIDER = "provider";
    private static final String PAYMENT_REASON = "paymentReason";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String CREDIT_CARD = "creditCard";
    private static final String PAYMENT_METHOD = "paymentMethod";
    /**
     * Card that would pay for the visit. Null means no card is on file: displayCreditCardOnFile
     * then changes nothing, and requestAppointment reports it as an error.
     */
    private PaymentMethod paymentMethod;
    /**
     * The member's existing cards from the arguments, passed on to the add-card activity.
     */
    private ArrayList<CreditCard> creditCards;
    /**
     * Kept from onCreateView so displayCreditCardOnFile can find its views again when a result
     * arrives later.
     */
    private View containerView;

    /**
     * The appointment time is stored as a Serializable Calendar and the other objects as
     * Parcelables. onCreateView reads them back under these same keys.
     */
    public static AppointmentPaymentFragment newInstance (final Calendar appointmentTime, final Provider provider, final PaymentMethod paymentMethod,
                                                          final String paymentReasonText, final ArrayList<CreditCard> creditCard){

        AppointmentPaymentFragment fragment = new AppointmentPaymentFragment ();

        Bundle args = new Bundle ();
        args.putParcelable (PROVIDER, provider);
        args.putParcelableArrayList (CREDIT_CARD, creditCard);
        args.putParcelable (PAYMENT_METHOD, paymentMethod);
        args.putSerializable (APPOINTMENT_DATE, appointmentTime);
        args.putString (PAYMENT_REASON, paymentReasonText);

        fragment.setArguments (args);

        return fragment;
    }

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data) {

        // Request to add credit card and succeeded
        if (requestCode == ADD_APPOINTMENT_CREDIT_CARD && resultCode == Activity.RESULT_OK) {
            // The add-card activity returns the new card under the same key used for the argument
            // and the saved state. Redrawing right away replaces the empty or expired display with
            // the new card.
            paymentMethod = data.getParcelableExtra (PAYMENT_METHOD);
            // Show credit card
            displayCreditCardOnFile ();
        }
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        // Saving the current method keeps a card picked through the add-card activity across
        // recreation. Without it, onCreateView would fall back to the card in the original
        // arguments.
        outState.putParcelable (PAYMENT_METHOD, paymentMethod);
        super.onSaveInstanceState (outState);
    }

    @Nullable
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        containerView = inflater.inflate (R.layout.request_appointment_payment, container, false);

        Bundle arguments = getArguments ();
        Provider provider = arguments.getParcelable (PROVIDER);
        Calendar appointmentDate= (Calendar) arguments.getSerializable (APPOINTMENT_DATE);
        String appointmentReasonText = arguments.getString (PAYMENT_REASON);
        creditCards = arguments.getParcelableArrayList (CREDIT_CARD);
        // Saved state takes priority over arguments. Example: the arguments hold card A, the
        // member adds card B, and the screen rotates. savedInstanceState now holds B, so B is
        // shown.
        if(savedInstanceState != null) {
            paymentMethod = savedInstanceState.getParcelable (PAYMENT_METHOD);
        } else {
            paymentMethod = arguments.getParcelable (PAYMENT_METHOD);
        }

        setupTopBanner (containerView, appointmentDate, provider);

        // Set appointment reason text
        TextView appointmentReasonConfigText = (TextView) containerView.findViewById (R.id.appointment_payment_reason_textview);
        appointmentReasonConfigText.setText (appointmentReasonText);

        // Setup click to addCreditCard
        TextView addCreditCard = (TextView) containerView.findViewById (R.id.addCreditCard);
        addCreditCard.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (final View v) {
                // The existing card list goes to the add-card activity. Its result returns through
                // onActivityResult tagged with ADD_APPOINTMENT_CREDIT_CARD.
                Intent intent = AddCreditCardForAppointmentActivity.makeIntent(getContext (), creditCards);
                startActivityForResult (intent, ADD_APPOINTMENT_CREDIT_CARD);
            }
        });

        // Continue button click listener
        Button continueButton = (Button) containerView.findViewById (R.id.btnContinue);
        continueButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (final View view) {
                requestAppointment ();
            }
        });

        // Runs after the listeners are set, so the add-card label can be replaced when a valid
        // card is present.
        displayCreditCardOnFile ();

        getActivity ().setTitle (getString (R.string.appointment_request_payment_title));

        return containerView;
    }

    /**
     * Returns the host activity as the request listener, or null when there is no activity or it
     * does not implement that interface.
     */
    private RequestAppointmentFragment.AppointmentRequestListener getActivityListener(){
        FragmentActivity activity = getActivity ();
        return (activity != null && activity instanceof RequestAppointmentFragment.AppointmentRequestListener)
                ? (RequestAppointmentFragment.AppointmentRequestListener) activity : null;
    }

    /**
     * Builds one styled line of date plus time, with the joining word lighter and smaller than the
     * text around it, then fills in the provider line.
     */
    private void setupTopBanner(View containerView, Calendar appointmentDate, Provider provider){
        Date appointmentDateTime = appointmentDate.getTime ();
        String date = Utils.formatMessage (getContext (), getString (R.string.appointment_details_startDate_banner), appointmentDateTime);
        // Uppercases only the first character of the formatted date and keeps the rest as
        // formatted.
        String formattedDate = date.substring (0, 1).toUpperCase () + date.substring (1);

        // The time is formatted in the member's time zone. The date above goes through
        // Utils.formatMessage, which is given no time zone.
        String formattedTime = Utils.formatMessageTimeZone (getContext (), Utils.getMemberTimeZone (getContext ()),
                getString (R.string.appointment_details_startTime), appointmentDateTime);

        String at = getString (R.string.request_appointment_banner_at);
        String combinedDate = formattedDate + at + formattedTime;

        // Add custom style for at
        SpannableString spannableDate = new SpannableString(combinedDate);
        // The span covers exactly the joining word. For a 10-character date and a 4-character
        // joining word, it runs from index 10 to 14.
        int spanBegin = formattedDate.length ();
        int spanEnd = spanBegin + at.length ();
        // Inclusive-inclusive flags make text inserted at either edge of the span take the same
        // styling.
        int spanFlag = Spannable.SPAN_INCLUSIVE_INCLUSIVE;
        spannableDate.setSpan(new StyleSpan(Typeface.NORMAL), spanBegin, spanEnd, spanFlag);
        // strings are 80% of original size
        spannableDate.setSpan(new RelativeSizeSpan(0.8f), spanBegin, spanEnd, spanFlag);


        TextView dateTextView = (TextView) containerView.findViewById (R.id.request_appointment_date);
        TextView providerTextView = (TextView) containerView.findViewById (R.id.request_appointment_provider);

        // Set appointment date and time
        dateTextView.setText (spannableDate);

        // The provider line reads full name, comma, specialty, formatted with the app's supported
        // locale.
        providerTextView.setText (String.format (Utils.getSupportedLocale (getContext ()),
                "%s, %s", provider.fullName (), provider.getSpecialty ()));
    }

    /**
     * Does nothing when no method is set, so the views keep their inflated state until a card
     * arrives.
     */
    private void displayCreditCardOnFile(){
        if(paymentMethod != null) {

            LinearLayout creditCardLayout = (LinearLayout) containerView.findViewById (R.id.credit_card_layout);
            TextView creditCardExpiredText = (TextView) containerView.findViewById (R.id.creditCardExpired);
            // Don't show credit card if expired
            if(paymentMethod.getExpired ()) {
                // An expired card is hidden, and a message built from its last digits appears in
                // its place.
                String paymentMethodLabel = Utils.formatString (getContext (), getString (R.string.credit_card_expired_text), paymentMethod.getLastDigits ());
                creditCardExpiredText.setText (paymentMethodLabel);
                creditCardExpiredText.setVisibility (View.VISIBLE);
                creditCardLayout.setVisibility (View.GONE);
            } else {
                // A valid card is shown with a label that joins its type and last digits with " -
                // ".
                creditCardLayout.setVisibility (View.VISIBLE);

                TextView creditCardName = (TextView) containerView.findViewById (R.id.ccText);
                String txt = paymentMethod.getType () + " - " + paymentMethod.getLastDigits ();
                creditCardName.setText (txt);

                ImageView creditCardImage = (ImageView) containerView.findViewById (R.id.ccImage);
                // The brand image is looked up by the card type name.
                creditCardImage.setImageResource (EngagementUtils.getCreditCardImageByName (paymentMethod.getType ()));

                creditCardExpiredText.setVisibility (View.GONE);

                TextView addNewCard = (TextView) containerView.findViewById (R.id.addCreditCard);
                // With a card already showing, the add link is relabelled to offer a different
                // card. It still opens the same add-card activity.
                addNewCard.setText (R.string.use_different_credit_card_text);
            }
        }
    }

    /**
     * Checks for a missing card first, then for expiry. The host activity sends the request only
     * when neither check fails.
     */
    private void requestAppointment(){

        String errorMessage = null;
        if(paymentMethod == null) {
            errorMessage = getString (R.string.appointment_request_credit_card_missing_error);
        } else if(paymentMethod.getExpired ()) {
            errorMessage = getString (R.string.appointment_request_credit_card_expired_error);
        }

        if(errorMessage != null){
            // Show alert dialog and do nothing on close
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams ();
            params.buildOneButtonDialog (errorMessage, R.string.misc_ok, false);
            // Both callbacks are empty, so closing the dialog leaves the member on this screen to
            // fix the card.
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener () {
                @Override
                public void onPositiveClick (final int lastRequest) {

                }

                @Override
                public void onNegativeClick (final int lastRequest) {
                }
            };

            CustomAlertDialogFragment.showDialog (this, "add a credit card", params, listener);
        } else {
            // Sending is handed to the host activity through the listener interface.
            getActivityListener ().sendAppointmentRequest ();
        }
    }

}
