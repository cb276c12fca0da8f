/*
 * Binds a feed of JSON objects to list rows, each entry being either a challenge (is_challenge
 * equal to "1") or an ad, decoded with Gson again on every bind. addItems replaces or extends the
 * feed, and getView fills the shared row layout and wires listeners that open the camera, the
 * publications screen, a store or web page, or the menus built through ItemMenuListener. For
 * challenges still lacking location text, getView starts a lookup whose answer onSuccess writes
 * back into the stored entry before refreshing. updateSubscription and deleteChallenge are called
 * from those menus and remove the entry at the given position when the server replies with error
 * "0".
 */
package app.challenges.feed;

import app.challenge.ChallengeDialog;
import app.challenge.ChallengeDialogs;
import app.challenge.ChallengeParser;
import app.challenge.HashtagUtils;
import app.challenge.LocationHelper;
import app.challenge.PublicationPrefs;
import app.challenge.ReportSender;
import app.challenge.UrlBuilder;

import api.ChallengeApi;

import androidx.appcompat.content.res.AppCompatResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.Ad;
import com.prirario.model.ChallengePublic;
import com.prirario.model.ChallengePublicLegacy;
import com.prirario.model.LocationResponseApi;
import com.prirario.model.Publication;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.web.Activity_Web;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeAdapter extends BaseAdapter implements LocationHelper.LocationCallback {

    /**
     * Used for inflating, string lookups, Glide and starting activities; the casts to Activity in
     * handleAdClick, openCamera and openPublications need it to be an Activity, or they throw
     * ClassCastException.
     */
    Context context;
    /**
     * Reassigned from context at the start of each getView and handed to the dialogs that click
     * listeners open, so it is set only after the first bind.
     */
    LayoutInflater inflater;
    /**
     * Feed entries as raw JSON objects. getView, the location answer, addItems and the
     * subscription and delete replies all read or change it by position, so an index shift affects
     * them all together.
     */
    private JSONArray items = new JSONArray();

    public ChallengeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Acts on an ad by type: 0 and 1 open the challenge parsed from informations, 2 opens a store
     * page for informations as a package id, and 3 opens informations as a URL in the in-app web
     * screen. Any other type does nothing.
     */
    private void handleAdClick(final Ad ad) {
        switch (ad.type) {
            case 0:
            case 1:
                ChallengePublic challengePublic = ChallengeParser.parseChallenge(ad.informations);

                // The publications screen then receives an empty challenge_description extra for
                // ads.
                challengePublic.description = "";

                // With a publication UID, openPublications also adds a publicationId extra for
                // that publication.
                if (!Objects.equals(ad.publicationUID, "")){
                    Publication publication = new Publication();
                    publication.publicationId = ad.publicationUID;
                    challengePublic.publication = publication;
                }
                openPublications(challengePublic);
                break;
            case 2:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + ad.informations));
                context.startActivity(intent);
                break;
            case 3:
                Intent openWeb = new Intent(context, Activity_Web.class);
                openWeb.putExtra("url", ad.informations);
                openWeb.putExtra("url_name", "");
                context.startActivity(openWeb);
                ((Activity)context).overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
                break;
        }
    }

    /**
     * is_challenge is read as a string and compared with "1"; a missing key makes getString throw,
     * which is caught here as false, so the entry is bound as an ad.
     */
    private boolean isChallenge(JSONObject jsonObject) {

        try {
            return jsonObject.getString("is_challenge").equals("1");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Starts the camera with the cid as text, the hashtag and the description only when canPublish
     * is set; otherwise the PublicationPrefs dialog is shown. The 0, 0 transition turns off the
     * switch animation.
     */
    private void openCamera(ChallengePublic listItem) {
        if (listItem.canPublish) {
            Intent intent = new Intent(context, CameraActivity.class);
            intent.putExtra("challenge_cid", String.valueOf(listItem.cid));
            intent.putExtra("challenge_hashtag", listItem.hashtag);
            intent.putExtra("challenge_description", listItem.description);
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(0, 0);
        }
        else {
            PublicationPrefs.showPublicationDialog(context);
        }
    }

    /**
     * challengeUID goes under the key ChallengeDetailFragment defines and cid is sent as text;
     * publicationId is added only when a publication is attached, which handleAdClick does for ads
     * that name one.
     */
    private void openPublications(ChallengePublic listItem) {

        Intent intent = new Intent(context, PublicationsActivity.class);
        intent.putExtra(ChallengeDetailFragment.challengeUidKey, listItem.challengeUID);
        intent.putExtra("challenge_cid", String.valueOf(listItem.cid));
        intent.putExtra("challenge_hashtag", listItem.hashtag);
        intent.putExtra("challenge_description", listItem.description);
        if(listItem.publication != null) {
            intent.putExtra("publicationId", listItem.publication.publicationId);
        }
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    /**
     * A failed location lookup changes nothing, so the row keeps showing the raw createdAt.
     */
    @Override
    public void onFailure() {

    }

    /**
     * Called with the position that getView passed to lookupLocation, while the looked-up item is
     * still there. It replaces createdAt with localized "city, country, date" text, then stores
     * the re-serialized object back at that position.
     */
    @Override
    public void onSuccess(LocationResponseApi location, int position) {
        try {

            Gson gson = new Gson();

            // If position is past the end, getJSONObject throws JSONException, which is printed
            // below, so an answer for a shrunken list is ignored.
            JSONObject jsonObject = items.getJSONObject(position);

            // Ads are left as they are; only challenge entries get the location text.
            if (isChallenge(jsonObject)){

                ChallengePublicLegacy challengePublicLegacy = gson.fromJson(jsonObject.toString(), ChallengePublicLegacy.class);

                // The format receives city, country and createdAt in that order; when createdAt is
                // empty, this text is built and then replaced by the two-argument
                // creation_format_no_date text.
                String content = String.format(context.getString(R.string.creation_format), location.city, location.country, challengePublicLegacy.createdAt);

                challengePublicLegacy.createdAt = challengePublicLegacy.createdAt.isEmpty() ?
                        String.format(context.getString(R.string.creation_format_no_date), location.city, location.country) : content;

                // Re-serializing through Gson replaces the stored JSON object with a new one, so
                // the identity check in getView's lookup callback no longer matches this entry for
                // lookups started earlier.
                JSONObject newJson = new JSONObject(gson.toJson(challengePublicLegacy));

                items.put(position, newJson);

                // Handler() binds to the calling thread's looper; the zero delay posts the refresh
                // as a later message instead of running it inside this callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                }, 0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With reload, the adapter keeps the given array object itself, so changes made through the
     * caller's reference also show in the feed. Otherwise each entry is appended in order; for
     * example, 3 items plus 2 new ones put the new entries at positions 3 and 4. A non-object
     * entry throws RuntimeException after the earlier ones are appended, and notifyDataSetChanged
     * is then skipped.
     */
    public void addItems(JSONArray newItems, boolean reload){
        if (reload){
            items = newItems;
        }else {
            for (int i = 0; i < newItems.length(); i++) {
                try {
                    items.put(newItems.getJSONObject(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        notifyDataSetChanged();
    }
    @Override public int getCount() {
        return items.length();
    }

    /**
     * Returns the raw JSONObject; a position out of range or a non-object entry throws
     * RuntimeException.
     */
    @Override public Object getItem(int i) {
        try {
            return items.getJSONObject(i);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public long getItemId(int i) {
        return 0;
    }

    /**
     * A recycled row keeps whatever the previous item set on it that this item's branch does not
     * set again, such as the title text of an ad of type 2 or 3. The challenge branch shows again
     * what the ad branch hides or relabels.
     */
    @Override public View getView(final int position,  View view, ViewGroup viewGroup) {
        // The inflater is created again on each bind; the click listeners below pass it on to
        // ChallengeDialog.
        this.inflater = LayoutInflater.from(context);
        // Both item kinds share the views of row_item_layout, which are looked up by id on every
        // bind.
        if (view == null) {
            view = inflater.inflate(R.layout.row_item_layout, viewGroup, false);
        }
        ImageButton moreButton = view.findViewById(R.id.morebutton);
        Button participateButton = view.findViewById(R.id.participate_button);
        TextView hashtagView = view.findViewById(R.id.item_name);

        TextView descriptionView = view.findViewById(R.id.item_description);

        TextView creationView = view.findViewById(R.id.item_location);
        TextView usernameView = view.findViewById(R.id.challenge_username);

        ImageView userIconView = view.findViewById(R.id.challenge_user_icon);

        TextView descriptionTop = view.findViewById(R.id.item_description_top);

        ImageView profileImageView = view.findViewById(R.id.item_profile_picture);

        ImageView viewImage = view.findViewById(R.id.item_image_2);
        VideoView viewVideo = view.findViewById(R.id.item_video_2);

        try {

            // An out-of-range position or a non-object entry ends in the RuntimeException at the
            // bottom of this method.
            JSONObject itemJson = items.getJSONObject(position);

            // Each bind decodes the entry afresh, so text that onSuccess writes into items shows
            // at the next bind.
            Gson gson = new Gson();
            if (isChallenge(itemJson)) {
                final ChallengePublicLegacy challengePublicLegacy = gson.fromJson(itemJson.toString(), ChallengePublicLegacy.class);

                hashtagView.setText(challengePublicLegacy.challengeHashtag);
                descriptionView.setText(challengePublicLegacy.challengeDescription);

                // A lookup starts only when createdAt does not yet begin with a localized letter
                // and coordinates exist. The raw createdAt is shown until onSuccess
                // rewrites this position. An answer that finds another item there (a reload or a
                // removal came first) is dropped; that item's own bind asks again.
                if (!LocationHelper.startsWithLocalizedLetter(context, challengePublicLegacy.createdAt) && challengePublicLegacy.coordinates != null) {
                    final JSONObject lookedUp = itemJson;
                    new LocationHelper(context, new LocationHelper.LocationCallback() {
                        @Override
                        public void onSuccess(LocationResponseApi location, int id) {
                            if (items.opt(id) == lookedUp) {
                                ChallengeAdapter.this.onSuccess(location, id);
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChallengeAdapter.this.onFailure();
                        }
                    }).lookupLocation(challengePublicLegacy.coordinates, position);
                }
                // Shows createdAt as it is stored now; after onSuccess, it holds the location
                // text.
                creationView.setText(challengePublicLegacy.createdAt);

                usernameView.setText(HashtagUtils.addAtPrefix(challengePublicLegacy.usernameFrom));

                // bindSunView gets timeOut as text and the winner's username, like count and
                // publication, so winner has to be non-null for a challenge to bind.
                ChallengeDialogs challengeDialogs = new ChallengeDialogs(context);
                challengeDialogs.bindSunView(String.valueOf(challengePublicLegacy.timeOut), userIconView,
                        challengePublicLegacy.winner.username,
                        challengePublicLegacy.winner.nbLikes,
                        challengePublicLegacy.winner.publication,
                        inflater, false, challengePublicLegacy.newTimeOut);

                // In this branch the still image is always shown and the video view hidden.
                viewVideo.setVisibility(View.GONE);
                viewImage.setVisibility(View.VISIBLE);

                Glide.with(context)
                        .load(UrlBuilder.buildPictureUrl(challengePublicLegacy.picture))
                        .into(viewImage);

                participateButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_blue_background));
                // A row recycled from an ad gets back what the ad branch hid or relabelled.
                participateButton.setText(R.string.participate);
                participateButton.setVisibility(View.VISIBLE);
                userIconView.setVisibility(View.VISIBLE);
                descriptionTop.setVisibility(View.VISIBLE);

                // A non-empty profile picture loads as a circle, with the placeholder shown while
                // it loads; otherwise the default image is set directly.
                if (!Objects.equals(challengePublicLegacy.userPictureProfile, ""))
                {
                    Glide.with(context)
                            .load(UrlBuilder.buildPictureUrl(challengePublicLegacy.userPictureProfile))
                            .centerCrop()
                            .circleCrop()
                            .placeholder(R.drawable.no_profile_image)
                            .into(profileImageView);
                }
                else {
                    // Clearing first cancels any Glide load started for the row's previous item,
                    // which would otherwise replace the default image when it finished.
                    Glide.with(context).clear(profileImageView);
                    profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_profile_image));
                }

                // The picture and the username both open the same user dialog for usernameFrom.
                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ChallengeDialog(context).showDialog(challengePublicLegacy.usernameFrom, inflater);
                    }
                });

                usernameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ChallengeDialog(context).showDialog(challengePublicLegacy.usernameFrom, inflater);
                    }
                });

                // The menu listener keeps this decoded object and position; the owner and user
                // menus built from it read cid, challengeUID and index from there.
                moreButton.setOnClickListener(new ItemMenuListener(this, challengePublicLegacy, position));
                participateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only the fields openCamera reads are copied, including canPublish, which
                        // chooses between the camera and the dialog.
                        ChallengePublic challengePublic = new ChallengePublic();
                        challengePublic.cid = challengePublicLegacy.cid;
                        challengePublic.hashtag = challengePublicLegacy.challengeHashtag;
                        challengePublic.description = challengePublicLegacy.challengeDescription;
                        challengePublic.canPublish = challengePublicLegacy.canPublish;

                        openCamera(challengePublic);
                    }
                });

                // A tap on the row opens the publications screen without a publication, so no
                // publicationId extra is sent.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ChallengePublic challengePublic = new ChallengePublic();
                        challengePublic.challengeUID = challengePublicLegacy.challengeUID;
                        challengePublic.cid = challengePublicLegacy.cid;
                        challengePublic.hashtag = challengePublicLegacy.challengeHashtag;
                        challengePublic.description = challengePublicLegacy.challengeDescription;

                        openPublications(challengePublic);
                    }
                });
            } else {

                // Ads decode from the same JSON into Ad, and type then chooses the title and the
                // button label below.
                final Ad ad = gson.fromJson(itemJson.toString(), Ad.class);

                // Ads hide the user icon and the top description, which the challenge branch shows
                // again.
                userIconView.setVisibility(View.GONE);
                descriptionTop.setVisibility(View.GONE);

                // Shown by default and hidden only for type 0. Types 0 and 1 set the hashtag
                // parsed from informations as the title, while types 2 and 3 leave the title text
                // as it was.
                participateButton.setVisibility(View.VISIBLE);
                switch (ad.type) {
                    case 0:
                        hashtagView.setText(ChallengeParser.parseChallenge(ad.informations).hashtag);
                        hashtagView.setVisibility(View.VISIBLE);
                        participateButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        hashtagView.setText(ChallengeParser.parseChallenge(ad.informations).hashtag);
                        hashtagView.setVisibility(View.VISIBLE);
                        participateButton.setText(R.string.to_the_challenge);
                        break;
                    case 2:
                        participateButton.setText(R.string.lets_go);
                        break;
                    case 3:
                        participateButton.setText(R.string.open_in_browser);
                        break;
                }

                descriptionView.setText(ad.description);

                // For ads, the location line shows a fixed label instead of a date.
                creationView.setText(R.string.top_publication);

                // Image and video visibility are not set here, so the row keeps whatever its last
                // bind or the layout gave it.
                Glide.with(context)
                        .load(UrlBuilder.buildPictureUrl(ad.picture))
                        .into(viewImage);

                if (!Objects.equals(ad.adminPictureProfile, ""))
                {
                    Glide.with(context)
                            .load(UrlBuilder.buildPictureUrl(ad.adminPictureProfile))
                            .centerCrop()
                            .circleCrop()
                            .placeholder(R.drawable.no_profile_image)
                            .into(profileImageView);
                }
                else {
                    Glide.with(context).clear(profileImageView);
                    profileImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_profile_image));
                }

                profileImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ChallengeDialog(context).showDialog(ad.adminUsername, inflater);
                    }
                });

                usernameView.setText(HashtagUtils.addAtPrefix(ad.adminUsername));

                usernameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ChallengeDialog(context).showDialog(ad.adminUsername, inflater);
                    }
                });

                // Ad buttons get their own background; the challenge branch resets it to blue when
                // the row is rebound.
                participateButton.setBackground(AppCompatResources.getDrawable(context, R.drawable.button_ad_background));

                // The button and a tap on the row both call handleAdClick, so they act the same
                // for every type.
                participateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAdClick(ad);
                    }
                });

                // The ad menu handles only its first item, the report list. These reports send
                // first argument "3" with the ad id, where challenge reports send "1" with the
                // cid.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setItems(R.array.array_manage_ad, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setItems(R.array.array_manage_publication_report, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ReportSender reportSender = new ReportSender(context);
                                                switch (which) {
                                                    case 0:
                                                        reportSender.reportAbuse("3", String.valueOf(ad.id));
                                                        break;
                                                    case 1:
                                                        reportSender.reportBug("3",  String.valueOf(ad.id));
                                                        break;
                                                }
                                            }
                                        });
                                        builder.show();
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleAdClick(ad);
                    }
                });
            }
        } catch (JSONException e) {
            // A JSONException here ends the bind with an unchecked exception.
            throw new RuntimeException(e);
        }

        return view;
    }

    /**
     * Sends a subscribe or unsubscribe request for challengeUid. On a reply with error "0", a
     * toast matching the direction is shown and the entry at position is removed; any other error
     * value gets a generic error toast. A reply with the error field missing or null shows
     * nothing, and a reply that is not JSON only prints its stack trace.
     */
    public void updateSubscription(String challengeUid, final ChallengeDialogs.Subscription subscription, final int position) {

        ChallengeApi.ChallengeListener updateListener = new ChallengeApi.ChallengeListener() {

            @Override
            public void onFailure(String error) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String message) {

                try {

                    JSONObject json = new JSONObject(message);

                    if (!json.isNull("error")) {
                        String error = json.getString("error");
                        if (error.equals("0")){
                            Toast.makeText(context, (subscription == ChallengeDialogs.Subscription.SUBSCRIBE ?
                                    R.string.succes_subscribe : R.string.succes_unsubscribe), Toast.LENGTH_LONG).show();
                            // Removal shifts every later entry down by one; for example, removing
                            // position 2 of 5 moves the old entries 3 and 4 to 2 and 3.
                            items.remove(position);
                            ChallengeAdapter.this.notifyDataSetChanged();
                        }else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        new ChallengeApi(context)
                .subscribeChallenge(updateListener, challengeUid, subscription, "");
    }

    /**
     * Asks ChallengeDialogs to delete the challenge, sending cid as text. The reply is handled as
     * in updateSubscription, and the entry at position is removed when error is "0".
     */
    public void deleteChallenge(int cid, final int position) {

        ChallengeApi.ChallengeListener deleteListener = new ChallengeApi.ChallengeListener() {

            @Override
            public void onFailure(String error) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String message) {

                try {

                    JSONObject json = new JSONObject(message);

                    if (!json.isNull("error")) {
                        String error = json.getString("error");
                        if (error.equals("0")){
                            Toast.makeText(context, R.string.succes_delete, Toast.LENGTH_LONG).show();
                            items.remove(position);
                            ChallengeAdapter.this.notifyDataSetChanged();
                        }else {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        new ChallengeDialogs(context).deleteChallenge(deleteListener, String.valueOf(cid));
        // The refresh flag is set right after the request is issued, before any reply arrives.
        ChallengeDialogs.setNeedsListRefresh(context, true);
    }
}
