/*
 * On confirmation, asks the adapter to unsubscribe from the row's challenge by its UID. After a
 * success reply, the adapter removes the entry at the stored position.
 */
package app.challenges.feed;

import app.challenge.ChallengeDialogs;

import android.content.DialogInterface;

class UnsubscribeConfirmListener implements DialogInterface.OnClickListener {
    final UserMenuListener menu;
    UnsubscribeConfirmListener(UserMenuListener userMenuListener) {
        this.menu = userMenuListener;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        ItemMenuListener itemContext = menu.item;
        itemContext.adapter.updateSubscription(
                itemContext.item.challengeUID,
                ChallengeDialogs.Subscription.UNSUBSCRIBE,
                itemContext.index);
    }
}
