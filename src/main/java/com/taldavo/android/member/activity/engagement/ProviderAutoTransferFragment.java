/*
 * Builds an alert dialog whose message names the provider who cannot see the member, the proposed
 * provider and that provider's specialty. Each of its three buttons is forwarded to the host
 * activity, which must implement ProviderAutoTransferListener. All offer state lives in the
 * arguments bundle, so the host can swap the offer in place with setNewTransferToProvider, and the
 * button handlers and message then read the current provider. The rating bar starts hidden and
 * appears only once the host supplies ProviderInfo.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Offers the waiting member another provider who can see them sooner. The choice goes to the host
 * activity, which also hands in the proposed provider's rating once it is known.
 */
public class ProviderAutoTransferFragment extends DialogFragment {

    public static final String TAG = ProviderAutoTransferFragment.class.getSimpleName();

    private static final String CURRENT_PROVIDER = "currentProvider";
    private static final String TRANSFER_TO_PROVIDER = "transferToProvider";
    private static final String QUICK_TRANSFER = "quickTransfer";
    private static final String ORIGINAL_TRANSFER_TO_PROVIDER_NAME = "originalTransferToProviderName";

    /**
     * Created in onCreateDialog; the two setters below reach into it, so they may only be called
     * after the dialog has been built.
     */
    private RatingBar ratingBar;

    public interface ProviderAutoTransferListener {
        void onTransferAccepted(Provider provider, boolean eligibleForQuickTransfer);

        void onTransferDeclined();

        void onTransferStopAsking();

        void onDialogDismissed();
    }

    /**
     * originalTransferToProviderName names the provider first offered, when that one is no longer
     * available; null otherwise.
     */
    public static ProviderAutoTransferFragment newInstance(Provider currentProvider, Provider transferToProvider,
            boolean eligibleForQuickTransfer, String originalTransferToProviderName) {
        ProviderAutoTransferFragment fragment = new ProviderAutoTransferFragment();
        Bundle args = new Bundle();
        args.putParcelable(CURRENT_PROVIDER, currentProvider);
        args.putParcelable(TRANSFER_TO_PROVIDER, transferToProvider);
        args.putBoolean(QUICK_TRANSFER, eligibleForQuickTransfer);
        args.putString(ORIGINAL_TRANSFER_TO_PROVIDER_NAME, originalTransferToProviderName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast makes a host that does not implement the listener fail as soon as the dialog is
        // built rather than on the first click.
        final ProviderAutoTransferListener listener = (ProviderAutoTransferListener) getActivity();
        ratingBar = new RatingBar(getActivity(), null, android.R.attr.ratingBarStyleSmall);
        ratingBar.setNumStars(5);
        ratingBar.setVisibility(View.GONE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.provider_auto_transfer_title)
                .setMessage(getMessage())
                .setView(ratingBar)
                .setPositiveButton(R.string.provider_auto_transfer_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Arguments are read at click time, not captured when the dialog is built,
                        // so a provider swapped in by setNewTransferToProvider is the one
                        // accepted.
                        Bundle args = getArguments();
                        listener.onTransferAccepted((Provider) args.getParcelable(TRANSFER_TO_PROVIDER),
                                args.getBoolean(QUICK_TRANSFER));
                    }
                })
                .setNegativeButton(R.string.provider_auto_transfer_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTransferDeclined();
                    }
                })
                .setNeutralButton(R.string.provider_auto_transfer_stop_asking, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTransferStopAsking();
                    }
                })
                .create();
    }

    private String getMessage() {
        Bundle args = getArguments();
        Provider transferToProvider = args.getParcelable(TRANSFER_TO_PROVIDER);
        String originalName = args.getString(ORIGINAL_TRANSFER_TO_PROVIDER_NAME);
        // With no original name, the current provider is the unavailable one and their full name
        // becomes the first format argument. When the first offer fell through, that offered
        // provider's name is used instead.
        String unavailableName = originalName != null ? originalName
                : ((Provider) args.getParcelable(CURRENT_PROVIDER)).getFullName();
        return getString(R.string.provider_auto_transfer_message, unavailableName,
                transferToProvider.getFullName(), transferToProvider.getSpecialty().getTitle());
    }

    public void setTransferToProviderInfo(ProviderInfo providerInfo) {
        // The rating belongs to whichever provider the arguments hold now;
        // setNewTransferToProvider hides it again until the new provider's info arrives.
        ratingBar.setRating(providerInfo.getRating());
        ratingBar.setVisibility(View.VISIBLE);
    }

    public void setNewTransferToProvider(Provider transferToProvider, boolean eligibleForQuickTransfer) {
        // Writing into the existing arguments bundle makes the click handler and getMessage read
        // the new offer, and the bundle is kept if the fragment is recreated. The AlertDialog from
        // onCreateDialog then gets its message rebuilt in place instead of being recreated.
        getArguments().putParcelable(TRANSFER_TO_PROVIDER, transferToProvider);
        getArguments().putBoolean(QUICK_TRANSFER, eligibleForQuickTransfer);
        ((AlertDialog) getDialog()).setMessage(getMessage());
        ratingBar.setVisibility(View.GONE);
    }

    /**
     * Only a dismissal by the member is reported, not the one when the screen goes away.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isResumed()) {
            ((ProviderAutoTransferListener) getActivity()).onDialogDismissed();
        }
    }
}
