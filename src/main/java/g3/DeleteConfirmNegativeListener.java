/*
 * Handles the cancel button of the deletion confirmation: the dialog closes, and the row and
 * server data stay unchanged.
 */
package g3;

import android.content.DialogInterface;

class DeleteConfirmNegativeListener implements DialogInterface.OnClickListener{
    final DeleteConfirmListener confirmListener;

    DeleteConfirmNegativeListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        /* if 'Cancel' pressed, do nothing*/
    }
}
