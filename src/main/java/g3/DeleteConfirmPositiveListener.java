/*
 * Handles the yes button of the deletion confirmation by sending the selected challenge's cid and
 * row position to the adapter's deleteChallenge.
 */
package g3;

import static g3.ChallengeListFragment.CHALLENGE_CID_KEY;

import android.content.DialogInterface;

class DeleteConfirmPositiveListener implements DialogInterface.OnClickListener{
    final DeleteConfirmListener confirmListener;

    DeleteConfirmPositiveListener(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // currentItem was set by DeleteClickListener when the delete button was pressed.
        String challenge_cid = confirmListener.clickListener.adapter.currentItem.get(CHALLENGE_CID_KEY);
        // The position is the one the row had when it was bound, and deleteChallenge removes that
        // index after a successful reply.
        confirmListener.clickListener.adapter.deleteChallenge(challenge_cid,confirmListener.clickListener.position);
    }
}
