/*
 * Searches friends by typed name. Every edit cancels any pending search request, and a trimmed
 * query of 3 to 20 characters starts a new one through the friends API. A successful JSON reply is
 * parsed into string maps, which feed a new FriendAdapter on the results list; a failure shows a
 * connection-error toast. cancelSearch clears pending requests by tag and resets the status
 * prompt. It also runs on pause and destroy, so pending requests are dropped when the fragment
 * leaves the screen.
 */
package friendsearch;

import app.request.RequestManager;

import api.FriendsApi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirario.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchFragment
    extends Fragment
    implements TextWatcher {

    JSONArray jsonArray;
    JSONObject jsonObject;
    
    // JSON Node names
    static String usernameKey = "username";
    /**
     * Keys read from each friend object in the reply, and reused by FriendAdapter to look up the
     * username.
     */
    static String statusKey = "statut";
    
    EditText searchBox;
    ListView listView;
    ArrayList<HashMap<String, String>> list;
    FriendAdapter adapter;
    TextView statusView;
    Toast toast;

    public FriendSearchFragment() {
        super(R.layout.fragment_friend_search);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchBox = view.findViewById(R.id.friendSearchBox);
        searchBox.addTextChangedListener(this);
        statusView = view.findViewById(R.id.searchStatus);
        // Created once and reused, so cancelSearch can hide the same toast that onFailure shows.
        // cancelSearch relies on statusView and toast being set here.
        toast = Toast.makeText(getActivity(), R.string.full_connection_error, Toast.LENGTH_LONG);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs before afterTextChanged for the same edit, so a request for the previous text is
        // dropped before a new one may start.
        cancelSearch();
        // An empty or whitespace-only box clears the results by binding an empty list and blanks
        // the status text.
        if (searchBox.getText().toString().trim().length() == 0) {
            // Reset search result
            list = new ArrayList<HashMap<String, String>>();
            listView = requireView().findViewById(R.id.search_list);
            adapter = new FriendAdapter(getActivity(),list);
            listView.setAdapter(adapter);
            statusView = requireView().findViewById(R.id.searchStatus);
            statusView.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        String search = searchBox.getText().toString().trim();
        // Example: "ab" or "  ab  " (2 characters after trimming) only cancels, as does a
        // 21-character query; any length from 3 to 20 searches.
        if (search.length()<3 || search.length()>20) cancelSearch();
        else {
            search();
        }
    }

    public void cancelSearch() {
        RequestManager requestManager = RequestManager.getInstance(getActivity());
        // Only requests carrying the search tag are cancelled, so other traffic on the shared
        // queue is left alone.
        requestManager.getRequestQueue().cancelAll(FriendsApi.searchFriendTag);
        statusView.setText(R.string.type3char);
        toast.cancel();
    }

    public void search() {
        statusView.setText(R.string.loading);
        // The raw text is sent, including any surrounding spaces that the length check trimmed
        // off.
        String pseudo = searchBox.getText().toString();
        
        // Instantiate the friends listener and define callback behaviour
        FriendsApi.FriendsListener friendsListener
            = new FriendsApi.FriendsListener() {
            
            @Override
            public void onSuccess(String data) {
                // Initialize ArrayList
                list=new ArrayList<HashMap<String, String>>();
                
                // Parse the response
                try {
                    jsonObject = new JSONObject(data);
                    // A reply with no error field, or with an error value other than "0", still
                    // reaches the binding below with an empty list, which clears the shown
                    // results.
                    if (!jsonObject.isNull("error")){
                        String errorID = jsonObject.getString("error");
                        if (errorID.equals("0")){
                            jsonArray = jsonObject.getJSONArray("friends");
                            
                            // Each friend object must hold both keys; if one is missing, getString
                            // throws JSONException and control passes to onFailure.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                // jsonObject is reassigned to each array element, so after the
                                // loop it no longer holds the whole reply.
                                jsonObject = jsonArray.getJSONObject(i);
                                String extracted_pseudo = jsonObject.getString(usernameKey);
                                String extracted_status = jsonObject.getString(statusKey);
                                
                                map.put(usernameKey, extracted_pseudo);
                                map.put(statusKey, extracted_status);
                                
                                // Set the JSON Objects into the array
                                list.add(map);
                            }
                        } else if (errorID.equals("2")){
                        }
                    }

                    // Locate the ListView
                    listView = requireView().findViewById(R.id.search_list);
                    // Pass the results into the adapter
                    adapter = new FriendAdapter(getActivity(),list);
                    // Set the adapter on the ListView
                    listView.setAdapter(adapter);
                    
                    statusView = requireView().findViewById(R.id.searchStatus);
                    // Once the results are bound, the status goes back to the typing prompt.
                    statusView.setText(R.string.type3char);

                } catch (JSONException e) {
                    // On malformed JSON, the list keeps its current rows and the failure is shown.
                    e.printStackTrace();
                    onFailure(e.getMessage());
                }

            }
            
            @Override
            public void onFailure(String reason) {
                toast.show();
                statusView.setText(R.string.type3char);
            }
        };
    
        // Execute the search
        FriendsApi friendsApi = new FriendsApi(getActivity());
        friendsApi.searchFriends(friendsListener, pseudo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending search and hides the error toast when the fragment stops being in the
        // foreground.
        cancelSearch();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSearch();
    }
}
