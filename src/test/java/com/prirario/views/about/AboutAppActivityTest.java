/*
 * Robolectric tests that the about and terms screens open each page in Activity_Web. Each click's
 * started intent is checked for its target class, then used to build a web screen whose toolbar
 * title and last loaded URL are compared with the expected values.
 */
package com.prirario.views.about;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.appbar.MaterialToolbar;
import com.prirario.R;
import com.prirario.views.termsAndPolicies.TermsAndPoliciesActivity;
import com.prirario.views.web.Activity_Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the page in the web screen, which shows it under its title. */
    private static void assertWebScreen(Intent intent, String url, String title) {
        // The target is checked before the intent is launched, so an intent aimed at another
        // screen fails here rather than during setup.
        assertEquals(Activity_Web.class.getName(), intent.getComponent().getClassName());
        Activity_Web web = Robolectric.buildActivity(Activity_Web.class, intent).setup().get();
        // Each caller passes the expected title from the app's string resources.
        assertEquals(title, ((MaterialToolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        // The shadow WebView records the URL given to loadUrl; no page is fetched.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The version, and the website in the web screen. */
    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        AboutAppActivity activity = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.textviewversionapp)).getText().toString());
        activity.findViewById(R.id.textwebsite).performClick();
        assertWebScreen(shadowOf(activity).getNextStartedActivity(), "https://www.website.example",
                context.getString(R.string.website_name));
    }

    /** Terms, privacy and guidelines open their pages of the site. */
    @Test
    public void termsOpenTheirPages() {
        TermsAndPoliciesActivity activity = Robolectric.buildActivity(TermsAndPoliciesActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so each later click is checked
        // only against the intent it started itself.
        activity.findViewById(R.id.activity_terms_and_policies_button_cgu).performClick();
        assertWebScreen(shadowOf(activity).getNextStartedActivity(), "https://www.photochallenge.example/cgu/",
                context.getString(R.string.cgu_title));
        activity.findViewById(R.id.activity_terms_and_policies_button_privacy).performClick();
        assertWebScreen(shadowOf(activity).getNextStartedActivity(), "https://www.photochallenge.example/privacy-policy/",
                context.getString(R.string.privacy_policy_title));
        activity.findViewById(R.id.activity_terms_and_policies_button_guidelines).performClick();
        assertWebScreen(shadowOf(activity).getNextStartedActivity(), "https://www.photochallenge.example/community-guidelines/",
                context.getString(R.string.more_option_guidelines));
    }
}
