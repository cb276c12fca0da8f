/*
 * Lists the user's friends in a swipe-to-refresh list and sends invitations for the selected ones
 * to a challenge whose hashtag comes from the launching intent. onViewCreated wires the views and
 * posts the first loadFriends call. loadFriends asks FriendsApi for the list and turns the JSON
 * into row maps keyed by the static key names, then builds a new FriendsListAdapter. The selection
 * lives in the static selectedIds list shared with the adapter and is cleared in onDestroy. The
 * send menu item checks the selection size before sendInvitations joins the ids and reports the
 * result.
 */
package selectablefriends;

import app.challenge.UrlBuilder;

import app.request.RequestManager;

import api.FriendsApi;

import android.annotation.SuppressLint;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.R;
import com.prirario.views.friends.listSelectable.SelectableFriendsListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableFriendsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener
{

	FriendsListAdapter adapter;
	ListView         listView;

	JSONObject      friendJson;
	JSONArray       friendsArray;
	ArrayList<HashMap<String, String>> friendsList;

	ImageButton addPersonButton;
	private TextView    noFriendsView;
	TextView    messageView;

	private MenuItem           sendMenuItem;
	private SwipeRefreshLayout refreshLayout;
	RelativeLayout emptyLayout;

	/**
	 * Set true only when the server answers "1" (no friends), so coming back to the screen fetches
	 * again; "0" and "2" set it false.
	 */
	private boolean refreshOnResume = false;

	// Required empty public constructor
	public SelectableFriendsFragment()
	{
		super(R.layout.fragment_select_friends);
	}




	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		((SelectableFriendsListActivity) requireActivity()).updateTitle(getString(R.string.text_title_refuse) + " :");

		listView = view.findViewById(R.id.listItemsView);
		LayoutInflater inflater = (LayoutInflater) requireActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View footerView = inflater.inflate(R.layout.loading_footer, null, false);
		listView.addFooterView(footerView);

		emptyLayout = view.findViewById(R.id.emptylist_layout);

		messageView = view.findViewById(R.id.emptylist_message);
		noFriendsView = view.findViewById(R.id.friends_counter);

		this.refreshLayout = view.findViewById(R.id.swipeRefreshFriends);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_purple, android.R.color.holo_red_light);

		// Posting runs the first load on the UI thread after onViewCreated returns, with the
		// refresh layout already set up for its spinner.
		this.refreshLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
			// Fetching data from server
				emptyLayout.setVisibility(View.INVISIBLE);
				loadFriends();
			}
		});

		addPersonButton = view.findViewById(R.id.friendsCount);
		addPersonButton.setVisibility(View.INVISIBLE);

		// Stays null when the intent carries no such extra; it is passed unchanged to
		// inviteFriendsInChallenge.
		challengeHashtag = requireActivity().getIntent()
				.getStringExtra(challengeHashtagKey);
	}


	private void resetActionView() {
		hideActionView();
	}

	private String joinSelectedIds() {
		// ArrayList.toString wraps items in brackets and joins them with ", ", so trimming the
		// first and last characters turns ["ab", "cd"] into "ab, cd"; an empty list gives "".
		String ids = selectedIds.toString();
		return ids.substring(1, ids.length() - 1);
	}

	private int getAddPersonIcon(String pendingRequestNb) {
		String idName = "ic_action_add_person_";
		// Input must be numeric text, since Integer.parseInt throws NumberFormatException on
		// anything else.
		int requestNbInt = Integer.parseInt(pendingRequestNb);
		if(requestNbInt > 9)
			// counts above 9 share the 99 icon
			idName += "99";
		else
			idName += pendingRequestNb;

		// For example, "3" looks up ic_action_add_person_3 and "12" looks up
		// ic_action_add_person_99; getIdentifier returns 0 when no drawable has that name.
		return getResources().getIdentifier(idName, "drawable", "com.prirario");
	}

	/**
	 * sendMenuItem is assigned only when action_send is selected, and that must happen before this
	 * or hideActionView runs.
	 */
	private void showActionView() {
		sendMenuItem.setActionView(R.layout.loading);
		sendMenuItem.expandActionView();
	}

	private void hideActionView() {
		sendMenuItem.collapseActionView();
		sendMenuItem.setActionView(null);
	}


	public void sendInvitations() {
		showActionView();
		FriendsApi.FriendsListener inviteResponseListener = new FriendsApi.FriendsListener()
		{
			@Override
			public void onSuccess(String response)
			{
				try
				{
					JSONObject json = new JSONObject(response);
					// Only an error value of "0" counts as success and closes the activity; any
					// other value shows an error and removes the loading view.
					if (!json.isNull("error")) {
						String errorMessage = json.getString("error");
						if (errorMessage.equals("0")) {
							Toast.makeText(getActivity(), R.string.message_invitation_sent, Toast.LENGTH_SHORT).show();
							requireActivity().finish();
						}
						else {
							Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_LONG).show();
							resetActionView();
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					resetActionView();
				}
			}
			@Override
			public void onFailure(String response)
			{
				Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_LONG).show();
				resetActionView();
			}
		};

		FriendsApi friendsApi = new FriendsApi(this.getActivity());
		friendsApi.inviteFriendsInChallenge(inviteResponseListener, joinSelectedIds(), this.challengeHashtag);
	}

	@Override
	public void onRefresh()
	{
		loadFriends();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_send_ask, menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.cancelRequests();
		// selectedIds is static and outlives this fragment, so clearing it here stops the next
		// instance from starting with old picks.
		selectedIds.clear();
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch ((item.getItemId()))
		{
			case android.R.id.home:
				// app icon in action bar clicked; close this screen.
				requireActivity().finish();
				requireActivity().overridePendingTransition(0, 0);
				return true;
			case R.id.action_send:
				// Stored here because showActionView and hideActionView work on this item.
				this.sendMenuItem = item;
				// Send the invitations
				if (selectedIds.size() > 0 && selectedIds.size() <= 20)
					sendInvitations();
				else if (selectedIds.size() > 20) {
					Toast.makeText(getActivity(), R.string.message_too_much_friends_invites, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getActivity(), R.string.message_no_user_selected, Toast.LENGTH_SHORT).show();
				}
		}

		// Both the send case and unmatched items reach this line and return the superclass result.
		return super.onOptionsItemSelected(item);
	}

	public void cancelRequests() {
		RequestManager
				.getInstance(getActivity())
				.getRequestQueue().cancelAll(FriendsApi.friendsListTag);

		this.refreshLayout.setRefreshing(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.cancelRequests();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches only after a "1" response, since refreshOnResume is true only then.
		if (refreshOnResume)
			this.refreshLayout.post(new Runnable() {
				@Override
				public void run() {
					// Fetching data from server
					loadFriends();
				}
			});
	}

	public void loadFriends() {
		// The spinner is cleared by onFailure (also on an unreadable response), by a successfully
		// parsed response, and by cancelRequests.
		refreshLayout.setRefreshing(true);
		listView.smoothScrollToPosition(0);

		FriendsApi.FriendsListener    friendsResponseListener = new FriendsApi.FriendsListener()
		{
			@Override
			public void onSuccess(String response)
			{
				emptyLayout.setVisibility(View.INVISIBLE);
				// A fresh list on each response drops rows from earlier loads; it stays empty
				// unless the code is "0".
				friendsList = new ArrayList<>();
				// Parsing json
				try
				{
					friendJson = new JSONObject(response);

					if (!friendJson.isNull("error"))
					{
						String errorMessage = friendJson.getString("error");

						if (errorMessage.equals("0"))
						{
							refreshOnResume = false;
							friendsArray = friendJson.getJSONArray("friends");
							// Must be numeric text, because getAddPersonIcon parses it with
							// Integer.parseInt.
							String requestCount = friendJson.getString(requestsKey);

							Handler mainHandler = new Handler(Looper.getMainLooper());
							// The counter and icon updates are posted to the main looper's queue.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									noFriendsView.setVisibility(View.INVISIBLE);
									addPersonButton.setImageResource(getAddPersonIcon(requestCount));
								}
							});

							for (int i = 0; i < friendsArray.length(); i++)
							{

								HashMap<String, String> friendMap = new HashMap<>();

								// friendJson is reused to hold each friend object, so after the
								// loop it no longer holds the whole response.
								friendJson = friendsArray.getJSONObject(i);

								String id = friendJson.getString(idKey);
								String pseudo = friendJson.getString(pseudoKey);
								// Stored as a full URL built by UrlBuilder, which the adapter
								// hands to Glide.
								String picture = UrlBuilder.buildPictureUrl(
										friendJson.getString(pictureKey));

								friendMap.put(idKey, id);
								friendMap.put(pseudoKey, pseudo);
								friendMap.put(pictureKey, picture);

								friendsList.add(friendMap);
							}
						}
						else if (errorMessage.equals("1")) {
							noFriendsView.setVisibility(View.VISIBLE);
							messageView.setText(R.string.text_view_no_friends);
							emptyLayout.setVisibility(View.VISIBLE);
							refreshOnResume = true;
						}
						else if (errorMessage.equals("2"))
						{
							refreshOnResume = false;
							String requestCount = friendJson.getString(requestsKey);
							noFriendsView.setVisibility(View.VISIBLE);
							addPersonButton.setImageResource(getAddPersonIcon(requestCount));
						}
					}

					// The adapter is rebuilt for every outcome, so "1", "2" and unknown codes all
					// show an empty list.
					listView = getView()
							.findViewById(R.id.listItemsView);

					adapter = new FriendsListAdapter(getActivity(), friendsList);
					listView.setAdapter(adapter);
					refreshLayout.setRefreshing(false);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A parse error goes through onFailure, so the message, the empty layout and
					// the spinner reset match a network failure.
					onFailure(e.getMessage());
				}

			}


			@Override
			public void onFailure(String response) {
				messageView.setText(R.string.text_failure_request_title);
				emptyLayout.setVisibility(View.VISIBLE);
				refreshLayout.setRefreshing(false);
				Toast.makeText(getActivity(), R.string.text_failure_request, Toast.LENGTH_LONG).show();
			}
		};

		FriendsApi friendsApi = new FriendsApi(this.getActivity());
		friendsApi.getFriendsList(friendsResponseListener);
	}

	/**
	 * These names serve both as JSON field names in the response and as the row-map keys the
	 * adapter reads.
	 */
	static String idKey      = "id";
	static String pseudoKey  = "pseudo";
	static String pictureKey = "pictureProfile";

	static String requestsKey = "compt_friends_requests";
	/**
	 * Holds pseudo values, not ids; FriendsListAdapter adds and removes them, and remove(Object)
	 * drops only the first match.
	 */
	public static ArrayList<String> selectedIds = new ArrayList<>();
	private String challengeHashtag = null;
	public static String challengeHashtagKey = "challengeHashtag";
}
