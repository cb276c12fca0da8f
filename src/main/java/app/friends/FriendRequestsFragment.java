/*
 * Shows the user's friend list in a swipe-to-refresh ListView and keeps the add-person button and
 * the friends tab badge in step with the pending request count. loadFriends drives everything: it
 * shows the spinner and sends FriendsApi.getFriendsList, and its listener parses the JSON reply
 * into id, pseudo and picture maps that feed a fresh FriendsAdapter. A load runs after the view is
 * set up, on swipe, on tab reselection, and on resume when the last reply asked for it. Pause and
 * destroy cancel requests tagged with the list tag. When the host intent carries both challenge
 * extras, the add button is hidden and an OK menu item closes the activity.
 */
package app.friends;

import app.request.RequestManager;

import api.FriendsApi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    ArrayList<HashMap<String, String>> friendList;
    ListView listView;
    JSONArray friendsArray;
    FriendsAdapter adapter;
    ImageButton addButton;
    RelativeLayout emptyLayout;
    TextView emptyText;
    JSONObject response;

    /**
     * JSON keys for a friend entry, static so FriendsAdapter reads the same keys back out of each
     * row map.
     */
    static String idKey = "id";
    static String pseudoKey = "pseudo";
    static String pictureKey = "pictureProfile";
    /**
     * Key of the pending friend request count, which arrives as a string and is later parsed with
     * Integer.parseInt.
     */
    static String requestsKey = "compt_friends_requests";
    /**
     * Set to 1 when the challenge OK item is chosen; being static, the value outlives this
     * fragment instance.
     */
    static int challengeDone;

    private TextView statusText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only by a reply with error code "1" and cleared by codes "0" and "2"; onResume reloads
     * the list while it is true.
     */
    private boolean shouldRefresh = false;

    public FriendRequestsFragment() {
        super(R.layout.activity_fragment_friends);
    }

    /**
     * Puts the parsed count on the friends tab badge and tells MainActivity a refresh is needed
     * only when the count is above zero, so "0" clears that flag and "3" sets it.
     */
    private void applyRequestCount(String requestCount) {
        MainActivity activity = (MainActivity) requireActivity();
        activity.setBadge(MainActivity.MainTab.FRIENDS.getMenuItemId(), Integer.parseInt(requestCount));
        MainActivity.setRefreshNeeded(Integer.parseInt(requestCount) > 0);
    }

    /**
     * Picks a numbered add-person drawable by name: counts up to 9 append the count, so "3" looks
     * up ic_action_add_person_3, while anything above 9, such as "12", shares the _99 drawable.
     */
    private int getAddPersonIcon(String requestCount) {
        if (Integer.parseInt(requestCount) > 9) {
            return getResources().getIdentifier("ic_action_add_person_99", "drawable", "com.prirario");
        }
        return getResources().getIdentifier("ic_action_add_person_" + requestCount, "drawable", "com.prirario");
    }

    @Override
    public void onRefresh() {
        loadFriends();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a prior reply with error code "1" triggers a reload on return; the load is posted
        // to the refresh layout's queue rather than run inline.
        if (shouldRefresh) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadFriends();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Challenge mode is on only when both extras are present; the menu, the OK handler and the
        // add button all test the same pair.
        Intent intent = requireActivity().getIntent();
        String challengeHashtag = intent.getStringExtra("challenge_hashtag");
        String challengeDescription = intent.getStringExtra("challenge_description");

        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                if (challengeHashtag != null && challengeDescription != null) {
                    menuInflater.inflate(R.menu.menu_friendlist, menu);
                }
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (challengeHashtag != null
                        && challengeDescription != null
                        && menuItem.getItemId() == R.id.menu_ok) {
                    challengeDone = 1;
                    // Walks the stored hashtags without using them.
                    for (int i = 0; i < FriendsAdapter.itemCount; i++) {
                        String hashtag = FriendsAdapter.hashtags[i];
                    }
                    // Ends the host activity after marking the challenge done; returning true
                    // reports the item as handled.
                    requireActivity().finish();
                    return true;
                }
                // Returning false leaves any other menu item to other handlers.
                return false;
            }
        }, getViewLifecycleOwner());
        // Tying the provider to the view lifecycle removes it when the view is destroyed;
        // invalidating the menu makes the new provider's menu show right away.
        requireActivity().invalidateOptionsMenu();

        listView = view.findViewById(R.id.friendsListView);
        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.footer_friends_list, null, false);
        // The footer is added once per created view, before any adapter is set.
        listView.addFooterView(footerView);

        emptyLayout = view.findViewById(R.id.friends_empty_layout);
        emptyText = view.findViewById(R.id.friends_empty_text_tv);
        statusText = view.findViewById(R.id.friend_request_status);
        refreshLayout = view.findViewById(R.id.friendsSwipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_purple,
                android.R.color.holo_red_light
        );
        // The first load is posted to the refresh layout so it runs after this setup returns, with
        // the empty layout hidden until a reply says otherwise.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(View.INVISIBLE);
                loadFriends();
            }
        });

        addButton = view.findViewById(R.id.fragment_friends_add_button);
        if (challengeHashtag != null && challengeDescription != null) {
            addButton.setVisibility(View.INVISIBLE);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addFriendsIntent = new Intent(getActivity(), MainFriendsASFragmentActivity.class);
                    startActivity(addFriendsIntent);
                    // Passing 0 for both animations opens the search screen without a transition.
                    requireActivity().overridePendingTransition(0, 0);
                }
            });
        }
    }

    public void stopLoading() {
        // Cancels every queued request carrying the friends list tag and hides the spinner; called
        // from both onPause and onDestroy.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(FriendsApi.friendsListTag);
        refreshLayout.setRefreshing(false);
    }

    public void loadFriends() {
        // Each load shows the spinner and scrolls back to the top before the request goes out; the
        // listener hides the spinner again on success and on failure.
        refreshLayout.setRefreshing(true);
        listView.smoothScrollToPosition(0);

        FriendsApi.FriendsListener listener = new FriendsApi.FriendsListener() {
            @Override
            public void onFailure(String message) {
                // A failed request, or a reply that fails JSON parsing, shows the server-down
                // message in the empty layout along with a reconnect toast.
                emptyText.setText(R.string.server_down);
                emptyLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), R.string.toast_reconnect, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                emptyLayout.setVisibility(View.INVISIBLE);
                // A new list is built on every reply, so the adapter set at the end never mixes
                // rows from two loads.
                friendList = new ArrayList<>();

                try {
                    response = new JSONObject(result);
                    // Replies without an error field, or with a code other than "0", "1" or "2",
                    // skip every branch and end with an empty adapter.
                    if (!response.isNull("error")) {
                        String error = response.getString("error");

                        if (error.equals("0")) {
                            shouldRefresh = false;
                            friendsArray = response.getJSONArray("friends");
                            // For example, "compt_friends_requests":"12" gives the _99 icon, a
                            // badge of 12 and a pending refresh flag in MainActivity.
                            String requestCount = response.getString(requestsKey);

                            // The status, icon and badge updates are posted to the main looper's
                            // handler, while the rows are built directly in this callback.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setVisibility(View.INVISIBLE);
                                    addButton.setImageResource(getAddPersonIcon(requestCount));
                                    applyRequestCount(requestCount);
                                }
                            });

                            for (int index = 0; index < friendsArray.length(); index++) {
                                HashMap<String, String> item = new HashMap<>();
                                // response is reused for each friend object, so after the loop it
                                // no longer holds the top-level reply.
                                response = friendsArray.getJSONObject(index);

                                // Every friend must carry id, pseudo and pictureProfile. A missing
                                // key throws JSONException, which skips the adapter swap and ends
                                // in onFailure.
                                String id = response.getString(idKey);
                                String pseudo = response.getString(pseudoKey);
                                String picture = response.getString(pictureKey);

                                item.put(idKey, id);
                                item.put(pseudoKey, pseudo);
                                item.put(pictureKey, picture);

                                friendList.add(item);
                            }
                        } else if (error.equals("1")) {
                            // Code "1" means no friends: the status text and empty message show,
                            // and the next resume reloads.
                            statusText.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.empty_friendlist);
                            emptyLayout.setVisibility(View.VISIBLE);
                            shouldRefresh = true;
                        } else if (error.equals("2")) {
                            // Code "2" shows the status text and updates icon and badge from the
                            // request count but adds no rows; unlike code "0", these updates run
                            // directly here.
                            shouldRefresh = false;
                            String requestCount = response.getString(requestsKey);
                            statusText.setVisibility(View.VISIBLE);
                            addButton.setImageResource(getAddPersonIcon(requestCount));
                            applyRequestCount(requestCount);
                        }
                    }

                    // Runs for every parsed reply: the list view is looked up again and a new
                    // adapter replaces the old one, so codes "1" and "2" leave the list empty.
                    listView = requireView().findViewById(R.id.friendsListView);
                    adapter = new FriendsAdapter(getActivity(), friendList);
                    listView.setAdapter(adapter);
                    refreshLayout.setRefreshing(false);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    onFailure(exception.getMessage());
                }
            }
        };

        FriendsApi api = new FriendsApi(getActivity());
        api.getFriendsList(listener);
    }

    /**
     * Called by MainActivity when the friends tab is selected again: reloads the list.
     */
    public void onTabReselected() {
        loadFriends();
    }
}
