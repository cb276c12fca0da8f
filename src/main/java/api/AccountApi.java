package api;

import android.content.Context;

import java.util.Map;

/**
 * The signed-in user's account requests: change e-mail, change password (each in two steps: the
 * current password, then the new value) and the profile. Answers are the service's JSON text,
 * handed to the listener on the main thread.
 */
public class AccountApi {

    /**
     * Tags of the requests on the shared queue; each is also the request's tag_name.
     */
    public static String changeEmailTag = "changeEmail";
    public static String changePasswordTag = "changePassword";
    public static String userProfileTag = "userProfile";

    public interface AccountListener {
        void onFailure(String error);

        void onSuccess(String response);
    }

    private Context context;

    public AccountApi(Context context) {
        this.context = context;
    }

    /**
     * Step 1 sends the current password (error 0 right, 1 wrong); step 2, after it, the new
     * e-mail (error 0 with the saved "email", 2 taken, 4 not valid). Step 2 without step 1: 3.
     */
    public void changeEmail(AccountListener listener, String password, String email, int step, String countryCode) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, changeEmailTag);
        form.put("password", password);
        form.put("email", email);
        form.put("step", String.valueOf(step));
        form.put("country", countryCode);
        send(changeEmailTag, form, listener);
    }

    /**
     * Step 1 sends the current password (error 0 right, 1 wrong); step 2, after it, the new
     * password (error 0 saved, 4 not 8 to 80 characters). Step 2 without step 1: 3.
     */
    public void changePassword(AccountListener listener, String password, int step, String countryCode) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, changePasswordTag);
        form.put("password", password);
        form.put("step", String.valueOf(step));
        form.put("country", countryCode);
        send(changePasswordTag, form, listener);
    }

    /**
     * Answer: error 0 with "profile" {"username", "nbChallengesWon"}.
     */
    public void getUserProfile(AccountListener listener) {
        send(userProfileTag, SessionFormRequest.signedInForm(context, userProfileTag), listener);
    }

    private void send(String tag, Map<String, String> form, final AccountListener listener) {
        SessionFormRequest.send(context, tag, form, listener::onSuccess, error -> listener.onFailure(String.valueOf(error)));
    }
}
