/*
 * Handles a choice in the owner's menu for a challenge row: item 0 opens the report list, item 1
 * asks to confirm deletion, and other positions do nothing. Each dialog listener it creates gets
 * this object and reaches the row's adapter, challenge and position through item.
 */
package app.challenges.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirario.R;

class AdminMenuListener implements DialogInterface.OnClickListener {
    final ItemMenuListener item;

    AdminMenuListener(ItemMenuListener itemMenuListener) {
        this.item = itemMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (which) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(item.adapter.context);
                builder.setItems(R.array.array_manage_publication_report, new ReportSelectListener(this));
                builder.show();
                break;
            case 1:
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(item.adapter.context);
                deleteBuilder.setMessage(R.string.delete_confirm);
                deleteBuilder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this));
                // Cancel goes to CancelListener, whose body is empty, so only the positive button
                // deletes.
                deleteBuilder.setNegativeButton(R.string.cancel, new CancelListener(this));
                deleteBuilder.show();
                break;
        }
    }
}
