/*
 * Handles the choice made in the administrator menu that MenuClickListener opens. The picked index
 * selects one action on the shared adapter, using the publication and row position that listener
 * captured when the row was bound.
 */
package com.prirario.views.challenges.publications;

import android.content.DialogInterface;

/**
 * Listens to Menu Clicks for an administrator.
 */
class AdminMenuListener implements DialogInterface.OnClickListener {

    final MenuClickListener menu;

    AdminMenuListener(MenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cases follow the item order of the admin array, so reordering that array changes
        // which action runs.
        switch (which) {
            case 0:
                this.menu.adapter.listener.onDeleteRequested(this.menu.publication.publicationUID);
                break;
            case 1:
                this.menu.adapter.confirmHideUser(this.menu.publication.usernameFrom, this.menu.position);
                break;
            case 2:
                this.menu.adapter.showReportOptions(this.menu.adapter.challengeId, this.menu.publication.postId);
                break;
            case 3:
                this.menu.adapter.confirmReportPublication(this.menu.adapter.challengeUid, this.menu.publication.publicationUID, this.menu.position);
                break;
            default:
        }
    }
}
