/*
 * Fills one feed row with an Ad and decides, from the ad's numeric type, both the action button's
 * label and what a tap on the row or button does. The constructor looks up the row's views once.
 * Each bind call resets the button and sets the texts and images. It then attaches new click
 * handlers that capture the current ad and adapter position. Types 0 and 1 parse a challenge from
 * the ad's informations text and hand it to the adapter's listener, type 2 opens a store page and
 * type 3 opens the in-app web screen.
 */
package app.ads.ui;

import app.challenge.ChallengeParser;
import app.challenge.HashtagUtils;
import app.challenge.UrlBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prirario.R;
import com.prirario.model.Ad;
import com.prirario.model.ChallengePublic;
import com.prirario.model.Publication;
import com.prirario.views.web.Activity_Web;

import java.util.Objects;

public class AdViewHolder extends RecyclerView.ViewHolder {
    TextView descriptionView;
    TextView hashtagView;
    ImageButton moreButton;
    TextView titleView;
    Button actionButton;
    ImageView avatarView;
    ImageView pictureView;
    TextView adminNameView;
    ImageView iconView;
    TextView extraView;
    /**
     * Receives both challenge taps from the row or action button and more-button taps with the ad
     * and its position.
     */
    FeedAdapter.ChallengeListener listener;

    AdViewHolder(View itemView, FeedAdapter.ChallengeListener listener) {
        super(itemView);
        descriptionView = itemView.findViewById(R.id.description_view);
        hashtagView = itemView.findViewById(R.id.hashtag_view);
        moreButton = itemView.findViewById(R.id.more_button);
        titleView = itemView.findViewById(R.id.title_view);
        actionButton = itemView.findViewById(R.id.action_button);
        avatarView = itemView.findViewById(R.id.avatar_view);
        pictureView = itemView.findViewById(R.id.challenge_picture);
        adminNameView = itemView.findViewById(R.id.admin_name);
        iconView = itemView.findViewById(R.id.barcode_icon);
        extraView = itemView.findViewById(R.id.extra_text);
        this.listener = listener;

        // These two views are hidden once here, and nothing in bind shows them again.
        iconView.setVisibility(View.GONE);
        extraView.setVisibility(View.GONE);
    }



    private void bindActionLabel(Ad ad) {
        // Rows are recycled, so the button is made visible again on every bind; otherwise a row
        // that last showed a type 0 ad would keep it hidden.
        actionButton.setVisibility(View.VISIBLE);

        // Types 0 and 1 carry a challenge; 2 and 3 only change the button label
        int type = ad.type;
        if (type == 0) {
            ChallengePublic chalPub = ChallengeParser.parseChallenge(ad.informations);
            hashtagView.setText(chalPub.hashtag);
            actionButton.setVisibility(View.GONE);
        } else if (type == 1) {
            ChallengePublic chalPub = ChallengeParser.parseChallenge(ad.informations);
            hashtagView.setText(chalPub.hashtag);
            actionButton.setText(R.string.join);
        } else if (type == 2) {
            actionButton.setText(R.string.visit);
        } else if (type == 3) {
            actionButton.setText(R.string.view);
        }
    }

    /**
     * The row and the action button both call this, so the two taps behave the same for every
     * type; an unknown type does nothing.
     */
    private void onActionClick(Ad ad, Context context) {
        int type = ad.type;
        if (type == 0
            || type == 1) {
            ChallengePublic chalPub = ChallengeParser.parseChallenge(ad.informations);
            // An empty publicationUID leaves the challenge without a publication; otherwise a
            // Publication carrying only that id is attached before the listener sees it.
            if (!Objects.equals(ad.publicationUID, "")) {
                Publication publication = new Publication();
                publication.publicationId = ad.publicationUID;
                chalPub.publication = publication;
            }
            listener.onChallengeClick(chalPub);
        } else if (type == 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + ad.informations));
            context.startActivity(intent);
        } else if (type == 3) {
            // For type 3, informations is the page address passed as the url extra, with an empty
            // url_name.
            Intent intent = new Intent(context, Activity_Web.class);
            intent.putExtra("url", ad.informations);
            intent.putExtra("url_name", "");
            // The following transition casts context to Activity, so bind must receive an Activity
            // context for type 3 ads.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        }
    }

    /**
     * Listeners are replaced on each call so that taps on a recycled row act on the ad and
     * position bound last.
     */
    void bind(final Ad ad, final int position, final Context context) {
        actionButton.setBackground(AppCompatResources.getDrawable(context,R.drawable.button_gradient));
        titleView.setText(R.string.challenge);
        adminNameView.setText(HashtagUtils.addAtPrefix(ad.adminUsername));
        descriptionView.setText(ad.description);
        bindActionLabel(ad);


        Glide.with(context).load(UrlBuilder.buildPictureUrl(ad.picture)).into(pictureView);

        // An empty profile picture falls back to the default avatar, and any pending Glide load is
        // cleared first so an earlier request cannot overwrite it.
        if (!Objects.equals(ad.adminPictureProfile, "")) {
            Glide.with(context).load(UrlBuilder.buildPictureUrl(ad.adminPictureProfile)).centerCrop().circleCrop().placeholder(R.drawable.avatar).into(avatarView);
        } else {
            Glide.with(context).clear(avatarView);
            avatarView.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar));

        }


        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(ad, context);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(ad, context);
            }
        });

        // The more button bypasses the type logic and reports the raw ad with its position.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick(ad, position);
            }
        });
    }
}
