/*
 * Negative button of the unsubscribe confirmation; clicking it leaves the subscription untouched
 * and lets the dialog close.
 */
package app.challenges.feed;

import android.content.DialogInterface;

class NoOpListener implements DialogInterface.OnClickListener {
    final UserMenuListener menu;
    NoOpListener(UserMenuListener userMenuListener) {
        this.menu = userMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        // No-op
    }
}
