/*
 * Shows a list of blocked friends' pseudonyms, one row per map in the list passed to the
 * constructor. Each map holds a pseudonym under Activity_Friends_Blocked.pseudoKey, the same key
 * the activity's loader fills. Each row shows the name with the prefix from
 * HashtagUtils.addAtPrefix, and tapping a row opens a ChallengeDialog for that pseudonym. The
 * adapter keeps the caller's list reference, so getCount follows that list's current size.
 */
package com.prirario.views.friends.blocked;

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

public class FriendsBlockedAdapter extends BaseAdapter
{
    Context context;

    ArrayList<HashMap<String, String>> friends;

    /**
     * Shared by every row and every click handler; each getView and each click overwrites it, so
     * it only holds the row last touched.
     */
    HashMap<String, String> currentFriend = new HashMap<String, String>();
    LayoutInflater inflater;

    public FriendsBlockedAdapter(Context context, ArrayList<HashMap<String, String>> arrayList)
    {
        this.context = context;
        friends = arrayList;
    }

    @Override
    public int getCount()
    {
        return friends.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }


    @Override
    public long getItemId(int position)
    {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so no earlier row's
        // views or listener carry over.
        View itemView = inflater.inflate(R.layout.friends_blocked_list_item, parent, false);

        currentFriend = friends.get(position);
        TextView pseudo = itemView.findViewById(R.id.val_friend_pseudo_blocked);
        pseudo.setText(HashtagUtils.addAtPrefix(currentFriend.get(Activity_Friends_Blocked.pseudoKey)));

        // When the user clicks on a Friends pseudonym, open the Challenge dialog:
        LinearLayout layout = itemView.findViewById(R.id.linearlayout_friends_blocked);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get the pseudo:
                currentFriend = friends.get(position);

                // Open the challenge dialog:
                ChallengeDialog challengeDialog = new ChallengeDialog(context);
                // Passes the inflater field, which any earlier getView call has already set.
                challengeDialog.showDialog(currentFriend.get(Activity_Friends_Blocked.pseudoKey), inflater);
            }
        });

        return itemView;
    }

}
