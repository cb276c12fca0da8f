/*
 * Feeds a RecyclerView from a JSONArray of ad and challenge entries, framed by two extra rows: a
 * competitions strip at position 0 and a loading row after the last entry. getItemViewType maps
 * each row to a view type, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * moves the row position down by one to index items, then decodes the entry with Gson into an Ad
 * or a ChallengePublic. addItems, removeItem and setCompetitions change the data and notify the
 * list. setLoading only stores a flag that the loading row reads when it is next bound.
 */
package app.ads.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.competition.CompetitionAdapter;
import app.competition.CompetitionsViewHolder;

import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.Ad;
import com.prirario.model.ChallengePublic;
import com.prirario.model.Competition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Entry i here is shown at row i + 1.
     */
    private JSONArray items = new JSONArray();
    private boolean loading = false;

    private ChallengeListener listener;
    private CompetitionAdapter.ChallengeMenuListener competitionListener;
    /**
     * Starts empty, so the header strip is bound hidden until setCompetitions runs.
     */
    private Competition[] competitions = new Competition[0];

    public FeedAdapter(
            ChallengeListener listener,
            Context context,
            CompetitionAdapter.ChallengeMenuListener competitionListener
    ) {
        this.listener = listener;
        this.competitionListener = competitionListener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Example: 5 items give 7 rows, with the header at 0, items at 1 to 5 and the loading row
        // at 6.
        return this.items.length() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 3 is the competitions header, 2 a challenge, 1 an ad, 0 the loading row.
        if (position == 0) {
            return 3;
        }
        if (position == (this.items.length() + 1)) {
            return 0;
        }
        position -= 1;
        try {
            final JSONObject item = this.items.getJSONObject(position);

            // isChallenge true gives type 2. A false value, or a missing or unreadable field whose
            // JSONException is swallowed, falls through to type 1, an ad.
            boolean isChallenge = item.getBoolean("isChallenge");
            if (isChallenge) {
                return 2;
            }
        } catch (JSONException e) {
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CompetitionsViewHolder) {
            // A new inner adapter is built on each bind of the header, so it always shows the
            // current competitions array.
            final CompetitionAdapter adapter = new CompetitionAdapter(this.competitionListener, this.context);
            adapter.setCompetitions(this.competitions);
            final CompetitionsViewHolder mHolder = (CompetitionsViewHolder) holder;
            mHolder.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            mHolder.recyclerView.setAdapter(adapter);
            mHolder.recyclerView.setVisibility(this.competitions.length > 0 ? View.VISIBLE : View.GONE);
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).setProgressVisible(this.loading);
        } else {
            final Gson gson = new Gson();
            // Same one-row shift as in getItemViewType. Holders receive this shifted index and
            // pass it back through onMenuClick.
            position -= 1;
            try {
                final JSONObject item = this.items.getJSONObject(position);

                switch (holder.getItemViewType()) {
                    case 1:
                        // An ad is decoded from the whole entry, while a challenge below is
                        // decoded from the text of its challenge field.
                        final Ad ad = gson.fromJson(item.toString(), Ad.class);
                        ((AdViewHolder) holder).bind(ad, position, this.context);
                        break;
                    case 2:
                        // Challenge
                        final ChallengePublic cp = gson.fromJson(item.getString("challenge"), ChallengePublic.class);
                        ((ChallengeViewHolder) holder).bind(cp, position, this.context);
                        break;
                }
            } catch (JSONException e) {
                // Any JSON read failure while binding surfaces as an unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.competition_ad_section, parent, false);
            return new CompetitionsViewHolder(v, this.context);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.challenge_card, parent, false);
            return new ChallengeViewHolder(v, this.listener);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.challenge_card, parent, false);
            // Ads use the same challenge_card layout as challenges and differ only in the holder
            // class.
            return new AdViewHolder(v, this.listener);
        } else if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }

        return null;
    }

    public void setCompetitions(Competition[] competitions) {
        this.competitions = competitions;
        // Only the header row is rebound.
        this.notifyItemChanged(0);
    }

    public void addItems(JSONArray more, boolean clear) {
        // With clear set, the given array replaces items and is kept by reference. Otherwise its
        // objects are appended one by one.
        if (clear) {
            this.items = more;
        } else {
            for (int i = 0; i < more.length(); i++) {
                try {
                    // An element that is not a JSON object makes getJSONObject throw, and the
                    // exception is rethrown unchecked.
                    this.items.put(more.getJSONObject(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Rebinds every row, header and loading row included.
        this.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // position indexes items, matching what onMenuClick receives. The row on screen is at
        // position + 1 because of the header, so that row is the one notified.
        this.items.remove(position);
        this.notifyItemRemoved(position + 1);
    }

    public void setLoading(boolean loading) {
        // Sends no notification. The new state shows once the loading row is next bound, for
        // example after addItems.
        this.loading = loading;
    }

    /**
     * ChallengeViewHolder calls every method but onAdClick. The position given to onMenuClick
     * indexes items.
     */
    public interface ChallengeListener {
        void onChallengeClick(ChallengePublic challengePublic);
        void onChallengeButtonClick(ChallengePublic challengePublic);
        void onUsernameClick(String username);
        void onAdClick(Ad ad, int position);
        void onMenuClick(ChallengePublic challengePublic, int position);
    }
}
