package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.providers.Provider;

/**
 * The answer when a transfer could not go on: whether the provider to transfer to is still
 * available.
 */
public class CancelBeforeTransferResponse {
    private boolean providerAvailable;
    private boolean eligibleForQuickTransfer;
    private Provider transferToProvider;

    public boolean isProviderAvailable() {
        return providerAvailable;
    }

    public boolean isEligibleForQuickTransfer() {
        return eligibleForQuickTransfer;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }
}
