/*
 * Shows one challenge and a paged list of its publications in a ListView. The list header holds
 * the challenge controls and the footer holds a paging spinner. onViewCreated reads the challenge
 * identity from the host activity's intent, binds the views, the menu and the scroll listener, and
 * then posts the first loadChallenge. Pull-to-refresh, toolbar taps, successful rating or
 * subscription calls, and the onResume refresh flag all lead back to loadChallenge, which parses
 * the JSON response and uses its error code to choose which views to show. The fields currentPage,
 * maxPages, isLoading, isFirstLoad and loadMode are shared between the scroll listener and
 * loadChallenge, so paging waits while a load is pending. onPause and onDestroy cancel every
 * tagged request this screen can send.
 */
package com.prirario.views.challenges.publications;

import app.challenge.ChallengeDialog;
import app.challenge.ChallengeDialogs;
import app.challenge.ColorUtils;
import app.challenge.HashtagUtils;
import app.challenge.PublicationPrefs;
import app.challenge.ReportSender;
import app.challenge.UserSession;

import app.request.RequestManager;
import app.request.TooltipBuilder;

import api.ChallengeApi;
import api.ChallengeCommentsApi;
import api.CommentApi;
import api.FriendsApi;
import api.ReportApi;

import selectablefriends.SelectableFriendsFragment;

import com.google.gson.reflect.TypeToken;

import dialogs.PresentDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.model.CompetitionData;
import com.prirario.model.CorporateChallengeData;
import com.prirario.model.PublicationLegacy;
import com.prirario.model.Ranking;
import com.prirario.model.Timeout;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.challenges.competition.CompetitionActivity;
import com.prirario.views.challenges.corporate.CorporateChallengeActivity;
import com.prirario.views.challenges.corporate.CorporateChallengeFeedbackActivity;
import com.prirario.views.friends.listSelectable.SelectableFriendsListActivity;
import com.prirario.views.login.LoginActivity;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the SwipeRefreshLayout refresh listener, through onRefresh, and the
 * PublicationAdapter action listener, through onDeleteRequested; onViewCreated passes it to the
 * adapter. Views, flags and paging counters are fields shared by the lifecycle methods, the click
 * listeners and the loadChallenge response callback.
 */
public class ChallengeDetailFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PublicationAdapter.OnPublicationActionListener {

    // --- JSON response keys ---
    static String challengeIdKey = "challenge_id";
    /**
     * Each key names a field of the publications response that loadChallenge reads. The value
     * under cidKey overwrites challenge.challengeUID in both the full branch and the code "4"
     * branch. After that, subscribe, the ranking dialog, feedback and the next publications
     * request use the uid from the server instead of the one from the intent extra.
     */
    static String cidKey = "c_id";
    static String descriptionKey = "description";
    static String shortDescriptionKey = "shortDescription";
    static String isAdminKey = "is_admin";
    static String hashtagKey = "hashtag";
    static String challengeRatingKey = "challenge_rating";
    static String userRatingKey = "user_rating";
    static String subscriptionsKey = "subscriptions";
    static String timeOutKey = "time_out";
    static String usernameAdminKey = "username_admin";
    static String winnerKey = "winner";
    static String competitionKey = "competition";
    static String corporateKey = "corporate";

    /**
     * The winner fields start as empty strings and change only when a response carries a non-null
     * winner object. Each full response passes them to ChallengeDialogs.hasWinner and bindSunView.
     */
    private String winnerPublication = "";
    /**
     * Holds the admin flag string from the response, and is "0" until the first full response.
     * ChallengeDialogs.isFlagSet on this value chooses the options list in setupOptionsButton and
     * the text template in shareChallenge.
     */
    private String isAdmin = "0";
    /**
     * Assigned on each full response before updateDescriptionToggle compares its length with the
     * full description.
     */
    private String shortDescription;
    /**
     * Assigned from usernameAdminKey on each full response and passed to ChallengeDialog when the
     * hashtag view is tapped.
     */
    private String adminUsername;
    private String winnerUsername = "";
    private String winnerLikes = "";
    /**
     * Both fields start as the createDefault objects built in onViewCreated, so every read finds
     * an object even when a flag is set without its payload being parsed. The code "4" branch is
     * such a case: it sets isCompetition but never parses competitionData.
     */
    private CompetitionData competitionData;
    private CorporateChallengeData corporateData;

    /**
     * The most recent comments array from a response; loadChallenge converts it to a
     * PublicationLegacy list with Gson before passing it to the adapter.
     */
    JSONArray comments;
    /**
     * Created in onViewCreated with this fragment as its action listener. loadChallenge clears it
     * only on full reloads and calls notifyDataSetChanged after every response that parses.
     */
    PublicationAdapter adapter;

    // --- Pagination ---
    private int currentPage = 0;
    /**
     * Comes from the response field "maxNbPage" and stays 0 until the first full response, so
     * hasMorePages is false before then and the scroll listener cannot page.
     */
    private int maxPages = 0;
    private int totalRows = 0;
    private int rowsPerPage = 10;

    /**
     * Read from an optional intent extra and set to an empty string when the extra is absent.
     * Every publications request sends it, for the first page and for later pages.
     */
    String publicationId;
    /**
     * Both views are inflated in onViewCreated and attached to the list. The subscribe button and
     * the challenge card are looked up inside headerView, and the winner tooltip uses headerView
     * as its root.
     */
    View headerView;
    View footerView;
    /**
     * The numeric id from the intent extra. onViewCreated parses it into challenge.cid. It is also
     * the id used for rating, deleting, reporting, the seasons dialog, and the publications
     * request when no uid is known.
     */
    String challengeCid;
    /**
     * Used for the toolbar title, the share text and the camera and friend-picker extras.
     * shareChallenge calls substring(1) on it, so it must hold at least one character there.
     */
    String challengeHashtag;
    ListView listView;
    /**
     * The last parsed publications response; each success callback replaces it before reading any
     * field.
     */
    JSONObject response;
    private ChallengePublic challenge;
    private boolean isLoading = false;
    /**
     * Set to false at the end of the first loadChallenge call. Until then the scroll listener
     * never starts a page load.
     */
    private boolean isFirstLoad = true;
    /**
     * Only the spinner choice in loadChallenge reads this value; paging sets it to 1 for its own
     * load, and loadChallenge sets it back to 0.
     */
    private int loadMode = 0; // 0=initial, 1=pagination
    /**
     * Starts as the intent extra and is replaced by the full description on each full response.
     * The "show more" click and the camera extras read the current value.
     */
    String challengeDescription;
    /**
     * Shows the message inside emptyLayout: the login prompt, "no publications", or the timeout
     * text from onError.
     */
    TextView statusText;
    String participantsText;
    /**
     * The pull-to-refresh container. Several cancel helpers also turn off its spinner, so a
     * dropped request does not leave it spinning.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Sits in the list footer and is shown only for page loads, when loadMode is 1.
     */
    private ProgressBar progressBar;

