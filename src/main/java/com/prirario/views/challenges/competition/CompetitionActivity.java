/*
 * Opens a CompetitionFragment in fragment_container and otherwise leaves the screen to it. The
 * static strings are key names declared for passing challenge id, UID, hashtag and description.
 */
package com.prirario.views.challenges.competition;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirario.R;

import competition.CompetitionFragment;

public class CompetitionActivity extends AppCompatActivity {
    public static String challengeIdKey = "challengeId";
    public static String challengeUidKey = "challengeUID";
    public static String challengeHashtagKey = "challengeHashtag";
    public static String challengeDescriptionKey = "challengeDescription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition);
        // The fragment is only added on first creation, because after recreation the fragment
        // manager restores the one already there and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, CompetitionFragment.class, null)
                    .commit();
        }
    }
}
