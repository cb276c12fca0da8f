/*
 * Calls the friendship methods of UserApi synchronously against the stub server. Each call returns
 * a JSONObject whose error field is compared with an expected code. setUp starts the server,
 * empties the store and creates ann and bob. The helpers send each user's token as "token-" plus
 * the name, along with the token time currently held in the store. Each test walks one sequence of
 * requests, checks, acceptance, withdrawal, refusal, blocking or expiry, and reads the code both
 * sides see after each step.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Store;
import stub.UserFixtures;
import stub.StubServer;

/**
 * The friendship rules the profile dialog (app.challenge.ChallengeDialog), the friend requests
 * page and the blocked list rest on, through the first commit's app.request.UserApi against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserApiFriendsTest {

    private final UserApi api = new UserApi();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        UserFixtures.user("ann");
        UserFixtures.user("bob");
    }

    /**
     * Read from the store on every call, so a test that changes tokenTime affects the next
     * request.
     */
    private String time(String name) {
        return String.valueOf(Store.get().users.get(name).tokenTime);
    }

    /**
     * The withdrawal test passes cancelAdd as 1 to withdraw and deleteRequest as 1 to refuse. With
     * both at 0 the call sends a request, or accepts one already pending from the other side.
     */
    private String add(String from, String to, String cancelAdd, String deleteRequest) throws Exception {
        return api.addFriend(from, "token-" + from, time(from), to, cancelAdd, deleteRequest).getString("error");
    }

    private String check(String from, String to) throws Exception {
        return api.checkFriend(from, "token-" + from, time(from), to).getString("error");
    }

    private JSONObject demands(String name) {
        return api.getFriendDemands(name, "token-" + name, time(name));
    }

    /** An answer that is not JSON is no answer, not the one before it. */
    @Test
    public void anAnswerThatIsNotJsonIsNotTheLastAnswer() throws Exception {
        assertEquals("0", add("ann", "bob", "0", "0"));
        // The stub answers friendsCheck with something other than JSON only inside this block.
        try (AutoCloseable down = UserFixtures.answerNotJson("friendsCheck")) {
            assertNull(api.checkFriend("ann", "token-ann", time("ann"), "bob"));
        }
    }

    @Test
    public void requestShowsOnBothSidesAndAcceptingMakesFriends() throws Exception {
        assertEquals("0", add("ann", "bob", "0", "0"));
        // The same pending request reads 4 from the sender's side and 3 from the receiver's.
        assertEquals("4", check("ann", "bob"));
        assertEquals("3", check("bob", "ann"));
        assertEquals("ann", demands("bob").getJSONArray("friends_demands").getJSONObject(0).getString("pseudo"));

        // bob sending his own request accepts ann's, and the profile check below then answers 0.
        assertEquals("3", add("bob", "ann", "0", "0"));
        // a friend's profile shows the challenges where their pictures are best liked
        stub.ChallengeStore challenges = Store.get().challenges;
        challenges.newPublication(challenges.byHashtag("PhotoCup"), "bob", new byte[0], ".jpg", null, null,
                stub.ChallengeStore.now()).likes.add("ann");
        JSONObject profile = api.checkFriend("ann", "token-ann", time("ann"), "bob");
        assertEquals("0", profile.getString("error"));
        assertEquals("#PhotoCup", profile.getString("bestChallenge0"));
        assertEquals(String.valueOf(challenges.byHashtag("PhotoCup").cid), profile.getString("cidBestChallenge0"));
        assertTrue(profile.isNull("bestChallenge1"));
        // Once the request is accepted, bob has no demands left and the list answers 1.
        assertEquals("1", demands("bob").getString("error"));

        assertEquals("0", api.deleteFriend("ann", "token-ann", time("ann"), "bob").getString("error"));
        // After deletion the check reads 2, the same as after a refused request.
        assertEquals("2", check("bob", "ann"));
    }

    @Test
    public void withdrawnOrRefusedRequestIsGone() throws Exception {
        add("ann", "bob", "0", "0");
        // Withdrawing answers 6 and removes the demand. Withdrawing again, with nothing pending,
        // answers 8.
        assertEquals("6", add("ann", "bob", "1", "0"));
        assertEquals("1", demands("bob").getString("error"));
        assertEquals("8", add("ann", "bob", "1", "0"));

        add("ann", "bob", "0", "0");
        // bob refusing answers 7, after which ann's side also reads 2.
        assertEquals("7", add("bob", "ann", "0", "1"));
        assertEquals("2", check("ann", "bob"));
    }

    @Test
    public void blockEndsTheFriendshipAndHidesItselfFromTheBlockedUser() throws Exception {
        add("ann", "bob", "0", "0");
        add("bob", "ann", "0", "0");
        // The last argument is 0 to block and 1 to unblock, as the calls below show.
        assertEquals("0", api.blockOrUnblockFriend("bob", "token-bob", time("bob"), "ann", "0").getString("error"));

        JSONObject blocked = api.getBlockedFriends("bob", "token-bob", time("bob"));
        assertEquals("ann", blocked.getJSONArray("friends_blocked").getJSONObject(0).getString("pseudo"));
        // The blocker sees 5, while ann sees 2, the same code as with no relation.
        assertEquals("5", check("bob", "ann"));
        assertEquals("2", check("ann", "bob"));
        // ann's new request looks sent but never reaches bob
        assertEquals("5", add("ann", "bob", "0", "0"));
        assertEquals("1", demands("bob").getString("error"));

        // After unblocking, the blocked list answers 1 and bob's side reads 2 again.
        api.blockOrUnblockFriend("bob", "token-bob", time("bob"), "ann", "1");
        assertEquals("1", api.getBlockedFriends("bob", "token-bob", time("bob")).getString("error"));
        assertEquals("2", check("bob", "ann"));
    }

    @Test
    public void expiredSessionIsRefused() throws Exception {
        // One second in the past already counts as expired: the request answers 9 and creates no
        // demand.
        Store.get().users.get("ann").tokenTime = System.currentTimeMillis() / 1000 - 1;
        assertEquals("9", add("ann", "bob", "0", "0"));
        assertEquals("1", demands("bob").getString("error"));
    }
}
