package services;

import app.request.FormEntry;
import app.request.FormField;
import app.request.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The older screens' synchronous account calls (sign-up, password and e-mail change, e-mail
 * status). Like app.request.UserApi, each one POSTs a form to the base endpoint, the action named
 * by "tag_name"; it runs on the caller's thread, and a null return means the request failed or the
 * body could not be read.
 */
public class ChangePasswordApi {
    private static String tagRegister = "userRegister";
    private static String tagChangePassword = "userPasswordChange";
    private static String tagChangeEmail = "userEmailChange";
    private static String tagVerifStatus = "userEmailVerifStatus";
    private static String baseUrl = "https://www.api.service.example/";

    private HttpClient httpRequest;

    public ChangePasswordApi() {
        this.httpRequest = new HttpClient();
    }

    /**
     * Creates an account.
     *
     * @param email the new user's e-mail
     * @param username the new user's username
     * @param password the new user's password
     * @param sdkVersion the Android SDK version of the device
     * @param versionCode the app's version code
     * @param country the country code of the device's locale
     * @param birthDate the birth date, yyyy-MM-dd
     * @return the server's JSON answer: error, checkVersionApp and the new user
     */
    public JSONObject register(String email, String username, String password, String sdkVersion,
                               String versionCode, String country, String birthDate) {
        List<FormField> form = new ArrayList<FormField>();
        form.add(new FormEntry("tag_name", tagRegister));
        form.add(new FormEntry("email", email));
        form.add(new FormEntry("username", username));
        form.add(new FormEntry("password", password));
        form.add(new FormEntry("sdk_version", sdkVersion));
        form.add(new FormEntry("app_version", versionCode));
        form.add(new FormEntry("country", country));
        form.add(new FormEntry("birth_date", birthDate));
        return this.httpRequest.request(baseUrl, "POST", form);
    }

    /**
     * Step "1" checks the current password, step "2" sets the new one.
     *
     * @param username the user's username
     * @param token the user's token
     * @param tokenTime the user's token time
     * @param password the current password (step 1) or the new one (step 2)
     * @param actionCode "1" or "2"
     * @param countryCode the country code of the device's locale
     * @return the server's JSON answer: error
     */
    public JSONObject changePassword(String username, String token, String tokenTime, String password,
                                     String actionCode, String countryCode) {
        List<FormField> form = new ArrayList<FormField>();
        form.add(new FormEntry("tag_name", tagChangePassword));
        form.add(new FormEntry("username", username));
        form.add(new FormEntry("token", token));
        form.add(new FormEntry("token_time", tokenTime));
        form.add(new FormEntry("password", password));
        form.add(new FormEntry("step", actionCode));
        form.add(new FormEntry("country", countryCode));
        return this.httpRequest.request(baseUrl, "POST", form);
    }

    /**
     * Step "1" checks the current password, step "2" sets the new e-mail.
     *
     * @param username the user's username
     * @param token the user's token
     * @param tokenTime the user's token time
     * @param password the current password (step 1), else ""
     * @param email the new e-mail (step 2), else ""
     * @param requestType "1" or "2"
     * @param country the country code of the device's locale
     * @return the server's JSON answer: error, and the stored e-mail after step 2
     */
    public JSONObject requestEmailChange(String username, String token, String tokenTime, String password,
                                         String email, String requestType, String country) {
        List<FormField> form = new ArrayList<FormField>();
        form.add(new FormEntry("tag_name", tagChangeEmail));
        form.add(new FormEntry("username", username));
        form.add(new FormEntry("token", token));
        form.add(new FormEntry("token_time", tokenTime));
        form.add(new FormEntry("password", password));
        form.add(new FormEntry("email", email));
        form.add(new FormEntry("step", requestType));
        form.add(new FormEntry("country", country));
        return this.httpRequest.request(baseUrl, "POST", form);
    }

    /**
     * Whether the user's e-mail is verified.
     *
     * @param username the user's username
     * @param token the user's token
     * @param tokenTime the user's token time
     * @return the server's JSON answer: error "0" verified, "2" not verified
     */
    public JSONObject fetchVerifStatus(String username, String token, String tokenTime) {
        List<FormField> form = new ArrayList<FormField>();
        form.add(new FormEntry("tag_name", tagVerifStatus));
        form.add(new FormEntry("username", username));
        form.add(new FormEntry("token", token));
        form.add(new FormEntry("token_time", tokenTime));
        return this.httpRequest.request(baseUrl, "POST", form);
    }
}