    // --- Views ---
    Button subscribeButton;
    /**
     * The host activity, used only to register the options-menu provider.
     */
    private MenuHost menuHost;
    /**
     * emptyLayout holds statusText and is shown for the login, empty and connection-error
     * outcomes. contentLayout is made visible only by the code "3" and "4" branches.
     * feedbackLayout appears only for corporate challenges that meet the feedback rule in
     * loadChallenge.
     */
    private RelativeLayout emptyLayout;
    private RelativeLayout feedbackLayout;
    private LinearLayout contentLayout;
    /**
     * Appears only after the user moves the rating bar, and is hidden again when pressed.
     */
    private MaterialButton submitRatingButton;
    private RatingBar ratingBar;
    private MaterialButton commentsButton;
    private MaterialButton friendsButton;
    ImageButton cameraButton;
    private ImageButton optionsButton;
    Intent cameraIntent;
    private TextView hashtagView;
    private TextView descriptionView;
    private TextView participantsView;
    private TextView ratingView;
    private TextView rankView;
    private TextView likesView;
    private TextView descriptionToggleView;
    private ImageView challengeImage;
    /**
     * Both items are assigned in onCreateMenu. loadChallenge and hideAllViews call them without a
     * null check, so the options menu must exist before a response is handled.
     */
    private MenuItem shareMenuItem;
    private MenuItem rulesMenuItem;
    private MaterialCardView challengeCard;
    private TextView noCommentsText;
    /**
     * Each handle stays null until its tutorial tooltip is shown, which is why hideAllViews and
     * the camera click check it first.
     */
    private TooltipBuilder.TooltipController winnerTutorialHandle;
    private TooltipBuilder.TooltipController createTutorialHandle;

    // --- Flags ---
    private boolean isCompetition = false;
    /**
     * The competition and corporate flags come from the response. They decide what the subscribe
     * button opens, whether the rules item appears, and which header controls are shown.
     */
    private boolean isCorporate = false;
    /**
     * true until a response says otherwise. When it is false, the camera button shows the
     * publication dialog instead of opening the camera.
     */
    private boolean canPublish = true;

    /**
     * The intent extra name under which the launching activity passes the challenge uid;
     * readArguments reads the uid under this name.
     */
    public static String challengeUidKey = "challengeIDKey";

    /**
     * Passing the layout id lets Fragment inflate fragment_publications itself, so onViewCreated
     * receives the inflated root view.
     */
    public ChallengeDetailFragment() {
        super(R.layout.fragment_publications);
    }

    // ----------------------------------------------------------------
    // Cancel helpers
    // ----------------------------------------------------------------

    private void cancelChangeStatusRequests() {
        // Each cancel helper removes the queued and running requests that carry one API tag from
        // the shared RequestManager queue. cancelPendingRequests runs all of them together.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeCommentsApi.changeStatusTag);
    }

