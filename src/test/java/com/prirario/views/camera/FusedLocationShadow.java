package com.prirario.views.camera;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;

/**
 * Play services' fused location client in the tests (this machine has no Play services): the
 * client that LocationServices gives answers getCurrentLocation with the fix the test sets, as a
 * finished Task, the way the real client answers once it has a position. Works because
 * robolectric.properties instruments com.google.android.gms.location.
 */
@Implements(LocationServices.class)
public class FusedLocationShadow {

    static Location fix;

    static Location fix(double latitude, double longitude) {
        fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationShadow.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentLocation")) {
                        return Tasks.forResult(fix);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Resetter
    public static void reset() {
        fix = null;
    }
}
