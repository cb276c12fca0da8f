/*
 * Handles a choice in the non-owner menu for a challenge row: 0 opens the report list, 1 asks to
 * confirm unsubscribing, and other positions do nothing. Each new listener receives this object
 * and reaches the row's data through item.
 */
package app.challenges.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirario.R;

class UserMenuListener implements DialogInterface.OnClickListener {
    final ItemMenuListener item;

    UserMenuListener(ItemMenuListener itemMenuListener) {
        this.item = itemMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (which) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(item.adapter.context);
                builder.setItems(R.array.array_manage_publication_report, new UserReportListener(this));
                builder.show();
                break;
            case 1: {
                AlertDialog.Builder unsubscribeBuilder = new AlertDialog.Builder(item.adapter.context);
                unsubscribeBuilder.setMessage(R.string.ask_unsuscribe);
                unsubscribeBuilder.setPositiveButton(R.string.ok, new UnsubscribeConfirmListener(this));
                // Cancel goes to a listener with an empty body, so only OK sends the unsubscribe
                // request.
                unsubscribeBuilder.setNegativeButton(R.string.cancel, new NoOpListener(this));
                unsubscribeBuilder.show();
                break;
            }
        }
    }
}
