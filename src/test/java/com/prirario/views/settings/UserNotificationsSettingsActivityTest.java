/*
 * Robolectric tests of UserNotificationsSettingsActivity for lena, an account on the stub server
 * that setUp also signs in on the device. The tests edit and read lena's server record, user,
 * directly. They set its friends value to 0 before the activity loads, then check the switches
 * against it and check the values the activity saves back.
 */
package com.prirario.views.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.prirario.Accounts;
import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserNotificationsSettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        // user is the server-side record, and its notification fields read 1 for on and 0 for off
        // in these checks.
        user = Accounts.serverUser("lena", "lena@example.org", "lena-password", 3600);
        Accounts.signInDevice(context, user);
    }

    /** The three switches come from the server; a click saves them; turning all off asks first. */
    @Test
    public void switchesAreLoadedAndSaved() throws Exception {
        // This is set before the activity is built, so the load shows friends off while the other
        // two stay on.
        user.notificationsFriends = 0;
        UserNotificationsSettingsActivity activity = Robolectric.buildActivity(UserNotificationsSettingsActivity.class).setup().get();
        SwitchMaterial global = activity.findViewById(R.id.notificationsSwitch);
        SwitchMaterial friends = activity.findViewById(R.id.friendsNotificationsSwitch);
        SwitchMaterial challenges = activity.findViewById(R.id.challengesNotificationsSwitch);
        // The challenges switch turning on shows that the server's values have been applied.
        Accounts.waitFor(challenges::isChecked);
        assertTrue(global.isChecked());
        assertFalse(friends.isChecked());

        friends.performClick();
        Accounts.waitFor(() -> user.notificationsFriends == 1);

        // Turning the global switch off does not save straight away. After the main looper runs, a
        // confirmation dialog is up and the server still has global at 1.
        global.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, user.notificationsGlobal);
        // Confirming saves all three values as 0 and disables the friends switch.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.waitFor(() -> user.notificationsGlobal == 0);
        assertEquals(0, user.notificationsFriends);
        assertEquals(0, user.notificationsMyChallenges);
        assertFalse(friends.isEnabled());
    }

    /** Cancelling the turn-off shows the server's settings again, not every switch on. */
    @Test
    public void cancellingTheTurnOffKeepsTheSavedSettings() throws Exception {
        user.notificationsFriends = 0;
        UserNotificationsSettingsActivity activity = Robolectric.buildActivity(UserNotificationsSettingsActivity.class).setup().get();
        SwitchMaterial global = activity.findViewById(R.id.notificationsSwitch);
        SwitchMaterial friends = activity.findViewById(R.id.friendsNotificationsSwitch);
        SwitchMaterial challenges = activity.findViewById(R.id.challengesNotificationsSwitch);
        Accounts.waitFor(challenges::isChecked);

        global.performClick();
        ShadowLooper.idleMainLooper();
        // The negative button cancels, and the switches must go back to the server's values, with
        // friends still off, rather than all being on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Accounts.waitFor(() -> global.isChecked() && !friends.isChecked() && challenges.isChecked());
        assertTrue(friends.isEnabled());
        assertEquals(0, user.notificationsFriends);
    }
}
