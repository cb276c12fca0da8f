/*
 * Fetches the user's notifications through NotificationsApi, turns the JSON reply into a list of
 * string maps and shows them through a new NotificationAdapter after each reply. Loads start once
 * after the view is created, on every swipe refresh and when the tab is reselected. Pausing or
 * destroying the fragment cancels tagged requests and stops the spinner. The reply's error field
 * picks the outcome: "0" fills the list and updates the tab badge, "1" forces the user out with an
 * invalid session, and "2" shows the error text.
 */
package app.notifications;

import app.challenge.HashtagUtils;
import app.challenge.RegIdUpdater;
import app.challenge.UrlBuilder;
import app.challenge.UserSession;

import app.request.RequestManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.NotificationsApi;

import com.prirario.MainActivity;
import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout refreshLayout;
	ListView listView;
	RelativeLayout emptyView;
	TextView emptyMessage;
	NotificationAdapter adapter;
	ArrayList<HashMap<String, String>> notifications;
	JSONArray jsonNotifications;
	JSONObject json;
	private TextView errorText;
	
	/**
	 * Each name serves twice, as a field read from the reply and as a map key that
	 * NotificationAdapter reads. unreadCountKey is read at the reply's top level, and the rest are
	 * read from each notification object.
	 */
	static String unreadCountKey="compt_notification_user";
	static String typeKey="notification_type";
	static String dataKey="notification_data";
	static String timestampKey="notification_timestamp";
	static String userFromKey="notification_user_from";
	static String pictureKey="notification_user_from_picture_profile";
	
	public NotificationsFragment() {
		super(R.layout.fragment_notifications);
	}

	@Override
	public void onRefresh() {
		loadNotifications();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelLoading();
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		RegIdUpdater regIdUpdater = new RegIdUpdater(getActivity());
		regIdUpdater.updateRegIdIfNeeded();
		listView = view.findViewById(R.id.listViewNotifications);
		errorText = view.findViewById(R.id.x_break_text);
		emptyView = view.findViewById(R.id.empty_view);
		emptyMessage = view.findViewById(R.id.emptyMessage);
		refreshLayout = view.findViewById(R.id.activity_notification_swipeRefresh);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_purple,
				android.R.color.holo_red_light);
		// Posting defers the first load to a later turn of the UI thread, after this method has
		// returned.
		refreshLayout.post(new Runnable()
	    {
	        @Override
	        public void run() {
				emptyView.setVisibility(View.INVISIBLE);
	        	loadNotifications();
	        }
	    });
	}


    /**
     * Cancels requests carrying the notifications list tag in the queue shared through
     * RequestManager. It needs refreshLayout, which is set in onViewCreated.
     */
    public void cancelLoading() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(NotificationsApi.notificationsListTag);
        refreshLayout.setRefreshing(false);
    }

    public void loadNotifications() {
    	
    	refreshLayout.setRefreshing(true);
	    listView.smoothScrollToPosition(0);
		NotificationsApi.NotificationsListener listener = new NotificationsApi.NotificationsListener() {
				@Override
				public void onError(String message) {
					// Shows the empty view with the error message and a toast and stops the
					// spinner; the previous adapter and rows stay in place.
					emptyMessage.setText(R.string.notifications_error_empty);
					emptyView.setVisibility(View.VISIBLE);
					refreshLayout.setRefreshing(false);
					Toast.makeText(getActivity(), R.string.notifications_error_toast, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(String response) {
					emptyView.setVisibility(View.INVISIBLE);
					// A fresh list for each reply. For codes other than "0", or a missing error
					// field, it stays empty and still replaces the adapter below, clearing the
					// rows.
					notifications = new ArrayList<>();
					try {
						json = new JSONObject(response);
						if (!json.isNull("error")) {
							String err = json.getString("error");
							if (err.equals("0")) {
								final String unreadCount = json.getString(unreadCountKey);
								// The badge update is posted to the main looper. The value under
								// unreadCountKey must parse as an int, or parseInt throws there.
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {
									@Override
									public void run() {
										errorText.setVisibility(View.GONE);
										((MainActivity) requireActivity()).setBadge(
												MainActivity.MainTab.NOTIFICATIONS.getMenuItemId(),
												Integer.parseInt(unreadCount));
									}
								});
								jsonNotifications = json.getJSONArray("notifications");
								for (int i = 0; i < jsonNotifications.length(); i++) {
									HashMap<String, String> hmap = new HashMap<>();
									// json is reused for each element, so after the loop it holds
									// the last notification rather than the reply.
									json = jsonNotifications.getJSONObject(i);
									// getString throws JSONException for any missing field. The
									// catch below then skips the adapter swap and reports the
									// error as onError does.
									String type = json.getString(typeKey);
									String data = json.getString(dataKey);
									String timestamp = json.getString(timestampKey);
									String userFrom = json.getString(userFromKey);
									String pic = json.getString(pictureKey);
									
									// The map stores the values returned by these helpers, not the
									// raw fields; the adapter's avatar click drops the first
									// character of the stored sender.
									userFrom = HashtagUtils.addAtPrefix(userFrom);
									pic = UrlBuilder.buildPictureUrl(pic);
									
									hmap.put(typeKey, type);
									hmap.put(dataKey, data);
									hmap.put(timestampKey, timestamp);
									hmap.put(userFromKey, userFrom);
									hmap.put(pictureKey, pic);
									notifications.add(hmap);
								}
							} else if (err.equals("1")) {
								errorText.setVisibility(View.VISIBLE);
								emptyMessage.setText(R.string.notifications_invalid_session);
								emptyView.setVisibility(View.VISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								// The dialog can only be closed by its button, which finishes the
								// activity and then logs the session out.
								builder.setCancelable(false);
								builder.setMessage(R.string.notifications_invalid_session);
								builder.setPositiveButton(R.string.notifications_invalid_session_button,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												requireActivity().finish();
												requireActivity().overridePendingTransition(2130772014, 2130772019);
												UserSession session = new UserSession(getActivity());
												session.logout();
											}
										});
								builder.show();
							} else if (err.equals("2")) {
								errorText.setVisibility(View.VISIBLE);
							}
						}
						adapter = new NotificationAdapter(getActivity(), notifications);
						listView.setAdapter(adapter);
						refreshLayout.setRefreshing(false);
					} catch (JSONException e) {
						e.printStackTrace();
						// Routing through onError makes a malformed reply look the same as a
						// failed request.
						onError(e.getMessage());
					}
				}
			};
		NotificationsApi notificationsApi = new NotificationsApi(getActivity());
		notificationsApi.fetchNotifications(listener);
	}

	/**
	 * Called by MainActivity when the notifications tab is selected again: reloads the list.
	 */
	public void onTabReselected() {
		loadNotifications();
	}

}
