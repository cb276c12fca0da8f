/*
 * Hosts the corporate-challenge flow in fragment_container, starting with CorporateCodeFragment.
 * It gives its fragments a toolbar title setter and a progress bar toggle. The fragments push
 * later screens onto the back stack. System Back and the toolbar navigation icon both go through
 * handleBack, which pops one fragment if there is one and otherwise finishes. The protected key
 * strings name the Bundle arguments that CorporateCodeFragment writes and
 * CorporateChallengeDetailFragment reads. The setters use views found in onCreate, so they need
 * onCreate to have run.
 */
package com.prirario.views.challenges.corporate;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.prirario.R;

public class CorporateChallengeActivity extends AppCompatActivity {
    protected static String challengeKey = "challenge";
    protected static String supportContactKey = "supportContact";
    protected static String challengePathBannerKey = "challengePathBanner";
    protected static String challengeCodeKey = "challengeCode";
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressIndicator;

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_corporate_challenge);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // The code screen is added only on first creation, because a recreated activity gets its
        // fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, CorporateCodeFragment.class, null)
                    .commit();
        }

        toolbar = this.findViewById(R.id.corporate_toolbar);
        progressIndicator = findViewById(R.id.corporate_progress);
        setSupportActionBar(toolbar);
        setupToolbarNavigation();
    }

    private void setupToolbarNavigation() {
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void onNavigationClick(
            @SuppressWarnings(
                    {
                            "unused"
                    }
            ) View view
    ) {
        handleBack();
    }

    private void handleBack() {
        FragmentManager fm = this.getSupportFragmentManager();

        // For example, with code screen, then detail, then help: Back from help returns to detail,
        // Back from detail returns to the code screen, and Back there closes the activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            // This branch runs only when no fragment is left to pop.
            this.finish();

            // Close without an exit animation.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Sets the loading state of the progress bar.
     *
     * @param visible   true = visible, false = invisible
     */
    public void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the bar's space in the layout, so content does not move when loading
        // starts or stops.
        progressIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets toolbar title.
     *
     * @param resourceId the resource id
     */
    public void setToolbarTitle(int resourceId) {
        toolbar.setTitle(resourceId);
    }
}
