package stub;

import android.content.Context;

import app.request.LoginDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * For the tests: users of the replacement server, the one signed in on the device, and a wait
 * for the answers that come back on the main looper.
 */
public final class UserFixtures {

    private UserFixtures() {
    }

    /** A user the replacement server knows, with a session that lasts an hour. */
    public static Store.User user(String username) {
        Store.User user = new Store.User();
        user.username = username;
        user.email = username + "@mail.example";
        user.password = "password-" + username;
        user.token = "token-" + username;
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        Store.get().users.put(username, user);
        return user;
    }

    /** A user the replacement server knows, signed in on this device (the local login table). */
    public static Store.User signIn(String username) {
        Store.User user = user(username);
        Context context = RuntimeEnvironment.getApplication();
        new LoginDatabase(context).insertUser(user.email, username, "2026-01-01 10:00:00", user.token,
                String.valueOf(user.tokenTime), "", new JSONArray(), 0, 0);
        return user;
    }

    /** Until closed, the server answers the action with a body that is not JSON (an error page). */
    public static AutoCloseable answerNotJson(String action) {
        StubServer.Endpoint real = StubServer.ENDPOINTS.put(action, request -> new JSONObject() {
            @Override
            public String toString() {
                return "<html>Service unavailable</html>";
            }
        });
        return () -> StubServer.ENDPOINTS.put(action, real);
    }

    /** Idles the main looper until the condition holds (at most 60 s), then asserts it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
