package com.prirario.views.friends.blocked;

import app.challenge.ConnectionChecker;

import app.request.LoginDatabase;
import app.request.UserApi;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the pseudonyms the user has blocked and reloads them on each swipe-to-refresh gesture.
 */
public class Activity_Friends_Blocked extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Replaced by a new loader on every refresh, because an AsyncTask can run only once. onPause
     * and onDestroy cancel whichever instance is current.
     */
    private BlockedFriendsLoader loadTask;

    /**
     * This key is shared with FriendsBlockedAdapter. It is used both to read each server entry and
     * to store it in the row maps.
     */
    static String pseudoKey = "pseudo";
    JSONObject response;
    JSONArray blockedFriends;
    ListView listView;
    FriendsBlockedAdapter adapter;
    ArrayList<HashMap<String, String>> friendsList;
    ConnectionChecker connectionChecker;
    TextView emptyText;
    private static String errorKey = "error";
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onRefresh() {
        // A fresh task is needed here, since execute() throws IllegalStateException on a task that
        // has already run.
        loadTask = new BlockedFriendsLoader();
        loadTask.execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

    }

    @Override
    //onCreate() method:
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_blocked_list);

        // Set the status bar color to light green:
        Window window = getWindow();
        // Without this flag setStatusBarColor has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#11AA65"));


        // ActionBar: Show backbutton
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Hides the app icon so only the Up arrow is shown.
        actionBar.setDisplayShowHomeEnabled(false);

        // Load data on background thread
        loadTask = new BlockedFriendsLoader();

        // On success the loader makes this text invisible. When the server reports an error code,
        // the loader makes it visible.
        emptyText = findViewById(R.id.emptyTextView);

        //Put text to TextView:
        emptyText.setText(R.string.no_blocked_friends);


        swipeRefresh = findViewById(R.id.swipe_layout_friends_blocked_list);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
           android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_purple,
              android.R.color.holo_red_light
        );

        // Posting defers the first load until the layout is attached, so the refresh indicator is
        // displayed.
        swipeRefresh.post(new Runnable(){
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                loadTask.execute();
            } }
        );
    }


    @Override
    public void onDestroy()
    {
        // cancel(true) may interrupt the background thread. onCancelled then clears the spinner
        // instead of onPostExecute.
        loadTask.cancel(true);
        super.onDestroy();
    }

    @Override
    //With the onOptionsItemSelected () method, you can detect what is pressed when the user clicks on one of the options menu items.
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        //When the user clicks on the Home/Up-button, close this activity:
        if (itemId == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        loadTask.cancel(true);
        super.onPause();
    }

    /**
     * Fetches the blocked list off the main thread. Every view change from doInBackground is
     * posted to the main looper, since views may be touched only on the UI thread.
     */
    private class BlockedFriendsLoader extends AsyncTask <Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Tell the SwipeRefreshLayout to start the progress:
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                public void run() {
                    swipeRefresh.setRefreshing(true);
                } } );

            // Initialize the blocked friends list:
            friendsList = new ArrayList<>();

            // Check internet access:
            connectionChecker = new ConnectionChecker(getApplicationContext());
            if (connectionChecker.isConnected())
            {
                // Get the username and token from the phone's database to use in user query:
                LoginDatabase loginDatabase = new LoginDatabase(getApplicationContext());
                HashMap<String, String> user;
                // The map must hold "username", "token" and "token_time"; all three are sent with
                // the request.
                user = loginDatabase.getUser();

                // Get the JSONObject and JSONArray objects with the data from the server query:
                UserApi request = new UserApi();
                // A null response is treated as a network error below.
                response = request.getBlockedFriends(user.get("username"), user.get("token"), user .get("token_time"));

                try
                {
                    // Server sent something (and there are no network errors):
                    if (response != null)
                    {
                        // A response without an "error" field gets no toast and no text change,
                        // and the list stays empty.
                        if (!response.isNull(errorKey))
                        {
                            // There are no errors in output from server:
                            if (response.getString(errorKey).equals("0"))
                            {
                                // Make error text invisible:
                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        emptyText.setVisibility(View.INVISIBLE);
                                    } });


                                // Make the HashMap with pseudonyms blocked by user:
                                blockedFriends = response.getJSONArray("friends_blocked");

                                // Each entry must be an object with a "pseudo" string. A missing
                                // key throws JSONException, keeping only the entries read so far.
                                for (int i = 0; i < blockedFriends.length(); i++)
                                {
                                    // If the Loader task is aborted/cancelled:
                                    if (isCancelled()) { break; }

                                    // Put all pseudonyms into the friends list:
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    // Reuses the response field for each array element. After the
                                    // loop it holds the last entry, not the server reply.
                                    response = blockedFriends.getJSONObject(i);
                                    String friend_pseudo = response.getString(pseudoKey);
                                    map.put(pseudoKey, friend_pseudo);
                                    friendsList.add(map);
                                }
                            }
                            else
                            {
                                // Make error text visible:
                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } });
                            }
                        }
                    }
                    else
                    {
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.error_network,
                                        Toast.LENGTH_LONG).show();
                            } });
                    }

                }

                catch (JSONException e)
                {
                    // Parse errors are only logged. onPostExecute still runs and shows whatever
                    // entries were added.
                    e.printStackTrace();
                }

            }
            else
            {
                // No Internet access, notify the user:
                handler = new Handler(Looper.getMainLooper());
                handler.post( new Runnable(){
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.error_network,
                                Toast.LENGTH_LONG).show();
                    } } );
            }

            return null;
        }

        /**
         * Runs only when the task was not cancelled. A new adapter replaces the old list each
         * time.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            // On the end, set the adapter:
            listView = findViewById(R.id.lv_blocked_friends);

            // Creating the adapter to fill the list:
            adapter = new FriendsBlockedAdapter(Activity_Friends_Blocked.this, friendsList);
            listView.setAdapter(adapter);

            // Tell the SwipeRefreshLayout to stop the progress:
            swipeRefresh.setRefreshing(false);
        }


        // If this task is cancelled/aborted, then call the onCancelled method:
        @Override
        protected void onCancelled()
        {
            // Tell the SwipeRefreshLayout to stop the progress:
            Handler handler = new Handler(Looper.getMainLooper());
            // onCancelled already runs on the main thread; the post only delays the change.
            handler.post( new Runnable(){
                public void run() {
                    swipeRefresh.setRefreshing(false);
                } } );
        }
    }

}
