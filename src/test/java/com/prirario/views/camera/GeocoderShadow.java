package com.prirario.views.camera;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's Geocoder in the tests: it answers from the places a test lists, with the nearest
 * one within 1 km of the point asked. A place listed without a city gives an address with its
 * country only, as a Geocoder that can't name the town (LocationHelper then asks the server).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    private static final List<Object[]> places = new ArrayList<>();

    public static void place(double latitude, double longitude, String city, String country) {
        places.add(new Object[]{latitude, longitude, city, country});
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        Object[] nearest = null;
        double nearestKm = 1.0;
        for (Object[] place : places) {
            double dLat = ((double) place[0] - latitude) * 111.0;
            double dLng = ((double) place[1] - longitude) * 111.32 * Math.cos(Math.toRadians(latitude));
            double km = Math.sqrt(dLat * dLat + dLng * dLng);
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude((double) nearest[0]);
            address.setLongitude((double) nearest[1]);
            address.setLocality((String) nearest[2]);
            address.setCountryName((String) nearest[3]);
            addresses.add(address);
        }
        return addresses;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
