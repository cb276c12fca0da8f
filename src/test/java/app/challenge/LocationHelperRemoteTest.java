/*
 * Runs LocationHelper against the stub server with a shadowed Geocoder whose only address holds a
 * country. setUp puts the same user in the stub store and in the app's login database, with a
 * token valid for an hour, so the server accepts the lookup. lookup clears both result fields,
 * starts one lookup and pumps the main looper until a callback sets one of them. The test then
 * checks a point near one known city and a second point far from any.
 */
package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.prirario.model.Coordinates;
import com.prirario.model.LocationResponseApi;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import app.request.LoginDatabase;
import stub.Store;
import stub.StubServer;

/**
 * When the device Geocoder names no city, LocationHelper asks the server: the place is the
 * nearest city it knows, and a point far from every city has none (the label is not shown).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperRemoteTest.CountryOnlyGeocoder.class)
public class LocationHelperRemoteTest {

    /** A device Geocoder that knows the country only, so the helper turns to the server. */
    @Implements(Geocoder.class)
    public static class CountryOnlyGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the country is set, so the address carries no city name.
            Address address = new Address(Locale.getDefault());
            address.setCountryName("France");
            return Collections.singletonList(address);
        }
    }

    private Context context;
    private LocationResponseApi found;
    private boolean failed;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        Store.User user = new Store.User();
        user.username = "ann";
        user.email = "ann@mail.example";
        user.password = "secret";
        user.token = "token-ann";
        // Token time is in seconds and set an hour ahead, so the session counts as valid.
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        Store.get().users.put("ann", user);
        context = RuntimeEnvironment.getApplication();
        // Gives the app's login database the stub user's token and token time, so requests go out
        // signed in as ann.
        new LoginDatabase(context).insertUser("ann@mail.example", "ann", "2026-01-01", "token-ann",
                String.valueOf(user.tokenTime), "", new JSONArray(), 0, 0);
    }

    private void lookup(double latitude, double longitude) throws Exception {
        // Both fields are cleared so a later lookup's wait is not ended early by the earlier
        // lookup's result.
        found = null;
        failed = false;
        new LocationHelper(context, new LocationHelper.LocationCallback() {
            @Override
            public void onSuccess(LocationResponseApi location, int position) {
                found = location;
            }

            @Override
            public void onFailure() {
                failed = true;
            }
        }).lookupLocation(new Coordinates(latitude, longitude), -1);
        // Waits about 5 seconds at most, 500 passes of 10 ms, and idles the main looper on each
        // pass so callbacks posted there can run.
        for (int i = 0; i < 500 && found == null && !failed; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void nearestKnownCityOrNone() throws Exception {
        lookup(45.70, 4.90);
        assertEquals("Lyon", found.city);
        assertEquals("France", found.country);

        // The second point must end in onFailure, and the flag reset in lookup is what makes that
        // visible.
        lookup(0.5, -30.0);
        assertTrue(failed);
    }
}
