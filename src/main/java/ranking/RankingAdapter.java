/*
 * Backs a list of ranking rows with a list of Ranking objects, kept by reference and shown in list
 * order. Each row shows the position, the @-prefixed username and the number of likes. Rows are
 * inflated from item_ranking only when no recycled view is offered, and are then reused.
 */
package ranking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirario.R;
import com.prirario.model.Ranking;

import app.challenge.HashtagUtils;

import java.util.List;

/**
 * Rows of a corporate challenge's ranking (ChallengeDialogs.showRankingDialog): position, user and
 * number of likes.
 */
public class RankingAdapter extends BaseAdapter {

    private final Context context;
    private final List<Ranking> rankings;

    public RankingAdapter(Context context, List<Ranking> rankings) {
        this.context = context;
        this.rankings = rankings;
    }

    @Override
    public int getCount() {
        return rankings.size();
    }

    @Override
    public Object getItem(int position) {
        return rankings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a row only when the ListView offers no recycled view.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_ranking, parent, false);
        }
        Ranking ranking = rankings.get(position);

        TextView positionText = view.findViewById(R.id.ranking_position);
        TextView usernameText = view.findViewById(R.id.ranking_username);
        TextView likesText = view.findViewById(R.id.ranking_likes);

        // The ints go through String.valueOf, because setText given an int would look it up as a
        // resource id.
        positionText.setText(String.valueOf(ranking.position));
        usernameText.setText(HashtagUtils.addAtPrefix(ranking.username));
        likesText.setText(String.valueOf(ranking.nbLikes));
        return view;
    }
}
