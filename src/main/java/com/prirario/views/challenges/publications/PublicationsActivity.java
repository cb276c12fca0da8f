/*
 * Hosts ChallengeDetailFragment below a toolbar that serves as the action bar, in a window kept
 * out of screenshots. Leaving through Back plays a slide-out animation.
 */
package com.prirario.views.challenges.publications;

import com.prirario.R;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class PublicationsActivity extends AppCompatActivity {

    protected MaterialToolbar toolbar;

    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Because the toolbar is set as the support action bar, the activity title set here shows in
     * the toolbar.
     */
    public void setToolbarTitle(String challengeHashTag) {
        setTitle(challengeHashTag);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the default Back handling first, then finish again with the slide animation
        // applied.
        closeWithAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_detail);

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );

        // Light navigation bar icons exist only from API 26 on. This call also replaces any other
        // system UI visibility flags with this single one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            );
        }

        this.toolbar = findViewById(R.id.toolbar_challengeDetail);
        setSupportActionBar(toolbar);

        // Adds the fragment only on a fresh start. After recreation the fragment manager has
        // already restored it, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.container_challengeDetail, ChallengeDetailFragment
                        .class, null)
                    .commit();
        }
    }

}
