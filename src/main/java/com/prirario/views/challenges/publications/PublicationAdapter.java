package com.prirario.views.challenges.publications;

import app.challenge.ChallengeDialog;
import app.challenge.ChallengeDialogs;
import app.challenge.HashtagUtils;
import app.challenge.LocationHelper;
import app.challenge.ReportSender;
import app.challenge.UrlBuilder;

import api.ChallengeCommentsApi;
import api.UserApi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.prirario.R;
import com.prirario.model.LocationResponseApi;
import com.prirario.model.PublicationLegacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for a challenge's publications. It also receives location lookups for rows whose
 * date label still needs a place, so it implements LocationHelper.LocationCallback.
 */
public class PublicationAdapter extends BaseAdapter implements LocationHelper.LocationCallback {

    /**
     * Liste des publications.
     */
    private List<PublicationLegacy> publications = new ArrayList<>();

    /**
     * Le context du fragment/activity.
     */
    Context context;

    /**
     * L'inflator du context.
     */
    private LayoutInflater inflater;

    /**
     * L'utilisateur, s'il est membre ou non.
     */
    private boolean canLike;


    /**
     * La clé du challenge.
     */
    int challengeId;
    String challengeUid;

    /**
     * Si l'utilisateur est le créateur du challenge.
     */
    boolean isOwnerView;

    /**
     * Le listener pour avertir le parent de suppression.
     */
    OnPublicationActionListener listener;


    /**
     * The list starts empty. Rows appear only after setPublications, which also supplies the
     * challenge keys and the flags the menus read.
     */
    public PublicationAdapter(OnPublicationActionListener listener, Context context) {
        this.context = context;
        this.listener = listener;
    }


