/*
 * Sends a stored push registration id to the server when a flag marks it as out of date.
 * updateRegIdIfNeeded reads the id and the flag from the "firebase_regId" preferences. It starts
 * RegIdUpdateTask only when the flag is "1" and the id is not the default "0". The task calls
 * UserApi off the main thread and writes the flag back: "0" when the server answers "0", and "1"
 * for any other code.
 */
package app.challenge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.UserApi;

public class RegIdUpdater {
    Context context;
    private String regId;
    private String needsUpdate;
    UserSession session;

    public RegIdUpdater(Context context) {
        this.context = context;
        session = new UserSession(this.context);
    }

    public void updateRegIdIfNeeded() {
        SharedPreferences settings = this.context.getSharedPreferences("firebase_regId", Context.MODE_PRIVATE);
        // Absent values default to "0", so a missing id or flag starts no request.
        regId = settings.getString("regId", "0");
        needsUpdate = settings.getString("regIdNeedUpdate", "0");

        if ((needsUpdate.equals("1")) && (!regId.equals("0"))) {
            // Session credentials are read here on the main thread and passed in as task
            // arguments.
            new RegIdUpdateTask().execute(session.getUsername(), session.getToken(), session.getTokenTime(), regId);
        }
    }

    private class RegIdUpdateTask extends AsyncTask<String, String, JSONObject> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            String username = args[0];
            String token = args[1];
            String tokenTime = args[2];
            String regId = args[3];

            UserApi userApi = new UserApi();
            JSONObject json = userApi.updateFirebaseToken(username, token,
                    tokenTime, regId);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonValue) {
            try {
                if (jsonValue != null) {
                    // A null response, or a null or absent error, leaves the flag as it was, so
                    // the next call tries again.
                    if (!jsonValue.isNull("error")) {
                        String res = jsonValue.getString("error");

                        SharedPreferences settings = context.getSharedPreferences("firebase_regId", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        if (res.equals("0")) {
                            editor.putString("regIdNeedUpdate", "0");
                        } else {
                            editor.putString("regIdNeedUpdate", "1");
                        }

                        // commit writes synchronously, here on the main thread where onPostExecute
                        // runs.
                        editor.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
