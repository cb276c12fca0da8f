/*
 * Shows each friend-search result as a row with the username given an at-prefix, and opens a
 * challenge dialog for that username when the row is tapped. Rows come from a list of string maps
 * that the search fragment builds, keyed by that fragment's username key.
 */
package friendsearch;

import app.challenge.ChallengeDialog;
import app.challenge.HashtagUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendAdapter extends BaseAdapter{
    
    ArrayList<HashMap<String, String>> items;
    
    Context context;
    LayoutInflater inflater;
    /**
     * Holds whichever row was bound or clicked most recently, so on its own it cannot identify a
     * row.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();


    public FriendAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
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
    public View getView(final int position, View view, ViewGroup parent) {
        inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view argument is ignored;
        // attachToRoot is false because the ListView adds the row itself.
        View itemView = inflater.inflate(R.layout.listview_search, parent, false);
        currentItem = items.get(position);

        LinearLayout layout = itemView.findViewById(R.id.challengeLayout);
        TextView usernameView = itemView.findViewById(R.id.usertxt);

        usernameView.setText(HashtagUtils.addAtPrefix(currentItem.get(FriendSearchFragment.usernameKey)));

        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // Re-read by the captured position at click time, since the field may by then hold
                // a row bound later.
                currentItem = items.get(position);
                new ChallengeDialog(context).showDialog(currentItem.get(FriendSearchFragment.usernameKey), inflater);
            }
        });
        return itemView;
    }
}
