/*
 * Handles the challenge owner's menu: item 0 opens the abuse or bug report choices, and item 1
 * asks to confirm deleting the publication.
 */
package com.prirario.views.challenges.publications;

import android.content.DialogInterface;

/**
 * Listens to Menu Clicks for the challenge owner.
 */
class ChallengeMenuListener implements DialogInterface.OnClickListener {

    final MenuClickListener menu;

    ChallengeMenuListener(MenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                this.menu.adapter.showReportOptions(this.menu.adapter.challengeId, this.menu.publication.postId);
                break;
            case 1:
                // confirmDeletePublication takes text, so the numeric challenge id is converted
                // here; the row is removed by postId only when the server answers "0".
                String challengeIdText = String.valueOf(this.menu.adapter.challengeId);
                this.menu.adapter.confirmDeletePublication(challengeIdText, this.menu.publication.postId, this.menu.position);
                break;
            default:
        }
    }
}
