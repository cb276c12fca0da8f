/*
 * Part of the replacement server (stubs/): the older screens' synchronous account calls
 * (services.ChangePasswordApi): sign-up, password and e-mail change in two steps, and whether the
 * e-mail is verified. Every answer is computed from the Store.
 */
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountLegacyEndpoints {

    /** the oldest app version code the server still serves */
    static final int MIN_VERSION_CODE = 1;
    /** a new session lasts this long */
    static final long SESSION_SECONDS = 30L * 24 * 3600;

    private AccountLegacyEndpoints() {
    }

    static void register() {
        StubServer.ENDPOINTS.put("userRegister", AccountLegacyEndpoints::signUp);
        StubServer.ENDPOINTS.put("userPasswordChange", AccountLegacyEndpoints::changePassword);
        StubServer.ENDPOINTS.put("userEmailChange", AccountLegacyEndpoints::changeEmail);
        StubServer.ENDPOINTS.put("userEmailVerifStatus", AccountLegacyEndpoints::verifStatus);
    }

    /** error 0 created, 1 refused (date, age), 2 e-mail taken, 3 username taken, 4 bad e-mail, 5 bad username */
    private static JSONObject signUp(Request request) throws Exception {
        String email = String.valueOf(request.param("email")).trim();
        String username = String.valueOf(request.param("username")).trim();
        String password = String.valueOf(request.param("password"));
        JSONObject answer = new JSONObject();
        Store store = Store.get();
        if (email.length() < 5 || email.length() > 50 || !email.contains("@")) {
            return answer.put("error", "4");
        }
        if (username.length() < 3 || username.length() > 20 || !username.matches("[A-Za-z0-9_.]+")) {
            return answer.put("error", "5");
        }
        if (password.length() < 8 || password.length() > 80 || !isOldEnough(request.param("birth_date"))) {
            return answer.put("error", "1");
        }
        synchronized (store) {
            for (Store.User other : store.users.values()) {
                if (email.equalsIgnoreCase(other.email)) {
                    return answer.put("error", "2");
                }
            }
            if (store.users.containsKey(username)) {
                return answer.put("error", "3");
            }
            Store.User user = new Store.User();
            user.username = username;
            user.email = email;
            user.password = password;
            user.token = UUID.randomUUID().toString();
            user.tokenTime = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
            store.users.put(username, user);
            boolean versionServed = versionCode(request.param("version_code")) >= MIN_VERSION_CODE;
            return answer.put("error", "0")
                    .put("checkVersionApp", versionServed ? "1" : "0")
                    .put("user", userJson(user));
        }
    }

    /** step 1: error 0 right password, 1 wrong; step 2: error 0 changed, 2 refused; 3 no session */
    private static JSONObject changePassword(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        JSONObject answer = new JSONObject();
        if (user == null) {
            return answer.put("error", "3");
        }
        String password = String.valueOf(request.param("password"));
        if ("2".equals(request.param("step"))) {
            if (password.length() < 5 || password.length() > 80) {
                return answer.put("error", "2");
            }
            user.password = password;
            return answer.put("error", "0");
        }
        return answer.put("error", password.equals(user.password) ? "0" : "1");
    }

    /** step 1: error 0 right password, 1 wrong; step 2: error 0 and the stored e-mail, 2 refused or taken; 3 no session */
    private static JSONObject changeEmail(Request request) throws Exception {
        Store store = Store.get();
        Store.User user = store.signedIn(request);
        JSONObject answer = new JSONObject();
        if (user == null) {
            return answer.put("error", "3");
        }
        if (!"2".equals(request.param("step"))) {
            return answer.put("error", String.valueOf(request.param("password")).equals(user.password) ? "0" : "1");
        }
        String email = String.valueOf(request.param("email")).trim();
        synchronized (store) {
            for (Store.User other : store.users.values()) {
                if (other != user && email.equalsIgnoreCase(other.email)) {
                    return answer.put("error", "2");
                }
            }
            if (email.length() < 5 || email.length() > 80 || !email.contains("@")) {
                return answer.put("error", "2");
            }
            user.email = email;
            user.emailVerified = false;
            return answer.put("error", "0").put("email", email);
        }
    }

    /** error 0 verified, 2 not verified, 3 no session */
    private static JSONObject verifStatus(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return new JSONObject().put("error", "3");
        }
        return new JSONObject().put("error", user.emailVerified ? "0" : "2");
    }

    private static boolean isOldEnough(String birthDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            Date born = format.parse(String.valueOf(birthDate));
            Calendar limit = Calendar.getInstance();
            limit.add(Calendar.YEAR, -13);
            return !born.after(limit.getTime());
        } catch (ParseException e) {
            return false;
        }
    }

    private static int versionCode(String value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject userJson(Store.User user) throws Exception {
        return new JSONObject()
                .put("email", user.email)
                .put("username", user.username)
                .put("created_at", String.valueOf(System.currentTimeMillis() / 1000))
                .put("token", user.token)
                .put("token_time", String.valueOf(user.tokenTime))
                .put("picture_profile", JSONObject.NULL)
                .put("favoriteChallengeCategories", new JSONArray())
                .put("nbChallengesWon", 0)
                .put("ratingAppStatus", 0);
    }
}
