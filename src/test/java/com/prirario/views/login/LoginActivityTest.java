/*
 * Robolectric tests for the login screen against the stub server, with one account created in
 * setUp. Tests type an e-mail and password, press login and check what follows: the main screen
 * starting and the stored session, a login answered while the screen is stopped, button enabling
 * by field length, server error codes, and the links to sign-up and password reset. Errors show
 * either as a snackbar, found by walking the view tree, or as an alert dialog.
 */
package com.prirario.views.login;

import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prirario.Accounts;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.resetPassword.ForgotPasswordActivity;
import com.prirario.views.signUp.SignUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.challenge.UserSession;
import app.request.SessionPrefs;
import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        // Only this account exists, so any other e-mail gets the unknown-e-mail error.
        Accounts.serverUser("carla", "carla@example.org", "carla-password", 3600);
    }

    private static void type(LoginActivity activity, String email, String password) {
        ((TextView) activity.findViewById(R.id.emailInput)).setText(email);
        ((TextView) activity.findViewById(R.id.password_input)).setText(password);
    }

    /** The text of the snackbar shown last. */
    private static String snackbarText(LoginActivity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // The last match in tree order is taken as the latest snackbar; null when none is showing.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static void collect(View view, List<String> texts) {
        // Matches the material library's snackbar text id, so only snackbar messages are collected
        // and the screen's own TextViews are skipped.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first recursion through every child, so a snackbar at any depth under the decor
        // view is found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A good pair stores the session and opens the main screen. */
    @Test
    public void loginOpensTheMainScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, "carla@example.org", "carla-password");
        activity.findViewById(R.id.loginButton).performClick();

        // The main screen is started asynchronously after the server answers, so the test polls
        // for a started intent.
        Accounts.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Beyond navigation, the session must be marked logged in and hold the server's username
        // and the token the store issued.
        assertTrue(new SessionPrefs(context).isLoggedIn());
        UserSession session = new UserSession(context);
        assertEquals("carla", session.getUsername());
        assertEquals(Store.get().users.get("carla").token, session.getToken());
    }

    /** The answer still comes when the screen was paused while it waited. */
    @Test
    public void loginAnsweredWhilePausedOpensTheMainScreen() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        type(controller.get(), "carla@example.org", "carla-password");
        controller.get().findViewById(R.id.loginButton).performClick();
        // Stopped right after the click; the answer is still awaited and must start the main
        // screen without a resume.
        controller.pause().stop();
        Accounts.waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The button follows the lengths as typed: e-mail 5 to 50, password 8 to 80. */
    @Test
    public void loginButtonFollowsTheLengthRules() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "a@b" is 3 characters, under the e-mail minimum of 5, so the button stays disabled.
        type(activity, "a@b", "carla-password");
        assertFalse(activity.findViewById(R.id.loginButton).isEnabled());
        // "short" is 5 characters, under the password minimum of 8.
        type(activity, "carla@example.org", "short");
        assertFalse(activity.findViewById(R.id.loginButton).isEnabled());
        // "12345678" is exactly 8 characters, the smallest password length that enables the
        // button.
        type(activity, "carla@example.org", "12345678");
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
    }

    /** The server's codes: unknown e-mail (1), wrong password (4), the service's alert (5), app too old (6). */
    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(activity, "nobody@example.org", "carla-password");
        Accounts.waitFor(() -> context.getString(R.string.error_email_unknown).equals(snackbarText(activity)));

        login(activity, "carla@example.org", "wrong-password");
        Accounts.waitFor(() -> context.getString(R.string.error_incorrect_password).equals(snackbarText(activity)));

        // An alert on the account makes the server answer with its text, shown in a dialog instead
        // of a snackbar.
        Store.get().users.get("carla").alert = "Your account is on hold.";
        login(activity, "carla@example.org", "carla-password");
        Accounts.waitFor(() -> dialogMessage("Your account is on hold."));
        // Cleared so the alert does not also answer the version check that follows.
        Store.get().users.get("carla").alert = null;

        // Raising the minimum app version makes the server reply that the app is too old.
        Store.get().minAppVersion = 2;
        login(activity, "carla@example.org", "carla-password");
        Accounts.waitFor(() -> dialogMessage(context.getString(R.string.error_version_needs_update)));
        // After a version refusal nothing is stored and no screen is started.
        assertFalse(new SessionPrefs(context).isLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void login(LoginActivity activity, String email, String password) throws Exception {
        // Each attempt in loginErrorsShowTheirMessages starts only once the e-mail input is
        // enabled again after the previous answer.
        Accounts.waitFor(() -> activity.findViewById(R.id.emailInput).isEnabled());
        type(activity, email, password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static boolean dialogMessage(String message) {
        // Takes the most recent alert dialog; it has to be showing and carry exactly the expected
        // message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    @Test
    public void linksOpenSignUpAndForgotPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.signupButton).performClick();
        // getNextStartedActivity consumes the intent, so the next assertion sees the
        // forgot-password start and not sign-up again.
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.forgot_password_link).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
