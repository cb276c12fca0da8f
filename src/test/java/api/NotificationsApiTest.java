/*
 * Checks that UserApi.addFriend and FriendsApi.inviteFriendsInChallenge leave notification rows
 * that NotificationsApi returns to the other user, and that markNotificationsRead resets the
 * unread count. setUp seeds ann and bob on the server. signIn writes one of them into the device
 * database, and NotificationsApi and FriendsApi then act as that user. addFriend is instead given
 * the sender's token and time directly. Both listeners write into the one answer field, and await
 * clears it after parsing, so requests must be awaited one at a time.
 */
package api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.request.LoginDatabase;
import app.request.UserApi;
import stub.Store;
import stub.UserFixtures;
import stub.StubServer;

/**
 * A friend request, its acceptance and a challenge invitation each leave a notification for the
 * other user (the rows app.notifications.NotificationAdapter opens), and marking read clears the
 * unread count the notifications badge shows.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsApiTest {

    private Context context;
    /**
     * Null means no answer yet; await sets it back to null after each one.
     */
    private String answer;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        UserFixtures.user("ann");
        UserFixtures.user("bob");
        context = RuntimeEnvironment.getApplication();
    }

    private void signIn(String name) {
        LoginDatabase database = new LoginDatabase(context);
        // Clearing first leaves a single signed-in row, so the device acts as exactly this user.
        database.clearUsers();
        // The token time is read from the server's record of the user, so the device session
        // agrees with what the server holds.
        database.insertUser(name + "@mail.example", name, "2026-01-01", "token-" + name,
                String.valueOf(Store.get().users.get(name).tokenTime), "", new JSONArray(), 0, 0);
    }

    private String time(String name) {
        return String.valueOf(Store.get().users.get(name).tokenTime);
    }

    /**
     * Idles the main looper for up to 500 rounds of 10 ms, about 5 s. It does not fail on timeout
     * itself; a missing answer only fails when it is parsed.
     */
    private JSONObject await() throws Exception {
        for (int i = 0; i < 500 && answer == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        JSONObject json = new JSONObject(answer);
        answer = null;
        return json;
    }

    private final NotificationsApi.NotificationsListener listener = new NotificationsApi.NotificationsListener() {
        @Override
        public void onSuccess(String response) {
            answer = response;
        }

        @Override
        public void onError(String message) {
            // The error text is wrapped as JSON so await can still parse it; the test then fails
            // on the missing error key.
            answer = "{\"failure\":\"" + message + "\"}";
        }
    };

    @Test
    public void requestAndAcceptanceNotifyTheOtherUserAndReadingClearsTheCount() throws Exception {
        // ann asks bob, so bob's first row is type 6 from ann.
        new UserApi().addFriend("ann", "token-ann", time("ann"), "bob", "0", "0");
        signIn("bob");
        new NotificationsApi(context).fetchNotifications(listener);
        JSONObject list = await();
        assertEquals("0", list.getString("error"));
        // compt_notification_user is the unread count: 1 here, and 0 once markNotificationsRead
        // has run.
        assertEquals(1, list.getInt("compt_notification_user"));
        JSONObject row = list.getJSONArray("notifications").getJSONObject(0);
        assertEquals("6", row.getString("notification_type"));
        assertEquals("ann", row.getString("notification_user_from"));

        new NotificationsApi(context).markNotificationsRead(listener);
        assertEquals("0", await().getString("error"));
        new NotificationsApi(context).fetchNotifications(listener);
        assertEquals(0, await().getInt("compt_notification_user"));

        // bob asking ann back is the acceptance, which ann sees as type 5 from bob.
        new UserApi().addFriend("bob", "token-bob", time("bob"), "ann", "0", "0");
        signIn("ann");
        new NotificationsApi(context).fetchNotifications(listener);
        row = await().getJSONArray("notifications").getJSONObject(0);
        assertEquals("5", row.getString("notification_type"));
        assertEquals("bob", row.getString("notification_user_from"));
    }

    @Test
    public void invitationReachesOnlyFriendsAndNamesTheChallenge() throws Exception {
        // Both directions are added first, making ann and bob friends, since invitations reach
        // only friends.
        new UserApi().addFriend("ann", "token-ann", time("ann"), "bob", "0", "0");
        new UserApi().addFriend("bob", "token-bob", time("bob"), "ann", "0", "0");
        signIn("ann");
        FriendsApi.FriendsListener invited = new FriendsApi.FriendsListener() {
            @Override
            public void onSuccess(String response) {
                answer = response;
            }

            @Override
            public void onFailure(String reason) {
                answer = "{\"failure\":\"" + reason + "\"}";
            }
        };
        // "nobody" is not a friend, so inviting only them answers 2. A comma-separated list that
        // includes bob answers 0.
        new FriendsApi(context).inviteFriendsInChallenge(invited, "nobody", "PhotoCup");
        assertEquals("2", await().getString("error"));
        new FriendsApi(context).inviteFriendsInChallenge(invited, "nobody, bob", "PhotoCup");
        assertEquals("0", await().getString("error"));

        signIn("bob");
        new NotificationsApi(context).fetchNotifications(listener);
        JSONObject row = await().getJSONArray("notifications").getJSONObject(0);
        assertEquals("8", row.getString("notification_type"));
        int cid = Store.get().challenges.byHashtag("PhotoCup").cid;
        // notification_data joins the challenge's cid and its hashtag with "&#"; for cid 7 it
        // would read "7&#PhotoCup".
        assertEquals(cid + "&#PhotoCup", row.getString("notification_data"));
    }
}
