package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.prirario.model.Coordinates;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place name for coordinates, asked of the app's server when the device Geocoder gives none: a
 * form POST to the base endpoint with "tag_name" locationGeocode, queued on RequestManager's queue
 * under locationTag; the answer reaches the listener on the main thread.
 */
public class LocationApi {

    /** Tag of the place name requests. */
    public static final String locationTag = "locationGeocode";

    /**
     * onSuccess gets the answer as JSON: "error" "0" with "data": {"location": {city, country,
     * language}}; onFailure the reason when no JSON answer came back.
     */
    public interface LocationListener {
        void onFailure(String error);
        void onSuccess(JSONObject response);
    }

    private Context context;

    public LocationApi(Context context) {
        this.context = context;
    }

    /**
     * Names the place nearest to the coordinates, in the given language where the server knows
     * it.
     */
    public void getLocationWithGeocode(final LocationListener listener, Coordinates coordinates, String language) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, locationTag);
        form.put("latitude", Double.toString(coordinates.latitude));
        form.put("longitude", Double.toString(coordinates.longitude));
        form.put("language", language);

        SessionFormRequest.send(context, locationTag, form,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            listener.onSuccess(new JSONObject(response));
                        } catch (JSONException e) {
                            listener.onFailure(e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(String.valueOf(error));
                    }
                });
    }
}
