/*
 * Runs the player search behind the discover header. On view creation it hides the header's action
 * layout, shows the search box and registers itself as that box's TextWatcher; onDestroyView
 * removes the watcher and cancels any search. Every edit cancels the pending search first. Trimmed
 * text of 3 to 20 characters starts FriendsApi.searchFriends; any other length clears the results
 * and shows the hint. A reply whose "error" is "0" fills usernames from its "friends" array, and
 * tapping a name opens ChallengeDialog for it.
 */
package search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import api.FriendsApi;
import app.challenge.ChallengeDialog;
import app.request.RequestManager;

import com.prirario.MainActivity;
import com.prirario.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Search overlay of the discover tab, opened from the header's actionLayout. It reads the
 * header's search box (editFilter): 3 to 20 characters look players up by name, and a tap on a
 * name opens that player's dialog.
 */
public class SearchFragment extends Fragment implements TextWatcher {

    /**
     * Belongs to the activity's header, not to this fragment's view, and is kept so the watcher
     * can be removed.
     */
    private EditText searchBox;
    private TextView statusText;
    private ListView resultList;
    /**
     * The adapter holds this very list, so results are cleared and refilled in place.
     */
    private final ArrayList<String> usernames = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public SearchFragment() {
        super(R.layout.fragment_search);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusText = view.findViewById(R.id.search_status);
        resultList = view.findViewById(R.id.search_results);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, usernames);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                new ChallengeDialog(getActivity()).showDialog(usernames.get(position), getLayoutInflater());
            }
        });

        MainActivity activity = (MainActivity) requireActivity();
        activity.setActionLayoutVisible(false);
        activity.setSearchBoxVisible(true);

        // Looked up in the activity, since the box lives in the header.
        searchBox = requireActivity().findViewById(R.id.editFilter);
        searchBox.addTextChangedListener(this);
        searchBox.requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without removal, later edits would reach this fragment after its views are gone.
        searchBox.removeTextChangedListener(this);
        cancelSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Cancelling first keeps a late reply for older text from overwriting results for the new
        // text.
        cancelSearch();
        String text = s.toString().trim();
        // Trimmed length decides: "ab" (2) clears the list, "abc" (3) searches, and 21 characters
        // clears again.
        if (text.length() < 3 || text.length() > 20) {
            usernames.clear();
            adapter.notifyDataSetChanged();
            statusText.setText(R.string.search_players_hint);
        } else {
            search(text);
        }
    }

    private void cancelSearch() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(FriendsApi.searchFriendTag);
    }

    private void search(String text) {
        statusText.setText(R.string.search_loading);

        new FriendsApi(getActivity()).searchFriends(new FriendsApi.FriendsListener() {
            @Override
            public void onSuccess(String data) {
                // Cleared before parsing, so an error reply or bad JSON ends with an empty list
                // and the no-result message.
                usernames.clear();
                try {
                    JSONObject json = new JSONObject(data);
                    if (!json.isNull("error") && json.getString("error").equals("0")) {
                        JSONArray friends = json.getJSONArray("friends");
                        for (int i = 0; i < friends.length(); i++) {
                            usernames.add(friends.getJSONObject(i).getString("username"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Once results arrive, the status goes back to the hint; an empty list shows
                // search_no_result instead.
                statusText.setText(usernames.isEmpty() ? R.string.search_no_result : R.string.search_players_hint);
            }

            @Override
            public void onFailure(String reason) {
                // The list is not cleared here, so earlier results stay visible under the error
                // message.
                statusText.setText(R.string.search_error);
            }
        }, text);
    }
}
