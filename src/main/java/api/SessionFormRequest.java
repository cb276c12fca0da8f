package api;

import android.content.Context;

import app.request.LoginDatabase;
import app.request.RequestManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form POST to the app's service, as app.request.UserApi sends them: the "tag_name" field names
 * the action, a signed-in user's form carries username, token and token_time, and the answer is
 * the JSON text. The request goes on RequestManager's queue under its tag; Volley calls the
 * listeners on the main thread.
 */
class SessionFormRequest extends StringRequest {

    static final String SERVICE_URL = "https://www.api.service.example/";
    private static final int TIMEOUT_MS = 15000;

    private final Map<String, String> form;

    private SessionFormRequest(Map<String, String> form, Response.Listener<String> answer, Response.ErrorListener failure) {
        super(Request.Method.POST, SERVICE_URL, answer, failure);
        this.form = form;
        // Sent once: a form repeated after a slow answer would act twice (a second sign-up of
        // the same user, a second token).
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() {
        return form;
    }

    /**
     * A form holding only the tag_name field.
     */
    static Map<String, String> form(String tagName) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("tag_name", tagName);
        return form;
    }

    /**
     * A form with the tag_name and the signed-in user's username, token and token_time, read from
     * the local user database as UserSession reads them.
     */
    static Map<String, String> signedInForm(Context context, String tagName) {
        Map<String, String> form = form(tagName);
        HashMap<String, String> user = new LoginDatabase(context).getUser();
        form.put("username", user.get("username"));
        form.put("token", user.get("token"));
        form.put("token_time", user.get("token_time"));
        return form;
    }

    /**
     * Queues the form under the tag. A missing value (no user signed in, an unknown version) is
     * sent empty, as Volley takes no null values.
     */
    static void send(Context context, String tag, Map<String, String> form,
                     Response.Listener<String> answer, Response.ErrorListener failure) {
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue() == null) {
                field.setValue("");
            }
        }
        SessionFormRequest request = new SessionFormRequest(form, answer, failure);
        request.setTag(tag);
        RequestManager.getInstance(context).getRequestQueue().add(request);
    }
}
