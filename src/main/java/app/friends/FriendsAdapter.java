/*
 * Turns a list of friend maps into ListView rows, each showing the pseudo passed through
 * HashtagUtils.addAtPrefix and, when a picture file name is present, an avatar loaded by Glide
 * from UrlBuilder.buildPictureUrl. Tapping a row opens a ChallengeDialog for that friend's pseudo.
 * Rows read their values with the key constants of FriendRequestsFragment.
 */
package app.friends;

import app.challenge.ChallengeDialog;
import app.challenge.HashtagUtils;
import app.challenge.UrlBuilder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsAdapter extends BaseAdapter {
    /**
     * Overwritten on every getView call and every click, so it holds whichever row was touched
     * last.
     */
    HashMap<String, String> currentItem = new HashMap<>();
    ArrayList<HashMap<String, String>> items;
    private Context context;
    LayoutInflater inflater;
    /**
     * Static fields read by FriendRequestsFragment's challenge OK handler.
     */
    static String[] hashtags = new String[50];
    static int itemCount;
    private ImageView avatarView;

    public FriendsAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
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
        // A new row is inflated on each call; convertView is not reused.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.fragment_friends_list_item, parent, false);

        currentItem = this.items.get(position);
        String pseudoWithHashtag = HashtagUtils.addAtPrefix(currentItem.get(FriendRequestsFragment.pseudoKey));

        TextView pseudoView = rowView.findViewById(R.id.friends_list_pseudo);
        pseudoView.setText(pseudoWithHashtag);

        avatarView = rowView.findViewById(R.id.friends_list_pictureProfile);
        String pictureFile = currentItem.get(FriendRequestsFragment.pictureKey);
        // Null or empty picture names keep the layout's default image and start no Glide request.
        if (pictureFile != null && !pictureFile.equals("")) {
            String pictureUrl = UrlBuilder.buildPictureUrl(pictureFile);
            Glide.with(this.context)
                    .load(pictureUrl)
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.avatar_load_offscreen)
                    .into(this.avatarView);
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click rereads the map by position instead of trusting the shared
                // currentItem, which later getView calls may have replaced.
                currentItem = items.get(position);
                ChallengeDialog challengeDialog = new ChallengeDialog(context);
                challengeDialog.showDialog(
                        currentItem.get(FriendRequestsFragment.pseudoKey),
                        inflater
                );
            }
        });

        return rowView;
    }
}
