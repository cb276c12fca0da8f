/*
 * Robolectric test that the birthday screen sends the picked date to the stub server for a
 * signed-in user and then closes itself.
 */
package com.prirario.views.birthday;

import android.content.Context;
import android.widget.DatePicker;

import com.prirario.Accounts;
import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import stub.StubServer;
import stub.Store;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BirthdayActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
    }

    /** The picked date is saved on the server and the screen closes. */
    @Test
    public void birthdayIsSaved() throws Exception {
        Store.User user = Accounts.serverUser("kim", "kim@example.org", "kim-password", 3600);
        Accounts.signInDevice(context, user);
        BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        ((DatePicker) activity.findViewById(R.id.fragment_signup_dateofbirth_datepicker)).updateDate(1990, Calendar.JULY, 4);
        activity.findViewById(R.id.fragment_signup_dateofbirth_button_next).performClick();

        // The save goes through the stub server asynchronously; waitFor polls until the screen is
        // finishing, and only then is the server record read.
        Accounts.waitFor(activity::isFinishing);
        assertEquals("1990-07-04", user.birthDate);
    }
}
