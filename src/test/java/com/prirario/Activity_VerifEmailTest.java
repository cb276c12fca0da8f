/*
 * Opens the email verification screen for a signed-in user and presses its button. It then checks
 * the shown address, the status text, the count of mails the server sent and that the button is
 * disabled. setUp starts the server and resets Store before each test.
 */
package com.prirario;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class Activity_VerifEmailTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
    }

    /** The probe answers, then the server sends the verification mail; the button stays off. */
    @Test
    public void verificationMailIsRequested() throws Exception {
        Store.User user = Accounts.serverUser("gina", "gina@example.org", "gina-password", 3600);
        Accounts.signInDevice(context, user);
        Activity_VerifEmail activity = Robolectric.buildActivity(Activity_VerifEmail.class).setup().get();
        assertEquals("gina@example.org", ((TextView) activity.findViewById(R.id.emailText)).getText().toString());

        activity.findViewById(R.id.verifyButton).performClick();
        TextView status = activity.findViewById(R.id.responseText);
        // The wait ends as soon as any status text appears. An error message would also end it,
        // and the assertion that follows then fails.
        Accounts.waitFor(() -> status.getText().length() > 0);
        assertEquals(context.getString(R.string.email_verification_sent_status), status.getText().toString());
        // A count of exactly 1 on the server user means one click produced one mail request, not
        // several.
        assertEquals(1, user.verificationMailsSent);
        assertFalse(activity.findViewById(R.id.verifyButton).isEnabled());
    }
}
