/*
 * Runs deletion once the owner confirms, passing the cid and row position stored in
 * ItemMenuListener to the adapter's deleteChallenge.
 */
package app.challenges.feed;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final AdminMenuListener menu;
    DeleteConfirmListener(AdminMenuListener adminMenuListener) {
        this.menu = adminMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        ItemMenuListener ctx = menu.item;
        ctx.adapter.deleteChallenge(ctx.item.cid, ctx.index);
    }
}
