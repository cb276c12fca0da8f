/*
 * Lists three links: terms, privacy policy and community guidelines. Each link opens Activity_Web
 * with an address from UrlBuilder.buildSiteUrl and a title string. The back key and the toolbar's
 * navigation icon both close the screen with the same slide-left animation, while opening a page
 * slides right.
 */
package com.prirario.views.termsAndPolicies;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.prirario.R;
import com.prirario.views.web.Activity_Web;

import app.challenge.UrlBuilder;

public class TermsAndPoliciesActivity extends AppCompatActivity {

    private TextView cguLink;
    private TextView privacyLink;
    private TextView guidelinesLink;

    private void setupLinks(){
        cguLink.setOnClickListener(v -> {
            String name = getResources().getString(R.string.cgu_title);
            // Only the path is given here; UrlBuilder.buildSiteUrl turns it into the address
            // passed as the "url" extra.
            openWebPage("/cgu/",name);
        });

        privacyLink.setOnClickListener(v -> {
            String name = getResources().getString(R.string.privacy_policy_title);
            openWebPage("/privacy-policy/", name);
        });

        guidelinesLink.setOnClickListener(v -> {
            String name = getResources().getString(R.string.more_option_guidelines);
            openWebPage("/community-guidelines/", name);
        });
    }

    private void openWebPage(String uri, String name){
        // The application context only names the target class; startActivity is called on this
        // activity, so no new-task flag is needed.
        Intent intent = new Intent(getApplicationContext(), Activity_Web.class);
        intent.putExtra("url", UrlBuilder.buildSiteUrl(uri));
        // These are the same two extra keys that SignUpFormFragment's links pass to Activity_Web.
        intent.putExtra("url_name",name);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onBackPressed(){
        finish();
        // overridePendingTransition is called right after finish so it sets the animation of this
        // closing transition.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_policies);

        MaterialToolbar toolbar = findViewById(R.id.app_bar);
        // The toolbar's navigation icon repeats onBackPressed, so both ways out look the same.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        });

        cguLink = findViewById(R.id.activity_terms_and_policies_button_cgu);
        privacyLink = findViewById(R.id.activity_terms_and_policies_button_privacy);
        guidelinesLink = findViewById(R.id.activity_terms_and_policies_button_guidelines);

        // Listeners are attached only after all three link views are found.
        setupLinks();
    }

}
