/*
 * Asks the app's service for the competitions of the discover carousel with the signed-in user's
 * form plus an "ids" field, parses the answer text into a JSONObject, and hands it to the listener
 * on the main thread.
 */
package api;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The competitions (and the corporate challenges asked for) shown in the discover carousel. */
public class CompetitionsApi {

    private static final String competitionsTag = "competitions";

    private final Context context;

    public CompetitionsApi(Context context) {
        this.context = context;
    }

    public interface CompetitionsListener {
        void onSuccess(JSONObject response);

        void onFailure(String error);
    }

    /** ids: the cids of the user's corporate challenges, comma separated ("4,9"), or "". */
    public void getCompetitions(final CompetitionsListener listener, String ids) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, "competitions");
        // A null ids is sent as an empty value, because SessionFormRequest.send blanks every null
        // field.
        form.put("ids", ids);
        SessionFormRequest.send(context, competitionsTag, form,
                response -> {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        // A body that is not JSON is reported as a failure with the parse
                        // exception's text; the return keeps onSuccess from also firing.
                        listener.onFailure(String.valueOf(e));
                        return;
                    }
                    listener.onSuccess(json);
                },
                error -> listener.onFailure(String.valueOf(error)));
    }
}
