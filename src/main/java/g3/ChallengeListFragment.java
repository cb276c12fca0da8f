/*
 * Fetches the signed-in user's challenge settings on a background task, turns each challenge in
 * the reply into a string map, and shows the list through a new ChallengeAdapter. A load starts
 * once after the view is created and again on each swipe refresh, and every load uses a new
 * LoadChallengesTask. doInBackground fills the shared challenges list and posts header, counter
 * and error updates to the main looper. onPostExecute then attaches the list. The reply's error
 * field selects the outcome: "0" gives the list and counters, "2" gives a logout dialog, and "3"
 * gives the counters with the empty view. onPause and onDestroy cancel pending delete requests and
 * the current load.
 */
package g3;

import app.challenge.ConnectionChecker;

import app.request.LoginDatabase;
import app.request.RequestManager;
import app.request.UserApi;

import api.ChallengeApi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.R;
import com.prirario.UserChallengesSettingsActivity;
import com.prirario.views.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * The challenges array from the most recent successful reply.
     */
    JSONArray challengesArray;
    /**
     * These keys serve both as field names in the server JSON and as keys in the row maps that
     * ChallengeAdapter reads.
     */
    static String CHALLENGE_ID_KEY = "challengeID";
    static String CHALLENGE_CID_KEY = "challenge_cid";
    static String CHALLENGE_HASHTAG_KEY = "challenge_hashtag";
    static String CHALLENGE_DESCRIPTION_KEY = "challenge_description";
    static String CHALLENGE_SUBSCRIPTIONS_KEY = "challenge_subscriptions";
    static String WINNER_KEY = "winner";
    static String USERNAME_KEY = "username";
    static String NB_LIKES_KEY = "nbLikes";
    static String PUBLICATION_KEY = "publication";
    static String CREATED_AT_KEY = "created_at";
    static String TOTAL_CHALLENGES_ACCEPTED_KEY = "total_challenges_accepted";
    static String TOTAL_CHALLENGES_CREATED_KEY = "total_challenges_created";
    static String TIME_OUT_KEY = "time_out";
    static String NEW_TIME_OUT_KEY = "newTimeOut";

    /**
     * Rebuilt as a new list on each load, and given to the adapter as it is.
     */
    ArrayList<HashMap<String, String>> challenges;
    ListView listView;
    /**
     * First holds the whole reply, then is overwritten with each challenge object while the loop
     * runs.
     */
    JSONObject response;
    ConnectionChecker connectionChecker;
    ChallengeAdapter adapter;
    RelativeLayout loadingLayout;
    RelativeLayout headerLayout;
    TextView messageView;
    TextView counterView;
    private TextView emptyView;
    private LoadChallengesTask loadTask;
    private SwipeRefreshLayout swipeRefresh;

    public ChallengeListFragment() {
        // Passing the layout to the Fragment constructor lets the base class inflate the view that
        // onViewCreated receives.
        super(R.layout.fragment_publication_list);
    }

    @Override
    public void onRefresh() {
        // A new task is needed for each refresh because an AsyncTask instance can be executed only
        // once.
        loadTask= new LoadChallengesTask();
        loadTask.execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        cancelDeleteRequest();
        // cancel(true) may interrupt doInBackground; the loop also checks isCancelled between
        // items.
        loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Only the Up button is handled here; other items go to the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }

        requireActivity().finish();
        requireActivity().overridePendingTransition(R.anim.nothing,R.anim.slide_out_left);

        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The load is also cancelled on pause, so leaving the screen stops a running fetch.
        cancelDeleteRequest();
        loadTask.cancel(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true); //to have an option in the action bar

        // Created here so that onPause and onDestroy have a task to cancel, even before the first
        // load runs.
        loadTask = new LoadChallengesTask();

        ((UserChallengesSettingsActivity)requireActivity()).setToolbarTitle(getString(R.string.title_challenge_settings));

        //get a reference to the views in the layout
        listView = view.findViewById(R.id.listview_publications);
        loadingLayout = view.findViewById(R.id.layout_loading);
        messageView = view.findViewById(R.id.textview_error);
        counterView = view.findViewById(R.id.textview_show_challenges_per_user);
        swipeRefresh = view.findViewById(R.id.swipeLayout);
        headerLayout = view.findViewById(R.id.relLayHeader);
        emptyView = view.findViewById(R.id.tv_empty_view);

        //sets swipe refresh values and listener
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_purple,
                android.R.color.holo_red_light);

        // Posting defers the first load until the layout is attached, so setRefreshing can show
        // the indicator.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                // The loading layout is reused later to show error messages, so it starts out
                // hidden.
                loadingLayout.setVisibility(View.INVISIBLE); //hide the loading layout
                swipeRefresh.setRefreshing(true);
                loadTask.execute();
            }
        });
    }

    //cancels the pending challenge requests and stops the refresh indicator
    public void cancelDeleteRequest(){
        // Only requests tagged with deleteChallengeTag are cancelled; the load task is cancelled
        // separately by the caller.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.deleteChallengeTag);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs a blocking getChallengeSettings call off the main thread; every view change inside
     * doInBackground is posted to the main looper.
     */
    private class LoadChallengesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            // A new list, so each load starts from empty rather than appending to the previous
            // result.
            challenges = new ArrayList<HashMap<String, String>>();
            //check if there is an active internet connection
            connectionChecker = new ConnectionChecker(getActivity());
            if(connectionChecker.isConnected()) {
                // Username, token and token time come from the local login database and are sent
                // with the request.
                LoginDatabase loginDatabase = new LoginDatabase(getActivity());
                HashMap<String, String> user = new HashMap<String, String>();
                user = loginDatabase.getUser();
                UserApi userApi = new UserApi();
                response = userApi.getChallengeSettings(user.get("username"), user.get("token"), user.get("token_time"));

                try{
                    if (response != null){
                        if (response.getString("error") != null) {
                            String errorValue = response.getString("error");

                            // "0": counters and the challenge array are both read.
                            if (errorValue.equals("0")) {
                                final String totalChallengesAccepted = response.getString(TOTAL_CHALLENGES_ACCEPTED_KEY);
                                final String totalChallengesCreated = response.getString(TOTAL_CHALLENGES_CREATED_KEY);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        emptyView.setVisibility(View.GONE);

                                        // remaining is accepted minus created: 5 and 3 give 2
                                        // (lazur), 4 and 3 give 1 (ochre), and 3 and 3 give 0
                                        // (cherry), as does any negative result.
                                        int remaining = Integer.parseInt(totalChallengesAccepted) - Integer.parseInt(totalChallengesCreated);

                                        if(remaining > 1){
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.lazur));
                                        }else if(remaining == 1){
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.ochre));
                                        }else{
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.cherry));
                                        }

                                        // Shows created over accepted; for example, 3 and 5 give
                                        // "3 / 5".
                                        String text = totalChallengesCreated + " / " + totalChallengesAccepted;
                                        counterView.setText(text);
                                    }
                                });

                                challengesArray = response.getJSONArray("challenges");
                                for (int i = 0; i < challengesArray.length(); i++) {
                                    // On cancel the loop stops early; AsyncTask then calls
                                    // onCancelled instead of onPostExecute, so the partial list is
                                    // not shown.
                                    if(isCancelled()){
                                        break;
                                    }
                                    HashMap<String, String> challenge = new HashMap<String, String>();
                                    response = challengesArray.getJSONObject(i);
                                    String cid_fetch = response.getString(CHALLENGE_CID_KEY);
                                    String challenge_hashtag = response.getString(CHALLENGE_HASHTAG_KEY);
                                    String challenge_description = response.getString(CHALLENGE_DESCRIPTION_KEY);
                                    String challenge_subscriptions = response.getString(CHALLENGE_SUBSCRIPTIONS_KEY);
                                    String created_at = response.getString(CREATED_AT_KEY);
                                    String time_out = response.getString(TIME_OUT_KEY);
                                    String challenges_newtimeout = response.getString(NEW_TIME_OUT_KEY);
                                    String challengeID = response.getString(CHALLENGE_ID_KEY);
                                    // Defaults for a challenge with no winner: an empty username,
                                    // "0" likes and publication id "0".
                                    String usernameLike = "";
                                    String nbLikesString = "0";
                                    String idPublication = "0";
                                    boolean isWinnerNull = response.isNull(WINNER_KEY);

                                    //if there is a winner, get fields
                                    if(!isWinnerNull){
                                        JSONObject winnerObject = response.getJSONObject(WINNER_KEY);
                                        usernameLike = winnerObject.getString(USERNAME_KEY);
                                        nbLikesString = winnerObject.getString(NB_LIKES_KEY);
                                        try{
                                            idPublication = winnerObject.getString(PUBLICATION_KEY);
                                        }catch (JSONException e){
                                            //a winner without a publication gets an empty id
                                            idPublication = "";
                                        }
                                    }

                                    // Every value is stored as a string under the same key it had
                                    // in the JSON.
                                    challenge.put(CHALLENGE_CID_KEY, cid_fetch);
                                    challenge.put(CHALLENGE_HASHTAG_KEY, challenge_hashtag);
                                    challenge.put(CHALLENGE_DESCRIPTION_KEY, challenge_description);
                                    challenge.put(CHALLENGE_SUBSCRIPTIONS_KEY, challenge_subscriptions);
                                    challenge.put(USERNAME_KEY, usernameLike);
                                    challenge.put(NB_LIKES_KEY, nbLikesString);
                                    challenge.put(PUBLICATION_KEY, idPublication);
                                    challenge.put(CREATED_AT_KEY, created_at);
                                    challenge.put(TIME_OUT_KEY, time_out);
                                    challenge.put(NEW_TIME_OUT_KEY, challenges_newtimeout);
                                    challenge.put(CHALLENGE_ID_KEY, challengeID);

                                    challenges.add(challenge);
                                }
                            } else if (errorValue.equals("2")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        messageView.setText(R.string.error_token_expired);
                                        loadingLayout.setVisibility(View.VISIBLE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        // Not cancelable, so the dialog closes only through the
                                        // logout button, which opens LoginActivity.
                                        builder.setCancelable(false);
                                        builder.setMessage(R.string.error_token_expired);
                                        builder.setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                startActivity(intent);
                                                requireActivity().overridePendingTransition(R.anim.nothing,R.anim.slide_out_left);
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            } else if (errorValue.equals("3")){
                                final String totalChallengesAccepted = response.getString(TOTAL_CHALLENGES_ACCEPTED_KEY);
                                final String totalChallengesCreated = response.getString(TOTAL_CHALLENGES_CREATED_KEY);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        emptyView.setVisibility(View.VISIBLE);

                                        int remaining = Integer.parseInt(totalChallengesAccepted) - Integer.parseInt(totalChallengesCreated);

                                        if(remaining > 1){
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.lazur));
                                        }else if(remaining == 1){
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.ochre));
                                        }else{
                                            headerLayout.setBackgroundColor(getResources().getColor(R.color.cherry));
                                        }

                                        String text = totalChallengesCreated + " / " + totalChallengesAccepted;
                                        counterView.setText(text);
                                    }
                                });

                            }
                        }
                    }else{
                        // A null reply is treated like a connection failure and shows the server
                        // error message and toast.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                messageView.setText(R.string.error_connecting_to_server);
                                loadingLayout.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(),R.string.error_connecting_to_server_message,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }catch (JSONException e) {
                    // A parse error stops the loop, and the challenges added before it are still
                    // shown by onPostExecute.
                    e.printStackTrace();
                }
            }else{
                // No connection: the request is skipped, and the empty list is attached in
                // onPostExecute.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        messageView.setText(R.string.error_connecting_to_server);
                        loadingLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(),R.string.error_connecting_to_server_message,Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new adapter is built on each load, so a delete made through the old adapter is
            // replaced by fresh server data.
            adapter=new ChallengeAdapter(getActivity(), challenges);
            listView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
        }


        @Override
        protected void onCancelled() {
            // Stops the indicator after a cancel, since onPostExecute does not run then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }
}
