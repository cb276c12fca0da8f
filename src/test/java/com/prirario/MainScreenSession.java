package com.prirario;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.challenge.UserSession;
import stub.Store;
import stub.StubServer;

/**
 * Test support for the main screen's tests: a user known to the replacement server and signed in
 * on the device the way a login leaves it (UserSession.saveUserFromJson), past the first-run
 * dialogs; and waiting for Volley's answers on the main looper.
 */
public final class MainScreenSession {

    private MainScreenSession() {
    }

    /** A fresh server and a signed-in user named username. */
    public static Store.User signIn(String username) throws Exception {
        StubServer.start();
        Store.reset();
        Store.User user = new Store.User();
        user.username = username;
        user.email = username + "@mail.example";
        user.password = "password-" + username;
        user.createdAt = "2024-01-01 10:00:00";
        user.token = "token-" + username;
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        user.favoriteChallengeCategories.add("1");
        user.favoriteChallengeCategories.add("2");
        user.favoriteChallengeCategories.add("3");
        Store.get().users.put(username, user);

        Context context = RuntimeEnvironment.getApplication();
        UserSession session = new UserSession(context);
        session.saveUserFromJson(new JSONObject().put("user", new JSONObject()
                .put("email", user.email)
                .put("username", user.username)
                .put("created_at", user.createdAt)
                .put("token", user.token)
                .put("token_time", String.valueOf(user.tokenTime))
                .put("picture_profile", JSONObject.NULL)
                .put("favoriteChallengeCategories", new JSONArray(user.favoriteChallengeCategories))
                .put("nbChallengesWon", user.nbChallengesWon)
                .put("ratingAppStatus", 0)));
        session.setWelcomeDialogSeen();
        session.setTutorialSeen(UserSession.TutorialType.CREATE_CHALLENGE_TUTORIAL);
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("onboardingShown", true).commit();
        return user;
    }

    /** Runs the main looper until condition holds (Volley answers arrive there), at most 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server's answer");
            }
            Thread.sleep(10);
        }
    }
}
