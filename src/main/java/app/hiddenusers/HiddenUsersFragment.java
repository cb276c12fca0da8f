/*
 * Lists the hidden players in an ArrayAdapter built in onViewCreated over the hiddenUsers list,
 * which this fragment owns. Each onResume calls loadHiddenUsers, which refills that list from the
 * reply. showUserAgain removes one entry once the server confirms. Both callbacks return early
 * when the view is gone, and after each change the empty text follows the list's size.
 */
package app.hiddenusers;

import api.UserApi;

import app.challenge.HashtagUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirario.R;
import com.prirario.model.HiddenUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The players the user hid from the feeds (PublicationAdapter hides them with UserApi.hideUser),
 * one "@username" row each with a button that shows the player again. Hosted by
 * HiddenUsersActivity; the list is loaded each time the screen resumes.
 */
public class HiddenUsersFragment extends Fragment {

    /**
     * Reply of the list request: {"error":0,"hiddenUsers":[{"username":"..."}]}.
     */
    static String hiddenUsersKey = "hiddenUsers";

    /**
     * The adapter holds this same list object. It is only changed in place (clear, addAll, remove)
     * followed by notifyDataSetChanged. Assigning a new list would leave the adapter showing the
     * old one.
     */
    private final List<HiddenUser> hiddenUsers = new ArrayList<>();
    private ArrayAdapter<HiddenUser> adapter;
    private TextView emptyText;

    public HiddenUsersFragment() {
        super(R.layout.fragment_hidden_users);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.hidden_users_empty);
        // getView is overridden so that each row gets both the name and its own button listener.
        adapter = new ArrayAdapter<HiddenUser>(requireContext(), R.layout.hidden_user_item, hiddenUsers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView hands back recycled rows as convertView. The listener is set again
                // on each call, so the button always acts on the user now bound to the row.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.hidden_user_item, parent, false);
                final HiddenUser user = getItem(position);
                ((TextView) row.findViewById(R.id.hidden_user_name)).setText(HashtagUtils.addAtPrefix(user.username));
                row.findViewById(R.id.hidden_user_show).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserAgain(user);
                    }
                });
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.hidden_users_list)).setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request runs on every resume, not only once, so coming back to the screen always
        // shows the server's current list.
        loadHiddenUsers();
    }

    public void loadHiddenUsers() {
        new UserApi(requireContext()).getHiddenUsers(new UserApi.UserListener() {
            @Override
            public void onError(String message) {
                // The list keeps whatever it showed before.
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                // The reply can arrive after the view is destroyed. The adapter and emptyText then
                // belong to a dead view, so nothing is touched.
                if (getView() == null) {
                    return;
                }
                JsonObject json = new Gson().fromJson(response, JsonObject.class);
                // The list is cleared before the error check, so any nonzero error or a missing
                // key leaves the list empty. For example, {"error":1} empties the rows and shows
                // the empty text.
                hiddenUsers.clear();
                if (json.get("error").getAsInt() == 0 && json.has(hiddenUsersKey)) {
                    hiddenUsers.addAll(Arrays.asList(new Gson().fromJson(json.get(hiddenUsersKey), HiddenUser[].class)));
                }
                adapter.notifyDataSetChanged();
                // INVISIBLE, not GONE, so the empty text keeps its space in the layout.
                emptyText.setVisibility(hiddenUsers.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Asks the server to show the player again; on error 0 the row leaves the list.
     */
    private void showUserAgain(final HiddenUser user) {
        new UserApi(requireContext()).unhideUser(new UserApi.UserListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                if (getView() == null) {
                    return;
                }
                JsonObject json = new Gson().fromJson(response, JsonObject.class);
                if (json.get("error").getAsInt() == 0) {
                    // Only the local list is changed, so no second request is needed to refresh
                    // the screen.
                    hiddenUsers.remove(user);
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(hiddenUsers.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    Toast.makeText(getActivity(), R.string.hidden_user_shown, Toast.LENGTH_SHORT).show();
                } else {
                    // The row stays in the list, so the user can tap again.
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                }
            }
        }, user.username);
    }
}
