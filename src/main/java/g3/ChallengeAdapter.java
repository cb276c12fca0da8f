/*
 * Turns a list of challenge maps, keyed by the constants in ChallengeListFragment, into list rows
 * and handles taps and deletion for them. getView inflates a row, fills its text and sun image
 * from the map at that position, opens PublicationsActivity when the row is tapped, and gives the
 * delete button a DeleteClickListener. That listener starts a chain of dialog listeners that ends
 * in deleteChallenge. The field currentItem is shared by all of these: getView overwrites it for
 * each row it binds, so the row click and DeleteClickListener set it again to their own position
 * before DeleteConfirmPositiveListener reads the challenge id from it.
 */
package g3;

import static g3.ChallengeListFragment.CHALLENGE_CID_KEY;
import static g3.ChallengeListFragment.CHALLENGE_DESCRIPTION_KEY;
import static g3.ChallengeListFragment.CHALLENGE_HASHTAG_KEY;
import static g3.ChallengeListFragment.CHALLENGE_ID_KEY;
import static g3.ChallengeListFragment.CHALLENGE_SUBSCRIPTIONS_KEY;
import static g3.ChallengeListFragment.CREATED_AT_KEY;
import static g3.ChallengeListFragment.NEW_TIME_OUT_KEY;
import static g3.ChallengeListFragment.TIME_OUT_KEY;

import app.challenge.ChallengeDialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.Timeout;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;

import api.ChallengeApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeAdapter extends BaseAdapter {

    /**
     * Must be an Activity, because the row click casts it to Activity to set the screen
     * transition.
     */
    Context context;
    /**
     * Held by reference, so the rows that deleteChallenge removes are also removed from the list
     * the caller passed in.
     */
    ArrayList<HashMap<String, String>> items;
    /**
     * Last map bound or clicked; DeleteConfirmPositiveListener reads the cid to delete from here.
     */
    HashMap<String, String> currentItem = new HashMap<String, String>();
    LayoutInflater inflater;

    public ChallengeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // Positions from 0 to size minus 1 index straight into items in getView, deleteChallenge
        // and the listeners.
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
        // A fresh row is inflated on every call and convertView is not used, so each bind creates
        // new views and new listeners.
        View itemView;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        itemView = inflater.inflate(R.layout.item_layout_challenge_status, parent, false);

        currentItem = items.get(position);


        // Locate the views in the item layout
        final ImageButton deleteImageButton = itemView.findViewById(R.id.imageButton_item_challenge_status_delete);

        TextView textViewChallengeHashtag = itemView.findViewById(R.id.textView_item_challenge_status_hashtag);
        TextView textViewChallengeDescription = itemView.findViewById(R.id.textView_item_challenge_status_description);
        TextView textViewChallengeTimestamp = itemView.findViewById(R.id.textView_item_challenge_status_timestamp);
        TextView textViewSubscriptionsCount = itemView.findViewById(R.id.textView_item_challenge_status_subscriptionscount);
        ImageView imageViewSun = itemView.findViewById(R.id.imageView_item_challenge_status_sun);

        //set up the sun:
        String timeOut = currentItem.get(TIME_OUT_KEY);
        // The raw time_out string and the newTimeOut JSON, parsed by Gson into a Timeout, are both
        // passed to bindSunView.
        String newTimeOut = currentItem.get(NEW_TIME_OUT_KEY);
        Timeout timeout = new Gson().fromJson(newTimeOut, Timeout.class);
        ChallengeDialogs challengeDialog = new ChallengeDialogs(context);

        // The username, nbLikes and publication values are the winner fields; when there is no
        // winner the fragment fills them with "", "0" and "0".
        challengeDialog.bindSunView(timeOut,imageViewSun,currentItem.get("username"),currentItem.get("nbLikes"),currentItem.get("publication"),inflater,false,timeout);

        //set the hashtag
        textViewChallengeHashtag.setText((currentItem.get(CHALLENGE_HASHTAG_KEY)));
        //set the description
        textViewChallengeDescription.setText((currentItem.get(CHALLENGE_DESCRIPTION_KEY)));
        //set the timestamp
        textViewChallengeTimestamp.setText((currentItem.get(CREATED_AT_KEY)));
        //set the subscription count
        Resources res = context.getResources();
        // The subscription count arrives as text, so the singular/plural choice compares strings.
        String nbSubscriptions = currentItem.get(CHALLENGE_SUBSCRIPTIONS_KEY);
        // Only the exact text "1" takes the singular resource; "0" and "12", for example, both use
        // number_participants_other.
        if (nbSubscriptions.equals("1")) {
            textViewSubscriptionsCount.setText((String.format(res.getString(R.string.number_participants_one_singular), nbSubscriptions)));
        } else {
            textViewSubscriptionsCount.setText((String.format(res.getString(R.string.number_participants_other), nbSubscriptions)));
        }

        // The listener keeps the position this row had when it was bound, and deleteChallenge
        // later removes that index.
        deleteImageButton.setOnClickListener(new DeleteClickListener(this,position));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Re-read because later getView calls have replaced currentItem with other rows'
                // maps.
                currentItem = items.get(position);

                Intent intent = new Intent(context, PublicationsActivity.class);
                // The target screen gets the challenge id, cid and hashtag of the tapped row.
                intent.putExtra(ChallengeDetailFragment.challengeUidKey, currentItem.get(CHALLENGE_ID_KEY));
                intent.putExtra(CHALLENGE_CID_KEY, currentItem.get(CHALLENGE_CID_KEY));
                intent.putExtra(CHALLENGE_HASHTAG_KEY, currentItem.get(CHALLENGE_HASHTAG_KEY));
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right,R.anim.stay);
            }
        });

        return itemView;
    }

    /**
     * The position must still point at the same row when the reply arrives, because removal is by
     * index.
     */
    public void deleteChallenge(String challenge_cid, final int position){
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                try{
                    JSONObject jObject = new JSONObject(response);
                    // A reply whose error field is missing or null shows no message and leaves the
                    // list unchanged.
                    if (!jObject.isNull("error")) {
                        String errorValue = jObject.getString("error");
                        // An error value of "0" means the deletion succeeded; any other value
                        // shows the error toast.
                        if (errorValue.equals("0")) {
                            Toast.makeText(context,R.string.challenge_deletion_success,Toast.LENGTH_LONG).show();
                            // The row is removed locally, and notifyDataSetChanged redraws the
                            // list without reloading it from the server.
                            items.remove(position);
                            notifyDataSetChanged();
                        }else{
                            Toast.makeText(context,R.string.error_deleting_challenge,Toast.LENGTH_LONG).show();
                        }
                    }
                }catch (JSONException e) {
                    // A reply that is not valid JSON is only logged; the user sees no message.
                    e.printStackTrace();
                }
            }

            // any error while deleting the challenge
            @Override
            public void onFailure(String response) {
                Toast.makeText(context,R.string.error_deleting_challenge,Toast.LENGTH_LONG).show();
            }
        };
        ChallengeDialogs challengeDialogs = new ChallengeDialogs(context);
        // The request is asynchronous, and one of the listener callbacks runs when the server
        // answers.
        challengeDialogs.deleteChallenge(listener, challenge_cid);
        // The refresh flag is set as soon as the request is sent, before the outcome is known.
        ChallengeDialogs.setNeedsListRefresh(context,true);
    }

}
