package api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.challenge.UserSession;
import app.request.RequestManager;

/**
 * The request the challenge APIs send: a form POST to the app's API whose tag_name names the
 * action, signed with the username, token and token_time of the session, put on the shared queue
 * under a tag callers cancel it with. Volley answers on the main thread.
 */
final class SignedForm {

    static final String URL = "https://www.api.service.example/";

    private SignedForm() {
    }

    static void post(Context context, Object tag, String tagName, Map<String, String> fields,
                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        UserSession session = new UserSession(context);
        final Map<String, String> form = new HashMap<>();
        form.put("tag_name", tagName);
        form.put("username", orEmpty(session.getUsername()));
        form.put("token", orEmpty(session.getToken()));
        form.put("token_time", orEmpty(session.getTokenTime()));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.put(field.getKey(), orEmpty(field.getValue()));
        }
        StringRequest request = new StringRequest(Request.Method.POST, URL, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }
        };
        request.setTag(tag);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }

    /** Volley refuses a form with a null value; a missing session sends empty fields. */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Fields in the order given: name, value, name, value… */
    static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
