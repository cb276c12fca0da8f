/*
 * Negative button of the delete confirmation; clicking it deletes nothing, and the dialog simply
 * closes.
 */
package app.challenges.feed;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final AdminMenuListener menu;
    CancelListener(AdminMenuListener adminMenuListener) {
        this.menu = adminMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // No-op
    }
}
