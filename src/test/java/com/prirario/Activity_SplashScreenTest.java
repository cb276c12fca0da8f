/*
 * Starts the app's launcher activity the way a launcher does and checks where it goes next. It
 * opens login when signed out, and the main screen with the notification or link data when signed
 * in, refreshing an expired token on the server first. setUp starts the server and resets Store
 * before every test, and Accounts signs the device in where a test needs it. launch resolves the
 * activity class from the intent's component. Time is driven either by idling the main looper for
 * fixed spans or by Accounts.waitFor polling until a start is recorded.
 */
package com.prirario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.prirario.views.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.challenge.UserSession;
import stub.StubServer;
import stub.Store;
import stub.UserFixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity_SplashScreenTest {

    /**
     * The application context is shared by the launcher lookup, Accounts.signInDevice and
     * UserSession, so they all read and write the same stored session.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The server is started before its Store is reset, and every test gets both before
        // creating its users.
        StubServer.start();
        Store.reset();
    }

    /** The manifest's launcher activity, started as a launcher starts it. */
    private Activity launch(Intent intent) throws Exception {
        // asSubclass throws if the named class is not an Activity. The same intent is handed to
        // buildActivity, so its extras and data reach the activity.
        String name = intent.getComponent().getClassName();
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private Intent launcherIntent() {
        // The package manager's launch intent names the manifest's launcher activity and carries
        // no extras of its own. One test adds extras to it afterwards.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Signed out: the login screen, after the splash delay. */
    @Test
    public void signedOutStartOpensLogin() throws Exception {
        Activity splash = launch(launcherIntent());
        // After 1000 ms of looper time nothing has been started, and after another 1000 ms the
        // login start is there. So the splash delay is over 1 s and at most 2 s.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Signed in with a live token: the main screen, with the notification's data. */
    @Test
    public void signedInStartOpensMainWithTheNotification() throws Exception {
        Accounts.signInDevice(context, Accounts.serverUser("dana", "dana@example.org", "dana-password", 3600));
        // The won flag is given as the string "true", but getBooleanExtra on the main intent must
        // read true. So the splash has to hand it on as a boolean, not as the string.
        Intent intent = launcherIntent()
                .putExtra("notification_type", "challenge")
                .putExtra("challenge_id", "12")
                .putExtra("challenge_hashtag", "sunset")
                .putExtra("is_won_notification", "true");
        Activity splash = launch(intent);
        // With a token still valid for 3600 s, one second of looper time is enough for the main
        // screen's start to be recorded.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("challenge", main.getStringExtra("notification_type"));
        assertEquals("12", main.getStringExtra("challenge_id"));
        assertEquals("sunset", main.getStringExtra("challenge_hashtag"));
        assertTrue(main.getBooleanExtra("is_won_notification", false));
    }

    /** An expired token is refreshed on the server before the main screen opens; a challenge link is handed on. */
    @Test
    public void expiredTokenIsRefreshedBeforeMain() throws Exception {
        // A validity of -60 s makes the token's end time one minute in the past, so it counts as
        // expired at launch.
        Store.User user = Accounts.serverUser("eve", "eve@example.org", "eve-password", -60);
        Accounts.signInDevice(context, user);
        String oldToken = user.token;
        // The query carries the type in t, the challenge id in id and the hashtag in h.
        // setClassName points the VIEW intent explicitly at the splash screen.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.challenges.example/share/?t=challenge&id=7&h=beach"))
                .setClassName(context, Activity_SplashScreen.class.getName());
        Activity splash = launch(link);

        // Refreshing the token takes a round trip to the server of unknown length, so the test
        // polls instead of idling for a fixed time.
        Accounts.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("challenge", main.getStringExtra("notification_type"));
        assertEquals("7", main.getStringExtra("challenge_id"));
        assertEquals("beach", main.getStringExtra("challenge_hashtag"));
        // The default of true makes this assertion fail if the extra is missing, so a link must
        // set the won flag to false explicitly.
        assertFalse(main.getBooleanExtra("is_won_notification", true));

        UserSession session = new UserSession(context);
        // The stored token must differ from the old one, equal the one the server now holds for
        // eve, and no longer count as expired.
        assertFalse(oldToken.equals(session.getToken()));
        assertEquals(Store.get().users.get("eve").token, session.getToken());
        assertFalse(session.isTokenExpired());
    }

    /** A refresh answer that is not JSON goes on to the main screen, as a failed refresh does. */
    @Test
    public void refreshAnswerThatIsNotJsonStillOpensMain() throws Exception {
        Accounts.signInDevice(context, Accounts.serverUser("finn", "finn@example.org", "finn-password", -60));
        // The fixture is an AutoCloseable scoped to the try block, so the answers to updateTokens
        // that are not JSON apply only while this splash runs.
        try (AutoCloseable down = UserFixtures.answerNotJson("updateTokens")) {
            Activity splash = launch(launcherIntent());
            Accounts.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
