/*
 * Robolectric tests of the two sign-up flows against the stub server. SignUpActivity goes from
 * birth date to form to verification, and pickBirthDate drives its first step. The tests check the
 * account the server stores, the device session, conflict errors, the age limit and answers that
 * arrive while the activity is stopped. Activity_SignUp and Activity_SignUp_Finished form an older
 * flow whose last screen signs the user in. One test holds that flow's background tasks in a list
 * so it can run them around the activity's destruction.
 */
package com.prirario.views.signUp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.prirario.Accounts;
import com.prirario.MainActivity;
import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.challenge.UserSession;
import app.request.SessionPrefs;
import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
    }

    private static void pickBirthDate(SignUpActivity activity, Calendar date) {
        DatePicker picker = activity.findViewById(R.id.fragment_signup_dateofbirth_datepicker);
        // Calendar months are 0-based, as DatePicker expects, so the date passes through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        activity.findViewById(R.id.fragment_signup_dateofbirth_button_next).performClick();
        // Running the main looper lets the step change caused by the click take effect before the
        // caller looks for the next step's views.
        ShadowLooper.idleMainLooper();
    }

    /** Birth date, form, verification: the account exists on the server and the device is signed in. */
    @Test
    public void signUpEndsSignedInOnTheMainScreen() throws Exception {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Calendar born = Calendar.getInstance();
        born.set(2000, Calendar.MAY, 12);
        pickBirthDate(activity, born);

        ((EditText) activity.findViewById(R.id.fragment_signup_form_username)).setText("ann@example.org");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_pseudo)).setText("ann_k");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_password)).setText("long-enough");
        // With all three fields filled, the next button is enabled.
        assertTrue(activity.findViewById(R.id.fragment_signup_form_button_next).isEnabled());
        activity.findViewById(R.id.fragment_signup_form_button_next).performClick();

        // The verification step's button appears only after the server has answered the sign-up.
        Accounts.waitFor(() -> activity.findViewById(R.id.fragment_signup_verification_button_next) != null);
        // The server keys the account by the pseudo field, "ann_k", and stores the form's username
        // field, which holds an e-mail here, as its email.
        assertEquals("ann_k", Store.get().users.get("ann_k").username);
        assertEquals("ann@example.org", Store.get().users.get("ann_k").email);

        activity.findViewById(R.id.fragment_signup_verification_button_next).performClick();
        // getNextStartedActivity takes the intent started by the verification click, which must be
        // for MainActivity, and the activity then finishes.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SessionPrefs(context).isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    /** The answer still comes when the app was left for a while as it waited. */
    @Test
    public void signUpAnsweredWhileAwayGoesOnToVerification() throws Exception {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        SignUpActivity activity = controller.get();
        Calendar born = Calendar.getInstance();
        born.set(2000, Calendar.MAY, 12);
        pickBirthDate(activity, born);
        ((EditText) activity.findViewById(R.id.fragment_signup_form_username)).setText("ann@example.org");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_pseudo)).setText("ann_k");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_password)).setText("long-enough");
        activity.findViewById(R.id.fragment_signup_form_button_next).performClick();
        // The activity is paused, stopped and has its state saved, as when the app is left, while
        // the sign-up request is still in flight.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The verification button is looked up on the stopped activity, so the step change must
        // happen while it is away; start and resume then bring it back.
        Accounts.waitFor(() -> activity.findViewById(R.id.fragment_signup_verification_button_next) != null);
        controller.start().resume();
    }

    /** A username or an e-mail that an account already has: the form says which one. */
    @Test
    public void signUpNamesTheTakenUsernameOrEmail() throws Exception {
        Accounts.serverUser("leo", "leo@example.org", "leo-password", 3600);
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Calendar born = Calendar.getInstance();
        born.set(1994, Calendar.NOVEMBER, 27);
        pickBirthDate(activity, born);

        ((EditText) activity.findViewById(R.id.fragment_signup_form_username)).setText("new@example.org");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_pseudo)).setText("leo");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_password)).setText("long-enough");
        activity.findViewById(R.id.fragment_signup_form_button_next).performClick();
        TextView error = activity.findViewById(R.id.fragment_signup_form_error);
        // The first attempt uses a free e-mail with the taken username, and the second uses a free
        // username with the taken e-mail. Each error names the field that collided.
        Accounts.waitFor(() -> error.getText().toString().equals("This username is already taken."));

        ((EditText) activity.findViewById(R.id.fragment_signup_form_username)).setText("leo@example.org");
        ((EditText) activity.findViewById(R.id.fragment_signup_form_pseudo)).setText("leo_2");
        activity.findViewById(R.id.fragment_signup_form_button_next).performClick();
        Accounts.waitFor(() -> error.getText().toString().equals("This e-mail is already used."));
        // Neither attempt creates an account, so leo_2 is absent from the server.
        assertNull(Store.get().users.get("leo_2"));
    }

    /** 13 years old today is old enough; a day younger ends the sign-up with a message. */
    @Test
    public void signUpNeedsThirteenYears() {
        SignUpActivity oldEnough = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Calendar thirteen = Calendar.getInstance();
        // This is today's date 13 years ago, so the first user turns 13 today.
        thirteen.add(Calendar.YEAR, -13);
        pickBirthDate(oldEnough, thirteen);
        assertNotNull(oldEnough.findViewById(R.id.fragment_signup_form_button_next));
        assertFalse(oldEnough.isFinishing());

        SignUpActivity tooYoung = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // The same Calendar moves one day later, so the second birthday is tomorrow's date 13
        // years ago and that user is still 12. For example, if today is the 10th, the two dates
        // are the 10th and the 11th.
        thirteen.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthDate(tooYoung, thirteen);
        // The too-young user never reaches the form: there is no next button, the activity
        // finishes, and a toast shows the age-restriction string.
        assertNull(tooYoung.findViewById(R.id.fragment_signup_form_button_next));
        assertTrue(tooYoung.isFinishing());
        assertEquals(context.getString(R.string.dateofbirth_underagerestriction), ShadowToast.getTextOfLatestToast());
    }

    /** The older flow: birthday, form, the probe and the synchronous sign-up, then its finished screen signs in. */
    @Test
    public void olderSignUpFlowEndsSignedIn() throws Exception {
        Activity_SignUp activity = Robolectric.buildActivity(Activity_SignUp.class).setup().get();
        DatePicker picker = activity.findViewById(R.id.birthDatePicker);
        picker.updateDate(1999, Calendar.MARCH, 3);
        activity.findViewById(R.id.nextStep).performClick();
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.org");
        ((EditText) activity.findViewById(R.id.uname)).setText("bobby");
        ((EditText) activity.findViewById(R.id.pword)).setText("long-enough");
        activity.findViewById(R.id.register).performClick();

        // peekNextStartedActivity leaves the intent in place during the wait, and
        // getNextStartedActivity then takes it.
        Accounts.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent finished = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_SignUp_Finished.class.getName(), finished.getComponent().getClassName());
        // The started intent carries checkVersionApp as the string "1".
        assertEquals("1", finished.getStringExtra("checkVersionApp"));
        assertEquals("bob@example.org", Store.get().users.get("bobby").email);

        // The finished screen is built from the intent the sign-up started, so it receives the
        // same extras.
        Activity_SignUp_Finished done = Robolectric.buildActivity(Activity_SignUp_Finished.class, finished).setup().get();
        done.findViewById(R.id.finish).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        // The session must be logged in once the finished screen's button has been clicked.
        assertTrue(new SessionPrefs(context).isLoggedIn());
    }

    /** The older flow keeps its step when its screen is made again (rotation). */
    @Test
    public void olderSignUpKeepsItsStepOnRotation() {
        ActivityController<Activity_SignUp> controller = Robolectric.buildActivity(Activity_SignUp.class).setup();
        controller.get().findViewById(R.id.nextStep).performClick();
        ShadowLooper.idleMainLooper();
        // recreate() destroys the activity and builds it again from its saved state. After the
        // looper runs, exactly one fragment must be present, and it must be the form with the
        // register button.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertNotNull(controller.get().findViewById(R.id.register));
    }

    /** The older flow, left while its sign-up runs: the answer finds no screen, and the account is kept on the device. */
    @Test
    public void olderSignUpLeftWhileItRuns() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is added to the list instead of being run, so the test decides when each
        // background task runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<Activity_SignUp> controller = Robolectric.buildActivity(Activity_SignUp.class).setup();
        Activity_SignUp activity = controller.get();
        activity.findViewById(R.id.nextStep).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.org");
        ((EditText) activity.findViewById(R.id.uname)).setText("bobby");
        ((EditText) activity.findViewById(R.id.pword)).setText("long-enough");
        activity.findViewById(R.id.register).performClick();
        // The first queued task runs, and running the main looper delivers its result while the
        // activity is still alive.
        background.remove(0).run();
        ShadowLooper.idleMainLooper();
        // The activity is destroyed before the second queued task runs, so that task's result
        // arrives with no screen. remove(0) throws if fewer tasks were queued.
        controller.pause().stop().destroy();
        background.remove(0).run();
        ShadowLooper.idleMainLooper();
        // Even so, the account exists on the server and its username is stored in the device's
        // UserSession.
        assertEquals("bob@example.org", Store.get().users.get("bobby").email);
        assertEquals("bobby", new UserSession(context).getUsername());
    }
}