    /**
     * Demande une confirmation de délétion à l'usager.
     *
     * @param NameChallenge le nom du challenge.
     * @param idMedia       l'id de la publication.
     * @param position      la position de la publication.
     */
    final void confirmDeletePublication(final String NameChallenge, final int idMedia, final int position) {
        // Answering "no" or dismissing the dialog does nothing; only "yes" sends the delete
        // request.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.validate_delete_publication);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePublication(NameChallenge, idMedia, position);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * Display report options (abuse or bug).
     *
     * @param NameChallenge the challenge id.
     * @param idMedia       the media clé.
     */
    final void showReportOptions(final int NameChallenge, final int idMedia) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Entry 0 sends an abuse report and entry 1 a bug report, so the order of
        // R.array.report_rules_challenge must match these cases. Any other index does nothing.
        builder.setItems(R.array.report_rules_challenge, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReportSender sender = new ReportSender(context);

                switch (which) {

                    case 0:
                        // The target is sent as "challengeId&postId", e.g. challenge 12 and media
                        // 345 give "12&345".
                        sender.reportAbuse("2", NameChallenge + "&" + idMedia);
                        break;
                    case 1:
                        sender.reportBug("2", NameChallenge + "&" + idMedia);
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * Envoi une requête pour enlever le like au serveur.
     *
     * @param challengeUid    la clé du challenge.
     * @param idMedia         l'id de la publication.
     * @param position        la position de la publication.
     * @param needAnimRequest si la requête est standard.
     */
    private void unlikePublication(String challengeUid, int idMedia, int position, boolean needAnimRequest) {
        // Vibrates on every unlike, including the one that rolls back a like the server refused.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Local state changes before any request, so the heart and count update at once, e.g. 5
        // likes become 4.
        publications.get(position).isUserLikes = "0";
        publications.get(position).nbLikes = publications.get(position).nbLikes - 1;
        notifyDataSetChanged(); // notify the adapter
        // When true, this call is itself a rollback, so no request is sent. Sending one would
        // toggle the server again and could loop.
        if (!needAnimRequest) { // Dans le cas où ce n'est pas une animation.
            sendLikeRequest(challengeUid, idMedia, position, false);
        }
    }


    /**
     * Envoi la requête de suppression de la publication au serveur.
     *
     * @param challengeUid la clé du challenge.
     * @param idMedia      l'id du média.
     * @param position     la position de la publication.
     */
    private void deletePublication(String challengeUid, int idMedia, final int position) {
        // A response without an "error" field, or one that is not valid JSON, changes nothing on
        // screen.
        ChallengeCommentsApi.PublicationsListener listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onError(String e) {
                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.isNull("error")) {
                        String error = json.getString("error");
                        if (error.equals("0")) {
                            Toast.makeText(context, R.string.publication_deleted, Toast.LENGTH_LONG).show();
                            // The row is removed only when the server returns "0". It is found
                            // by its id, since the list may have changed since it was asked.
                            publications.removeIf(item -> item.postId == idMedia);
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        };
        ChallengeCommentsApi r = new ChallengeCommentsApi(context);
        r.deletePublication(listener, challengeUid, idMedia);
        // The refresh flag is set as soon as the request is sent, whatever the response.
        ChallengeDialogs.setNeedsListRefresh(context, true);
    }


    /**
     * Send request to hide the publication's user.
     *
     * @param username name.
     * @param position the media position.
     */
    private void hideUser(final String username, final int position) {
        UserApi.UserListener listener = new UserApi.UserListener() {
            @Override
            public void onError(String e) {

                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);

                    // Same response rule as deletePublication: only "0" removes the row.
                    if (!json.isNull("error")) {

                        String error = json.getString("error");

                        if (error.equals("0")) {

                            Toast.makeText(context, R.string.user_removed, Toast.LENGTH_LONG).show();

                            // Only the row at this position leaves the list, although the request
                            // hides the user.
                            publications.remove(position);

                            notifyDataSetChanged();

                        } else {

                            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();

                        }

                    }


                } catch (JSONException e) {

                    e.printStackTrace();

                }
            }
        };
        UserApi r = new UserApi(context);
        r.hideUser(listener, username);
        ChallengeDialogs.setNeedsListRefresh(context, true);


    }


    /**
     * Demande une confirmation de retrait à l'usager.
     *
     * @param name     le nom d'utilisateur.
     * @param position la position de l'usager.
     */
    final void confirmHideUser(final String name, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.remove_user_desc);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideUser(name, position);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Envoi la requête de like au serveur.
     *
     * @param challengeUid la clé du challenge.
     * @param idMedia      l'id de la publication.
     * @param position     la position de la publication.
     * @param liked        si le like vient d'être ajouté.
     */
    private void sendLikeRequest(final String challengeUid, final int idMedia, final int position, final boolean liked) {
        // On "0" the optimistic state stays. On "3" it is undone and a connection error is shown.
        // Any other code, or a transport error, only shows a toast and leaves the local like as it
        // is.
        ChallengeCommentsApi.PublicationsListener listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onError(String e) {
                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.isNull("error")) {
                        String error = json.getString("error");
                        if (error.equals("0")){

                        } else if (error.equals("3")) {
                            // The undo calls the opposite action with needAnimRequest true, so the
                            // count returns to its prior value without a second request, e.g. 4
                            // back to 5.
                            if (liked){
                                unlikePublication(challengeUid, idMedia, position, true);// Si la requête est échouée, on enlève le like
                            } else{
                                likePublication(challengeUid, idMedia, position, true);// Si la requête est échouée, on remet le like
                            }
                            Toast.makeText(context, R.string.connection_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ChallengeCommentsApi challengeApiHelper = new ChallengeCommentsApi(context);
        // The same call serves like and unlike, since only the challenge key and media id are
        // sent. liked only chooses the undo direction.
        challengeApiHelper.changeStatus(listener, challengeUid, idMedia);
    }


    /**
     * Ajoute le like à la publication.
     *
     * @param challengeUid    la clé du challenge.
     * @param idMedia         l'id de la publication.
     * @param position        la position de la publication.
     * @param needAnimRequest si la requête est standard.
     */
    private void likePublication(String challengeUid, int idMedia, int position, boolean needAnimRequest) {
        // Mirror of unlikePublication, without the vibration.
        publications.get(position).isUserLikes = "1";
        publications.get(position).nbLikes = publications.get(position).nbLikes + 1;
        notifyDataSetChanged(); // notify the adapter
        if (!needAnimRequest) { // Dans le cas où ce n'est pas une animation.
            sendLikeRequest(challengeUid, idMedia, position, true);
        }
    }


    /**
     * Demande une confirmation à l'usager avant d'envoyer le signalement.
     *
     * @param NameChallenge le nom du challenge.
     * @param idMedia       l'id de la publication.
     * @param position      la position de la publication.
     */
    final void confirmReportPublication(final String NameChallenge, final String idMedia, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.validate_delete_publication);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPublication(NameChallenge, idMedia, position);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * Modifie la liste des publications.
     *
     * @param publications liste des publications.
     * @param canLike      si l'utilisateur est membre ou non.
     */
    public void setPublications(List<PublicationLegacy> publications, boolean canLike, int
            challengeId, String challengeUid, boolean isOwnerView) {
        // Appends to the current list instead of replacing it, so call clearPublications first to
        // reload. The other fields are overwritten on every call.
        this.publications.addAll(publications);
        this.canLike = canLike;
        this.challengeId = challengeId;
        this.challengeUid = challengeUid;
        this.isOwnerView = isOwnerView;
        notifyDataSetChanged();

    }

    /**
     * createdAt stays unchanged, so the next bind of that row asks for the location again.
     */
    @Override
    public void onFailure() {

    }

    @Override
    public void onSuccess(LocationResponseApi locationResponse, int postId) {
        // postId is the one given to lookupLocation when the row was bound. The row is found again
        // by it, because the list may have been reloaded or shortened since; a row gone is skipped.
        for (PublicationLegacy item : publications) {
            if (item.postId == postId) {
                String resolvedDate = LocationHelper.formatLocationLabel(context, locationResponse, item.createdAt);
                // An empty createdAt is replaced by the city label alone. Otherwise the location
                // label is built from the existing createdAt.
                item.createdAt = item.createdAt.isEmpty() ? LocationHelper.formatCityLabel(context, locationResponse) : resolvedDate;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.publications.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Kept in a field because the name and avatar click listeners pass it to ChallengeDialog.
        inflater = LayoutInflater.from(context);
        final PublicationLegacy publication = publications.get(position);
        View currentListview = convertView;
        if (currentListview == null) {
            currentListview = inflater.inflate(R.layout.publication_rvitem, parent, false);
        }
        ImageButton options = currentListview.findViewById(R.id.location_menu_view);
        TextView publicationDate = currentListview.findViewById(R.id.location_view);
        TextView username = currentListview.findViewById(R.id.nameuser_view); // On crée un objet textview.
        ImageView profil = currentListview.findViewById(R.id.image_map); // On crée un objet image.
        ImageView media = currentListview.findViewById(R.id.picture_view);


        // A lookup starts only while createdAt does not begin with a localized letter and
        // coordinates exist. Each bind that meets this condition starts its own lookup.
        if (!LocationHelper.startsWithLocalizedLetter(context, publication.createdAt) && publication.coordinates != null) {
            LocationHelper locationHelper = new LocationHelper(context, this);
            locationHelper.lookupLocation(publication.coordinates, publication.postId);
        }
        publicationDate.setText(publication.createdAt); // On leur met le text

        username.setText(HashtagUtils.addAtPrefix(publication.usernameFrom));
        final ImageButton btnLike = currentListview.findViewById(R.id.btnLike); // On crée un objet image.
        final TextView likeCount = currentListview.findViewById(R.id.nbrheart_view); // On crée un objet textview.
        // Affiche le nombre de like
        likeCount.setText(String.valueOf(publication.nbLikes));

        // isUserLikes is the text flag "1" or "0" and must not be null here.
        if (publication.isUserLikes.equals("1")) {
            btnLike.setBackgroundResource(R.drawable.little_heart_full); // On associe les images par défaut.
            likeCount.setTextColor(context.getResources().getColor(R.color.red2));
        } else {
            btnLike.setBackgroundResource(R.drawable.little_heart); // On associe les images par défaut.
            likeCount.setTextColor(context.getResources().getColor(R.color.darkcream));
        }

        // On applique le ratio du média.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) media.getLayoutParams();
        // A ratio of "0" is drawn as a square. Any other value is used as the ConstraintLayout
        // dimension ratio as is, e.g. "4:3".
        if (Objects.equals(publication.mediaRatio, "0")) {
            params.dimensionRatio = "1:1";
        } else {
            params.dimensionRatio = publication.mediaRatio;
        }
        media.setLayoutParams(params);

        // On charge l'image de la publication.
        Glide.with(context).load(UrlBuilder.buildPictureUrl(publication.picture)).into(media);

        // An empty picture name shows the default avatar instead of starting a load.
        if (!Objects.equals(publication.userPictureProfile, "")) {
            Glide.with(context)
                    .load(UrlBuilder.buildPictureUrl(publication.userPictureProfile)).centerCrop()
                    .circleCrop().placeholder(R.drawable.profil50)
                    .into(profil);


        } else {
            // Clearing cancels any load still bound to this recycled view, so it cannot overwrite
            // the default avatar with another user's picture.
            Glide.with(context).clear(profil);
            profil.setImageDrawable(context.getResources().getDrawable(R.drawable.profil50)); // avatar par défaut
        }



        // On affiche l'utilisateur lorsqu'il clique sur son avatar.
        profil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeDialog challengeDialogHelper = new ChallengeDialog(context);
                challengeDialogHelper.showDialog(publication.usernameFrom, inflater);

            }
        });

        // On affiche l'utilisateur lorsqu'il clique sur son nom.
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeDialog challengeDialogHelper = new ChallengeDialog(context);
                challengeDialogHelper.showDialog(publication.usernameFrom, inflater);
            }
        });


        // On gère le clique sur le coeur (like)
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members toggle based on the current flag. Others only get a toast and nothing
                // changes.
                if (canLike) {
                    if (publication.isUserLikes.equals("1")) {
                        // The like request is keyed by challengeId as text, not by challengeUid.
                        unlikePublication(String.valueOf(challengeId), publication.postId, position, false);
                    } else {
                        likePublication(String.valueOf(challengeId), publication.postId, position, false);
                    }
                } else {
                    Toast.makeText(context, R.string.become_member_to_select, Toast.LENGTH_LONG).show();
                }
            }
        });

        // A new listener on every bind captures this row's publication and position, so a recycled
        // view's menu acts on its current item.
        options.setOnClickListener(new MenuClickListener(this, publication, position));
        return currentListview;
    }

    /**
     * Signals a material.
     *
     * @param NameChallenge the name challenge.
     * @param idMedia       l'id media.
     * @param position      the media position.
     */
    public void reportPublication(final String NameChallenge, final String idMedia, final int position) {
        ChallengeCommentsApi.PublicationsListener listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onError(String e) {
                Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.isNull("error")) {
                        String error = json.getString("error");
                        if (error.equals("0")) {
                            Toast.makeText(context, R.string.publication_deleted, Toast.LENGTH_LONG).show();
                            // Found by its id, like in deletePublication.
                            publications.removeIf(item -> idMedia.equals(item.publicationUID));
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, R.string.error_occured, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        ChallengeCommentsApi r = new ChallengeCommentsApi(context);
        r.reportComment(listener, NameChallenge, idMedia);
        // Set right after sending, as with the other requests.
        ChallengeDialogs.setNeedsListRefresh(context, true);
    }

    /**
     * Needed before reloading, because setPublications appends.
     */
    public void clearPublications() {
        this.publications.clear();
        notifyDataSetChanged();
    }

    public interface OnPublicationActionListener {
        /**
         * Receives the publicationUID. The parent performs that delete, not this adapter.
         */
        void onDeleteRequested(String publicationUid);
    }
}
