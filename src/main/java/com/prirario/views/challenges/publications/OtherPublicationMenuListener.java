/*
 * Handles the menu for a publication written by another user: item 0 asks to hide its author, and
 * item 1 opens the abuse or bug report choices.
 */
package com.prirario.views.challenges.publications;

import android.content.DialogInterface;

/**
 * Listens to Menu Clicks for a Publication of another user.
 */
class OtherPublicationMenuListener implements DialogInterface.OnClickListener {

    final MenuClickListener menu;

    OtherPublicationMenuListener(MenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // On server success, the row at the captured position is removed, rather than one
                // found by id.
                this.menu.adapter.confirmHideUser(this.menu.publication.usernameFrom, this.menu.position);
                break;
            case 1:
                this.menu.adapter.showReportOptions(this.menu.adapter.challengeId, this.menu.publication.postId);
                break;
            default:
        }
    }
}
