package com.prirario.views.account;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prirario.Accounts;
import com.prirario.Activity_VerifEmail;
import com.prirario.R;
import com.prirario.views.changeEmail.ChangeEmailActivity;
import com.prirario.views.changePassword.Activity_ChangePassword;
import com.prirario.views.changePassword.ChangePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        user = Accounts.serverUser("hugo", "hugo@example.org", "hugo-password", 3600);
        Accounts.signInDevice(context, user);
    }

    /** Username, e-mail, and the verify row only while the server says the e-mail is unverified. */
    @Test
    public void accountShowsTheUserAndTheVerificationState() throws Exception {
        user.emailVerified = true;
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        assertEquals("@hugo", ((TextView) activity.findViewById(R.id.phone)).getText().toString());
        assertEquals("hugo@example.org", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        View verifyRow = activity.findViewById(R.id.layoutverifyemail);
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.INVISIBLE);

        user.emailVerified = false;
        controller.pause().resume();
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.layoutchangepassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.layoutchangeemail).performClick();
        assertEquals(ChangeEmailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.layoutverifyemail).performClick();
        assertEquals(Activity_VerifEmail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The older account screen asks the same through the synchronous API. */
    @Test
    public void olderAccountScreenShowsTheVerificationState() throws Exception {
        user.emailVerified = true;
        Activity_Account activity = Robolectric.buildActivity(Activity_Account.class).setup().get();
        assertEquals("hugo", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        View verifyRow = activity.findViewById(R.id.verifEmail_layout);
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.INVISIBLE);

        activity.findViewById(R.id.changepwd_layout).performClick();
        assertEquals(Activity_ChangePassword.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.user_email_layout).performClick();
        assertEquals(Activity_ChangeEmail.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
