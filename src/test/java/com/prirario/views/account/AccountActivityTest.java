/*
 * Robolectric tests of the two account screens against the stub server. setUp creates a server
 * user and signs the device in as that user. Each test sets the user's emailVerified field on the
 * server and waits for the verify row's visibility to follow it. tapEachRow then finds each
 * action's text among the shown views with shownWithText, taps its centre with real touch events
 * and checks which screen starts.
 */
package com.prirario.views.account;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The stub server's record of the user; changing its fields changes what the next server
     * answer reports.
     */
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        user = Accounts.serverUser("hugo", "hugo@example.org", "hugo-password", 3600);
        Accounts.signInDevice(context, user);
    }

    /**
     * Each action's text shows once (the verify row's when verifyScreen is given, else not at all),
     * and a finger's tap on it opens the action's screen.
     */
    private static void tapEachRow(Activity activity, Class<?> passwordScreen, Class<?> emailScreen, Class<?> verifyScreen) {
        // The three arrays run in parallel: the row with the i-th text must open the i-th screen.
        int[] texts = {R.string.account_change_password, R.string.account_change_email, R.string.account_verify_email};
        Class<?>[] screens = {passwordScreen, emailScreen, verifyScreen};
        for (int i = 0; i < texts.length; i++) {
            List<View> shown = new ArrayList<>();
            shownWithText(activity.getWindow().getDecorView(), activity.getString(texts[i]), shown);
            // The assert message is the text itself. The expected count is 1, or 0 for a null
            // screen, so a text shown twice, or a verify text shown where none is expected, fails.
            assertEquals(activity.getString(texts[i]), screens[i] == null ? 0 : 1, shown.size());
            if (screens[i] != null) {
                int[] at = new int[2];
                shown.get(0).getLocationInWindow(at);
                // The tap point is the view's centre in window coordinates; for example, a view at
                // x 0 that is 200 wide is tapped at x 100.
                float x = at[0] + shown.get(0).getWidth() / 2f;
                float y = at[1] + shown.get(0).getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down event and an up event 50 ms later go through the decor view's touch
                // dispatch. The tap therefore reaches whichever view really lies at that point,
                // unlike calling performClick on the view that was found.
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // A View runs its click handler from a post after ACTION_UP, so the main looper
                // must idle before the started activity can be read.
                ShadowLooper.idleMainLooper();
                assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    private static void shownWithText(View view, String text, List<View> shown) {
        // isShown is false if the view or any ancestor is not visible, so a row set to INVISIBLE
        // counts as not shown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            shown.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownWithText(((ViewGroup) view).getChildAt(i), text, shown);
            }
        }
    }

    /**
     * Username, e-mail, and the verify row only while the server says the e-mail is unverified;
     * each row once, opening its screen at a tap.
     */
    @Test
    public void accountShowsTheUserAndTheVerificationState() throws Exception {
        user.emailVerified = true;
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        assertEquals("@hugo", ((TextView) activity.findViewById(R.id.phone)).getText().toString());
        assertEquals("hugo@example.org", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        View verifyRow = activity.findViewById(R.id.layoutverifyemail);
        // The verified state arrives in an asynchronous server answer, so the test polls until the
        // row turns INVISIBLE.
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.INVISIBLE);

        user.emailVerified = false;
        // Pausing and resuming makes the screen ask the server again, and this time it sees the
        // unverified e-mail.
        controller.pause().resume();
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.VISIBLE);

        tapEachRow(activity, ChangePasswordActivity.class, ChangeEmailActivity.class, Activity_VerifEmail.class);
    }

    /** The older account screen, on the same layout, asks the same through the synchronous API. */
    @Test
    public void olderAccountScreenShowsTheVerificationState() throws Exception {
        user.emailVerified = true;
        Activity_Account activity = Robolectric.buildActivity(Activity_Account.class).setup().get();
        assertEquals("hugo", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        View verifyRow = activity.findViewById(R.id.verifEmail_layout);
        Accounts.waitFor(() -> verifyRow.getVisibility() == View.INVISIBLE);

        // With null as the verify screen, the row is invisible here, so its text must not be found
        // at all and nothing is tapped for it.
        tapEachRow(activity, Activity_ChangePassword.class, Activity_ChangeEmail.class, null);
    }
}
