package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import api.UserApi;
import app.request.LoginDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicReference;

import stub.Store;
import stub.StubServer;
import stub.UserFixtures;

/**
 * The session rule of the network layer, through the push registration job (RegIdUpdater): a
 * token past its token_time is refused and the job keeps its retry flag; once the token is renewed
 * (api.UserApi.updateTokens, saved as the splash screen saves it) the job goes through, its form
 * value arriving as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredSessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anExpiredTokenIsRefusedUntilItIsRenewed() throws Exception {
        StubServer.start();
        // the background task of RegIdUpdater runs at once; its answer arrives on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // a user signed in on this device, whose token ran out a minute ago
        Store.User user = UserFixtures.signIn("expiring" + System.nanoTime() % 100000);
        user.tokenTime = System.currentTimeMillis() / 1000 - 60;
        new LoginDatabase(context).setTokenTime(String.valueOf(user.tokenTime));
        // a push registration id waiting to be sent, with characters the form must encode
        String regId = "fcm:APA91b+x/y&z=é";
        SharedPreferences pending = context.getSharedPreferences("firebase_regId", Context.MODE_PRIVATE);
        pending.edit().putString("regId", regId).putString("regIdNeedUpdate", "1").commit();

        assertTrue(new UserSession(context).isTokenExpired());
        new RegIdUpdater(context).updateRegIdIfNeeded();
        ShadowLooper.idleMainLooper();
        assertEquals("1", pending.getString("regIdNeedUpdate", null));
        assertNull(user.firebaseRegId);

        AtomicReference<String> answer = new AtomicReference<>();
        new UserApi(context).updateTokens(new UserApi.UserListener() {
            @Override
            public void onError(String error) {
                answer.set(error);
            }

            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }
        });
        UserFixtures.waitFor(() -> answer.get() != null);
        JSONObject renewed = new JSONObject(answer.get());
        assertEquals("0", renewed.getString("error"));
        UserSession session = new UserSession(context);
        session.saveToken(renewed.getString("newToken"));
        session.saveTokenTime(renewed.getString("newTokenTime"));
        assertFalse(new UserSession(context).isTokenExpired());

        new RegIdUpdater(context).updateRegIdIfNeeded();
        ShadowLooper.idleMainLooper();
        assertEquals("0", pending.getString("regIdNeedUpdate", null));
        assertEquals(regId, user.firebaseRegId);
    }
}
