/*
 * Loads one category's challenges a page at a time into a three-column grid, with swipe-to-refresh
 * and loading on scroll. loadChallenges sets the loading flag and spinner, then asks ChallengeApi
 * for page currentPage. Its reply appends parsed rows to the shared challenges list, which the
 * adapter reads directly. A refresh clears the list first, but only once the reply arrives.
 * showChallenges then clears the flag and spinner and redraws the grid. The scroll listener asks
 * for the next page only while no load is running and fewer rows are held than totalRows reports.
 * onPause cancels requests under the category tag and stops the spinner.
 */
package categories;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.R;
import com.prirario.views.challenges.categories.ChallengeCategoriesActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import api.ChallengeApi;
import app.request.RequestManager;
import app.ui.challenges.ChallengesAdapter;

/**
 * The challenges of one category (ChallengeCategoriesActivity, opened by a category chip of the
 * discover screen with the extras "categoryId" and "categoryTitle"), as the same tiles as the
 * discover grid, a page at a time. A tile opens the publication it shows.
 */
public class CategoriesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    // Row keys read by ChallengesAdapter (those of app.ui.challenges.ChallengesFragment).
    static String challengeIdKey = "challenge_id";
    static String hashtagKey = "challenge_hashtag";
    static String pictureKey = "movie_picture_chlg";
    static String publicationIdKey = "publicationId";
    /**
     * "challengeID" is a separate key from "challenge_id", and both are copied into each row.
     */
    static String challengeIdCapsKey = "challengeID";

    /**
     * The same list instance is handed to ChallengesAdapter, so it must be changed in place and
     * never replaced, or the grid stops seeing updates.
     */
    private final ArrayList<HashMap<String, String>> challenges = new ArrayList<>();
    private ChallengesAdapter adapter;
    private GridView gridView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyText;
    private String categoryId;
    /**
     * Zero-based page index, sent to the API as a string.
     */
    private int currentPage = 0;
    /**
     * Set from the reply's "totalRow". It stays 0 until a successful reply, so before that no
     * further page is asked for.
     */
    private int totalRows = 0;
    /**
     * Guards the scroll listener, which fires repeatedly, against asking for a page while one is
     * still loading.
     */
    private boolean isLoading = false;

    public CategoriesFragment() {
        super(R.layout.fragment_categories);
    }

    /**
     * A tap on the toolbar goes back to the top and reloads the first page.
     */
    public void onToolbarClick(Boolean reload) {
        // Before onViewCreated the grid doesn't exist, so a tap then does nothing.
        if (gridView == null) {
            return;
        }
        gridView.smoothScrollToPosition(0);
        if (reload) {
            loadChallenges(true);
        }
    }

    @Override
    public void onRefresh() {
        loadChallenges(true);
    }

    private void loadChallenges(final boolean isRefresh) {
        isLoading = true;
        swipeRefresh.setRefreshing(true);
        if (isRefresh) {
            currentPage = 0;
            totalRows = 0;
        }

        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (isRefresh) {
                        // The old rows are cleared only here, when the reply arrives, so they stay
                        // on screen during a refresh, and a failed refresh leaves them in place.
                        challenges.clear();
                    }
                    // Only error code "0" adds rows and updates totalRows; any other code leaves
                    // the list as it stands after the optional clear.
                    if (!json.isNull("error") && json.getString("error").equals("0")) {
                        totalRows = Integer.parseInt(json.getString("totalRow"));
                        JSONArray items = json.getJSONArray("challenges");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<>();
                            map.put(challengeIdKey, item.getString(challengeIdKey));
                            map.put(hashtagKey, item.getString(hashtagKey));
                            map.put(pictureKey, item.getString(pictureKey));
                            map.put(challengeIdCapsKey, item.getString(challengeIdCapsKey));
                            // A null publicationId is stored as an empty string, so every row
                            // holds a non-null value under each key.
                            map.put(publicationIdKey, item.isNull(publicationIdKey) ? "" : item.getString(publicationIdKey));
                            challenges.add(map);
                        }
                    }
                } catch (JSONException e) {
                }
                // Runs even after a JSONException, so the spinner always stops; rows parsed before
                // the bad item are kept.
                showChallenges();
            }

            @Override
            public void onFailure(String error) {
                showChallenges();
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        };

        new ChallengeApi(getActivity()).getCategoryChallenges(listener, categoryId, String.valueOf(currentPage));
    }

    private void showChallenges() {
        isLoading = false;
        swipeRefresh.setRefreshing(false);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(challenges.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending requests under the category tag, so no reply arrives to update the grid
        // while paused.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.categoryChallengesTag);
        isLoading = false;
        // The flag is reset because a cancelled request never reaches showChallenges; otherwise
        // scrolling could never load again.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = requireActivity().getIntent();
        categoryId = intent.getStringExtra("categoryId");
        CharSequence categoryTitle = intent.getCharSequenceExtra("categoryTitle");
        ((ChallengeCategoriesActivity) requireActivity()).setToolbarTitle(String.valueOf(categoryTitle));

        emptyText = view.findViewById(R.id.categories_empty);
        swipeRefresh = view.findViewById(R.id.categories_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // Three square tiles a row.
        int itemSize = getResources().getDisplayMetrics().widthPixels / 3;
        gridView = view.findViewById(R.id.categories_grid);
        adapter = new ChallengesAdapter(requireActivity(), challenges, itemSize);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for when the last tile shows and more rows exist.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && !isLoading && challenges.size() < totalRows) {
                    // Example: page 0 returned 20 rows and totalRows is 45; when the last tile
                    // shows, 20 < 45, so page 1 is requested.
                    currentPage++;
                    loadChallenges(false);
                }
            }
        });

        // The first page is loaded only after the grid, adapter and refresh layout exist, since
        // loadChallenges uses all of them.
        loadChallenges(true);
    }
}
