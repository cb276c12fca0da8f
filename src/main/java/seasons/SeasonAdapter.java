/*
 * Backs a list of season rows with a list of Season objects, kept by reference and shown in list
 * order. Each row shows the season number and its start and end dates through resource format
 * strings, plus the winner's @-prefixed username and like count. Rows are inflated from
 * item_season only when no recycled view is offered, and are reused otherwise.
 */
package seasons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirario.R;
import com.prirario.model.Season;

import app.challenge.HashtagUtils;

import java.util.List;

/**
 * Rows of a challenge's past seasons (ChallengeDialogs.showSeasonsDialog): the season, its dates,
 * and its winner with the winner's likes.
 */
public class SeasonAdapter extends BaseAdapter {

    private final Context context;
    private final List<Season> seasons;

    public SeasonAdapter(Context context, List<Season> seasons) {
        this.context = context;
        this.seasons = seasons;
    }

    @Override
    public int getCount() {
        return seasons.size();
    }

    @Override
    public Object getItem(int position) {
        return seasons.get(position);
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
            view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
        }
        Season season = seasons.get(position);

        TextView seasonText = view.findViewById(R.id.season_number);
        TextView datesText = view.findViewById(R.id.season_dates);
        TextView winnerText = view.findViewById(R.id.season_winner);
        TextView likesText = view.findViewById(R.id.season_likes);

        // season_number and season_dates are format strings: the season fills the first one's
        // placeholder, and started_at and ended_at fill the second one's two placeholders in that
        // order.
        seasonText.setText(String.format(context.getString(R.string.season_number), season.season));
        datesText.setText(String.format(context.getString(R.string.season_dates), season.started_at, season.ended_at));
        winnerText.setText(HashtagUtils.addAtPrefix(season.winner_username));
        likesText.setText(season.winner_nb_likes);
        return view;
    }
}
