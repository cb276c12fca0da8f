/*
 * Part of the replacement server (stubs/): the users' endpoints. Accounts (sign-up, login, token
 * renewal, forgotten password), e-mail status and verification mails, birthday, notification
 * settings, hidden players, change of e-mail and password, profile, Firebase registration ids and
 * the profile picture upload. Every answer is computed from the users in Store; "error" 0 is
 * success, the other codes are those the app's screens read.
 */
package stub;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserEndpoints {

    /** how long a session's token lasts, in seconds */
    static final long TOKEN_LIFETIME = 30L * 24 * 3600;
    /** how long after its password check a change of e-mail or password may be sent, in seconds */
    static final long CHANGE_WINDOW = 15 * 60;

    private static final SecureRandom random = new SecureRandom();

    private UserEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("signup", UserEndpoints::signup);
        endpoints.put("login", UserEndpoints::login);
        endpoints.put("updateTokens", UserEndpoints::updateTokens);
        endpoints.put("forgotPassword", UserEndpoints::forgotPassword);
        endpoints.put("checkEmail", UserEndpoints::checkEmail);
        endpoints.put("verifyUserEmail", UserEndpoints::verifyUserEmail);
        endpoints.put("birthday", UserEndpoints::birthday);
        endpoints.put("notificationsSettingsGet", UserEndpoints::notificationsSettingsGet);
        endpoints.put("notificationsSettings", UserEndpoints::notificationsSettings);
        endpoints.put("hideUser", UserEndpoints::hideUser);
        endpoints.put("hiddenUsers", UserEndpoints::hiddenUsers);
        endpoints.put("unhideUser", UserEndpoints::unhideUser);
        endpoints.put("changeEmail", UserEndpoints::changeEmail);
        endpoints.put("changePassword", UserEndpoints::changePassword);
        endpoints.put("userProfile", UserEndpoints::userProfile);
        endpoints.put("firebaseUpdateToken", UserEndpoints::firebaseUpdateToken);
        endpoints.put("firebaseDeleteToken", UserEndpoints::firebaseDeleteToken);
        endpoints.put("pictureProfileNew", UserEndpoints::pictureProfileNew);
    }

    // ---- accounts ----

    /** 0 signed up (with the session), 1 username or birth date not valid, 2 username taken, 3 e-mail taken, 4 e-mail not valid, 5 password not valid */
    static JSONObject signup(Request request) throws Exception {
        Store store = Store.get();
        String email = text(request, "email").trim();
        String username = text(request, "username").trim();
        String password = text(request, "password");
        if (!isEmail(email)) {
            return error(4);
        }
        if (password.length() < 8 || password.length() > 80) {
            return error(5);
        }
        if (username.length() < 3 || username.length() > 20 || date(text(request, "birth_date")) == null) {
            return error(1);
        }
        synchronized (store) {
            if (userNamed(username) != null) {
                return error(2);
            }
            if (userWithEmail(email) != null) {
                return error(3);
            }
            Store.User user = new Store.User();
            user.username = username;
            user.email = email;
            user.password = password;
            user.birthDate = date(text(request, "birth_date")).toString();
            user.createdAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            store.users.put(username, user);
            user.appVersion = number(request, "app_version");
            newSession(user);
            return error(0).put("user", userJson(user))
                    .put("checkVersionApp", number(request, "app_version") >= store.minAppVersion ? "1" : "0");
        }
    }

    /** 0 signed in (with the session), 1 unknown e-mail, 2 password too short, 3 too long, 4 wrong password, 5 the service's alert, 6 app too old */
    static JSONObject login(Request request) throws Exception {
        String password = text(request, "password");
        if (password.length() < 8) {
            return error(2);
        }
        if (password.length() > 80) {
            return error(3);
        }
        if (number(request, "app_version") < Store.get().minAppVersion) {
            return error(6).put("alert", "This version of the app is no longer supported.");
        }
        Store.User user = userWithEmail(text(request, "email").trim());
        if (user == null) {
            return error(1);
        }
        if (!password.equals(user.password)) {
            return error(4);
        }
        if (user.alert != null) {
            return error(5).put("alert", user.alert);
        }
        String regId = text(request, "firebase_regId");
        if (!regId.isEmpty() && !regId.equals("0")) {
            user.firebaseRegId = regId;
        }
        user.appVersion = number(request, "app_version");
        newSession(user);
        return error(0).put("user", userJson(user));
    }

    /** The session's token, expired or not, for a new one: 0 with newToken and newTokenTime, 1 not this user's token. */
    static JSONObject updateTokens(Request request) throws Exception {
        Store.User user = Store.get().users.get(text(request, "username"));
        if (user == null || user.token == null || !user.token.equals(request.param("token"))
                || !String.valueOf(user.tokenTime).equals(request.param("token_time"))) {
            return error(1);
        }
        newSession(user);
        return error(0).put("newToken", user.token).put("newTokenTime", String.valueOf(user.tokenTime));
    }

    /** 0 reset mail sent, 1 not an e-mail address, 2 no account with it */
    static JSONObject forgotPassword(Request request) throws Exception {
        String email = text(request, "email").trim();
        if (!isEmail(email)) {
            return error(1);
        }
        Store.User user = userWithEmail(email);
        if (user == null) {
            return error(2);
        }
        user.passwordResetMailsSent++;
        return error(0);
    }

    // ---- the signed-in user's account ----

    /** 0 e-mail verified, 2 not yet, 1 no session */
    static JSONObject checkEmail(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        return error(user.emailVerified ? 0 : 2);
    }

    /** 0 verification mail sent, 1 no session */
    static JSONObject verifyUserEmail(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        user.verificationMailsSent++;
        return error(0);
    }

    /** 0 saved, 1 no session or not a date */
    static JSONObject birthday(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        LocalDate date = date(text(request, "birth_date"));
        if (user == null || date == null) {
            return error(1);
        }
        user.birthDate = date.toString();
        return error(0);
    }

    static JSONObject notificationsSettingsGet(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        return error(0).put("notificationsGlobal", user.notificationsGlobal)
                .put("notificationsFriends", user.notificationsFriends)
                .put("notificationsMyChallenges", user.notificationsMyChallenges);
    }

    static JSONObject notificationsSettings(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        user.notificationsGlobal = flag(request, "notificationsGlobal");
        user.notificationsFriends = flag(request, "notificationsFriends");
        user.notificationsMyChallenges = flag(request, "notificationsMyChallenges");
        return error(0);
    }

    /** 0 hidden, 1 no session, no such player, or oneself */
    static JSONObject hideUser(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        Store.User hidden = userNamed(text(request, "username_hide"));
        if (user == null || hidden == null || hidden == user) {
            return error(1);
        }
        user.hiddenUsers.add(hidden.username);
        return error(0);
    }

    static JSONObject hiddenUsers(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        JSONArray list = new JSONArray();
        for (String username : new java.util.TreeSet<>(user.hiddenUsers)) {
            list.put(new JSONObject().put("username", username));
        }
        return error(0).put("hiddenUsers", list);
    }

    /** 0 shown again, 1 no session or not hidden */
    static JSONObject unhideUser(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null || !user.hiddenUsers.remove(text(request, "username_unhide"))) {
            return error(1);
        }
        return error(0);
    }

    /**
     * Step 1: the current password (0 right, 1 wrong), which allows step 2 for a while. Step 2: the
     * new e-mail: 0 with it, 2 taken, 4 not valid; 3 without a session or a passed step 1.
     */
    static JSONObject changeEmail(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(3);
        }
        if (text(request, "step").equals("1")) {
            return checkPassword(user, request);
        }
        if (!text(request, "step").equals("2") || user.changeAllowedUntil < now()) {
            return error(3);
        }
        String email = text(request, "email").trim();
        if (!isEmail(email)) {
            return error(4);
        }
        synchronized (Store.get()) {
            Store.User other = userWithEmail(email);
            if (other != null && other != user) {
                return error(2);
            }
            user.email = email;
        }
        user.emailVerified = false;
        user.changeAllowedUntil = 0;
        return error(0).put("email", user.email);
    }

    /**
     * Step 1: the current password (0 right, 1 wrong), which allows step 2 for a while. Step 2: the
     * new password: 0 saved, 4 not 8 to 80 characters; 3 without a session or a passed step 1.
     */
    static JSONObject changePassword(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(3);
        }
        if (text(request, "step").equals("1")) {
            return checkPassword(user, request);
        }
        if (!text(request, "step").equals("2") || user.changeAllowedUntil < now()) {
            return error(3);
        }
        String password = text(request, "password");
        if (password.length() < 8 || password.length() > 80) {
            return error(4);
        }
        user.password = password;
        user.changeAllowedUntil = 0;
        return error(0);
    }

    static JSONObject userProfile(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        return error(0).put("profile", new JSONObject()
                .put("username", user.username)
                .put("nbChallengesWon", String.valueOf(user.nbChallengesWon))
                .put("picture_profile", user.pictureProfile == null ? JSONObject.NULL : user.pictureProfile));
    }

    /** 0 saved, 1 no session or no id */
    static JSONObject firebaseUpdateToken(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        String regId = text(request, "firebase_regId");
        if (user == null || regId.isEmpty()) {
            return error(1);
        }
        user.firebaseRegId = regId;
        return error(0);
    }

    /** 0 forgotten, 1 no session */
    static JSONObject firebaseDeleteToken(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        user.firebaseRegId = null;
        return error(0);
    }

    /**
     * The new profile picture (multipart part "uploaded_file", its "extension"): stored as
     * PhotoChallenge_&lt;name&gt;, served under www.photochallenge.example; 0 with newPictureProfileUrl
     * (the name), 1 no session, 2 no picture.
     */
    static JSONObject pictureProfileNew(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return error(1);
        }
        byte[] picture = request.files.get("uploaded_file");
        if (picture == null || picture.length == 0) {
            return error(2);
        }
        String extension = text(request, "extension").toLowerCase();
        if (!extension.equals(".png") && !extension.equals(".jpeg")) {
            extension = ".jpg";
        }
        String name = "profile_" + user.username + "_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + extension;
        Store.get().pictures.put("PhotoChallenge_" + name, picture);
        user.pictureProfile = name;
        return error(0).put("newPictureProfileUrl", name);
    }

    // ---- helpers ----

    private static JSONObject checkPassword(Store.User user, Request request) throws Exception {
        if (!text(request, "password").equals(user.password)) {
            return error(1);
        }
        user.changeAllowedUntil = now() + CHANGE_WINDOW;
        return error(0);
    }

    /** A new token for the user, lasting TOKEN_LIFETIME. */
    private static void newSession(Store.User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        user.token = token.toString();
        user.tokenTime = now() + TOKEN_LIFETIME;
    }

    /** The session as the app saves it (UserSession.saveUserFromJson). */
    static JSONObject userJson(Store.User user) throws Exception {
        return new JSONObject()
                .put("email", user.email)
                .put("username", user.username)
                .put("created_at", user.createdAt)
                .put("token", user.token)
                .put("token_time", String.valueOf(user.tokenTime))
                .put("picture_profile", user.pictureProfile == null ? JSONObject.NULL : user.pictureProfile)
                .put("favoriteChallengeCategories", new JSONArray(user.favoriteChallengeCategories))
                .put("nbChallengesWon", user.nbChallengesWon)
                .put("ratingAppStatus", user.ratingAppStatus);
    }

    static Store.User userNamed(String username) {
        for (Store.User user : Store.get().users.values()) {
            if (username.trim().equalsIgnoreCase(user.username)) {
                return user;
            }
        }
        return null;
    }

    static Store.User userWithEmail(String email) {
        for (Store.User user : Store.get().users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static boolean isEmail(String email) {
        return email.length() >= 5 && email.length() <= 50 && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(Request request, String name) {
        String value = request.param(name);
        return value == null ? "" : value;
    }

    private static int number(Request request, String name) {
        try {
            return Integer.parseInt(text(request, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int flag(Request request, String name) {
        return text(request, name).equals("1") ? 1 : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject error(int code) throws Exception {
        return new JSONObject().put("error", code);
    }
}
