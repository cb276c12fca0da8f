/*
 * Exercises ChallengeCommentsApi's publication pages and like toggle, plus UserApi.hideUser,
 * against StubServer. setUp seeds one challenge owned by "owner" with twelve publications, each
 * timed one second after the last. Each test then adds a second user, subscribes them or not, and
 * writes their session to the device. page and like each wrap one request: a listener captures the
 * body, SignedInUser.await idles the main looper until it arrives, and a leading "{" is asserted
 * so that transport failures fail with their message.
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

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** The publications of a challenge, as ChallengeDetailFragment and PublicationAdapter ask for them. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeCommentsApiTest {

    private Context context;
    /**
     * The seeded challenge. Its uid and cid pick which lookup page uses.
     */
    private ChallengeStore.Challenge challenge;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
        // The owner exists only on the server; every test signs a different user in on the device.
        Store.User owner = SignedInUser.onServer("owner");
        ChallengeStore store = Store.get().challenges;
        // Times run from now - 12 to now - 1, so later publications are newer. Newest first, page
        // 0 starts with the twelfth (post_id 12) and page 1 ends with the first (post_id 1).
        long now = ChallengeStore.now();
        challenge = store.newChallenge(owner.username, "Clouds", "Clouds of the day", 0, now);
        challenge.subscribers.add(owner.username);
        for (int i = 0; i < 12; i++) {
            store.newPublication(challenge, owner.username, new byte[] {1, 2, 3}, ".jpg", null, null, now - 12 + i);
        }
    }

    /**
     * Passing the challenge's uid selects getPublicationsByUid; anything else, in practice the cid
     * as text, selects getPublicationsByCid. Both get the same page, an empty string and "en".
     */
    private JSONObject page(String byUidOrCid, String page) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        ChallengeCommentsApi.PublicationsListener listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onError(String error) {
                answer.set("transport failure: " + error);
            }
        };
        if (byUidOrCid.equals(challenge.uid)) {
            new ChallengeCommentsApi(context).getPublicationsByUid(listener, byUidOrCid, page, "", "en");
        } else {
            new ChallengeCommentsApi(context).getPublicationsByCid(listener, byUidOrCid, page, "", "en");
        }
        SignedInUser.await(() -> answer.get() != null);
        assertTrue(answer.get(), answer.get().startsWith("{"));
        return new JSONObject(answer.get());
    }

    /**
     * Toggles the like on one post, naming the challenge by its cid as text. Only the error code
     * is returned; tests read the new like state through page.
     */
    private String like(int postId) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        new ChallengeCommentsApi(context).changeStatus(new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onError(String error) {
                answer.set("transport failure: " + error);
            }
        }, String.valueOf(challenge.cid), postId);
        SignedInUser.await(() -> answer.get() != null);
        assertTrue(answer.get(), answer.get().startsWith("{"));
        return new JSONObject(answer.get()).getString("error");
    }

    /** Pages of 10: page 0 by cid, then page 1 by the UID the first answer gave, newest first. */
    @Test
    public void participantPagesThroughPublications() throws Exception {
        Store.User user = SignedInUser.onServer("user");
        challenge.subscribers.add(user.username);
        SignedInUser.onDevice(context, user);

        // 12 rows in pages of 10 give a full first page and maxNbPage 2, which is 12 / 10 rounded
        // up.
        JSONObject first = page(String.valueOf(challenge.cid), "0");
        assertEquals("0", first.getString("error"));
        assertEquals(12, first.getInt("totalRow"));
        assertEquals(2, first.getInt("maxNbPage"));
        assertEquals(10, first.getJSONArray("comments").length());
        // c_id carries the uid, so the second request also checks that the uid lookup returns the
        // same list.
        assertEquals(challenge.uid, first.getString("c_id"));

        JSONObject second = page(first.getString("c_id"), "1");
        assertEquals(2, second.getJSONArray("comments").length());
        // Page 1 holds the 11th and 12th rows newest first, post ids 2 and 1, so index 1 is the
        // oldest publication.
        assertEquals(1, second.getJSONArray("comments").getJSONObject(1).getInt("post_id"));
    }

    /** A non-participant gets "4" (publications, no likes) and a signed-out device "2" (login). */
    @Test
    public void codesForOutsidersAndSignedOut() throws Exception {
        Store.User user = SignedInUser.onServer("user");
        SignedInUser.onDevice(context, user);
        // The user is not a subscriber here, so the answer is code 4 and gives the challenge by
        // its cid.
        JSONObject outsider = page(String.valueOf(challenge.cid), "0");
        assertEquals("4", outsider.getString("error"));
        assertEquals(String.valueOf(challenge.cid), outsider.getString("challenge_id"));
        // The same outsider's like is refused with "3".
        assertEquals("3", like(1));

        // A token time one second in the past, copied to the device, is answered with code 2.
        user.tokenTime = System.currentTimeMillis() / 1000 - 1;
        SignedInUser.onDevice(context, user);
        assertEquals("2", page(String.valueOf(challenge.cid), "0").getString("error"));
    }

    /** The one like call toggles: liked, then unliked, as the list shows it. */
    @Test
    public void likeTogglesTheCount() throws Exception {
        Store.User user = SignedInUser.onServer("user");
        challenge.subscribers.add(user.username);
        SignedInUser.onDevice(context, user);

        // Post 12 is the newest, so it is the first row of page 0.
        assertEquals("0", like(12));
        JSONObject liked = page(String.valueOf(challenge.cid), "0").getJSONArray("comments").getJSONObject(0);
        assertEquals(1, liked.getInt("nb_likes"));
        assertEquals("1", liked.getString("user_likes"));

        // The same call again removes the like. nb_likes is read as a number and user_likes as a
        // "0" or "1" string.
        assertEquals("0", like(12));
        JSONObject unliked = page(String.valueOf(challenge.cid), "0").getJSONArray("comments").getJSONObject(0);
        assertEquals(0, unliked.getInt("nb_likes"));
        assertEquals("0", unliked.getString("user_likes"));
    }

    /** After hiding a user (as PublicationAdapter does), that user's publications are left out. */
    @Test
    public void hiddenUsersPublicationsAreLeftOut() throws Exception {
        Store.User user = SignedInUser.onServer("user");
        challenge.subscribers.add(user.username);
        SignedInUser.onDevice(context, user);
        AtomicReference<String> hidden = new AtomicReference<>();
        // The owner wrote all twelve publications, so hiding them leaves totalRow 0 and a null
        // comments value rather than an empty array.
        new UserApi(context).hideUser(new UserApi.UserListener() {
            @Override
            public void onError(String error) {
                hidden.set("transport failure: " + error);
            }

            @Override
            public void onSuccess(String response) {
                hidden.set(response);
            }
        }, "owner");
        // The hide answer is not parsed; its effect is checked through the next page.
        SignedInUser.await(() -> hidden.get() != null);

        JSONObject page = page(String.valueOf(challenge.cid), "0");
        assertEquals(0, page.getInt("totalRow"));
        assertTrue(page.isNull("comments"));
    }
}
