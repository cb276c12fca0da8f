/*
 * Shows a profile dialog for another user and moves it through friendship states that are fetched
 * from the server and sent back to it. showDialog inflates the view, binds every view field and
 * wires the listeners. It then either marks the signed-in user's own profile as current or starts
 * ChallengeLoadTask. Each background task calls UserApi off the main thread and turns the
 * response's "error" code into a state method or a toast. resetState and the show...State methods
 * each call setButtonsState, and the flags confirmNeeded and isFavorite they set decide which
 * arguments the next join or toggle request sends.
 */
package app.challenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationsActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.request.LoginDatabase;
import app.request.UserApi;

/**
 * Profile dialog of one user: their friendship with the signed-in user, with join (add friend),
 * remove (delete friend) and toggle (block or unblock) actions. The view fields are bound only in
 * showDialog, so every state method must run after it.
 */
public class ChallengeDialog {

    /**
     * Root of the dialog layout, inflated anew by each showDialog call; ChallengeLoadTask also
     * looks up the layout through it.
     */
    private View v;
    private AlertDialog dialog;
    private Context context;
    private TextView statusText;
    private ImageButton joinButton;
    private ImageButton removeButton;
    private ImageButton favoriteButton;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView tagText0;
    private TextView tagText1;
    private TextView tagText2;
    private LinearLayout tagsLayout;
    private TextView winsText;

    /**
     * A tap on this layout sends a join request. setButtonsState and showLoading enable or disable
     * it, and that is what allows or blocks the tap.
     */
    private RelativeLayout challengeLayout;
    /**
     * User the dialog shows. It is set first in showDialog and passed to every task.
     */
    private String profileUsername;

    /**
     * Set by showConfirmState and cleared by resetState. When true, a tap on the layout first asks
     * for confirmation and then sends redirect "1" instead of joining at once.
     */
    private boolean confirmNeeded = false;
    private boolean joined = false;
    /**
     * Chooses the toggle action. True sends "0", and success then shows the removed state; false
     * sends "1", and success then resets. resetState sets it to true and showRemovedState sets it
     * to false.
     */
    private boolean isFavorite = true;

    /**
     * Keys read from the ChallengeLoadTask response: up to three best challenges by title, the
     * same three by cid below, and the win count.
     */
    static String bestChallengeKey0 = "bestChallenge0";
    static String bestChallengeKey1 = "bestChallenge1";
    static String bestChallengeKey2 = "bestChallenge2";
    static String nbChallengesWonKey = "nbChallengesWon";

    static String cidBestChallengeKey0 = "cidBestChallenge0";
    static String cidBestChallengeKey1 = "cidBestChallenge1";
    static String cidBestChallengeKey2 = "cidBestChallenge2";

    private String token;
    private String tokenTime;
    private String username;

    /**
     * Replaced on every load and read only there.
     */
    private ConnectionChecker statusChecker;
    /**
     * Each task field gets a new instance before every execute, because an AsyncTask instance can
     * run only once.
     */
    private ChallengeLoadTask loadTask;
    private ChallengeJoinTask joinTask;
    private ChallengeToggleTask toggleTask;
    private ChallengeRemoveTask removeTask;

    /**
     * The background tasks read their credentials afresh rather than from these fields. username
     * is compared with the profile's username in showDialog.
     */
    public ChallengeDialog(Context context) {
        UserSession session;
        this.context = context;
        session = new UserSession(context);
        username = session.getUsername();
        token = session.getToken();
        tokenTime = session.getTokenTime();
    }

    /**
     * Returns the dialog to the default state: tags hidden, flags at their defaults, favorite
     * button showing favorites_off and layout tappable to join. Used for load and join codes with
     * no relationship, and after a successful remove or a toggle sent with action "1".
     */
    public void resetState() {

        // Hides any tags a previous load showed.
        tagsLayout.setVisibility(View.GONE);

        confirmNeeded = false;
        joined = false;
        isFavorite = true;

        statusText.setText(R.string.challenge_status_temporary);
        favoriteButton.setBackgroundResource(R.drawable.favorites_off);

        // Neither joined nor current, so only the favorite button shows and the layout is enabled.
        setButtonsState(false, false);
    }

    /**
     * Same controls as showJoinedState, with remove and favorite visible and the layout disabled;
     * only the status text differs. Used for join code "5".
     */
    public void showPendingState() {
        joined = true;
        statusText.setText(R.string.challenge_status_pending);
        setButtonsState(true, false);
    }

