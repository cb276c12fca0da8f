/*
 * loadDemands reads the stored user's fields from LoginDatabase on the calling thread, then calls
 * UserApi.getFriendDemands on a new thread. It posts the JSONObject reply back to the main looper.
 * showDemands turns the reply into one row map per pseudo and sets a new FriendsBlockedAdapter on
 * the list each time, replacing the previous rows.
 */
package com.prirario.views.friends.search;

import app.request.LoginDatabase;
import app.request.UserApi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirario.R;
import com.prirario.views.friends.blocked.FriendsBlockedAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 of MainFriendsASFragmentActivity: the incoming friend requests, one "@pseudo" row each.
 * A tap opens the user dialog (ChallengeDialog), where the request is accepted or refused. The
 * list is loaded off the main thread with UserApi.getFriendDemands each time the page resumes.
 */
public class FriendDemandsFragment extends Fragment {

    /**
     * Reply fields: {"error":"0","friends_demands":[{"pseudo":"..."}]}; any other error code
     * means no pending request. The row maps use the same "pseudo" key as FriendsBlockedAdapter.
     */
    static String demandsKey = "friends_demands";
    /**
     * Key of each request's name in the reply and of each row map.
     */
    static String pseudoKey = "pseudo";

    private ListView listView;
    private TextView emptyText;

    public FriendDemandsFragment() {
        super(R.layout.fragment_friend_demands);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.friend_demands_list);
        emptyText = view.findViewById(R.id.friend_demands_empty);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDemands();
    }

    public void loadDemands() {
        // The user map is read before the thread starts, and the worker only captures it.
        final HashMap<String, String> user = new LoginDatabase(requireContext()).getUser();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The call returns its reply directly rather than through a callback, so it runs
                // here on the worker thread.
                final JSONObject response = new UserApi().getFriendDemands(
                        user.get("username"), user.get("token"), user.get("token_time"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDemands(response);
                    }
                });
            }
        }).start();
    }

    private void showDemands(JSONObject response) {
        // The reply can arrive after the view is destroyed; the views are not touched then.
        if (getView() == null) {
            return;
        }
        // A null reply is shown as a network error, and the list keeps whatever it showed before.
        if (response == null) {
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<HashMap<String, String>> demands = new ArrayList<>();
        try {
            // optString gives an empty string when "error" is missing, so a reply without it
            // counts as no pending request.
            if (response.optString("error").equals("0")) {
                JSONArray array = response.getJSONArray(demandsKey);
                for (int i = 0; i < array.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(pseudoKey, array.getJSONObject(i).getString(pseudoKey));
                    demands.add(map);
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing, but the rows read before it are still shown.
            e.printStackTrace();
        }
        // INVISIBLE keeps the empty text's space in the layout when the list has rows.
        emptyText.setVisibility(demands.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        listView.setAdapter(new FriendsBlockedAdapter(getActivity(), demands));
    }
}
