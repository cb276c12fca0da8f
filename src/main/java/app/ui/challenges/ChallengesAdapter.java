/*
 * Binds a shared list of challenge maps to square grid cells, each showing a hashtag and a
 * thumbnail loaded by Glide; tapping a thumbnail opens the publication screen with that row's
 * values as extras. The list is held by reference, so rows the owning fragment adds or clears show
 * up after notifyDataSetChanged.
 */
package app.ui.challenges;

import app.challenge.UrlBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ChallengesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Not copied: the caller's list is read by position on each bind and on each click.
     */
    private ArrayList<HashMap<String, String>> items;
    private HashMap<String, String> selectedItem = new HashMap<>();
    /**
     * Cell width and height in pixels; the fragment passes the screen width divided by its column
     * count.
     */
    private int itemSize;

    public ChallengesAdapter(Context context, ArrayList<HashMap<String, String>> items, int itemSize) {
        this.context = context;
        this.items = items;
        this.itemSize = itemSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        inflater = LayoutInflater.from(context);

        // Layout params are set only on a fresh inflate; a recycled view keeps the ones it got
        // then.
        if (view == null){
            view = inflater.inflate(R.layout.challenges_grid_item, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        }

        ImageView thumbNail = view.findViewById(R.id.chlg_image);
        TextView hashTagTV = view.findViewById(R.id.hashtag_text);

        selectedItem = items.get(position);

        hashTagTV.setText(selectedItem.get(ChallengesFragment.hashtagKey));
        // The picture path is turned into a URL by UrlBuilder, scaled to itemSize on both sides
        // and centre-cropped into the cell.
        com.bumptech.glide.Glide.with(context)
                .load(UrlBuilder.buildPictureUrl(selectedItem.get(ChallengesFragment.pictureKey)))
                .override(itemSize,itemSize)
                .centerCrop()
                .into(thumbNail);


        // Replaced on each bind, so a recycled view's listener uses the position from its latest
        // bind.
        thumbNail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedItem = items.get(position);

                Intent intent = new Intent(context , PublicationViewActivity.class);
                intent.putExtra(PublicationViewActivity.challengeIdExtraKey, selectedItem.get(ChallengesFragment.challengeIdCapsKey));
                intent.putExtra("publicationPath", selectedItem.get(ChallengesFragment.pictureKey));
                intent.putExtra("challengeHashtag", selectedItem.get(ChallengesFragment.hashtagKey));
                intent.putExtra("challengeId", selectedItem.get(ChallengesFragment.challengeIdKey));
                intent.putExtra("publicationId", selectedItem.get(ChallengesFragment.publicationIdKey));
                // The cast on the next line needs context to be an Activity, otherwise the click
                // throws ClassCastException; passing zero for both resources turns off the
                // transition animation.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            }
        });

        return view;
    }
}
