/*
 * Robolectric tests of ForgotPasswordActivity against the stub server, with one account, fred,
 * created in setUp. They cover a request sent from the e-mail field, a server answer that is not
 * JSON, and an answer that arrives while the activity is stopped. Server-side effects are read
 * through Store.get().
 */
package com.prirario.views.resetPassword;

import android.content.Context;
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
import stub.UserFixtures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        Accounts.serverUser("fred", "fred@example.org", "fred-password", 3600);
    }

    /** A reset link is asked for the typed e-mail; the form locks with the "sent" message. */
    @Test
    public void resetLinkIsRequested() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.loginPage_emailField);
        // "abc" is not accepted as an e-mail, so the submit button stays disabled until a full
        // address is typed.
        email.setText("abc");
        assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
        email.setText("fred@example.org");
        assertTrue(activity.findViewById(R.id.submitButton).isEnabled());
        activity.findViewById(R.id.submitButton).performClick();

        TextView message = activity.findViewById(R.id.messageView);
        // Accounts.waitFor repeats the check until the message view shows the sent string, and
        // only then is the server's count of reset mails for fred read.
        Accounts.waitFor(() -> context.getString(R.string.forgot_password_email_sent).equals(message.getText().toString()));
        assertEquals(1, Store.get().users.get("fred").passwordResetMailsSent);
        // After success, both the field and the button are left disabled.
        assertFalse(email.isEnabled());
        assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
    }

    /** An answer that is not JSON is a failed request: the form is unlocked for another try. */
    @Test
    public void resetAnswerThatIsNotJsonUnlocksTheForm() throws Exception {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.loginPage_emailField)).setText("fred@example.org");
        // The non-JSON answers for forgotPassword apply only inside this try block, and closing
        // down ends them.
        try (AutoCloseable down = UserFixtures.answerNotJson("forgotPassword")) {
            activity.findViewById(R.id.submitButton).performClick();
            // A re-enabled button is the only sign checked that the failure was handled.
            Accounts.waitFor(() -> activity.findViewById(R.id.submitButton).isEnabled());
        }
    }

    /** The answer still comes when the screen was left for a while as it waited. */
    @Test
    public void resetAnsweredWhileAwayShowsOnReturn() throws Exception {
        ActivityController<ForgotPasswordActivity> controller = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.loginPage_emailField)).setText("fred@example.org");
        controller.get().findViewById(R.id.submitButton).performClick();
        // The activity is paused and stopped right after the click, and the wait on the server's
        // count makes sure the request is handled while it is stopped.
        controller.pause().stop();
        Accounts.waitFor(() -> Store.get().users.get("fred").passwordResetMailsSent == 1);
        controller.start().resume();
        TextView message = controller.get().findViewById(R.id.messageView);
        // After start and resume, the activity must still show the sent message from the answer
        // that came while it was away.
        Accounts.waitFor(() -> context.getString(R.string.forgot_password_email_sent).equals(message.getText().toString()));
    }
}
