/*
 * Hosts FeedbackFragment with the same toolbar, progress bar and back handling as the corporate
 * challenge activity. It reuses the activity_corporate_challenge layout, so its view ids match.
 * System Back and the toolbar navigation icon both call handleBack, which pops a pushed fragment
 * if there is one and otherwise closes the activity with no exit animation.
 */
package com.prirario.views.challenges.corporate;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.prirario.R;

import support.FeedbackFragment;

public class CorporateChallengeFeedbackActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    private LinearProgressIndicator progressIndicator;

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sharing the layout gives this activity the same fragment_container, corporate_toolbar
        // and corporate_progress ids.
        setContentView(R.layout.activity_corporate_challenge);

        // Added only on first creation, because after recreation the fragment manager restores the
        // feedback fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, FeedbackFragment.class, null)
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

        // Fragments pushed onto the back stack are removed one at a time before the activity
        // itself closes.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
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
        // INVISIBLE rather than GONE keeps the bar's layout space reserved.
        progressIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets toolbar title.
     *
     * @param resourceId the resource id
     */
    public void setToolbarTitle(int resourceId) {
        // Fragments call this to show their own title. It needs onCreate to have found the toolbar
        // first.
        toolbar.setTitle(resourceId);
    }
}
