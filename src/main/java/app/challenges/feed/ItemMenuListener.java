/*
 * Opens the per-row menu for a challenge: an owner (isChallengeAdmin equal to 1) gets the owner
 * list handled by AdminMenuListener, and anyone else gets the user list handled by
 * UserMenuListener. It holds the adapter, the decoded challenge and the position from getView,
 * which every nested dialog listener reads back through it.
 */
package app.challenges.feed;

import android.app.AlertDialog;
import android.view.View;

import com.prirario.R;
import com.prirario.model.ChallengePublicLegacy;

class ItemMenuListener implements View.OnClickListener {
    final ChallengePublicLegacy item;
    final int index;
    final ChallengeAdapter adapter;
    ItemMenuListener(ChallengeAdapter adapter, ChallengePublicLegacy challengePublicLegacy, int position) {
        this.adapter = adapter;
        this.item = challengePublicLegacy;
        this.index = position;
    }

    @Override
    public void onClick(View v2) {
        if(item.isChallengeAdmin == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setItems(R.array.array_manage_owner_challenge, new AdminMenuListener(this));
            builder.show();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setItems(R.array.array_manage_challenge, new UserMenuListener(this));
            builder.show();
        }
    }
}
