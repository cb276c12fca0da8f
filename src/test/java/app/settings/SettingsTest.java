/*
 * Drives the settings tab of MainActivity under Robolectric. Before each test,
 * MainScreenSession.signIn resets the server's Store and fills it with one signed-in user. openTab
 * builds the activity, switches to the settings tab and polls the main looper until the logout row
 * exists. opens clicks one row and reads the class that the activity's shadow recorded as started,
 * so each call uses up exactly one recorded start. The logout test instead scans every start
 * recorded on the application and only needs one of them to name LoginActivity.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;
import com.prirario.UserChallengesSettingsActivity;
import com.prirario.views.about.AboutAppActivity;
import com.prirario.views.account.AccountActivity;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.friends.blocked.Activity_Friends_Blocked;
import com.prirario.views.hiddenUsers.HiddenUsersActivity;
import com.prirario.views.login.LoginActivity;
import com.prirario.views.settings.UserNotificationsSettingsActivity;
import com.prirario.views.termsAndPolicies.TermsAndPoliciesActivity;
import com.prirario.views.web.Activity_Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.challenge.UserSession;
import stub.Store;

/**
 * Job 7, the settings tab: every row opens its screen, the number of challenges won comes from
 * the server, and logging out deletes the push token on the server, wipes the local session and
 * goes back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup runs create, start and resume. The rows can only be found after the looper has run the
     * tab switch, so without the wait the later findViewById calls could return null.
     */
    private static MainActivity openTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(R.id.nav_settings);
        MainScreenSession.waitFor(() -> activity.findViewById(R.id.settings_logout_row) != null);
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls each
     * see the start caused by their own click. If a row starts nothing, the intent is null and
     * getComponent throws, which fails the test.
     */
    private static String opens(MainActivity activity, int row) {
        activity.findViewById(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensAndTheServersCountOfChallengesWonShows() throws Exception {
        Store.User alice = MainScreenSession.signIn("alice");
        // This is set after signIn has already saved the device's session with the default count
        // of zero, so a 3 can only reach the screen through the server's answer.
        alice.nbChallengesWon = 3;
        MainActivity activity = openTab();

        TextView won = activity.findViewById(R.id.settings_txt_nb_challenges_won);
        // The check polls rather than asserting once, because the count arrives as a server answer
        // on the main looper. The text must equal the resource string formatted with "3" as its
        // argument.
        MainScreenSession.waitFor(() -> activity.getString(R.string.settings_txt_challenges_won, "3").contentEquals(won.getText()));

        assertEquals(CameraActivity.class.getName(), opens(activity, R.id.settings_picture_row));
        assertEquals(AboutAppActivity.class.getName(), opens(activity, R.id.settings_about_row));
        assertEquals(TermsAndPoliciesActivity.class.getName(), opens(activity, R.id.settings_terms_row));
        assertEquals(AccountActivity.class.getName(), opens(activity, R.id.settings_account_row));
        assertEquals(UserNotificationsSettingsActivity.class.getName(), opens(activity, R.id.settings_notifications_row));
        assertEquals(UserChallengesSettingsActivity.class.getName(), opens(activity, R.id.settings_challenges_row));
        assertEquals(Activity_Friends_Blocked.class.getName(), opens(activity, R.id.settings_blocked_row));
        assertEquals(HiddenUsersActivity.class.getName(), opens(activity, R.id.settings_hidden_players_row));
        // Help and contact both open the web screen, so these two checks tell them apart only by
        // activity class, not by the page loaded.
        assertEquals(Activity_Web.class.getName(), opens(activity, R.id.settings_help_row));
        assertEquals(Activity_Web.class.getName(), opens(activity, R.id.settings_contact_row));
    }

    @Test
    public void logOutDeletesTheServersPushTokenWipesTheSessionAndOpensLogin() throws Exception {
        Store.User alice = MainScreenSession.signIn("alice");
        // The push token is given a value on the server user so that the wait below can see it
        // deleted, as the field turns null.
        alice.firebaseRegId = "registration-of-alice";
        MainActivity activity = openTab();

        activity.findViewById(R.id.settings_logout_row).performClick();
        // Logout first asks for confirmation, and only the positive button goes on, so the test
        // presses it on the latest dialog Robolectric recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server-side token turning null marks that the request has completed; only then are
        // the finishing state, the session and the started screens checked.
        MainScreenSession.waitFor(() -> alice.firebaseRegId == null);

        assertEquals(true, activity.isFinishing());
        // A new UserSession built on the same context must report no username after logout.
        assertNull(new UserSession(activity).getUsername());
        Application app = RuntimeEnvironment.getApplication();
        boolean loginOpened = false;
        // The loop consumes every recorded start until the queue is empty. loginOpened stays true
        // once any intent names LoginActivity, and intents without a component are skipped rather
        // than dereferenced.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            loginOpened |= next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        }
        assertEquals(true, loginOpened);
    }
}
