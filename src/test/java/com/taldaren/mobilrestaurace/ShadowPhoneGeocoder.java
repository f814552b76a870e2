/*
 * Stands in for Geocoder.getFromLocation. It returns one Address whose first line is Phone.address
 * and which carries the queried coordinates.
 */
package com.taldaren.mobilrestaurace;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The phone's part: its geocoder names the address of a position, the one Phone.address set. */
@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        // When Phone.address is null the list stays empty, and maxResults is ignored.
        if (Phone.address != null) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, Phone.address);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            found.add(a);
        }
        return found;
    }
}
