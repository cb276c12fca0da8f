/*
 * Turns coordinates into city and country names and finds differently named cities around a point.
 * lookupLocation tries the platform Geocoder first and falls back to a remote lookup through
 * LocationApi when the first address lacks a locality or country. Both paths report through the
 * LocationCallback given to the constructor and pass the caller's requestId back. findNearbyCities
 * takes its four probe points from getSurroundingCoordinates and reverse-geocodes each one. The
 * static helpers round coordinates, fill label templates and clamp latitude and longitude.
 */
package app.challenge;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.Coordinates;
import com.prirario.model.LocationResponseApi;
import com.prirario.model.NearbyCity;

import api.LocationApi;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    /**
     * requestId comes back unchanged so a caller with several lookups in flight can tell which one
     * finished; onFailure carries no reason.
     */
    public interface LocationCallback {
        void onSuccess(LocationResponseApi location, int requestId);
        void onFailure();
    }

    private Context context;

    private LocationCallback callback;

    public LocationHelper(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reverse-geocodes four points 1.5 km away, or 3 km when limitUpTo3Km is set, and returns the
     * cities found there other than currentCity. Each Geocoder request runs on the calling thread,
     * one after another. A point that throws IOException, has no address, or lacks a locality or
     * country is skipped, so the list may be empty.
     */
    public static ArrayList<NearbyCity> findNearbyCities(Context context, Coordinates currentCoordinates, LocationResponseApi currentCity, boolean limitUpTo3Km) {
        ArrayList<NearbyCity> nearbyCities = new ArrayList<>();
        ArrayList<Coordinates> surroundingCoordinates = LocationHelper.getSurroundingCoordinates(currentCoordinates, limitUpTo3Km);

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        for (Coordinates coordinates : surroundingCoordinates) {
            try {
                List<Address> addresses = geocoder.getFromLocation(coordinates.latitude, coordinates.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    String city = address.getLocality();
                    String country = address.getCountryName();

                    if (city != null && country != null) {
                        LocationResponseApi renewedLocation = new LocationResponseApi(city, country, Locale.getDefault().getLanguage());

                        if (!currentCity.equals(renewedLocation)) {
                            NearbyCity nearbyCity = new NearbyCity(renewedLocation, coordinates);

                            // Duplicates, as judged by NearbyCity.equals, are kept once; the first
                            // probe point in north, south, east, west order wins.
                            if (!nearbyCities.contains(nearbyCity)) {
                                nearbyCities.add(nearbyCity);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        return nearbyCities;
    }

    /**
     * Rounds to at most six decimals by formatting and reparsing. US symbols force a '.' separator
     * so Double.parseDouble does not fail in comma locales. Example: 48.85661234 formats as
     * "48.856612" and parses back to 48.856612.
     */
    public static double roundCoordinate(double coordinate) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');

        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        decimalFormat.setDecimalFormatSymbols(symbols);

        return Double.parseDouble(decimalFormat.format(coordinate));
    }

    /**
     * Same rounding as roundCoordinate on both axes, returned as a new Coordinates.
     */
    public static Coordinates roundCoordinates(Coordinates coordinates) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator('.');

        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        decimalFormat.setDecimalFormatSymbols(symbols);

        double latitude = Double.parseDouble(decimalFormat.format(coordinates.latitude));
        double longitude = Double.parseDouble(decimalFormat.format(coordinates.longitude));

        return new Coordinates(latitude, longitude);
    }

    /**
     * Fills the current_location_lbl template with city, country and count, in that order.
     */
    public static String formatLocationLabel(Context context, LocationResponseApi currentLocation, String count) {
        return String.format(context.getString(R.string.current_location_lbl),
                currentLocation.city, currentLocation.country, count);
    }

    public static String formatCityLabel(Context context, LocationResponseApi currentLocation) {
        return String.format(context.getString(R.string.chabgement_city_lbl),
                currentLocation.city, currentLocation.country);
    }



    /**
     * Remote fallback for lookupLocation. The reply must hold data.location, which Gson maps onto
     * LocationResponseApi; only a result with both city and country reaches onSuccess. A missing
     * data or location object raises JSONException and, like an incomplete result or a request
     * error, ends in onFailure.
     */
    private void reverseGeocodeRemote(Coordinates coordinates, String language, int requestId) {
        LocationApi.LocationListener listener;
        listener = new LocationApi.LocationListener() {
            @Override
            public void onFailure(String error) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(JSONObject jsonResponse) {
                Gson gson = new Gson();

                try {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONObject locationData = data.getJSONObject("location");
                    LocationResponseApi location = gson.fromJson(locationData.toString(), LocationResponseApi.class);

                    if (location.city != null && location.country != null) {
                        callback.onSuccess(location, requestId);
                    }
                    else {
                        callback.onFailure();
                    }
                } catch (JSONException e) {
                    callback.onFailure();
                }
            }
        };
        LocationApi locationApi = new LocationApi(context);
        locationApi.getLocationWithGeocode(listener,
                coordinates, language);
    }

    /**
     * Returns four points in north, south, east, west order, each offset along one axis. One
     * degree of latitude is taken as 111 km, and a degree of longitude shrinks with the cosine of
     * latitude. Example: 1.5 km at latitude 60 gives 1.5 / 111 ≈ 0.0135 and 1.5 / (111.32 × 0.5) ≈
     * 0.0269 degrees.
     */
    public static ArrayList<Coordinates> getSurroundingCoordinates(Coordinates centerPoint, boolean limitUpTo3Km) {
        double distanceInKm = 1.5;
        if (limitUpTo3Km) {
            distanceInKm = 3.0;
        }

        double deltaLatitude = distanceInKm / 111.0;
        // Near a pole the cosine approaches zero and this delta grows large, so the east and west
        // points can land past ±180, where the clamp pins them.
        double deltaLongitude = distanceInKm / (111.32 * Math.cos(Math.toRadians(centerPoint.latitude)));

        double centerLatitude = centerPoint.latitude;
        double centerLongitude = centerPoint.longitude;

        double northernBoundary = LocationHelper.clampLatitude(centerLatitude + deltaLatitude);
        double southernBoundary = LocationHelper.clampLatitude(centerLatitude - deltaLatitude);
        double easternBoundary = LocationHelper.clampLongitude(centerLongitude + deltaLongitude);
        double westernBoundary = LocationHelper.clampLongitude(centerLongitude - deltaLongitude);

        Coordinates northernPoint = new Coordinates(northernBoundary, centerPoint.longitude);
        Coordinates southernPoint = new Coordinates(southernBoundary, centerPoint.longitude);
        Coordinates easternPoint = new Coordinates(centerPoint.latitude, easternBoundary);
        Coordinates westernPoint = new Coordinates(centerPoint.latitude, westernBoundary);

        ArrayList<Coordinates> coordinates = new ArrayList<>();
        coordinates.add(northernPoint);
        coordinates.add(southernPoint);
        coordinates.add(easternPoint);
        coordinates.add(westernPoint);

        return coordinates;
    }

    /**
     * Compares, case-sensitively, the first character of locationName with the first character of
     * the chabgement_city_lbl string as resolved for the current configuration. An empty name or
     * empty resource yields false; a null locationName throws.
     */
    public static boolean startsWithLocalizedLetter(Context context, String locationName) {
        if (locationName.isEmpty()) {
            return false;
        }

        String localizedString = context.getString(R.string.chabgement_city_lbl);
        if (localizedString.isEmpty()) {
            return false;
        }

        char firstChar = localizedString.charAt(0);
        String wantedLetterString = String.valueOf(firstChar);

        firstChar = locationName.charAt(0);
        String firstCharacterOfLocationString = String.valueOf(firstChar);
        return firstCharacterOfLocationString.equals(wantedLetterString);
    }

    /**
     * Clamps rather than wraps, so 181 becomes 180, not -179.
     */
    private static double clampLongitude(double longitude) {
        double clampedLongitude = longitude;
        if (longitude > 180.0) {
            clampedLongitude = 180.0;
        } else if (longitude < -180.0) {
            clampedLongitude = -180.0;
        }
        return clampedLongitude;
    }

    private static double clampLatitude(double latitude) {
        double clampedLatitude = latitude;
        if (latitude > 90.0) {
            clampedLatitude = 90.0;
        } else if (latitude < -90.0) {
            clampedLatitude = -90.0;
        }
        return clampedLatitude;
    }



    /**
     * The platform Geocoder is tried first; an address with both locality and country goes
     * straight to onSuccess on this thread. An address missing either hands off to
     * reverseGeocodeRemote with the app's language, whose answer arrives later. No address, an
     * IOException or any other exception, such as an out-of-range latitude, ends in onFailure.
     */
    public void lookupLocation(Coordinates coordinates, int requestId) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    coordinates.latitude,
                    coordinates.longitude,
                    1);
            if (addresses != null && !addresses.isEmpty()) {
                Address result = addresses.get(0);
                String city = result.getLocality();
                String country = result.getCountryName();

                if (city != null && country != null) {
                    LocationResponseApi location = new LocationResponseApi(city, country, Locale.getDefault().getLanguage());
                    callback.onSuccess(location, requestId);
                } else {
                    reverseGeocodeRemote(coordinates, UserSession.currentLanguage(), requestId);
                }
            } else
                callback.onFailure();
        } catch (IOException ioException) {
            callback.onFailure();
        } catch (Exception illegalArgumentException) {
            callback.onFailure();
        }
    }
}
