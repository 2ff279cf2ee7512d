package com.taldavo.android.member.entities.providers;

/**
 * How a provider can be reached now.
 */
public enum MobileAvailability {
    WEB_AVAILABLE,
    WEB_BUSY,
    PHONE_AVAILABLE
}
