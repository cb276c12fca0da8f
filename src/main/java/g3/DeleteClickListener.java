/*
 * Handles a row's delete button: it keeps the row position, makes that row the adapter's
 * currentItem, and opens an options list whose choice goes to DeleteConfirmListener.
 */
package g3;

import android.app.AlertDialog;
import android.view.View;

import com.prirario.R;

class DeleteClickListener implements View.OnClickListener{
    final ChallengeAdapter adapter;
    final int position;

    DeleteClickListener(ChallengeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }


    @Override
    public void onClick(View arg0) {
        // Needed because later getView calls may have replaced currentItem with another row's map.
        adapter.currentItem = adapter.items.get(position);

        // first options dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setItems(R.array.action_challenge_overview_options, new DeleteConfirmListener(this));
        builder.show();
    }
}
