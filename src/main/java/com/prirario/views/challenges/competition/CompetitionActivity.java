package com.prirario.views.challenges.competition;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import competition.CompetitionFragment;

public class CompetitionActivity extends AppCompatActivity {
    public static String challengeIdKey = "challengeId";
    public static String challengeUidKey = "challengeUID";
    public static String challengeHashtagKey = "challengeHashtag";
    public static String challengeDescriptionKey = "challengeDescription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492923);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(2131296603, CompetitionFragment.class, null)
                    .commit();
        }
    }
}
