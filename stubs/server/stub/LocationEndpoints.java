/*
 * Part of the replacement server (stubs/): the place name of api.LocationApi (tag_name
 * locationGeocode): the city of a small built-in table nearest to the coordinates, with its
 * country, named in English or French (the language asked for, English otherwise).
 */
package stub;

import java.util.Map;

import org.json.JSONObject;

public final class LocationEndpoints {

    /** Farther than this from every city of the table, a point has no place name. */
    static final double MAX_KM = 300;

    /** city (en, fr), country (en, fr), latitude, longitude */
    private static final Object[][] CITIES = {
            {"Paris", "Paris", "France", "France", 48.8566, 2.3522},
            {"Lyon", "Lyon", "France", "France", 45.7640, 4.8357},
            {"Marseille", "Marseille", "France", "France", 43.2965, 5.3698},
            {"Toulouse", "Toulouse", "France", "France", 43.6047, 1.4442},
            {"Bordeaux", "Bordeaux", "France", "France", 44.8378, -0.5792},
            {"Lille", "Lille", "France", "France", 50.6292, 3.0573},
            {"Nantes", "Nantes", "France", "France", 47.2184, -1.5536},
            {"Strasbourg", "Strasbourg", "France", "France", 48.5734, 7.7521},
            {"Brussels", "Bruxelles", "Belgium", "Belgique", 50.8503, 4.3517},
            {"Geneva", "Genève", "Switzerland", "Suisse", 46.2044, 6.1432},
            {"Zurich", "Zurich", "Switzerland", "Suisse", 47.3769, 8.5417},
            {"London", "Londres", "United Kingdom", "Royaume-Uni", 51.5074, -0.1278},
            {"Madrid", "Madrid", "Spain", "Espagne", 40.4168, -3.7038},
            {"Barcelona", "Barcelone", "Spain", "Espagne", 41.3874, 2.1686},
            {"Rome", "Rome", "Italy", "Italie", 41.9028, 12.4964},
            {"Milan", "Milan", "Italy", "Italie", 45.4642, 9.1900},
            {"Berlin", "Berlin", "Germany", "Allemagne", 52.5200, 13.4050},
            {"Munich", "Munich", "Germany", "Allemagne", 48.1351, 11.5820},
            {"Amsterdam", "Amsterdam", "Netherlands", "Pays-Bas", 52.3676, 4.9041},
            {"Lisbon", "Lisbonne", "Portugal", "Portugal", 38.7223, -9.1393},
            {"Algiers", "Alger", "Algeria", "Algérie", 36.7538, 3.0588},
            {"Casablanca", "Casablanca", "Morocco", "Maroc", 33.5731, -7.5898},
            {"Tunis", "Tunis", "Tunisia", "Tunisie", 36.8065, 10.1815},
            {"Dakar", "Dakar", "Senegal", "Sénégal", 14.7167, -17.4677},
            {"Cairo", "Le Caire", "Egypt", "Égypte", 30.0444, 31.2357},
            {"Montreal", "Montréal", "Canada", "Canada", 45.5019, -73.5674},
            {"New York", "New York", "United States", "États-Unis", 40.7128, -74.0060},
            {"Los Angeles", "Los Angeles", "United States", "États-Unis", 34.0522, -118.2437},
            {"Mexico City", "Mexico", "Mexico", "Mexique", 19.4326, -99.1332},
            {"São Paulo", "São Paulo", "Brazil", "Brésil", -23.5505, -46.6333},
            {"Tokyo", "Tokyo", "Japan", "Japon", 35.6762, 139.6503},
            {"Sydney", "Sydney", "Australia", "Australie", -33.8688, 151.2093},
    };

    private LocationEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("locationGeocode", LocationEndpoints::geocode);
    }

    /**
     * locationGeocode (latitude, longitude, language): "0" with data.location {city, country,
     * language}; "1" invalid session; "2" coordinates unreadable or out of range; "3" no city of
     * the table within MAX_KM.
     */
    private static JSONObject geocode(Request request) throws Exception {
        if (Store.get().signedIn(request) == null) {
            return new JSONObject().put("error", "1");
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(String.valueOf(request.param("latitude")));
            longitude = Double.parseDouble(String.valueOf(request.param("longitude")));
        } catch (NumberFormatException e) {
            return new JSONObject().put("error", "2");
        }
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) {
            return new JSONObject().put("error", "2");
        }
        Object[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double km = distanceKm(latitude, longitude, (Double) city[4], (Double) city[5]);
            if (km < nearestKm) {
                nearestKm = km;
                nearest = city;
            }
        }
        if (nearestKm > MAX_KM) {
            return new JSONObject().put("error", "3");
        }
        boolean french = "fr".equals(request.param("language"));
        JSONObject location = new JSONObject()
                .put("city", nearest[french ? 1 : 0])
                .put("country", nearest[french ? 3 : 2])
                .put("language", french ? "fr" : "en");
        return new JSONObject().put("error", "0").put("data", new JSONObject().put("location", location));
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
