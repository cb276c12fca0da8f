/*
 * Handles the one-item menu for the current user's own publication.
 */
package com.prirario.views.challenges.publications;

import android.content.DialogInterface;

/**
 * Listens to Menu Clicks for a Publication of the user.
 */
class OwnPublicationMenuListener implements DialogInterface.OnClickListener {

    final MenuClickListener menu;

    OwnPublicationMenuListener(MenuClickListener menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // Asks for confirmation, then sends the report keyed by challengeUid and
                // publicationUID; a server answer of "0" removes every row with that
                // publicationUID.
                this.menu.adapter.confirmReportPublication(this.menu.adapter.challengeUid,
                        this.menu.publication.publicationUID, this.menu.position);
                break;
            default:
        }
    }
}
