/*
 * Keeps the signed-in user's profile and small per-user flags on the device. Profile fields live
 * in LoginDatabase; loadUserFromCache copies them into fields and userData, and the save methods
 * write to the database without touching those fields, so getters show new values only after
 * loadUserFromCache runs again. Flags such as tutorials seen, the welcome dialog, automatic
 * location and unread counters live in the "user" SharedPreferences file, each written with
 * commit. logout clears both stores, deletes the Firebase installation and asks the server in the
 * background to drop the push token.
 */
package app.challenge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.common.UrlBuilder;
import app.request.LoginDatabase;
import app.request.SessionPrefs;
import app.request.UserApi;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.prirario.R;
import com.prirario.model.ChallengePublic;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    /**
     * Copies taken by loadUserFromCache; each is null when the map from getUser lacks that key.
     */
    private String username;
    private String email;
    private String createdAt;
    private String token;
    private String tokenTime;
    private String pictureProfile;
    private String nbChallengesWon;
    private String ratingAppStatus;
    private Context context;
    /**
     * Key names shared by the JSON parser, the database map and SharedPreferences;
     * pictureProfileKey names both a profile field and a separate boolean preference.
     */
    static String automaticLocationKey = "isAutomaticLocationEnabled";
    static String usernameKey = "username";
    static String emailKey = "email";
    static String createdAtKey = "created_at";
    static String tokenKey = "token";
    static String tokenTimeKey = "token_time";
    static String pictureProfileKey = "picture_profile";
    static String favoriteCategoriesKey = "favoriteChallengeCategories";
    static String firstFavoriteCategoryKey = "first_favorite_challenge_category";
    static String secondFavoriteCategoryKey = "second_favorite_challenge_category";
    static String thirdFavoriteCategoryKey = "third_favorite_challenge_category";
    static String nbChallengesWonKey = "nbChallengesWon";
    static String ratingAppStatusKey = "ratingAppStatus";
    static String initPublicationCacheKey = "isInitPublicationDiscoverCache";

    /**
     * Kept so hasFavoriteChallengeCategories can read the three category keys that have no field
     * of their own.
     */
    private HashMap<String, String> userData = new HashMap<>();
    private LoginDatabase localDatabase;
    private String welcomeDialogKey = "welcomeDialog";

    /**
     * Created inside logout just before its own logout call.
     */
    private SessionPrefs pushManager;
    /**
     * Each constant's name serves as its preference key in setTutorialSeen and isTutorialSeen.
     */
    public enum TutorialType {
        CREATE_CHALLENGE_TUTORIAL,
        CREATE_PUBLICATION_TUTORIAL,
        WHO_WON_CHALLENGE_TUTORIAL
    }


    /**
     * Loads the stored user immediately, so the instance reflects the database as it was at
     * construction.
     */
    public UserSession(Context context) {
        this.context = context;
        localDatabase = new LoginDatabase(this.context);
        this.loadUserFromCache();
    }

    public static String currentLanguage() {
        return Locale.getDefault().getLanguage();
    }


    /**
     * Empties the "camera" and "user" preference files, dropping tutorial, welcome dialog,
     * automatic location and unread flags set by this class.
     */
    private void clearPreferences() {
        clearCameraPreferences();
        clearUserPreferences();
    }

    private void clearCameraPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("camera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    private void clearUserPreferences() {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    public void setHasUnreadMessages(boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasUnreadMessages", value);
        editor.commit();
    }

    /**
     * Stores the win with its id and hashtag only when the flag is true, cid is non-zero and the
     * hashtag is not ""; otherwise just the boolean is reset and any earlier id and hashtag stay.
     * Because the check short-circuits, a null challenge is accepted when setChallengeIsWon is
     * false, and a null hashtag passes since it is not equal to "".
     */
    public void setWonChallenge(boolean setChallengeIsWon, ChallengePublic challenge) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (setChallengeIsWon == true && challenge.cid != 0 && !Objects.equals(challenge.hashtag, "")) {
            editor.putBoolean("hasWonChallenge", true);
            editor.putInt("wonChallengeId", challenge.cid);
            editor.putString("wonChallengeHashtag", challenge.hashtag);
        } else {
            editor.putBoolean("hasWonChallenge", false);
        }
        editor.commit();
    }

    /**
     * Writes to the database only; getNbChallengesWon changes after loadUserFromCache runs.
     */
    public void saveNbChallengesWon(String nbChallengesWonApi) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setNbChallengesWon(nbChallengesWonApi);
    }

    /**
     * Read-modify-write on the stored counter, starting from 0 when absent: stored 3 plus count 2
     * saves 5, and a negative count lowers it.
     */
    public void addUnreadNotifications(int count) {
        SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor userEditor = user.edit();
        int oldCount = user.getInt("nbUnreadNotifications", 0);
        int newCount = oldCount + count;
        userEditor.putInt("nbUnreadNotifications", newCount);
        userEditor.commit();
    }

    /**
     * Stores the picture name in the database and raises the pictureProfileKey preference flag,
     * which consumePictureProfileUpdate later reads and clears.
     */
    public void saveProfilePicture(String name) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setPictureProfile(name);
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pictureProfileKey, true);
        editor.commit();
    }

    public void saveEmail(String email) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setEmail(email);
    }

    public void saveFavoriteChallengeCategories(ArrayList<String> favoriteChallengeCategories) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setFavoriteCategories(favoriteChallengeCategories);
    }

    public void saveRatingAppStatus(String ratingAppStatus) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setRatingAppStatus(ratingAppStatus);
    }

    public void saveToken(String token) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setToken(token);
    }

    public void saveTokenTime(String tokenTime) {
        LoginDatabase userDatabase = new LoginDatabase(context);
        userDatabase.setTokenTime(tokenTime);
    }

    public void setTutorialSeen(TutorialType tutorial) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(tutorial.toString(), true);
        editor.commit();
    }

    /**
     * Mark the welcome dialog as seen.
     */
    public void setWelcomeDialogSeen() {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(welcomeDialogKey, true);
        editor.commit();
    }


    /**
     * Clear the local user data and end the session.
     */
    public void logout() {
        // Order matters: the stored username, token and token time are read and handed to
        // SyncUserTask before UserApi.clearUserData is called, so the background request still
        // gets them. pushManager is created here for the pushManager.logout call at the end.
        clearPreferences();
        pushManager = new SessionPrefs(context);
        // Deletion finishes later; the listener reads isSuccessful and does nothing with the
        // result.
        FirebaseInstallations.getInstance().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> t) {
                t.isSuccessful();
            }
        });
        SyncUserTask tokenTask = new SyncUserTask();
        LoginDatabase localDatabase = new LoginDatabase(context);
        HashMap<String, String> userData = new HashMap<>();
        userData = localDatabase.getUser();
        // Arguments go in the order username, token, token time, which doInBackground passes on to
        // deleteFirebaseToken in the same order.
        tokenTask.execute(userData.get(usernameKey),
                userData.get(tokenKey),
                userData.get(tokenTimeKey));

        UserApi userApi = new UserApi();
        userApi.clearUserData(context);
        pushManager.logout();
        Toast.makeText(context, R.string.logout_success_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Save user data from JSON into the local database.
     *
     */
    public void saveUserFromJson(JSONObject jsonResponse) {
        // Expects a "user" object with email, username, created_at, token, token_time,
        // favoriteChallengeCategories, and integer nbChallengesWon and ratingAppStatus.
        // clearUserData runs before the fields are read, so a missing field prints the
        // JSONException after clearing and inserts nothing. An absent or JSON null picture_profile
        // is stored as "". Fields of this instance are not refreshed.
        JSONObject jsonUser = null;
        String pictureProfile = "";
        try {
            LoginDatabase databaseHelper = new LoginDatabase(context);
            jsonUser = jsonResponse.getJSONObject("user");
            UserApi userApi = new UserApi();

            // Clear data before saving
            userApi.clearUserData(context);

            if (!jsonUser.isNull(pictureProfileKey)) {
                pictureProfile = jsonUser.getString(pictureProfileKey);
            }

            databaseHelper.insertUser(jsonUser.getString(emailKey),
                            jsonUser.getString(usernameKey),
                            jsonUser.getString(createdAtKey),
                            jsonUser.getString(tokenKey),
                            jsonUser.getString(tokenTimeKey),
                            pictureProfile,
                            jsonUser.getJSONArray(favoriteCategoriesKey),
                            jsonUser.getInt(nbChallengesWonKey),
                            jsonUser.getInt(ratingAppStatusKey));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public String getAppPackageName() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String name = info.packageName;
        return name;
    }

    /**
     * Returns the integer versionCode as a string, or null if the package lookup fails.
     */
    public String getAppVersionCode() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String version = String.valueOf(info.versionCode);
        return version;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getEmail() {
        return email;
    }

    public String getNbChallengesWon() {
        return nbChallengesWon;
    }

    public String getPictureProfile() {
        return pictureProfile;
    }

    public String getRatingAppStatus() {
        return ratingAppStatus;
    }

    /**
     * Build.VERSION.SDK holds the API level as a string.
     */
    public String getSdkVersion() {
        return Build.VERSION.SDK;
    }

    public String getToken() {
        return token;
    }

    public String getTokenTime() {
        return tokenTime;
    }

    public String getUsername() {
        return username;
    }

    /**
     * One-shot flag: true, with the preference cleared, only if saveProfilePicture raised it since
     * the last call; a second call returns false.
     */
    public boolean consumePictureProfileUpdate() {
        SharedPreferences user = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        boolean updated = user.getBoolean(pictureProfileKey, false);
        if (!updated) return false;
        SharedPreferences.Editor userEditor = user.edit();
        userEditor.putBoolean(pictureProfileKey, false);
        userEditor.commit();
        return true;
    }

    /**
     * Check if user has favorite challenge categories.
     *
     */
    public boolean hasFavoriteChallengeCategories() {
        // True only when all three category ids are present and none is "0"; reads userData as
        // last loaded, so categories saved since then are not seen until loadUserFromCache runs.
        return userData.get(firstFavoriteCategoryKey) != null
                && userData.get(secondFavoriteCategoryKey) != null
                && userData.get(thirdFavoriteCategoryKey) != null
                && !userData.get(firstFavoriteCategoryKey).equals("0")
                && !userData.get(secondFavoriteCategoryKey).equals("0")
                && !userData.get(thirdFavoriteCategoryKey).equals("0");
    }

    public boolean isTutorialSeen(TutorialType tutorial) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return preferences.getBoolean(tutorial.toString(), false);
    }

    /**
     * Check if welcome dialog was already displayed.
     *
     */
    public boolean isWelcomeDialogSeen() {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Defaults to false when the key is missing
        return preferences.getBoolean(welcomeDialogKey, false);
    }

    /**
     * Check if automatic location is enabled.
     *
     */
    public boolean isAutomaticLocationEnabled() {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return preferences.getBoolean(automaticLocationKey, false);
    }

    /**
     * Check if publication discovery cache should be initialized.
     *
     */
    public boolean shouldInitPublicationCache() {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // Default to true so it initializes if the key is missing
        return preferences.getBoolean(initPublicationCacheKey, true);
    }


    /**
     * Check if user token is expired.
     *
     */
    public boolean isTokenExpired() {
        // Compares current epoch seconds minus UrlBuilder.timeOffset with the stored token time;
        // equality counts as expired. Example: now 1000, offset 30, token time 970 gives 970 >=
        // 970, so true. tokenTime must be numeric text, since Integer.valueOf throws on null or
        // anything else.
        Timestamp time = new Timestamp(System.currentTimeMillis());
        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(time.getTime());
        int offset = UrlBuilder.timeOffset;
        int tokenTimeSeconds = Integer.valueOf(tokenTime);
        return seconds - offset >= tokenTimeSeconds;
    }

    /**
     * Fetch user data stored in the local database.
     *
     */
    public void loadUserFromCache() {
        userData = localDatabase.getUser();
        username = userData.get(usernameKey);
        token = userData.get(tokenKey);
        tokenTime = userData.get(tokenTimeKey);
        email = userData.get(emailKey);
        pictureProfile = userData.get(pictureProfileKey);
        // These two are read under snake-case keys rather than nbChallengesWonKey or
        // ratingAppStatusKey, which name the fields in the server JSON.
        nbChallengesWon = userData.get("nb_challenges_won");
        createdAt = userData.get(createdAtKey);
        ratingAppStatus = userData.get("rating_app_status");
    }

    /**
     * Writes the flag read by isAutomaticLocationEnabled, which defaults to false.
     */
    public void setAutomaticLocationEnabled(boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(automaticLocationKey, enabled);
        editor.commit();
    }

    /**
     * Writes the flag read by shouldInitPublicationCache, which defaults to true when never set.
     */
    public void setInitPublicationCache(boolean state) {
        SharedPreferences preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(initPublicationCacheKey, state);
        editor.commit();
    }

    /**
     * Asks the server to drop the push token off the main thread, but only when ConnectionChecker
     * reports a connection. Otherwise nothing is sent and the toast is posted to the main looper,
     * since a Toast needs a thread with a Looper.
     */
    private class SyncUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            ConnectionChecker connection = new ConnectionChecker(context);
            if (connection.isConnected()) {
                UserApi userApi = new UserApi();
                userApi.deleteFirebaseToken(params[0],
                        params[1],
                        params[2]);
            }
            else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.error_network_state, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
}
