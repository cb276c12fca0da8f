package com.prirario.views.challenges;

import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.request.LoginDatabase;
import stub.ChallengeStore;
import stub.Store;

/** Test help for the challenge screens: users of the replacement server, signed in on the device. */
public final class ChallengeTestHelp {

    private ChallengeTestHelp() {
    }

    /** A user of the replacement server whose token lasts an hour from now. */
    public static Store.User onServer(String username) {
        Store.User user = new Store.User();
        user.username = username;
        user.email = username + "@mail.example";
        user.password = "secret";
        user.token = "token-" + username;
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        Store.get().users.put(username, user);
        return user;
    }

    /** The session the app reads (UserSession loads it from the LoginDatabase). */
    public static void signIn(Context context, Store.User user) {
        LoginDatabase database = new LoginDatabase(context);
        database.clearUsers();
        database.insertUser(user.email, user.username, "2024-01-01", user.token, String.valueOf(user.tokenTime), "",
                new JSONArray(), 0, 0);
    }

    public static ChallengeStore challenges() {
        return Store.get().challenges;
    }

    /** A public challenge of owner with count publications of author, the newest first. */
    public static ChallengeStore.Challenge challengeWith(String owner, String hashtag, String author, int count) {
        long now = ChallengeStore.now();
        ChallengeStore.Challenge challenge = challenges().newChallenge(owner, hashtag, "All about " + hashtag, 0, now - 60);
        challenge.subscribers.add(owner);
        for (int i = 0; i < count; i++) {
            publish(challenge, author, now - count + i);
        }
        return challenge;
    }

    /** A publication of author in the challenge, made at the given time (epoch seconds). */
    public static ChallengeStore.Publication publish(ChallengeStore.Challenge challenge, String author, long at) {
        return challenges().newPublication(challenge, author, new byte[] {1, 2, 3}, ".jpg", null, null, at);
    }

    /** Runs the main looper, where Volley and the tasks answer, until done (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }
}
