package api;

import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.request.LoginDatabase;
import stub.Store;

/** Test help: a user the server knows, signed in on the device the way the app keeps a session. */
final class SignedInUser {

    private SignedInUser() {
    }

    /** A user of the replacement server whose token lasts an hour from now. */
    static Store.User onServer(String username) {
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
    static void onDevice(Context context, Store.User user) {
        LoginDatabase database = new LoginDatabase(context);
        database.clearUsers();
        database.insertUser(user.email, user.username, "2024-01-01", user.token, String.valueOf(user.tokenTime), "",
                new JSONArray(), 0, 0);
    }

    /** Runs the main looper, where Volley answers, until done (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
