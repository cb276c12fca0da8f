package api;

import android.content.Context;

import java.util.Map;

/**
 * Requests of a user who is not signed in: sign-up and forgotten password. Answers are the
 * service's JSON text, handed to the listener on the main thread.
 */
public class SignupApi {

    /**
     * Tags of the requests on the shared queue; each is also the request's tag_name.
     */
    public static String signupTag = "signup";
    public static String forgotPasswordTag = "forgotPassword";

    /**
     * Listener of the sign-up request.
     */
    public interface Signup {
        void onSuccess(String response);

        void onFailure(String error);
    }

    /**
     * Listener of the forgotten-password request.
     */
    public interface SignupListener {
        void onFailure(String error);

        void onSuccess(String response);
    }

    private Context context;

    public SignupApi(Context context) {
        this.context = context;
    }

    /**
     * Creates the account and signs it in. Answer: error 0 with "user" (the session to save) and
     * "checkVersionApp" ("1" when this app version is still served); 1 a username of 3 to 20
     * characters or the birth date is missing, 2 username taken, 3 e-mail taken, 4 e-mail not valid
     * (5 to 50 characters), 5 password not valid (8 to 80 characters).
     */
    public void signUp(final Signup listener, String email, String username, String password, int sdkVersion,
                       int appVersionCode, String language, String birthDate) {
        Map<String, String> form = SessionFormRequest.form(signupTag);
        form.put("email", email);
        form.put("username", username);
        form.put("password", password);
        form.put("sdk_version", String.valueOf(sdkVersion));
        form.put("app_version", String.valueOf(appVersionCode));
        form.put("language", language);
        form.put("birth_date", birthDate);
        SessionFormRequest.send(context, signupTag, form, listener::onSuccess,
                error -> listener.onFailure(String.valueOf(error)));
    }

    /**
     * Sends a password-reset mail. Answer: error 0 sent, 1 not an e-mail address, 2 no account
     * has this e-mail (the screen shows both 0 and 2 as sent).
     */
    public void requestPasswordReset(final SignupListener listener, String email, String countryCode) {
        Map<String, String> form = SessionFormRequest.form(forgotPasswordTag);
        form.put("email", email);
        form.put("country", countryCode);
        SessionFormRequest.send(context, forgotPasswordTag, form, listener::onSuccess,
                error -> listener.onFailure(String.valueOf(error)));
    }
}
