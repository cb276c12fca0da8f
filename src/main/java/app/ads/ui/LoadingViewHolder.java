/*
 * Wraps the feed's last row. FeedAdapter calls setProgressVisible on every bind, and GONE removes
 * the bar's space while nothing is loading.
 */
package app.ads.ui;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prirario.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {
    private ProgressBar progressBar;
    LoadingViewHolder(View itemView) {
        super(itemView);
        this.progressBar = itemView.findViewById(R.id.progressBar);
    }

    void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
