/*
 * Shows an about screen with the installed app version and a tappable website link that opens the
 * in-app web screen. The toolbar arrow and the system back button both end the screen with the
 * same finish-then-animate sequence, so every exit looks alike.
 */
package com.prirario.views.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.prirario.R;
import com.prirario.views.web.Activity_Web;

public class AboutAppActivity extends Activity {

    private TextView websiteView;
    private TextView versionView;

    /**
     * Finishes directly instead of using the default back handling so the custom exit transition
     * can run; overridePendingTransition must follow finish to apply to this close.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.scale_out_left, R.anim.scale_in_right_desinc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutapp);

        // toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.scale_out_left, R.anim.scale_in_right_desinc);
            }
        });

        // views
        websiteView = findViewById(R.id.textwebsite);
        versionView = findViewById(R.id.textviewversionapp);

        // onclick
        websiteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String urlName = getResources().getString(R.string.website_name);
                        Intent webIntent = new Intent(getApplicationContext(), Activity_Web.class);
                        // The address goes under the extra key url and the title from resources
                        // under url_name, for the web screen to read.
                        webIntent.putExtra("url", "https://www.website.example");
                        webIntent.putExtra("url_name", urlName);
                        startActivity(webIntent);
                        overridePendingTransition(R.anim.scale_out_right, R.anim.scale_in_left_desinc);
                    }
                }
        );

        // version number
        try {
            // Looks up this package's versionName through PackageManager with no flags; if the
            // lookup throws NameNotFoundException, the version view keeps its layout text.
            String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
