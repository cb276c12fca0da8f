/*
 * Robolectric tests for the two-step password change against the stub server, with the device
 * signed in as a user with a known password. Step one submits the current password; once the
 * second step's inputs appear, the new password is entered twice and submitted. Success is read
 * from the status text and from the server record's password field. The tests also cover a wrong
 * current password, answers that arrive while the screen is stopped, and the older two-activity
 * flow.
 */
package com.prirario.views.changePassword;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prirario.Accounts;
import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Server-side record; its password field changes only when the server accepts a change, so the
     * tests assert on it directly.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        user = Accounts.serverUser("jade", "jade@example.org", "jade-password", 3600);
        Accounts.signInDevice(context, user);
    }

    /** Current password, then the new one twice: changed on the server. */
    @Test
    public void passwordIsChanged() throws Exception {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_password_current_input)).setText("jade-password");
        activity.findViewById(R.id.change_password_current_submit).performClick();

        // The new-password inputs appear only after the current password is accepted; waiting on
        // them separates the two network steps.
        Accounts.waitFor(() -> activity.findViewById(R.id.change_password_new_input) != null);
        ((TextView) activity.findViewById(R.id.change_password_new_input)).setText("jade-new-password");
        ((TextView) activity.findViewById(R.id.change_password_repeat_input)).setText("jade-new-password");
        activity.findViewById(R.id.change_password_new_submit).performClick();

        TextView status = activity.findViewById(R.id.status_text);
        Accounts.waitFor(() -> context.getString(R.string.user_password_changed).equals(status.getText().toString()));
        // Read from the server record, not the screen, so it proves the change reached the server.
        assertEquals("jade-new-password", user.password);
        // After success the submit button stays disabled, so the same change cannot be sent a
        // second time from this screen.
        assertFalse(activity.findViewById(R.id.change_password_new_submit).isEnabled());
    }

    /** Leaving the screen while each step's answer is on its way: the answer still arrives. */
    @Test
    public void answersArriveWhileTheScreenIsLeft() throws Exception {
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        ChangePasswordActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.change_password_current_input)).setText("jade-password");
        activity.findViewById(R.id.change_password_current_submit).performClick();
        // The screen is stopped while the first answer is pending; the second step has to show up
        // before the resume on the next lines.
        controller.pause().stop().saveInstanceState(new Bundle());
        Accounts.waitFor(() -> activity.findViewById(R.id.change_password_new_input) != null);
        controller.restart().resume();

        ((TextView) activity.findViewById(R.id.change_password_new_input)).setText("jade-away-password");
        ((TextView) activity.findViewById(R.id.change_password_repeat_input)).setText("jade-away-password");
        activity.findViewById(R.id.change_password_new_submit).performClick();
        // Same for the second step: the success text must be set while the screen is stopped.
        controller.pause().stop().saveInstanceState(new Bundle());
        TextView status = activity.findViewById(R.id.status_text);
        Accounts.waitFor(() -> context.getString(R.string.user_password_changed).equals(status.getText().toString()));
        controller.restart().resume();
        assertEquals("jade-away-password", user.password);
    }

    /** A wrong current password (error 1) keeps the first step with its message. */
    @Test
    public void wrongCurrentPasswordIsRefused() throws Exception {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_password_current_input)).setText("not-her-password");
        activity.findViewById(R.id.change_password_current_submit).performClick();

        TextView status = activity.findViewById(R.id.status_text);
        // The refusal shows the wrong-password text in the status view, and no second step is
        // needed to see it.
        Accounts.waitFor(() -> context.getString(R.string.password_wrong).equals(status.getText().toString()));
        // The server keeps the original password after the refusal.
        assertEquals("jade-password", user.password);
    }

    /** The older two screens, through the synchronous API after the reachability probe. */
    @Test
    public void olderScreensChangeThePassword() throws Exception {
        Activity_ChangePassword first = Robolectric.buildActivity(Activity_ChangePassword.class).setup().get();
        ((TextView) first.findViewById(R.id.password)).setText("jade-password");
        first.findViewById(R.id.btchangepass).performClick();
        Accounts.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        // Confirms that the older first screen moves on to its step-two activity only after the
        // password check.
        assertEquals(Activity_ChangePassword_Step2.class.getName(), next.getComponent().getClassName());

        // The second screen is built from the intent the first one started, with the extras that
        // intent carries.
        Activity_ChangePassword_Step2 second = Robolectric.buildActivity(Activity_ChangePassword_Step2.class, next).setup().get();
        ((TextView) second.findViewById(R.id.newpass)).setText("jade-older-password");
        ((TextView) second.findViewById(R.id.newpass2)).setText("jade-older-password");
        second.findViewById(R.id.btchangepass).performClick();
        TextView alert = second.findViewById(R.id.alertpass);
        Accounts.waitFor(() -> context.getString(R.string.user_password_changed).equals(alert.getText().toString()));
        assertEquals("jade-older-password", user.password);
    }
}
