/*
 * Robolectric tests of the push messaging service. Each test builds the service, hands it a
 * RemoteMessage that push assembles from a Bundle, and checks three things: the notification
 * shown, the per-user counters in the "user" preferences, and the badge broadcast. setUp clears
 * the stub Store, starts the stub server and resets the service's class-level notification counter
 * before every test. The first test then follows the notification's tap intent through the splash
 * and main screens. The token test hands off to RegIdUpdater, which reaches the stub server in the
 * background and is awaited with waitFor.
 */
package com.prirario.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.prirario.Activity_SplashScreen;
import com.prirario.MainActivity;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;

import app.challenge.RegIdUpdater;
import app.request.SessionPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;

import badge.BadgeCounter;
import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The test's application context, used to read the preferences and system services that the
     * code under test writes to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Store holds the stub server's users and data. It is cleared before the server starts and
        // before signIn adds this test's user, so each test starts from an empty server.
        Store.reset();
        StubServer.start();
        // The counter is reset through the class rather than a service instance, so a count left
        // by an earlier test would otherwise carry into the next one.
        MyFirebaseMessagingService.resetNotificationCounter();
    }

    /** A push message as the delivery service hands it over: a notification and its data. */
    private static RemoteMessage push(String type, String title, String body, String challengeId, String hashtag) {
        // Keys beginning with gcm.n. make up the notification part that RemoteMessage exposes,
        // with title and body; the other keys become its data map.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        // A null type or challenge id leaves those keys out of the data rather than storing null
        // values.
        if (type != null) {
            bundle.putString("notification_type", type);
        }
        // The hashtag is only sent together with a challenge id.
        if (challengeId != null) {
            bundle.putString("challenge_id", challengeId);
            bundle.putString("challenge_hashtag", hashtag);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Holds the per-user flags and counters the service writes: nbUnreadNotifications,
     * hasUnreadMessages and the won-challenge keys.
     */
    private SharedPreferences user() {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Push message: the service, started by its host, puts the launcher badge up, shows the
     * message as notification 123 on its type's channel and counts an unread notification; its
     * tap leads through the start screen to what the message names (here the friend requests).
     */
    @Test
    public void showsThePushMessageAsANotification() throws Exception {
        signIn("ann");
        // create() runs onCreate, which already broadcasts a badge count of 1 before any message
        // arrives.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, so any broadcasts sent earlier do not affect the
        // test.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BadgeCounter.ACTION_BADGE_COUNT_UPDATE, badge.getAction());
        // The default of -1 makes a missing extra fail the check instead of reading as a count.
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        service.onMessageReceived(push("friend_demand", "New friend request", "bob wants to be your friend", null, null));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service posts under id 123; if nothing was posted this returns null and the next
        // assert fails.
        Notification notification = notifications.getNotification(123);
        assertNotNull(notification);
        assertEquals("New friend request", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bob wants to be your friend", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("friend_demand", notification.getChannelId());
        // The channel must also be registered with the manager, not only named on the
        // notification.
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("friend_demand"));
        // getSavedIntent returns the intent wrapped by the PendingIntent, so its target and extras
        // can be checked without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity_SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("friend_demand", tap.getStringExtra("notification_type"));
        // Preferences start empty in each Robolectric test, so a single friend_demand message
        // gives a count of 1.
        assertEquals(1, user().getInt("nbUnreadNotifications", 0));

        // the tap goes through the start screen and the main screen to the friend requests
        new SessionPrefs(context).saveLogin("ann@mail.example");
        Activity_SplashScreen splash = Robolectric.buildActivity(Activity_SplashScreen.class, tap).setup().get();
        // idleFor moves the main looper's clock forward ten seconds, so the splash screen's
        // delayed posts run before its started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent opened = shadowOf(mainActivity).getNextStartedActivity();
        // MainActivity may start other activities first. The loop drops intents that have no
        // component or that target another class, until it finds the friends screen or the queue
        // is empty (null).
        while (opened != null && (opened.getComponent() == null
                || !opened.getComponent().getClassName().equals(MainFriendsASFragmentActivity.class.getName()))) {
            opened = shadowOf(mainActivity).getNextStartedActivity();
        }
        assertNotNull(opened);
        // The friends screen receives the flag as the string "1".
        assertEquals("1", opened.getStringExtra("notification_friend_demands"));
    }

    /**
     * Which type does what: "messaging" marks unread messages; a "challenge" message that tells
     * of a won challenge stores the challenge as won; other messages, and types no channel is
     * named for, count one unread notification (the latter on the "general" channel).
     */
    @Test
    public void eachPushTypeSetsItsOwnState() throws Exception {
        signIn("ann");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // A messaging message only sets hasUnreadMessages: the unread count stays 0, and the
        // notification uses the messaging channel under id 123.
        service.onMessageReceived(push("messaging", "Messages", "bob wrote to you", null, null));
        assertTrue(user().getBoolean("hasUnreadMessages", false));
        assertEquals(0, user().getInt("nbUnreadNotifications", 0));
        assertEquals("messaging", notifications.getNotification(123).getChannelId());

        // A body announcing a won challenge sets hasWonChallenge, stores the id (the string "42"
        // read back as the int 42) and the hashtag, and counts no notification.
        service.onMessageReceived(push("challenge", "Challenge",
                "Vous venez de remporter le challenge : #sunset ! \uD83C\uDFC6", "42", "sunset"));
        assertTrue(user().getBoolean("hasWonChallenge", false));
        assertEquals(42, user().getInt("wonChallengeId", 0));
        assertEquals("sunset", user().getString("wonChallengeHashtag", null));
        assertEquals(0, user().getInt("nbUnreadNotifications", 0));

        // The same type and id with another body counts as an ordinary notification, taking the
        // count from 0 to 1.
        service.onMessageReceived(push("challenge", "Challenge", "bob joined #sunset", "42", "sunset"));
        assertEquals(1, user().getInt("nbUnreadNotifications", 0));

        // news has no channel of its own, so it goes to general, and the count goes from 1 to 2.
        service.onMessageReceived(push("news", "News", "A new season starts", null, null));
        assertEquals(2, user().getInt("nbUnreadNotifications", 0));
        assertEquals("general", notifications.getNotification(123).getChannelId());
        // Four messages leave one notification, because each was posted under the same id 123 and
        // replaced the previous one.
        assertEquals(1, notifications.size());
    }

    /** New token: the service stores it for an update, which then sends it to the server. */
    @Test
    public void aNewTokenIsStoredAndSentToTheServer() throws Exception {
        // The returned user is the stub server's record, read back after the update to see which
        // token the server received.
        Store.User ann = signIn("ann");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("device-token-1");
        SharedPreferences regId = context.getSharedPreferences("firebase_regId", Context.MODE_PRIVATE);
        assertEquals("device-token-1", regId.getString("regId", null));
        // The flag is the string "1", marking the stored token as not yet sent.
        assertEquals("1", regId.getString("regIdNeedUpdate", null));

        // The update sends a request to the stub server in the background. waitFor polls until the
        // flag turns to "0", after which the server record must hold the token.
        new RegIdUpdater(context).updateRegIdIfNeeded();
        waitFor(() -> "0".equals(regId.getString("regIdNeedUpdate", null)));
        assertEquals("device-token-1", ann.firebaseRegId);
    }
}
