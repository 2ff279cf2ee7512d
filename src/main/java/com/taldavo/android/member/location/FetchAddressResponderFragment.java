/*
 * Finds a street address for the device once and stores it for the rest of the app.
 * onActivityCreated runs the lookup the first time only, puts a found Address into MemberAppData
 * and then calls onFetchAddressDone on the host activity. fetchAddress reads the network
 * provider's last known location and asks the Geocoder for one address. The fetched flag and the
 * retained instance keep the host from being told twice.
 */
package com.taldavo.android.member.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * Headless fragment that looks up the address of the device's last known location once, keeps it
 * in MemberAppData and then tells the host, which implements {@link FetchAddressListener}. The host
 * is told even when no location or address is found.
 */
public class FetchAddressResponderFragment extends Fragment {

    private static final String LOG_TAG = FetchAddressResponderFragment.class.getName();

    /**
     * Set before the lookup and kept across configuration changes by setRetainInstance, so a
     * recreated activity gets no second lookup or callback.
     */
    private boolean fetched;

    public interface FetchAddressListener {
        void onFetchAddressDone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!fetched) {
            fetched = true;
            Address address = fetchAddress();
            // A null address leaves any address stored earlier in place.
            if (address != null) {
                MemberAppData.getInstance().setGeoLocationAddress(address);
            }
            ((FetchAddressListener) getActivity()).onFetchAddressDone();
        }
    }

    private Address fetchAddress() {
        Context context = getActivity();
        // Without coarse location permission or a Geocoder backend there is nothing to look up, so
        // null is returned before LocationManager is touched.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !Geocoder.isPresent()) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reads only a cached network fix and requests none; with no fix the result is null.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return null;
        }
        try {
            // Asks for at most one result; a null or empty list gives null.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "no address for the last known location", e);
            return null;
        }
    }
}
