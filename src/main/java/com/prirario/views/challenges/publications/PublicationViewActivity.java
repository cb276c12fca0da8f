/*
 * Shows one publication's picture full screen, loaded with Glide from the URL that UrlBuilder
 * builds from the publicationPath extra. The challenge hashtag and a button that opens
 * PublicationsActivity appear only when their extras were passed. A tap anywhere on the root
 * layout, or Back, closes the screen with no exit animation.
 */
package com.prirario.views.challenges.publications;

import app.challenge.UrlBuilder;

import com.prirario.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

public class PublicationViewActivity extends AppCompatActivity {

    private String challengeUid;
    private String challengeHashtag;
    private String challengeCid;
    private String publicationId;
    /**
     * The same key is used to read the challenge id from this activity's intent and to pass it on
     * when starting PublicationsActivity.
     */
    public static String challengeIdExtraKey = "challengeIDKey";

    private void closeActivity() {
        finish();
        // Passing 0 for both animations turns off the closing transition.
        overridePendingTransition(0,0);
    }

    private void openPublications(){
        Intent publicationIntent = new Intent( getApplicationContext(),
                PublicationsActivity.class);

        // Forwards the extras read in onCreate, but two of them under other keys: the id read as
        // "challengeId" is sent as "challenge_cid", and the hashtag read as "challengeHashtag" is
        // sent as "challenge_hashtag".
        publicationIntent.putExtra(PublicationViewActivity.challengeIdExtraKey, challengeUid);
        publicationIntent.putExtra("challenge_cid", challengeCid);
        publicationIntent.putExtra("challenge_hashtag", challengeHashtag);
        publicationIntent.putExtra("publicationId", publicationId);

        startActivity(publicationIntent);
        overridePendingTransition(R.anim.anim_zoom_in, R.anim.anim_fade_out);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publication_view);

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent apps
        // list.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black_background));

        Intent intent = getIntent();
        String publicationPath = intent.getStringExtra("publicationPath");
        challengeUid = intent.getStringExtra(challengeIdExtraKey);
        challengeHashtag = intent.getStringExtra("challengeHashtag");
        challengeCid = intent.getStringExtra("challengeId");
        publicationId = intent.getStringExtra("publicationId");


        ImageView publicationImage = findViewById(R.id.challenge_image);
        MaterialButton buttonSeePublications = findViewById(R.id.challenge_action_button);
        TextView challengeTagText = findViewById(R.id.challenge_picture_tag);

        //Show the hashtag and the button to see the challenge's publications only when
        // they were passed in.
        if (challengeHashtag != null) {
            challengeTagText.setVisibility(View.VISIBLE);
            challengeTagText.setText(challengeHashtag);
        }
        if(challengeCid != null){
            buttonSeePublications.setVisibility(View.VISIBLE);
            buttonSeePublications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   openPublications();
                }
            });
        }


        // The image is requested with the application context, so the load follows the
        // application's lifecycle rather than this activity's.
        Glide.with(getApplicationContext())
                .load(UrlBuilder.buildPictureUrl(publicationPath))
                .into(publicationImage);

        ConstraintLayout rootLayout = findViewById(R.id.rootLayout);

        // Any tap on the picture's root layout closes the screen, the same as Back.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });
    }
}
