/*
 * Shows a Competition array as RecyclerView rows, one per element. setCompetitions swaps in a new
 * array and redraws every row. onBindViewHolder fills the hashtag and the short description, loads
 * the banner through Glide from the URL built by UrlBuilder.buildPictureUrl, and sets a click
 * listener that hands that row's competition to the listener.
 */
package app.competition;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.challenge.UrlBuilder;

import com.bumptech.glide.Glide;
import com.prirario.R;
import com.prirario.model.Competition;

/**
 * Horizontal carousel of competitions at the top of the discover feed: banner, hashtag and short
 * description; a tap hands the competition to the listener.
 */
public class CompetitionAdapter extends RecyclerView.Adapter<CompetitionAdapter.CompetitionViewHolder> {

    public interface ChallengeMenuListener {
        void onCompetitionClicked(Competition competition);
    }

    private final ChallengeMenuListener listener;
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before the first setCompetitions. getItemCount reads its
     * length, so setCompetitions must not be given null.
     */
    private Competition[] competitions = new Competition[0];

    public CompetitionAdapter(ChallengeMenuListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setCompetitions(Competition[] competitions) {
        this.competitions = competitions;
        // Nothing compares the old array with the new one, so every row is rebound, even when few
        // entries changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CompetitionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_item, parent, false);
        return new CompetitionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CompetitionViewHolder holder, int position) {
        // Final so the click listener keeps this position's competition. A recycled row gets a new
        // listener on each bind, so a tap never reaches the competition it showed before.
        final Competition competition = competitions[position];
        holder.hashtag.setText(competition.challenge.hashTag);
        holder.description.setText(competition.shortDescription);
        // centerCrop fills the whole banner view and crops what overflows.
        Glide.with(context).load(UrlBuilder.buildPictureUrl(competition.pathBanner)).centerCrop().into(holder.banner);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCompetitionClicked(competition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return competitions.length;
    }

    /**
     * Finds the three views once per inflated row, so binding does not search the view tree again.
     */
    static class CompetitionViewHolder extends RecyclerView.ViewHolder {
        final ImageView banner;
        final TextView hashtag;
        final TextView description;

        CompetitionViewHolder(View itemView) {
            super(itemView);
            banner = itemView.findViewById(R.id.competition_banner);
            hashtag = itemView.findViewById(R.id.competition_hashtag);
            description = itemView.findViewById(R.id.competition_description);
        }
    }
}
