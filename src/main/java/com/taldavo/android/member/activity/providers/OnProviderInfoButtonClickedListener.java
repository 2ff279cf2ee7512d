package com.taldavo.android.member.activity.providers;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Implemented by the activities that host a provider's details, for the buttons on them.
 */
public interface OnProviderInfoButtonClickedListener {

    void onMessageClicked(Provider provider, ProviderInfo providerInfo);

    void onTalkNowClicked();
}
