/*
 * Receives the choice from the row's options list. Index 0, the first entry of the options array,
 * opens a yes/cancel confirmation dialog, and every other index does nothing. It keeps the
 * DeleteClickListener so that later listeners can reach the adapter and the row position.
 */
package g3;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prirario.R;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
    final DeleteClickListener clickListener;

    DeleteConfirmListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The index follows the order of entries in action_challenge_overview_options.
            case 0: //Delete
                AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.adapter.context);

                builder.setMessage(R.string.confirm_question_delete_challenge)
                        .setPositiveButton(R.string.dialog_btn_yes, new DeleteConfirmPositiveListener(this))
                        .setNegativeButton(R.string.dialog_btn_cancel, new DeleteConfirmNegativeListener(this));
                builder.show();
                break;
        }
    }
}
