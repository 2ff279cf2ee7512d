package com.taldavo.android.member.util;

import android.content.Context;
import android.text.TextUtils;

import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.states.State;

public class PharmacyUtils {

    /**
     * The address a mail-order pharmacy ships to: the member's alternate address when chosen,
     * otherwise the home address, e.g. "1 Main St\nApt 2\nSpringfield, MA 01101". Empty when that
     * address has no first line.
     */
    public static String getFormattedShippingAddress(Context context, Member member) {
        if (member.useAlternateAddress()) {
            return formatAddress(member.getAlternateAddress1(), member.getAlternateAddress2(),
                    member.getAlternateCity(), member.getAlternateAddressState(), member.getAlternateZipCode());
        }
        return formatAddress(member.getAddress1(), member.getAddress2(), member.getCity(),
                member.getAddressState(), member.getZipCode());
    }

    private static String formatAddress(String address1, String address2, String city, State state, String zipCode) {
        if (TextUtils.isEmpty(address1)) {
            return "";
        }
        StringBuilder address = new StringBuilder(address1).append("\n");
        if (!TextUtils.isEmpty(address2)) {
            address.append(address2).append("\n");
        }
        address.append(city).append(", ");
        if (state != null) {
            address.append(state.getCode());
        }
        return address.append(" ").append(zipCode).toString();
    }
}
