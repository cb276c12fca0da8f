/*
 * Checks joining a corporate challenge by its code through ChallengeApi against StubServer. Each
 * request goes through answer, which captures the body and turns it into JSON. Each test starts
 * the server and resets the store first, so participants added by an earlier test do not count
 * toward the challenge's limit. The user that calls act as is whichever one SignedInUser.onDevice
 * wrote last.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.challenge.ChallengeDialogs;
import stub.Store;
import stub.StubServer;

/** A corporate challenge, as CorporateCodeFragment and CorporateChallengeDetailFragment join it. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeApiTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs one ChallengeApi call and waits for its listener. A transport failure is stored as a
     * message, and the check for a leading "{" then fails the test with that message instead of a
     * JSON parse error.
     */
    private JSONObject answer(java.util.function.Consumer<ChallengeApi.ChallengeListener> call) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept(new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(String error) {
                answer.set("transport failure: " + error);
            }
        });
        // Listeners run on the main looper, so waiting means idling it until answer is set.
        SignedInUser.await(() -> answer.get() != null);
        assertTrue(answer.get(), answer.get().startsWith("{"));
        return new JSONObject(answer.get());
    }

    /**
     * The code finds the challenge ("2" for a code that names none); subscribing with the code
     * takes participants up to the challenge's limit (3 for the seeded one), then answers "3".
     */
    @Test
    public void corporateCodeJoinsUntilTheChallengeIsFull() throws Exception {
        SignedInUser.onDevice(context, SignedInUser.onServer("user0"));
        // An unknown code is answered with error "2" in the body, not with a transport failure.
        assertEquals("2", answer(l -> new ChallengeApi(context).joinCorporateChallenge(l, "NOPE0000")).getString("error"));
        JSONObject found = answer(l -> new ChallengeApi(context).joinCorporateChallenge(l, "TEAM2024"));
        assertEquals("0", found.getString("error"));
        // subscribeChallenge needs this uId and the same code.
        String uid = found.getJSONObject("challenge").getString("uId");

        // Four users for a limit of three: i = 0, 1 and 2 get error 0, and i = 3 gets 3.
        for (int i = 0; i < 4; i++) {
            // Each pass replaces the device session, so every subscription comes from a different
            // user.
            SignedInUser.onDevice(context, SignedInUser.onServer("user" + i));
            JSONObject subscribed = answer(l -> new ChallengeApi(context).subscribeChallenge(l, uid,
                    ChallengeDialogs.Subscription.SUBSCRIBE, "TEAM2024"));
            assertEquals(i < 3 ? 0 : 3, subscribed.getInt("error"));
        }
    }
}