    private void cancelDeleteChallengeRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.deleteChallengeTag);
        // Besides cancelling, this helper and several others turn off the pull-to-refresh spinner.
        swipeRefresh.setRefreshing(false);
    }

    private void cancelRankingRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.corporateChallengeRankingTag);
    }

    private void cancelPublicationsRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeCommentsApi.publicationsTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelSeasonsRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.seasonsChallengeTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelInviteFriendsRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(FriendsApi.inviteFriendsTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelLikeCommentRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeCommentsApi.likeCommentTag);
    }

    private void cancelDeleteCommentRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(CommentApi.deleteTag);
    }

    private void cancelSubscribeRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribeChallengeTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelReportRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ReportApi.reportTag);
    }

    private void cancelRateRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.rateChallengeTag);
        swipeRefresh.setRefreshing(false);
    }

    private void launchFriendSelection() {
        // Opens the friend picker with this challenge's hashtag. Passing 0, 0 to
        // overridePendingTransition turns off the window transition animation.
        Intent friendIntent = new Intent(getActivity(), SelectableFriendsListActivity.class);
        friendIntent.putExtra(SelectableFriendsFragment.challengeHashtagKey, this.challengeHashtag);
        startActivity(friendIntent);
        requireActivity().overridePendingTransition(0, 0);
    }

    // ----------------------------------------------------------------
    // Challenge extras read from the host activity's intent
    // ----------------------------------------------------------------

    private void readArguments() {
        // Reads the challenge identity from the host activity's intent, not from fragment
        // arguments. challenge must already exist because its uid is written here. onViewCreated
        // then parses challengeCid, which throws NumberFormatException if the extra is missing or
        // not numeric.
        Intent intent = requireActivity().getIntent();
        challenge.challengeUID     = intent.getStringExtra(challengeUidKey);
        challengeHashtag           = intent.getStringExtra("challenge_hashtag");
        challengeCid               = intent.getStringExtra("challenge_cid");
        challengeDescription       = intent.getStringExtra("challenge_description");
        // Falls back to an empty string when the extra is absent, so the publications request
        // always receives a non-null publication id.
        publicationId              = "";
        if (intent.getStringExtra("publicationId") != null) {
            publicationId = intent.getStringExtra("publicationId");
        }
    }

    // ----------------------------------------------------------------
    // "Show more" link that expands the challenge description text
    // ----------------------------------------------------------------

    private void updateDescriptionToggle() {
        // The link appears only when the full text is longer: for example, a 120-character short
        // text and a 400-character description show it, while equal lengths leave it as it was.
        // Both strings must be non-null here; loadChallenge assigns both just before calling this
        // method.
        if (challengeDescription.length() > shortDescription.length()) {
            descriptionToggleView.setVisibility(View.VISIBLE);
            // Expanding swaps in the full text, allows up to 20 lines and hides the link. Nothing
            // collapses it again; the next full response only sets the short text back.
            descriptionToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionView.setText(challengeDescription);
                    descriptionView.setMaxLines(20);
                    descriptionToggleView.setVisibility(View.GONE);
                }
            });
        }
    }

    // ----------------------------------------------------------------
    // Progress bar visibility
    // ----------------------------------------------------------------

    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ----------------------------------------------------------------
    // Options button — report / delete / unsubscribe dialogs
    // ----------------------------------------------------------------

    private void setupOptionsButton() {
        // The click builds a list dialog each time, so it reflects the admin flag from the latest
        // response.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The admin list maps item 0 to the report choices and item 1 to deleting the
                // challenge. The other list maps item 0 to the report choices and item 1 to
                // unsubscribing.
                if (ChallengeDialogs.isFlagSet(isAdmin)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.challenge_admin_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                AlertDialog.Builder reportBuilder = new AlertDialog.Builder(getActivity());
                                reportBuilder.setItems(R.array.challenge_nochallenger_options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Report choice 0 sends an abuse report and choice 1 a bug
                                        // report, both about challengeCid. Any other index sends
                                        // nothing.
                                        ReportSender reportSender = new ReportSender(getActivity());
                                        String entityId = challengeCid;
                                        if (which == 0) {
                                            reportSender.reportAbuse("1", entityId);
                                        } else if (which == 1) {
                                            reportSender.reportBug("1", entityId);
                                        }
                                    }
                                });
                                reportBuilder.show();
                            } else if (which == 1) {
                                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
                                deleteBuilder.setMessage(R.string.dialog_challenge_delete);
                                // Deletion starts only from the positive button. The negative
                                // button's empty listener just lets the dialog close.
                                deleteBuilder.setPositiveButton(R.string.dialog_ok_delete2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteChallenge();
                                    }
                                });
                                deleteBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                deleteBuilder.show();
                            }
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.challenge_nochallenger, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                AlertDialog.Builder reportBuilder = new AlertDialog.Builder(getActivity());
                                reportBuilder.setItems(R.array.challenge_nochallenger_options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ReportSender reportSender = new ReportSender(getActivity());
                                        String entityId = challengeCid;
                                        if (which == 0) {
                                            reportSender.reportAbuse("1", entityId);
                                        } else if (which == 1) {
                                            reportSender.reportBug("1", entityId);
                                        }
                                    }
                                });
                                reportBuilder.show();
                            } else if (which == 1) {
                                AlertDialog.Builder unsubBuilder = new AlertDialog.Builder(getActivity());
                                unsubBuilder.setMessage(R.string.dialog_challenge_unsubscribe);
                                unsubBuilder.setPositiveButton(R.string.dialog_ok_delete2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unsubscribing goes through updateSubscription, which
                                        // reloads this screen on success and marks the challenge
                                        // list for refresh.
                                        updateSubscription(ChallengeDialogs.Subscription.UNSUBSCRIBE);
                                    }
                                });
                                unsubBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                unsubBuilder.show();
                            }
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    // ----------------------------------------------------------------
    // Ranking helpers
    // ----------------------------------------------------------------

    private String formatRank(int rank) {
        // A rank of 0 is shown as "-"; any other value is shown as a number, so 3 becomes "3".
        return (rank == 0) ? "-" : String.valueOf(rank);
    }

    private void showRanking(Ranking rankingResult) {
        // Fills the corporate rank and like count from the userRanking object that loadChallenge
        // parses.
        rankView.setText(formatRank(rankingResult.position));
        likesView.setText(String.valueOf(rankingResult.nbLikes));
    }

    private boolean hasMorePages() {
        // Pages are numbered from 0. With maxPages 3, pages 0 and 1 allow another load and page 2
        // does not. With maxPages 0, as before any response, 0 < -1 is false.
        return currentPage < maxPages - 1;
    }

    // ----------------------------------------------------------------
    // Hide all detail views
    // ----------------------------------------------------------------

    private void hideAllViews() {
        // Used by the login and empty-result branches before they show their own views, so details
        // from an earlier full response do not stay on screen. headerView and subscribeButton are
        // left untouched.
        optionsButton.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);
        if (createTutorialHandle != null) createTutorialHandle.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        participantsView.setVisibility(View.GONE);
        hashtagView.setVisibility(View.GONE);
        ratingView.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        challengeImage.setVisibility(View.GONE);
        if (winnerTutorialHandle != null) winnerTutorialHandle.setVisibility(View.GONE);
        commentsButton.setVisibility(View.GONE);
        friendsButton.setVisibility(View.GONE);
        shareMenuItem.setVisible(false);
        rulesMenuItem.setVisible(false);
        descriptionToggleView.setVisibility(View.GONE);
        challengeCard.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        setFeedbackLayoutVisible(false);
    }

    // ----------------------------------------------------------------
    // Bind the detail views and their click listeners
    // ----------------------------------------------------------------

    private void bindViews(View rootView) {
        // Looks up views in both rootView and headerView, so onViewCreated must inflate the header
        // before calling this. commentsButton opens the share chooser and friendsButton opens the
        // friend picker.
        submitRatingButton = rootView.findViewById(R.id.button_rating);
        commentsButton = rootView.findViewById(R.id.button_show_comments);
        friendsButton = rootView.findViewById(R.id.button_show_friends);
        feedbackLayout = rootView.findViewById(R.id.layout_desc_empty);
        hashtagView = rootView.findViewById(R.id.text_desc_hashtag);
        // Tapping the hashtag view opens ChallengeDialog for the admin username from the latest
        // full response.
        hashtagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeDialog challengeDialog = new ChallengeDialog(getContext());
                challengeDialog.showDialog(adminUsername, getLayoutInflater());
            }
        });
        rankView = rootView.findViewById(R.id.text_challenge_rank);
        likesView = rootView.findViewById(R.id.text_likes);
        commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareChallenge();
            }
        });
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchFriendSelection();
            }
        });
        ratingBar = rootView.findViewById(R.id.ratingBar);
        // Only changes made by the user reveal the submit button. The setRating call in
        // loadChallenge passes fromUser as false and leaves the button hidden.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    submitRatingButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // The button is hidden before the request is sent, so it cannot be tapped again until the
        // user changes the rating. Float.toString turns a 3.5-star rating into "3.5".
        submitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRatingButton.setVisibility(View.GONE);
                rateChallenge(Float.toString(ratingBar.getRating()));
            }
        });
        subscribeButton = headerView.findViewById(R.id.button_subscribe);
        // Competition and corporate challenges open their own activities. Otherwise a subscribe
        // request is sent, and the button stays disabled until a code "3" or "4" response enables
        // it again.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCompetition) {
                    openCompetition(challenge);
                } else if (isCorporate) {
                    openCorporateChallenge();
                } else {
                    updateSubscription(ChallengeDialogs.Subscription.SUBSCRIBE);
                    subscribeButton.setEnabled(false);
                }
            }
        });
        challengeCard = headerView.findViewById(R.id.challenge_card);
        // Shows the ranking dialog for the current uid, with time-left text built from newTimeOut.
        // The card is only visible for corporate challenges, and newTimeOut is set on each full
        // response.
        challengeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeDialogs.showRankingDialog(requireActivity(), challenge.challengeUID,
                        ChallengeDialogs.formatTimeLeft(requireActivity(), challenge.newTimeOut));
            }
        });
    }

    // ----------------------------------------------------------------
    // Options menu (past seasons / rules)
    // ----------------------------------------------------------------

    private void setupMenuProvider() {
        // Handles the home arrow, the past-seasons item and the rules item. Returning false for
        // other ids leaves those items to other handlers.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == android.R.id.home) {
                    requireActivity().finish();
                    // Closing uses the slide-out animations instead of the default window
                    // transition.
                    requireActivity().overridePendingTransition(R.anim.slide_from_left_into, R.anim.slide_to_right_out);
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_share_past_seasons) {
                    ChallengeDialogs.showSeasonsDialog(requireActivity(), challengeCid);
                    return true;
                }
                if (menuItem.getItemId() == R.id.action_rules) {
                    // Competition data supplies its rules text and corporate data its rulesUrl,
                    // each with a present image. For other challenges both strings stay empty,
                    // though loadChallenge shows this item only for competitions and for corporate
                    // challenges with a present.
                    String rules = "";
                    String image = "";
                    if (isCompetition) {
                        image = competitionData.present;
                        rules = competitionData.rules;
                    } else if (isCorporate) {
                        image = corporateData.present;
                        rules = corporateData.rulesUrl;
                    }
                    PresentDialog.show(getLayoutInflater(), requireActivity(), image, rules);
                    return true;
                }
                return false;
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                MenuProvider.super.onPrepareMenu(menu);
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Keeps references to the two items whose visibility loadChallenge and
                // hideAllViews change.
                menuInflater.inflate(R.menu.challenge_details_menu, menu);
                shareMenuItem = menu.findItem(R.id.action_share_past_seasons);
                rulesMenuItem = menu.findItem(R.id.action_rules);
            }

            @Override
            public void onMenuClosed(Menu menu) {
                MenuProvider.super.onMenuClosed(menu);
            }
        };
        // Tying the provider to the view lifecycle removes it when the fragment's view is
        // destroyed, so a recreated view does not add a second copy of the menu.
        menuHost.addMenuProvider(menuProvider, getViewLifecycleOwner());
    }

    // ----------------------------------------------------------------
    // resetPaging / setupFeedbackLayoutClick / finishLoading
    // ----------------------------------------------------------------

    private void resetPaging() {
        // Setting maxPages back to 0 also makes hasMorePages false until the next response
        // supplies a page count.
        currentPage = 0;
        totalRows = 0;
        maxPages = 0;
    }

    private void setupFeedbackLayoutClick() {
        // The feedback banner opens the corporate feedback screen for the current uid.
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
    }

    private void finishLoading() {
        // Runs at every end of a load: on success, on a JSON failure, on a network error and in
        // onPause. Clearing isLoading lets the scroll listener and onResume start a new load.
        isLoading = false;
        swipeRefresh.setRefreshing(false);
        setProgressVisible(false);
    }

    // ----------------------------------------------------------------
    // Open activities
    // ----------------------------------------------------------------

    private void openCompetition(ChallengePublic cp) {
        // Passes the cid, uid, hashtag and description stored on challenge; the uid is the one
        // from the latest response, if one has arrived.
        Intent intentCompetition = new Intent(getActivity(), CompetitionActivity.class);
        intentCompetition.putExtra(CompetitionActivity.challengeIdKey, cp.cid);
        intentCompetition.putExtra(CompetitionActivity.challengeUidKey, cp.challengeUID);
        intentCompetition.putExtra(CompetitionActivity.challengeHashtagKey, cp.hashtag);
        intentCompetition.putExtra(CompetitionActivity.challengeDescriptionKey, cp.description);
        startActivity(intentCompetition);
        requireActivity().overridePendingTransition(0, 0);
    }

    private void openCorporateChallenge() {
        // Starts the corporate challenge screen without extras.
        startActivity(new Intent(getActivity(), CorporateChallengeActivity.class));
        requireActivity().overridePendingTransition(0, 0);
    }

    private void openFeedback() {
        // Passes the current uid under the literal extra name "challengeUID".
        Intent intentFeedback = new Intent(getActivity(), CorporateChallengeFeedbackActivity.class);
        intentFeedback.putExtra("challengeUID", challenge.challengeUID);
        startActivity(intentFeedback);
        requireActivity().overridePendingTransition(0, 0);
    }

    // ----------------------------------------------------------------
    // Cancel all pending API requests at once
    // ----------------------------------------------------------------

    private void cancelPendingRequests() {
        // Runs every cancel helper. Several of them also stop the pull-to-refresh spinner.
        cancelPublicationsRequests();
        cancelRateRequests();
        cancelDeleteChallengeRequests();
        cancelSubscribeRequests();
        cancelInviteFriendsRequests();
        cancelSeasonsRequests();
        cancelDeleteCommentRequests();
        cancelRankingRequests();
        cancelChangeStatusRequests();
        cancelLikeCommentRequests();
        cancelReportRequests();
    }

    private void notifyAdapterChanged() {
        // Called once after each parsed response, whichever branch handled it.
        adapter.notifyDataSetChanged();
    }

    // ----------------------------------------------------------------
    // Share challenge
    // ----------------------------------------------------------------

    private void shareChallenge() {
        // Builds a plain-text ACTION_SEND intent and shows it through a chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The same isFlagSet check as the options menu selects the share text template.
        String shareTemplate = getString(ChallengeDialogs.isFlagSet(isAdmin)
                ? R.string.launch_challenge_other_text
                : R.string.launch_challenge_template);
        // The template receives the hashtag and a link built from the hashtag without its first
        // character, so "#run" becomes "run" in the link. An empty hashtag would make substring(1)
        // throw.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(shareTemplate, challengeHashtag,
                        "https://www.challenges.example/share/?hashtag=" + challengeHashtag.substring(1)));
        sendIntent.setType("text/plain");
        // The chooser title is the launch_challenge string formatted with the hashtag.
        startActivity(Intent.createChooser(sendIntent,
                String.format(getString(R.string.launch_challenge), challengeHashtag)));
    }

    private void setFeedbackLayoutVisible(boolean visible) {
        feedbackLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ----------------------------------------------------------------
    // Apply corporate challenge colors to status bar + toolbar
    // ----------------------------------------------------------------

    private void applyChallengeColors(String primaryColorHex, String textColorHex) {
        // Falls back to the app's colorPrimary when the server color fails
        // ColorUtils.isValidColor, so Color.parseColor only receives strings that passed that
        // check.
        int rootColor;
        if (ColorUtils.isValidColor(primaryColorHex)) {
            rootColor = Color.parseColor(primaryColorHex);
        } else {
            rootColor = getResources().getColor(R.color.colorPrimary);
        }

        // The status bar gets a darker shade at 75% of each channel, and the toolbar gets the base
        // color. The cast requires the host activity to be a PublicationsActivity.
        int shadeColor = darkenColor(rootColor, 0.75f);
        requireActivity().getWindow().setStatusBarColor(shadeColor);
        ((PublicationsActivity) requireActivity()).toolbar.setBackgroundColor(rootColor);

        // The title and navigation icon are tinted only when the text color is valid; otherwise
        // they keep their current colors.
        if (ColorUtils.isValidColor(textColorHex)) {
            int iconColor = Color.parseColor(textColorHex);
            ((PublicationsActivity) requireActivity()).toolbar.setTitleTextColor(iconColor);
            ((PublicationsActivity) requireActivity()).toolbar.setNavigationIconTint(iconColor);
        }
    }

    /**
     * Scales each RGB channel by factor, capped at 255, and returns an opaque color, so alpha is
     * dropped. For example, rgb(200, 100, 40) at 0.75 becomes rgb(150, 75, 30); the cap only
     * matters for factors above 1.
     */
    public int darkenColor(int color, float factor) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.rgb(Math.min((int) (red * factor), 255),
                Math.min((int) (green * factor), 255),
                Math.min((int) (blue * factor), 255));
    }

    // ----------------------------------------------------------------
    // loadChallenge() — main data loading method
    // ----------------------------------------------------------------

    public void loadChallenge(Boolean isLoadingDetails) {
        // isLoading stays true until finishLoading runs in a response callback or in onPause. The
        // scroll listener and onResume both check it to avoid overlapping requests.
        isLoading = true;

        // A page load shows the footer progress bar and hides the pull spinner; any other load
        // does the opposite.
        if (loadMode == 1) {
            swipeRefresh.setRefreshing(false);
            setProgressVisible(true);
        } else {
            swipeRefresh.setRefreshing(true);
            setProgressVisible(false);
        }
        // The mode holds for this load only, so the next full reload shows the pull spinner again.
        loadMode = 0;

        // A full reload starts again from page 0 and scrolls to the top. A page load keeps
        // currentPage, which the scroll listener has already incremented.
        if (isLoadingDetails) {
            resetPaging();
            listView.smoothScrollToPosition(0);
        }

        // INVISIBLE keeps the layout space while the request runs. Each response branch, or
        // onError, decides what to show afterwards.
        emptyLayout.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);

        // The response callback reads and changes the fragment's views and fields directly.
        ChallengeCommentsApi.PublicationsListener listener = new ChallengeCommentsApi.PublicationsListener() {
            @Override
            public void onSuccess(String result) {
                int rowsPerPageInt;
                try {
                    response = new JSONObject(result);
                    // Only full reloads clear the adapter; page loads skip the clear before
                    // setPublications.
                    if (isLoadingDetails) {
                        adapter.clearPublications();
                    }

                    // A response without an error field matches no branch and still reaches
                    // notifyAdapterChanged and finishLoading.
                    if (!response.isNull("error")) {
                        String errorCode = response.getString("error");
                        Gson gson = new Gson();

                        // Codes "0" and "5" take the full path, reading paging counts, flags and
                        // every detail field. A missing field throws JSONException into the catch
                        // below, which only ends the loading state.
                        if (errorCode.equals("0") || errorCode.equals("5")) {
                            // With totalRow "23", rowPerPage "10" and maxNbPage "3", pages 0 to 2
                            // exist, and hasMorePages allows loads until page 2.
                            totalRows = Integer.parseInt(response.getString("totalRow"));
                            rowsPerPageInt = Integer.parseInt(response.getString("rowPerPage"));
                            rowsPerPage = rowsPerPageInt;
                            maxPages = Integer.parseInt(response.getString("maxNbPage"));
                            isCompetition = response.getBoolean("isCompetition");
                            isCorporate = response.getBoolean("isCorporate");
                            canPublish = response.getBoolean("canPublish");

                            shortDescription = response.getString(shortDescriptionKey);
                            String longDescription = response.getString(descriptionKey);
                            challengeDescription = longDescription;
                            response.getString(hashtagKey);
                            String subscriptions = response.getString(subscriptionsKey);
                            String adminFlag = response.getString(isAdminKey);
                            challenge.challengeUID = response.getString(cidKey);
                            isAdmin = adminFlag;
                            String challengeId = response.getString(challengeIdKey);
                            String challengeRating = response.getString(challengeRatingKey);
                            String timeOut = response.getString(timeOutKey);
                            // newTimeOut arrives as a JSON string and is parsed into a Timeout.
                            // The challenge card's ranking dialog and bindSunView use it.
                            challenge.newTimeOut = gson.fromJson(response.getString("newTimeOut"), Timeout.class);
                            String userRating = response.getString(userRatingKey);
                            String usernameAdmin = response.getString(usernameAdminKey);
                            String season = response.getString("currentSeason");
                            adminUsername = usernameAdmin;

                            if (!response.isNull(winnerKey)) {
                                JSONObject winnerObj = response.getJSONObject(winnerKey);
                                winnerUsername = winnerObj.getString("username");
                                winnerLikes = winnerObj.getString("nbLikes");
                                try {
                                    // A winner object without a publication field falls back to an
                                    // empty string instead of failing the whole response.
                                    winnerPublication = winnerObj.getString("publication");
                                } catch (JSONException e) {
                                    winnerPublication = "";
                                }
                                // The winner tooltip is offered only when
                                // ChallengeDialogs.hasWinner accepts the username and like count.
                                if (ChallengeDialogs.hasWinner(winnerUsername, winnerLikes)) {
                                    showWinnerTutorial();
                                }
                                // The past-seasons item appears when currentSeason is above 1, so
                                // "3" shows it and "1" hides it. It is only updated when a winner
                                // object is present.
                                boolean isPastSeason = Integer.parseInt(season) > 1;
                                shareMenuItem.setVisible(isPastSeason);
                            }

                            if (isCompetition) {
                                competitionData = gson.fromJson(
                                        response.getString(competitionKey), CompetitionData.class);
                            }

                            // Corporate responses recolor the toolbar and status bar and fill the
                            // user's rank and like count from userRanking.
                            if (isCorporate) {
                                corporateData = gson.fromJson(
                                        response.getString(corporateKey), CorporateChallengeData.class);
                                applyChallengeColors(corporateData.primaryColor, corporateData.textColor);
                                Ranking userRankingResult = gson.fromJson(
                                        response.getString("userRanking"), Ranking.class);
                                showRanking(userRankingResult);
                            }

                            // The feedback banner needs three things: a corporate challenge, a
                            // timeOut that ChallengeDialogs.isUnlimited accepts, and no earlier
                            // feedback from the user. The && stops before reading corporateData
                            // when the challenge is not corporate.
                            boolean showFeedbackLayout =
                                    isCorporate && ChallengeDialogs.isUnlimited(Integer.parseInt(timeOut))
                                            && !corporateData.hasUserAlreadyGivenFeedback;
                            setFeedbackLayoutVisible(showFeedbackLayout);

                            // Competitions always get the rules item. Corporate challenges get it
                            // only when their present string is non-empty.
                            boolean showRulesItem = isCompetition
                                    || (isCorporate && !Objects.equals(corporateData.present, ""));
                            rulesMenuItem.setVisible(showRulesItem);

                            // Corporate challenges hide the rating controls and the comments and
                            // friends buttons, and show the ranking card instead.
                            headerView.setVisibility(View.VISIBLE);
                            cameraButton.setVisibility(View.VISIBLE);
                            descriptionView.setVisibility(View.VISIBLE);
                            participantsView.setVisibility(View.VISIBLE);
                            ratingBar.setVisibility(isCorporate ? View.GONE : View.VISIBLE);
                            hashtagView.setVisibility(View.VISIBLE);
                            ratingView.setVisibility(isCorporate ? View.GONE : View.VISIBLE);
                            challengeImage.setVisibility(View.VISIBLE);
                            optionsButton.setVisibility(View.VISIBLE);
                            commentsButton.setVisibility(isCorporate ? View.GONE : View.VISIBLE);
                            friendsButton.setVisibility(isCorporate ? View.GONE : View.VISIBLE);
                            challengeCard.setVisibility(isCorporate ? View.VISIBLE : View.GONE);

                            // Called on every full response, so the tooltip is built again until
                            // the user taps it and the seen flag is stored.
                            showCreateTutorial();

                            LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // bindSunView receives the timeOut string, the winner fields and
                            // newTimeOut along with the image view it fills.
                            new ChallengeDialogs(getActivity()).bindSunView(timeOut, challengeImage,
                                    winnerUsername, winnerLikes, winnerPublication, layoutInflater, true,
                                    challenge.newTimeOut);

                            // Shows the admin username after passing it through
                            // HashtagUtils.addAtPrefix.
                            hashtagView.setText(HashtagUtils.addAtPrefix(usernameAdmin));
                            descriptionView.setText(shortDescription);

                            updateDescriptionToggle();

                            // The average is shown as text, such as "4.2 / 5". The user's own
                            // rating is parsed with Float.parseFloat and set on the bar.
                            ratingView.setText(challengeRating + " / 5");
                            float userRatingFloat = Float.parseFloat(userRating);
                            ratingBar.setRating(userRatingFloat);

                            Resources resources = ChallengeDetailFragment.this.getView().getResources();
                            // Only the exact string "1" picks the singular text; "0" and every
                            // other count use the plural text.
                            if (subscriptions.equals("1")) {
                                participantsText = String.format(resources.getString(R.string.challenge_one_participant), subscriptions);
                            } else {
                                participantsText = String.format(resources.getString(R.string.challenge_many_participants), subscriptions);
                            }
                            participantsView.setText(participantsText);

                            // A null or missing comments field shows the "no comments" text and
                            // leaves the adapter as it is.
                            if (!response.isNull("comments")) {
                                noCommentsText.setVisibility(View.GONE);
                                comments = response.getJSONArray("comments");
                                Type listType = new TypeToken<List<PublicationLegacy>>() { }.getType();
                                // The admin flag "1" (the same check as the options menu)
                                // enables the owner's actions in the adapter.
                                adapter.setPublications(gson.fromJson(comments.toString(), listType),
                                        true, Integer.parseInt(challengeId), challenge.challengeUID,
                                        ChallengeDialogs.isFlagSet(adminFlag));
                            } else {
                                // The adapter is left unchanged here; on a full reload it was
                                // already cleared above.
                                noCommentsText.setVisibility(View.VISIBLE);
                            }

                        } else if (errorCode.equals("2")) {
                            // Code "2" hides the details and shows a non-cancelable prompt whose
                            // only button opens the login screen.
                            hideAllViews();
                            statusText.setText(R.string.login_to_see_publications);
                            emptyLayout.setVisibility(View.VISIBLE);
                            AlertDialog.Builder loginBuilder = new AlertDialog.Builder(getActivity());
                            loginBuilder.setCancelable(false);
                            loginBuilder.setMessage(R.string.login_to_see_publications);
                            loginBuilder.setPositiveButton(R.string.button_loginorregister, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                    startActivity(loginIntent);
                                    requireActivity().overridePendingTransition(R.anim.slide_from_right_into, R.anim.stay_at_place);
                                }
                            });
                            loginBuilder.show();

                        } else if (errorCode.equals("3")) {
                            // Code "3" hides the details, shows the empty message and re-enables
                            // the subscribe button.
                            hideAllViews();
                            contentLayout.setVisibility(View.VISIBLE);
                            subscribeButton.setEnabled(true);
                            statusText.setText(R.string.no_publications_exist);
                            emptyLayout.setVisibility(View.VISIBLE);

                        } else if (errorCode.equals("4")) {
                            // Code "4" reads only the id, the competition flag and the uid before
                            // showing the empty state. It then passes false for both adapter
                            // flags, so publications are listed without the options that the full
                            // path enables.
                            String challengeId = response.getString(challengeIdKey);
                            isCompetition = response.getBoolean("isCompetition");
                            challenge.challengeUID = response.getString(cidKey);

                            hideAllViews();
                            contentLayout.setVisibility(View.VISIBLE);
                            subscribeButton.setEnabled(true);
                            statusText.setText(R.string.no_publications_exist);
                            emptyLayout.setVisibility(View.VISIBLE);

                            if (!response.isNull("comments")) {
                                noCommentsText.setVisibility(View.GONE);
                                comments = response.getJSONArray("comments");
                                Type listType = new TypeToken<List<PublicationLegacy>>() { }.getType();
                                adapter.setPublications(gson.fromJson(comments.toString(), listType),
                                        false, Integer.parseInt(challengeId),
                                        challenge.challengeUID, false);
                            } else {
                                noCommentsText.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Runs after any branch, including a response without an error field.
                    notifyAdapterChanged();
                    finishLoading();

                } catch (JSONException e) {
                    // A parse failure only ends loading, and emptyLayout and contentLayout stay
                    // INVISIBLE.
                    finishLoading();
                }
            }

            @Override
            public void onError(String error) {
                // A network error shows the timeout text in the empty layout and a connection
                // toast.
                statusText.setText(R.string.error_message_timeout);
                emptyLayout.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.error_message_connection, Toast.LENGTH_LONG).show();
                finishLoading();
            }
        };

        ChallengeCommentsApi publicationsApi = new ChallengeCommentsApi(getActivity());
        // The uid route is used once a uid is known, either from the intent extra or from an
        // earlier response. A launch with an empty or null uid falls back to the numeric cid.
        String challengeUID = challenge.challengeUID;
        if (challengeUID != null && !Objects.equals(challengeUID, "")) {
            publicationsApi.getPublicationsByUid(listener, challenge.challengeUID,
                    String.valueOf(currentPage), publicationId, UserSession.currentLanguage());
        } else {
            publicationsApi.getPublicationsByCid(listener, challengeCid,
                    String.valueOf(currentPage), publicationId, UserSession.currentLanguage());
        }
        // Set right after the first request is sent, so paging can start once that response
        // arrives.
        isFirstLoad = false;
    }

    // ----------------------------------------------------------------
    // updateSubscription()
    // ----------------------------------------------------------------

    public void updateSubscription(ChallengeDialogs.Subscription subscription) {
        // On code "0" the toast names the action, and the screen reloads from page 0. Any other
        // code shows a server error toast.
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String result) {
                JSONObject jSONObject;
                try {
                    jSONObject = new JSONObject(result);
                    if (!jSONObject.isNull("error")) {
                        if (jSONObject.getString("error").equals("0")) {
                            Toast.makeText(getActivity(),
                                    subscription == ChallengeDialogs.Subscription.SUBSCRIBE ? R.string.challenge_launched : R.string.challenge_deleted,
                                    Toast.LENGTH_LONG).show();
                            resetPaging();
                            loadChallenge(true);
                        } else {
                            Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
            }
        };

        // Sends the change for the current uid with an empty fourth argument.
        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        challengeApi.subscribeChallenge(listener, challenge.challengeUID, subscription, "");
        // Marks the challenge list for refresh as soon as the request is sent, whatever its
        // outcome.
        ChallengeDialogs.setNeedsListRefresh(requireActivity(), true);
    }

    // ----------------------------------------------------------------
    // deleteChallenge()
    // ----------------------------------------------------------------

    public void deleteChallenge() {
        // On code "0" the host activity is finished, because the challenge no longer exists to
        // show.
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String result) {
                JSONObject jSONObject;
                try {
                    jSONObject = new JSONObject(result);
                    if (!jSONObject.isNull("error")) {
                        if (jSONObject.getString("error").equals("0")) {
                            Toast.makeText(getActivity(), R.string.challenge_admin_deleted, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
            }
        };

        ChallengeDialogs dialogs = new ChallengeDialogs(getActivity());
        // The deletion is sent by cid through ChallengeDialogs, and the challenge list is marked
        // for refresh right after sending.
        dialogs.deleteChallenge(listener, challengeCid);
        ChallengeDialogs.setNeedsListRefresh(getActivity(), true);
    }

    // ----------------------------------------------------------------
    // rateChallenge()
    // ----------------------------------------------------------------

    public void rateChallenge(String challengeRating) {
        // Code "0" confirms and reloads so the new average appears. Code "3" shows the can't-rate
        // message, and other codes show a server error.
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String result) {
                JSONObject jSONObject;
                try {
                    jSONObject = new JSONObject(result);
                    if (!jSONObject.isNull("error")) {
                        String errorCode = jSONObject.getString("error");
                        if (errorCode.equals("0")) {
                            Toast.makeText(getActivity(), R.string.challenge_rating_ok, Toast.LENGTH_SHORT).show();
                            loadChallenge(true);
                        } else if (errorCode.equals("3")) {
                            Toast.makeText(getActivity(), R.string.challenge_cant_rate, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
            }
        };

        ChallengeApi challengeApi = new ChallengeApi(getActivity());
        // The rating is sent by cid, not by uid.
        challengeApi.rateChallenge(listener, challengeCid, challengeRating);
    }

    // ----------------------------------------------------------------
    // onDeleteRequested() — from PublicationAdapter.OnPublicationActionListener
    // ----------------------------------------------------------------

    @Override
    public void onDeleteRequested(String publicationId) {
        // Handles the adapter's delete action by calling reportPublication with the same
        // publication id.
        reportPublication(publicationId);
    }

    // ----------------------------------------------------------------
    // onRefresh()
    // ----------------------------------------------------------------

    @Override
    public void onRefresh() {
        // A pull always starts a full reload; unlike onResume and the scroll listener, it does not
        // check isLoading.
        loadChallenge(true);
    }

    // ----------------------------------------------------------------
    // openCamera()
    // ----------------------------------------------------------------

    public void openCamera() {
        // Uses the intent that the camera click builds just before calling this method.
        startActivity(cameraIntent);
        getActivity().overridePendingTransition(0, 0);
    }

    // ----------------------------------------------------------------
    // reportPublication()
    // ----------------------------------------------------------------

    public void reportPublication(String publicationId) {
        // Code "0" confirms the report and other codes show a server error. A response that fails
        // to parse shows nothing.
        CommentApi.CommentListener listener = new CommentApi.CommentListener() {
            @Override
            public void onSuccess(String result) {
                JSONObject jSONObject;
                try {
                    jSONObject = new JSONObject(result);
                    if (!jSONObject.isNull("error")) {
                        if (jSONObject.getString("error").equals("0")) {
                            Toast.makeText(getActivity(), R.string.report_ok, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getActivity(), R.string.error_message_server, Toast.LENGTH_LONG).show();
            }
        };

        CommentApi commentApi = new CommentApi(getActivity());
        commentApi.reportPublication(listener, publicationId);
    }

    // ----------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels again when the fragment is destroyed, covering requests sent after the last
        // onPause.
        cancelPendingRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops in-flight requests, so results cannot arrive after the user has
        // moved on. A dropped load ends here, so a later refresh or page can start again.
        cancelPendingRequests();
        finishLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh flag is cleared only when a load actually starts. If a load is pending, the
        // flag stays set for the next onResume.
        if (PublicationPrefs.needsPublicationsRefresh(requireActivity()) && !isLoading) {
            loadChallenge(true);
            PublicationPrefs.setNeedsPublicationsRefresh(requireActivity(), false);
        }
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default objects keep competitionData and corporateData non-null before any response
        // fills them.
        competitionData = CompetitionData.createDefault();
        corporateData = CorporateChallengeData.createDefault();
        // The provider is registered here, where getViewLifecycleOwner is available.
        menuHost = getActivity();
        setupMenuProvider();
        noCommentsText = rootView.findViewById(R.id.text_no_comments_in_challenge);

        // challenge must exist before readArguments, which writes its uid.
        challenge = new ChallengePublic();
        readArguments();
        // Throws NumberFormatException when the cid extra is missing or not numeric.
        challenge.cid = Integer.parseInt(challengeCid);
        challenge.hashtag = challengeHashtag;
        challenge.description = challengeDescription;
        ((PublicationsActivity) requireActivity()).setToolbarTitle(challengeHashtag);
        ((PublicationsActivity) requireActivity()).toolbar.setOnClickListener(new View.OnClickListener() {
            // Tapping the toolbar runs a full reload, the same as a pull.
            @Override
            public void onClick(View v) {
                loadChallenge(true);
            }
        });

        listView = rootView.findViewById(R.id.list_publications);

        // Footer holding the paging progress bar
        footerView = ((LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.list_item_load, null, false);
        // The footer and header are added before setAdapter, which ListView required on older
        // platform versions.
        listView.addFooterView(footerView);
        progressBar = footerView.findViewById(R.id.progress_load);

        // Header holding the subscribe button and the challenge card
        headerView = ((LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_challenge_detail, null, false);
        // The header holds the subscribe button and the challenge card that bindViews looks up.
        listView.addHeaderView(headerView);

        // Must follow the header inflation, because bindViews searches headerView.
        bindViews(rootView);

        // The adapter receives this fragment as its listener for publication actions.
        adapter = new PublicationAdapter(this, getActivity());
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The counts include the header and footer. For example, with one header, ten rows
                // and the footer, 12 items exist, and a window starting at 4 and showing 8 reaches
                // 12, which triggers the next page unless a load is pending or no page remains.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && hasMorePages() && !isFirstLoad) {
                    loadMode = 1;
                    // currentPage is incremented before loading, because loadChallenge sends
                    // currentPage as the page to fetch.
                    currentPage++;
                    loadChallenge(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        contentLayout = rootView.findViewById(R.id.lay_content);
        emptyLayout = rootView.findViewById(R.id.lay_empty);
        statusText = rootView.findViewById(R.id.txt_empty);

        // The pull gesture calls onRefresh on this fragment; the five colors cycle in the spinner.
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_purple,
                android.R.color.holo_red_light);

        // Posting defers the first load until after onViewCreated returns, when the views bound
        // below, such as cameraButton and descriptionView, are assigned for loadChallenge and its
        // callbacks.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                emptyLayout.setVisibility(View.INVISIBLE);
                loadChallenge(true);
            }
        });

        cameraButton = rootView.findViewById(R.id.button_camera);
        // INVISIBLE until a full response makes the button visible; the code "2", "3" and "4"
        // branches set it to GONE.
        cameraButton.setVisibility(View.INVISIBLE);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the camera dismisses the create-publication tooltip if it is showing.
                if (createTutorialHandle != null) {
                    createTutorialHandle.dismiss();
                }
                if (canPublish) {
                    // The extra names match the ones readArguments reads, so CameraActivity
                    // receives the challenge under the same keys.
                    cameraIntent = new Intent(getActivity(), CameraActivity.class);
                    cameraIntent.putExtra("challenge_cid", challengeCid);
                    cameraIntent.putExtra("challenge_hashtag", challengeHashtag);
                    cameraIntent.putExtra("challenge_description", challengeDescription);
                    openCamera();
                } else {
                    // When publishing is not allowed, PublicationPrefs shows its dialog instead of
                    // opening the camera.
                    PublicationPrefs.showPublicationDialog(requireActivity());
                }
            }
        });

        // These views are bound after the posted first load is queued; the post makes sure they
        // are assigned before that load runs.
        descriptionView = rootView.findViewById(R.id.text_description);
        descriptionToggleView = rootView.findViewById(R.id.text_description_show_more);
        participantsView = rootView.findViewById(R.id.text_count_participants);
        ratingView = rootView.findViewById(R.id.text_challenge_rating);
        challengeImage = rootView.findViewById(R.id.text_img_awards);

        optionsButton = rootView.findViewById(R.id.button_options);
        // The options button gets its listener once here; the admin check inside it runs on each
        // tap.
        setupOptionsButton();

        // The feedback banner's click is wired once here; its visibility is decided in
        // loadChallenge.
        setupFeedbackLayoutClick();
    }

    // ----------------------------------------------------------------
    // Tooltip tutorials
    // ----------------------------------------------------------------

    public void showCreateTutorial() {
        // Shows the tooltip above the camera button until the user taps it. Only that tap stores
        // the seen flag, so each full response offers the tooltip again until then.
        final UserSession session = new UserSession(getActivity());
        if (!session.isTutorialSeen(UserSession.TutorialType.CREATE_PUBLICATION_TUTORIAL)) {
            createTutorialHandle = TooltipBuilder.create(getActivity(), getView(), cameraButton)
                    .setAnimation(false, 1000L)
                    .setDismissible(true)
                    .setMargin(20)
                    .setPosition(TooltipBuilder.TooltipPosition.TOP)
                    .setText(R.string.tutorial_create_publication)
                    .setTextColor(Color.BLACK)
                    .setClickListener(new TooltipBuilder.TooltipClickListener() {
                        @Override
                        public void onClick(View view) {
                            session.setTutorialSeen(UserSession.TutorialType.CREATE_PUBLICATION_TUTORIAL);
                        }
                    }).show();
        }
    }

    public void showWinnerTutorial() {
        UserSession session = new UserSession(getActivity());
        // The winner tooltip appears only after the create-publication tutorial has been seen, so
        // the two tutorials are not offered on the same first visit.
        if (!session.isTutorialSeen(UserSession.TutorialType.WHO_WON_CHALLENGE_TUTORIAL)
                && session.isTutorialSeen(UserSession.TutorialType.CREATE_PUBLICATION_TUTORIAL)) {
            // Anchored to the challenge image inside the header, to its left; tapping it stores
            // the seen flag.
            winnerTutorialHandle = TooltipBuilder.create(getActivity(), headerView, challengeImage)
                    .setAnimation(false, 1000L)
                    .setDismissible(true)
                    .setMargin(20)
                    .setPosition(TooltipBuilder.TooltipPosition.LEFT)
                    .setText(R.string.tutorial_who_won_challenge)
                    .setTextColor(Color.BLACK)
                    .setClickListener(new TooltipBuilder.TooltipClickListener() {
                        @Override
                        public void onClick(View view) {
                            session.setTutorialSeen(UserSession.TutorialType.WHO_WON_CHALLENGE_TUTORIAL);
                        }
                    }).show();
        }
    }
}
