/*
 * Shows one challenge card in the feed. bind fills the text fields, sets the media aspect ratio,
 * loads the post picture and the poster's avatar with Glide, and fills the winner view through
 * ChallengeDialogs. It also sends every click to the ChallengeListener that the adapter supplies.
 * When the publication has coordinates, bind starts a location lookup with this holder as
 * callback, and onSuccess later swaps the date text for a city and country line. The holder is
 * reused across rows, so each bind overwrites the stored challenge and all click handlers.
 */
package app.ads.ui;

import app.challenge.ChallengeDialogs;
import app.challenge.HashtagUtils;
import app.challenge.LocationHelper;
import app.challenge.UrlBuilder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.model.LocationResponseApi;

import java.util.Objects;

/**
 * Implements LocationHelper.LocationCallback so that the lookup started in bind reports back to
 * this holder.
 */
public class ChallengeViewHolder extends RecyclerView.ViewHolder implements LocationHelper.LocationCallback {
    private ChallengePublic challenge;
    private Context context;
    private LayoutInflater inflater;
    private TextView descriptionText;
    private TextView hashtagText;
    private TextView dateText;
    private TextView usernameText;
    private ImageView mediaImage;
    private ImageView userPicture;
    private ImageView winnerPicture;
    private ImageButton menuButton;
    private Button actionButton;


    /**
     * Set once in the constructor. The handlers that call it are attached again on every bind.
     */
    FeedAdapter.ChallengeListener listener;
    /*  Constructor
     *
     *  Initializes all the views
     */
    ChallengeViewHolder(View itemView, FeedAdapter.ChallengeListener listener) {
        super(itemView);
        descriptionText = itemView.findViewById(R.id.description_txt);
        hashtagText = itemView.findViewById(R.id.hashtag_txt);
        menuButton = itemView.findViewById(R.id.options_bt);
        dateText = itemView.findViewById(R.id.date_txt);
        actionButton = itemView.findViewById(R.id.action_bt);
        userPicture = itemView.findViewById(R.id.user_picture);
        mediaImage = itemView.findViewById(R.id.media_img);
        usernameText = itemView.findViewById(R.id.username_txt);
        winnerPicture = itemView.findViewById(R.id.winner_picture);
        this.listener = listener;
    }

    /*  Bind
     *
     *  Bind the views with the data
     */
    void bind(final ChallengePublic cp, final int position, Context context) {
        // challenge and context are stored because onSuccess runs later and reads them.
        // It formats from the most recently bound challenge, when the id it receives is its cid.
        challenge = cp;
        this.context = context;
        // The inflater is rebuilt from the context of this bind and handed to bindSunView below.
        inflater = LayoutInflater.from(context);
        descriptionText.setText(cp.description);
        hashtagText.setText(cp.hashtag);
        // createdAt is shown as given, and onSuccess may later replace this text with a location
        // line.
        dateText.setText(cp.publication.createdAt);
        // The lookup only runs when coordinates are present, and the cid is passed as the lookup
        // id, so that a late answer for a challenge this holder showed before is dropped.
        if (cp.publication.coordinates != null) {
            LocationHelper locationHelper = new LocationHelper(context, this);
            locationHelper.lookupLocation(cp.publication.coordinates, cp.cid);
        }
        // The at-sign prefix is for display only; the click handlers below pass the raw
        // usernameFrom.
        String user = HashtagUtils.addAtPrefix(cp.publication.usernameFrom);
        usernameText.setText(user);

        // We fill the winner view
        ChallengeDialogs challengeDialogs = new ChallengeDialogs(context);
        // Hands the timeout, the winner's name, like count and publication, and newTimeOut to
        // ChallengeDialogs, which fills winnerPicture.
        challengeDialogs.bindSunView(cp.time_out, winnerPicture, cp.winner.username, cp.winner.nbLikes, cp.winner.publication, inflater, false, cp.newTimeOut);

        adjustMediaRatio(cp);

        Glide.with(context).load(UrlBuilder.buildPictureUrl(cp.publication.picture)).into(mediaImage);

        // An empty profile path means no avatar. A null path does not equal the empty string, so
        // it takes the load branch. The else branch clears any Glide request still pending on this
        // reused view, so an earlier row's avatar cannot land later, then sets the default
        // drawable.
        if (!Objects.equals(cp.publication.userPictureProfile, "")) {
            Glide.with(context)
                    .load(UrlBuilder.buildPictureUrl(cp.publication.userPictureProfile)).centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.ic_default_profile_picture_full)
                    .into(userPicture);
        } else {
            Glide.with(context).clear(userPicture);
            userPicture.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_default_profile_picture_full));
        }

        // Each handler captures this call's cp and position, replacing the handlers from the
        // previous bind of this reused holder.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChallengeClick(cp);
            }
        });

        usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClick(cp.publication.usernameFrom);
            }
        });

        // The avatar reports the same username as the name text.
        userPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClick(cp.publication.usernameFrom);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChallengeButtonClick(cp);
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FeedAdapter has already shifted position past its header row.
                listener.onMenuClick(cp, position);
            }
        });
    }

    /*  AdjustMediaRatio
     *
     *  Adjusts the ratio given by the publication
     *
     */
    public void adjustMediaRatio(ChallengePublic cp) {
        // The cast requires mediaImage's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mediaImage.getLayoutParams();
        // A ratio of "0" falls back to a square. Any other string, such as "16:9", goes to
        // dimensionRatio unchanged.
        if (Objects.equals(cp.publication.mediaRatio, "0")) {
            params.dimensionRatio = "1:1";
        } else {
            params.dimensionRatio = cp.publication.mediaRatio;
        }
        // Setting the params again makes the view apply the changed ratio.
        mediaImage.setLayoutParams(params);
    }

    /**
     * A failed lookup leaves the text that bind set.
     */
    @Override
    public void onFailure() {
    }

    @Override
    public void onSuccess(LocationResponseApi r, int id) {
        // Example: the holder is bound to cid 7, then rebound to cid 9. A late answer with id 7
        // returns here and leaves the card unchanged.
        if (id != challenge.cid) {
            return;
        }
        // The long format takes city, country and creation date. When createdAt is empty, the
        // short format with only city and country replaces it.
        String locationText = String.format(context.getString(R.string.international_location_passed_long), r.city, r.country, challenge.publication.createdAt);
        if (challenge.publication.createdAt.isEmpty()) {
            locationText = String.format(context.getString(R.string.international_location_short), r.city, r.country);
        }

        dateText.setText(locationText);
    }
}
