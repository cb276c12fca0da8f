package com.prirario;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.challenge.UserSession;
import app.request.SessionPrefs;
import stub.Store;

import static org.junit.Assert.assertTrue;

/**
 * Test set-up for the account screens: users the replacement server knows, a device signed in as
 * one of them, and waiting for answers that arrive on the main looper.
 */
public final class Accounts {

    private Accounts() {
    }

    /** A user the server knows, whose session ends validSeconds from now (negative: already ended). */
    public static Store.User serverUser(String username, String email, String password, long validSeconds) {
        Store.User user = new Store.User();
        user.username = username;
        user.email = email;
        user.password = password;
        user.createdAt = "2024-01-01 10:00:00";
        user.token = UUID.randomUUID().toString();
        user.tokenTime = System.currentTimeMillis() / 1000 + validSeconds;
        Store.get().users.put(username, user);
        return user;
    }

    /** The device signed in as the user, as a successful login leaves it. */
    public static void signInDevice(Context context, Store.User user) throws Exception {
        JSONObject json = new JSONObject().put("user", new JSONObject()
                .put("email", user.email)
                .put("username", user.username)
                .put("created_at", user.createdAt)
                .put("token", user.token)
                .put("token_time", String.valueOf(user.tokenTime))
                .put("picture_profile", JSONObject.NULL)
                .put("favoriteChallengeCategories", new JSONArray())
                .put("nbChallengesWon", 0)
                .put("ratingAppStatus", 0));
        new UserSession(context).saveUserFromJson(json);
        new SessionPrefs(context).saveLogin(user.email);
    }

    /** Runs the main looper until the condition holds (answers of the server arrive there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
