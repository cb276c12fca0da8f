package app.competition;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prirario.R;

/**
 * Header row of the discover feed holding the competitions carousel.
 */
public class CompetitionsViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView recyclerView;

    public CompetitionsViewHolder(View itemView, Context context) {
        super(itemView);
        recyclerView = itemView.findViewById(R.id.competitions_list);
    }
}
