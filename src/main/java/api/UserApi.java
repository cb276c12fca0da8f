package api;

import android.content.Context;

import java.util.Map;

/**
 * The signed-in user's requests to the app's service, through the shared Volley queue: login,
 * token renewal, e-mail status, birthday, notification settings and hidden players. Each answer is
 * the service's JSON text, handed to the listener on the main thread; a request that gets no
 * answer calls onError. (app.request.UserApi is the older, synchronous API for other actions.)
 */
public class UserApi {

    /**
     * Tags of the requests on the shared queue; each is also the request's tag_name.
     */
    public static String loginTag = "login";
    public static String updateTokensTag = "updateTokens";
    public static String checkEmailTag = "checkEmail";
    public static String birthdayTag = "birthday";
    public static String notificationsSettingsGetTag = "notificationsSettingsGet";
    public static String notificationsSettingsTag = "notificationsSettings";
    public static String hideUserTag = "hideUser";
    public static String hiddenUsersTag = "hiddenUsers";
    public static String unhideUserTag = "unhideUser";

    public interface UserListener {
        void onError(String error);

        void onSuccess(String response);
    }

    private Context context;

    public UserApi(Context context) {
        this.context = context;
    }

    /**
     * Signs in with e-mail and password. The answer's "error": 0 with "user" (the session to save),
     * 1 unknown e-mail, 2 password too short, 3 password too long, 4 wrong password, 5 "alert" from
     * the service, 6 app version too old.
     */
    public void login(UserListener listener, String email, String password, int sdkVersion, String versionCode,
                      String language, String regId) {
        Map<String, String> form = SessionFormRequest.form(loginTag);
        form.put("email", email);
        form.put("password", password);
        form.put("sdk_version", String.valueOf(sdkVersion));
        form.put("app_version", versionCode);
        form.put("language", language);
        form.put("firebase_regId", regId);
        send(loginTag, form, listener);
    }

    /**
     * Renews the session's token, also once it has expired. Answer: error 0 with "newToken" and
     * "newTokenTime" (epoch seconds).
     */
    public void updateTokens(UserListener listener) {
        send(updateTokensTag, SessionFormRequest.signedInForm(context, updateTokensTag), listener);
    }

    /**
     * Answer: error 0 when the user's e-mail is verified, 2 when it is not.
     */
    public void checkEmail(UserListener listener) {
        send(checkEmailTag, SessionFormRequest.signedInForm(context, checkEmailTag), listener);
    }

    /**
     * Saves the user's birth date ("yyyy-MM-dd"). Answer: error 0, or 1 for a date that is not one.
     */
    public void updateBirthday(UserListener listener, String birthDate) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, birthdayTag);
        form.put("birth_date", birthDate);
        send(birthdayTag, form, listener);
    }

    /**
     * Answer: error 0 with the flags notificationsGlobal, notificationsFriends and
     * notificationsMyChallenges (1 on, 0 off).
     */
    public void getNotificationsSettings(UserListener listener) {
        send(notificationsSettingsGetTag, SessionFormRequest.signedInForm(context, notificationsSettingsGetTag), listener);
    }

    public void updateNotificationsSettings(UserListener listener, boolean global, boolean friends, boolean challenges) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, notificationsSettingsTag);
        form.put("notificationsGlobal", global ? "1" : "0");
        form.put("notificationsFriends", friends ? "1" : "0");
        form.put("notificationsMyChallenges", challenges ? "1" : "0");
        send(notificationsSettingsTag, form, listener);
    }

    /**
     * Hides the player's publications from this user.
     */
    public void hideUser(UserListener listener, String username) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, hideUserTag);
        form.put("username_hide", username);
        send(hideUserTag, form, listener);
    }

    /**
     * Answer: error 0 with "hiddenUsers", a list of {"username"}.
     */
    public void getHiddenUsers(UserListener listener) {
        send(hiddenUsersTag, SessionFormRequest.signedInForm(context, hiddenUsersTag), listener);
    }

    public void unhideUser(UserListener listener, String username) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, unhideUserTag);
        form.put("username_unhide", username);
        send(unhideUserTag, form, listener);
    }

    private void send(String tag, Map<String, String> form, final UserListener listener) {
        SessionFormRequest.send(context, tag, form, listener::onSuccess, error -> listener.onError(String.valueOf(error)));
    }
}
