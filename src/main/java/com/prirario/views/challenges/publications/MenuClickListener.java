/*
 * Opens the options menu for one publication row. getView creates one of these per row with the
 * adapter, publication and position, and the dialog listeners read those three fields back when an
 * item is picked.
 */
package com.prirario.views.challenges.publications;

import app.challenge.UserSession;

import android.app.AlertDialog;
import android.view.View;

import com.prirario.R;
import com.prirario.model.PublicationLegacy;

import java.util.Objects;

/**
 * Listens to Menu Clicks.
 */
class MenuClickListener implements View.OnClickListener {

    final PublicationAdapter adapter;
    final PublicationLegacy publication;
    final int position;

    /**
     * Class constructor.
     *
     * @param adapter the parent adapter.
     * @param publication the publication.
     * @param position the position.
     */
    MenuClickListener(PublicationAdapter adapter, PublicationLegacy publication, int position) {
        this.adapter = adapter;
        this.publication = publication;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        UserSession userSession = new UserSession(adapter.context);
        boolean isOwner = Objects.equals(publication.usernameFrom, userSession.getUsername());
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);

        // The checks run in this order, so the admin menu beats the owner view, and the owner view
        // beats the own-or-other split. For example, an admin viewing their own post still gets
        // the admin menu. Each branch pairs an array with a listener whose switch indexes follow
        // that array.
        if (userSession.getUsername().equals("site.admin")){
            builder.setItems(R.array.poster_rules_admin, new AdminMenuListener(this));
        } else if (adapter.isOwnerView) {
            builder.setItems(R.array.poster_rules, new ChallengeMenuListener(this));
        } else if (isOwner) {
            builder.setItems(R.array.poster_rules_db, new OwnPublicationMenuListener(this));
        } else {
            builder.setItems(R.array.poster_rules_not_db, new OtherPublicationMenuListener(this));
        }
        builder.show();
    }
}
