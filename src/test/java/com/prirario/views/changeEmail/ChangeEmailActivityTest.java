/*
 * Robolectric tests for the two-step e-mail change, run against an in-process stub server. setUp
 * starts the server, resets its store, creates a user with a known password and signs the device
 * in as that user, so every test begins signed in. Each test enters the password, waits until the
 * second step's input appears, submits a new address, then waits for the success text. It then
 * compares the server record and the device session. Waits go through Accounts.waitFor because the
 * answers arrive asynchronously.
 */
package com.prirario.views.changeEmail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prirario.Accounts;
import com.prirario.R;
import com.prirario.views.account.Activity_ChangeEmail;
import com.prirario.views.account.Activity_ChangeEmail_Step2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.challenge.UserSession;
import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeEmailActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Server-side record of the signed-in user; its email field shows what the server stored,
     * apart from what any screen displays.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        user = Accounts.serverUser("ivan", "ivan@example.org", "ivan-password", 3600);
        // The device session starts with the old address, so a later UserSession.getEmail() equal
        // to the new one proves the screen wrote it back.
        Accounts.signInDevice(context, user);
    }

    /** Current password, then the new address: changed on the server and stored on the device. */
    @Test
    public void emailIsChanged() throws Exception {
        ChangeEmailActivity activity = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.change_password_current_input)).setText("ivan-password");
        activity.findViewById(R.id.change_password_current_submit).performClick();

        // The new-address input is only found once the password step has been answered; until then
        // findViewById returns null, so its presence marks the end of step one.
        Accounts.waitFor(() -> activity.findViewById(R.id.change_email_new_email_input) != null);
        ((TextView) activity.findViewById(R.id.change_email_new_email_input)).setText("ivan@new.example.org");
        activity.findViewById(R.id.change_email_new_email_submit).performClick();

        TextView status = activity.findViewById(R.id.status_text);
        // The success text is the signal that the server's answer was handled; asserting before it
        // would race with the request.
        Accounts.waitFor(() -> context.getString(R.string.change_email_message).equals(status.getText().toString()));
        // Checked on both sides: the server record here, the device session on the next line.
        assertEquals("ivan@new.example.org", user.email);
        assertEquals("ivan@new.example.org", new UserSession(context).getEmail());
    }

    /** Leaving the screen while each step's answer is on its way: the answer still arrives. */
    @Test
    public void answersArriveWhileTheScreenIsLeft() throws Exception {
        ActivityController<ChangeEmailActivity> controller = Robolectric.buildActivity(ChangeEmailActivity.class).setup();
        ChangeEmailActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.change_password_current_input)).setText("ivan-password");
        activity.findViewById(R.id.change_password_current_submit).performClick();
        // Stopping and saving state while the password check is in flight means the wait below
        // runs with the screen stopped, so the second step must appear without a resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        Accounts.waitFor(() -> activity.findViewById(R.id.change_email_new_email_input) != null);
        controller.restart().resume();

        ((TextView) activity.findViewById(R.id.change_email_new_email_input)).setText("ivan@away.example.org");
        activity.findViewById(R.id.change_email_new_email_submit).performClick();
        // The second answer is also awaited while stopped; only the stored session is asserted
        // after the resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        TextView status = activity.findViewById(R.id.status_text);
        Accounts.waitFor(() -> context.getString(R.string.change_email_message).equals(status.getText().toString()));
        controller.restart().resume();
        assertEquals("ivan@away.example.org", new UserSession(context).getEmail());
    }

    /** The older two screens, through the synchronous API after the reachability probe. */
    @Test
    public void olderScreensChangeTheEmail() throws Exception {
        Activity_ChangeEmail first = Robolectric.buildActivity(Activity_ChangeEmail.class).setup().get();
        ((TextView) first.findViewById(R.id.password)).setText("ivan-password");
        first.findViewById(R.id.btchangepass).performClick();
        // The older first screen starts a separate activity instead of swapping views, so the test
        // waits for a started intent.
        Accounts.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(Activity_ChangeEmail_Step2.class.getName(), next.getComponent().getClassName());

        // Building the second screen from the captured intent passes along whatever extras the
        // first screen put on it.
        Activity_ChangeEmail_Step2 second = Robolectric.buildActivity(Activity_ChangeEmail_Step2.class, next).setup().get();
        ((TextView) second.findViewById(R.id.new_email)).setText("ivan@old.example.org");
        second.findViewById(R.id.button_sendNewEmail).performClick();
        TextView alert = second.findViewById(R.id.chgEmailAlert);
        Accounts.waitFor(() -> context.getString(R.string.change_email_message).equals(alert.getText().toString()));
        assertEquals("ivan@old.example.org", user.email);
        assertEquals("ivan@old.example.org", new UserSession(context).getEmail());
    }
}