    /**
     * The message follows isFavorite when the dialog is built, and the action reads isFavorite
     * again when yes is tapped.
     */
    public void showToggleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (isFavorite == true) {
            builder.setMessage(R.string.challenge_message_disable_banner);
        } else {
            builder.setMessage(R.string.challenge_message_enable_banner);
        }

        builder.setPositiveButton(R.string.label_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh task on each confirmation, since a used AsyncTask cannot run
                        // again.
                        toggleTask = new ChallengeToggleTask();
                        if (isFavorite == true) {
                            // Action "0" while isFavorite is true. ChallengeToggleTask then shows
                            // the removed state if the server answers "0".
                            toggleTask.execute(profileUsername, "0");
                        } else {
                            toggleTask.execute(profileUsername, "1");
                        }
                    }
                });
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
        // the click.
        builder.setNegativeButton(R.string.label_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    /**
     * Confirms before starting ChallengeRemoveTask. No loading view is shown while that task runs.
     */
    public void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.challenges_remove_dialog);

        builder.setPositiveButton(R.string.label_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeTask = new ChallengeRemoveTask();
                        removeTask.execute(profileUsername);
                    }
                });
        builder.setNegativeButton(R.string.label_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    /**
     * Settles the controls after a state change. joinButton and progressBar are always hidden and
     * statusText shown, which undoes showLoading. isCurrent takes precedence over isJoined and
     * hides every action. Joined shows remove and favorite but disables the layout; otherwise only
     * favorite shows and the layout stays tappable to join. For example, showConfirmState calls
     * setButtonsState(false, false), which enables the layout, so the next tap takes the confirm
     * path.
     */
    public void setButtonsState(boolean isJoined, boolean isCurrent) {
        joinButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.VISIBLE);

        if (isCurrent == true) {
            removeButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
            challengeLayout.setEnabled(false);
        } else {
            if (isJoined == true) {
                removeButton.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                challengeLayout.setEnabled(false);
            } else {
                removeButton.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                challengeLayout.setEnabled(true);
            }
        }
    }

    /**
     * Used for load code "0" and join code "3".
     */
    public void showJoinedState() {
        joined = true;
        statusText.setText(R.string.challenge_status_joined);
        setButtonsState(true, false);
    }

    /**
     * Used for load code "5" and for a toggle sent with action "0" that the server answers with
     * "0". Afterwards only the favorite button is left, and it now sends action "1".
     */
    public void showRemovedState() {

        tagsLayout.setVisibility(View.GONE);

        joined = false;
        isFavorite = false;
        statusText.setText(R.string.challenge_status_removed);
        favoriteButton.setBackgroundResource(R.drawable.favorites_on);
        setButtonsState(false, false);
        // Runs after setButtonsState has enabled the layout, so a tap on the removed state cannot
        // start a join.
        challengeLayout.setEnabled(false);
    }

    /**
     * Used for load code "3".
     */
    public void showErrorState() {
        statusText.setText(R.string.label_error);
        setButtonsState(false, false);
        // Must follow setButtonsState, which hides joinButton. The join button, whose path asks
        // for confirmation and sends confirm "1", then shows alongside the tappable layout.
        joinButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used for load code "4" and join codes "0" and "4". confirmNeeded makes the next layout tap
     * go through the confirmation dialog.
     */
    public void showConfirmState() {
        statusText.setText(R.string.challenge_status_confirm);
        confirmNeeded = true;
        setButtonsState(false, false);
    }

    /**
     * Inflates a new view on every call and rebinds every field, so the state methods and tasks
     * act on the latest dialog. The username is stored before any listener or task can read it.
     */
    public void showDialog(String profileUsername, LayoutInflater inflater) {
        this.profileUsername = profileUsername;
        v = inflater.inflate(R.layout.dialog_challenge, null);

        // create() instead of show(), so the view and listeners are in place before the dialog
        // appears at the end of this method.
        dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setView(v);

        tagsLayout = v.findViewById(R.id.challenge_dialog_tags);
        tagText0 = v.findViewById(R.id.challenge_dialog_tag0);
        tagText1 = v.findViewById(R.id.challenge_dialog_tag1);
        tagText2 = v.findViewById(R.id.challenge_dialog_tag2);
        winsText = v.findViewById(R.id.challenge_dialog_wins);

        titleText = v.findViewById(R.id.challenge_dialog_hashtag);
        titleText.setText(HashtagUtils.addAtPrefix(profileUsername));

        progressBar = v.findViewById(R.id.progress);
        statusText = v.findViewById(R.id.challenge_dialog_status);

        joinButton = v.findViewById(R.id.challenge_dialog_join_button);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The task is created on the tap but runs only if yes is chosen; choosing no
                // leaves it unused.
                joinTask = new ChallengeJoinTask();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.challenge_message_join_banner_confirm);
                builder.setPositiveButton(R.string.label_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the progress bar and disables the layout until
                                // onPostExecute of the join task calls a state method.
                                showLoading();
                                // Arguments are friend, redirect and confirm, in the order
                                // ChallengeJoinTask reads them. This path sends confirm "1".
                                joinTask.execute(profileUsername, "0", "1");
                            }
                        });
                builder.setNegativeButton(R.string.label_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                builder.show();
            }
        });

        removeButton = v.findViewById(R.id.challenge_dialog_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveDialog();
            }
        });

        favoriteButton = v.findViewById(R.id.challenge_dialog_favorite_button);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToggleDialog();
            }
        });

        challengeLayout = v.findViewById(R.id.challenge_dialog_layout);
        challengeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task for each tap, as a used AsyncTask cannot run again.
                joinTask = new ChallengeJoinTask();

                // The branch follows confirmNeeded as the last state method left it.
                if (confirmNeeded == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage(R.string.challenge_message_join_banner_confirm);

                    builder.setPositiveButton(R.string.label_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showLoading();
                                    // Redirect "1" with confirm "0" is the request sent from the
                                    // confirm state.
                                    joinTask.execute(profileUsername, "1", "0");
                                }
                            });
                    builder.setNegativeButton(R.string.label_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    builder.show();
                } else {
                    // Without confirmNeeded the join is sent at once, with redirect and confirm
                    // both "0". The layout is disabled first, so a second tap cannot start a
                    // second task.
                    showLoading();
                    joinTask.execute(profileUsername, "0", "0");
                }
            }
        });

        // The current user's own profile needs no loading
        if (profileUsername.equals(username)) {
            // Joined text with every action hidden; no request is made.
            showCurrentState();
        } else {
            // The spinner stays until ChallengeLoadTask posts a state method. Without a connection
            // nothing is posted.
            showLoading();
            loadTask = new ChallengeLoadTask();
            loadTask.execute(profileUsername);
        }

        // Shown last, once the current state or the loading view is in place.
        dialog.show();
    }

    /**
     * Own profile: joined text, with remove, favorite and join all hidden and the layout disabled.
     */
    public void showCurrentState() {
        statusText.setText(R.string.challenge_status_joined);
        joined = true;
        setButtonsState(false, true);
    }

    /**
     * Hides statusText, shows progressBar and disables the layout so no second join starts while a
     * request runs. Each state method undoes this through setButtonsState.
     */
    public void showLoading() {
        statusText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        challengeLayout.setEnabled(false);
    }

    /**
     * Checks the friendship with the shown user and posts the matching state method to the main
     * thread through a Handler, since doInBackground runs on a worker thread. It returns nothing
     * and its onPostExecute is empty, so all UI changes go through the posted Runnables.
     */
    private class ChallengeLoadTask extends AsyncTask<String, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        ;

        @Override
        protected Void doInBackground(String... args) {
            final String friend = args[0];

            // With no connection the method returns without posting anything, so the dialog stays
            // in the loading view.
            statusChecker = new ConnectionChecker(context);
            if (statusChecker.isConnected() == true) {
                // Credentials come from a fresh UserSession, not from the constructor's fields.
                UserSession session = new UserSession(context);
                UserApi userApi = new UserApi();
                JSONObject json = userApi.checkFriend(session.getUsername(), session.getToken(), session.getTokenTime(),
                        friend);

                try {
                    if (json != null) {
                        if (json.getString("error") != null) {
                            challengeLayout = (RelativeLayout) v.findViewById(R.id.challenge_dialog_layout);
                            String res = json.getString("error");

                            // Code "0" means the users are friends. The seven values are read here
                            // on the worker thread and captured as finals for the Runnable.
                            if (res.equals("0")) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                // getString throws JSONException when a key is absent. That ends
                                // in the catch below, and no state is posted.
                                final String challengeBest0 = json.getString(bestChallengeKey0);
                                final String challengeBest1 = json.getString(bestChallengeKey1);
                                final String challengeBest2 = json.getString(bestChallengeKey2);

                                final String challengeCidBest0 = json.getString(cidBestChallengeKey0);
                                final String challengeCidBest1 = json.getString(cidBestChallengeKey1);
                                final String challengeCidBest2 = json.getString(cidBestChallengeKey2);

                                final String nbChallengesWon = json.getString(nbChallengesWonKey);

                                // Runs on the main thread, where the view fields may be changed.
                                handler.post(new Runnable() {
                                    public void run() {
                                        // isNull is true both for an absent key and for a JSON
                                        // null, so the win count shows only when the server sent a
                                        // value.
                                        if (!json.isNull(nbChallengesWonKey)) {
                                            winsText.setVisibility(View.VISIBLE);
                                            Resources res = context.getResources();
                                            // The count string read above fills the placeholder of
                                            // the label_wins_nb format.
                                            winsText.setText(String.format(res.getString(R.string.label_wins_nb), nbChallengesWon));
                                        }

                                        // The three tag branches exclude one another and cover
                                        // only prefixes: key0 alone, key0 and key1, or all three.
                                        // Any other mix, such as key1 without key0, shows no tags.
                                        if ((!json.isNull(bestChallengeKey0)) && (json.isNull(bestChallengeKey1)) && (json.isNull(bestChallengeKey2))) {
                                            tagsLayout.setVisibility(View.VISIBLE);

                                            tagText0.setVisibility(View.VISIBLE);
                                            tagText0.setText(challengeBest0);
                                            // Each tag opens PublicationsActivity with its
                                            // challenge's cid and title. The cast requires context
                                            // to be an Activity.
                                            tagText0.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest0);
                                                    i.putExtra("challenge_hashtag", challengeBest0);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                        }
                                        // Two tags. For example, key0 and key1 set with key2 null
                                        // lands here, and tag0 is centred, unlike in the one-tag
                                        // and three-tag cases.
                                        if ((!json.isNull(bestChallengeKey0)) && (!json.isNull(bestChallengeKey1)) && (json.isNull(bestChallengeKey2))) {
                                            tagsLayout.setVisibility(View.VISIBLE);

                                            tagText0.setVisibility(View.VISIBLE);
                                            tagText0.setText(challengeBest0);
                                            tagText0.setGravity(Gravity.CENTER);
                                            tagText0.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest0);
                                                    i.putExtra("challenge_hashtag", challengeBest0);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                            tagText1.setVisibility(View.VISIBLE);
                                            tagText1.setText(challengeBest1);
                                            tagText1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest1);
                                                    i.putExtra("challenge_hashtag", challengeBest1);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                        }
                                        // Three tags, each opening its own cid.
                                        if ((!json.isNull(bestChallengeKey0)) && (!json.isNull(bestChallengeKey1)) && (!json.isNull(bestChallengeKey2))) {
                                            tagsLayout.setVisibility(View.VISIBLE);

                                            tagText0.setVisibility(View.VISIBLE);
                                            tagText0.setText(challengeBest0);
                                            tagText0.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest0);
                                                    i.putExtra("challenge_hashtag", challengeBest0);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                            tagText1.setVisibility(View.VISIBLE);
                                            tagText1.setText(challengeBest1);
                                            tagText1.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest1);
                                                    i.putExtra("challenge_hashtag", challengeBest1);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                            tagText2.setVisibility(View.VISIBLE);
                                            tagText2.setText(challengeBest2);
                                            tagText2.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent i = new Intent(context, PublicationsActivity.class);
                                                    i.putExtra("challenge_cid", challengeCidBest2);
                                                    i.putExtra("challenge_hashtag", challengeBest2);
                                                    context.startActivity(i);
                                                    ((Activity) context).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                                }
                                            });
                                        }

                                        // Called last, so the joined controls settle after the
                                        // tags are set.
                                        showJoinedState();
                                    }
                                });

                            } else if (res.equals("2")) {
                                // Code "2" means no relationship, so the dialog goes back to the
                                // default state.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        resetState();
                                    }
                                });
                            } else if (res.equals("3")) {
                                // Code "3" shows the error view with the join button.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        showErrorState();
                                    }
                                });
                            } else if (res.equals("4")) {
                                // Code "4" waits for confirmation.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        showConfirmState();
                                    }
                                });
                            } else if (res.equals("5")) {
                                // Code "5" shows the removed state.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        showRemovedState();
                                    }
                                });
                            } else {
                                // Any other code resets.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        resetState();
                                    }
                                });
                            }
                        }
                    } else {
                        // A null response shows only a toast, and the loading view stays.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A JSON failure only prints the trace; no state is posted.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        protected void onCancelled() {

        }
    }

    /**
     * Arguments are friend, redirect and confirm. Credentials come from LoginDatabase. onPostExecute
     * runs on the main thread, so it updates views directly.
     */
    private class ChallengeJoinTask extends AsyncTask<String, String, JSONObject> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        ;

        @Override
        protected JSONObject doInBackground(String... args) {
            // Credentials are read from LoginDatabase on this worker thread, when the request
            // runs.
            LoginDatabase loginDb = new LoginDatabase(context);
            HashMap<String, String> user = new HashMap<String, String>();
            user = loginDb.getUser();

            UserApi userApi = new UserApi();

            String friend = args[0];
            String redirect = args[1];
            String confirm = args[2];

            JSONObject json = userApi.addFriend(user.get("username"), user.get("token"), user.get("token_time"),
                    friend, redirect, confirm);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonValue) {
            try {
                if (jsonValue != null) {
                    if (jsonValue.getString("error") != null) {
                        // "2" resets; "3" shows joined; "0" and "4" ask for confirmation; "5"
                        // shows pending; "6" and "7" reset with the toggle toast; "8" and any
                        // other code reset with a failure toast. Each branch calls a state method,
                        // which replaces the loading view.
                        String res = jsonValue.getString("error");

                        if (res.equals("2")) {
                            resetState();
                            Toast.makeText(context, R.string.challenge_message_join_2, Toast.LENGTH_SHORT).show();
                        } else if (res.equals("3")) {
                            showJoinedState();
                            Toast.makeText(context, R.string.challenge_status_joined, Toast.LENGTH_SHORT).show();
                        } else if ((res.equals("0"))
                                || (res.equals("4"))) {
                            // The confirm state sets confirmNeeded, so the next layout tap sends
                            // redirect "1".
                            showConfirmState();
                            Toast.makeText(context, R.string.challenge_message_join_switch, Toast.LENGTH_SHORT).show();
                        } else if (res.equals("5")) {
                            showPendingState();
                            Toast.makeText(context, R.string.challenge_status_pending, Toast.LENGTH_SHORT).show();
                        } else if (res.equals("6")) {
                            resetState();
                            Toast.makeText(context, R.string.challenge_message_toggle_toast, Toast.LENGTH_SHORT).show();
                        } else if (res.equals("7")) {
                            resetState();
                            Toast.makeText(context, R.string.challenge_message_toggle_toast, Toast.LENGTH_SHORT).show();
                        } else if (res.equals("8")) {
                            resetState();
                            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            resetState();
                            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Undoes showLoading, so the state before the join is back and a tap retries it.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    challengeLayout.setEnabled(true);
                    // The toast is posted to the main looper, so it shows after this callback
                    // returns.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                // A JSON failure leaves the loading view in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the toggle for the friend with the action "0" or "1" chosen in showToggleDialog. On
     * code "0" it moves to the state that action leads to.
     */
    private class ChallengeToggleTask extends AsyncTask<String, String, JSONObject> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        ;

        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the value visible
         * across those two calls.
         */
        String action;

        @Override
        protected JSONObject doInBackground(String... args) {
            // Credentials come from LoginDatabase, as in ChallengeJoinTask.
            LoginDatabase loginDb = new LoginDatabase(context);
            HashMap<String, String> user = new HashMap<String, String>();
            user = loginDb.getUser();

            UserApi userApi = new UserApi();

            String friend = args[0];
            action = args[1];

            JSONObject json = userApi.blockOrUnblockFriend(user.get("username"), user.get("token"), user.get("token_time"),
                    friend, action);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonValue) {
            try {
                if (jsonValue != null) {
                    if (jsonValue.getString("error") != null) {
                        String res = jsonValue.getString("error");

                        // On success, action "0" gives the removed state, which sets isFavorite
                        // false so the next toggle sends "1". Action "1" resets, which sets
                        // isFavorite back to true.
                        if (res.equals("0")) {
                            if (action.equals("0")) {
                                showRemovedState();
                            } else {
                                resetState();
                            }

                            Toast.makeText(context, R.string.challenge_message_toggle_toast, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the friend. Code "0" resets the dialog, and any other code shows only a toast.
     */
    private class ChallengeRemoveTask extends AsyncTask<String, String, JSONObject> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        ;

        @Override
        protected JSONObject doInBackground(String... args) {
            // Unlike the join and toggle tasks, this task takes its credentials from UserSession.
            UserSession session = new UserSession(context);
            UserApi userApi = new UserApi();

            String friend = args[0];

            JSONObject json = userApi.deleteFriend(session.getUsername(),
                    session.getToken(), session.getTokenTime(), friend);

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject jsonValue) {
            try {
                if (jsonValue != null) {
                    if (jsonValue.getString("error") != null) {
                        String res = jsonValue.getString("error");

                        if (res.equals("0")) {
                            // Back to the default state. The remove button hides because
                            // setButtonsState receives isJoined false.
                            resetState();

                            Toast.makeText(context, R.string.challenges_challenge_removed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
