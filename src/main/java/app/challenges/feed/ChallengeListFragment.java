/*
 * Shows the subscribed challenges as a paged list with pull-to-refresh, and copies counters from
 * the same server answer onto the main activity's tab badges, the launcher badge and the messages
 * menu icon. Every fetch goes through loadChallenges, whose listener branches on the answer's
 * "error" code to fill the list, show the empty state, force a logout or ask for an app update.
 * Paging state (offset, pageSize, loadMode, isLoading, pending and the static totalChallengeCount)
 * is shared by the scroll listener, loadChallenges, refreshAdapter and hideLoading, and the order
 * in which they touch it decides whether a page is requested again. onViewCreated binds views and
 * posts the first load. onPause cancels tagged requests and unregisters the preference listener
 * that onResume registers, and onResume reloads when another screen has flagged the list.
 */
package app.challenges.feed;

import onboarding.OnboardingHelper;

import invite.InviteDialog;

import app.challenge.ChallengeDialogs;
import app.challenge.CountdownDialog;
import app.challenge.PublicationPrefs;
import app.challenge.PublicationType;
import app.challenge.RegIdUpdater;
import app.challenge.UserSession;

import app.request.RequestManager;
import app.request.TooltipBuilder;

import api.ChallengeApi;
import api.ReportApi;

import badge.BadgeCounter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.services.MyFirebaseMessagingService;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.challenges.corporate.CorporateChallengeActivity;
import com.prirario.views.messaging.views.Messaging.MessagingActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InviteDialog.InviteListener {

    /**
     * Read only when the answer's error code is "3".
     */
    private static String alertKey = "alert";

    /**
     * Field names in the list answer; getString and getInt throw JSONException when a field is
     * missing, which sends the answer to the catch block in onSuccess.
     */
    static String challengesUnlimitedKey = "nb_challenges_unlimited";
    static String challengesBestLikedKey = "nb_challenges_best_liked";
    static String unreadMessagesKey = "nbUnreadMessages";
    static String userNotificationCountKey = "compt_notification_user";
    static String friendsRequestsCountKey = "compt_friends_requests";
    static String ttcKey = "ttc";
    static String emailVerifiedKey = "verif_email_user";
    static String corporateFeatureKey = "showCorporateFeature";
    /**
     * Static, so it is shared by every instance of this fragment and outlives the view;
     * hasMorePages compares pageSize against it, and only an answer with code "0" updates it.
     */
    static int totalChallengeCount;

    /**
     * The "challenges" array of the last code-"0" answer, handed to the adapter.
     */
    JSONArray challenges;
    ChallengeAdapter adapter;
    ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    /**
     * Last parsed answer; each onSuccess assigns it before its branches read it.
     */
    JSONObject response;
    RelativeLayout errorLayout;
    TextView errorText;
    Intent cameraIntent;
    ImageButton cameraButton;
    private TooltipBuilder.TooltipController tutorialOverlay;
    private TextView refreshButton;
    private TextView menuButton;
    private LinearLayout notificationsInfo;
    private LinearLayout friendsInfo;
    private RelativeLayout emptyLayout;
    private TextView emptyHint;
    private TextView emptyText;
    private int firstVisiblePosition;

    private UserSession userSession;
    private OnboardingHelper onboardingHelper;
    private SharedPreferences userPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private MenuItem messagesItem;
    private MenuItem corporateItem;

    /**
     * A page counter, not an item index: the scroll listener adds one per appended page, and
     * hideLoading takes one back when that page does not arrive; it is sent only when overwrite is
     * false.
     */
    private int offset = 0;
    /**
     * Starts at ten and grows by ten for each appended page answered with code "0"; resetPaging
     * puts it back to ten.
     */
    private int pageSize = 10;
    // 1 while a next page is being appended, 0 otherwise
    private int loadMode = 0;
    /**
     * True from the start of loadChallenges until hideLoading; while set, neither the scroll
     * listener nor onResume starts another load.
     */
    private Boolean isLoading = false;
    /**
     * Raised in onViewCreated and cleared at the start of the first loadChallenges call, so scroll
     * events that fire before the posted first load runs cannot start an appended page.
     */
    private Boolean pending = false;

    /**
     * Passing the layout to the Fragment constructor makes the framework inflate it, so
     * onViewCreated can look up views without an onCreateView override.
     */
    public ChallengeListFragment() {
        super(R.layout.fragment_challenges);
    }

    /**
     * Each cancel helper drops requests with one tag from the shared RequestManager queue; the
     * list and delete variants also stop the swipe spinner.
     */
    private void cancelDeleteRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.deleteChallengeTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelListRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribedChallengesTag);
        swipeRefresh.setRefreshing(false);
    }

    private void cancelReportRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ReportApi.reportTag);
    }

    private void cancelSubscribeRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribeChallengeTag);
    }

    /**
     * Reacts to a change of any key in the "user" preferences by re-reading the unread flag; it
     * must exist before onResume registers it, which the call in onViewCreated ensures.
     */
    private void createPreferenceListener() {
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                updateMessageIcon();
            }
        };
    }

    /**
     * Does nothing until onPrepareOptionsMenu has stored messagesItem; otherwise chooses the
     * selected or plain mail icon from "hasUnreadMessages", which reads as false when absent.
     */
    private void updateMessageIcon() {
        boolean hasUnread = userPrefs.getBoolean("hasUnreadMessages", false);
        if (messagesItem != null) {
            if (hasUnread) {
                messagesItem.setIcon(R.drawable.ic_mail_selected);
            } else {
                messagesItem.setIcon(R.drawable.ic_mail);
            }
        }
    }

    /**
     * With ten rows per page this is true while the grown pageSize is below the server total; e.g.
     * with a total of 25, 10 < 25 allows a page, 20 < 25 allows another, and 30 stops paging.
     */
    private Boolean hasMorePages() {
        return pageSize < totalChallengeCount;
    }

    /**
     * The menu button switches the main activity to its discover view; the refresh button reloads
     * from the first page without forcing a server refresh.
     */
    private void bindClickListeners() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showChallengesDiscover();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChallenges(true, false);
            }
        });
    }

    /**
     * Called for every overwriting load, so paging restarts from the first page.
     */
    private void resetPaging() {
        offset = 0;
        pageSize = 10;
    }

    /**
     * Clearing isLoading re-enables scroll paging and the reload in onResume. loadMode is still 1
     * here only when an appended page did not come (failure, unreadable answer, cancel): its offset
     * step is undone, so the next scroll asks for that page again.
     */
    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        isLoading = false;
        swipeRefresh.setRefreshing(false);
        if (loadMode == 1) {
            offset -= 1;
            loadMode = 0;
        }
    }

    /**
     * Covers all four request tags this fragment issues; used by onPause and onDestroy.
     */
    private void cancelAllRequests() {
        cancelListRequest();
        cancelSubscribeRequest();
        cancelDeleteRequest();
        cancelReportRequest();
    }

    /**
     * In onSuccess this runs before hideLoading, and clearing loadMode here is what keeps a page
     * that did arrive from having its offset step undone.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
        if (loadMode == 1) {
            loadMode = 0;
        }
    }

    /**
     * A fresh helper displays the dialog, while the field instance, which showOnboardingFlow asks
     * through shouldShow, records it as shown.
     */
    private void showOnboardingDialog() {
        new OnboardingHelper(getActivity()).show(requireActivity().getLayoutInflater());
        onboardingHelper.markShown();
    }

    /**
     * Passes this fragment as the InviteListener, so the dialog can call back onDialogCompleted,
     * which reloads the list.
     */
    private void showInviteDialog() {
        new InviteDialog(getActivity(), this).show(requireActivity().getLayoutInflater());
    }

    /**
     * Marks the welcome dialog seen right after showing it, so showOnboardingFlow goes on to
     * onboarding the next time.
     */
    private void showWelcomeDialog() {
        new CountdownDialog(getActivity()).showDialog(requireActivity().getLayoutInflater());
        userSession.setWelcomeDialogSeen();
    }

    /**
     * Starts one fetch of subscribed challenges: overwrite restarts from the first page, and
     * forceRefresh is sent to the API as "true" or "false". The listener ends the load through
     * hideLoading on failure, on a JSON error, and after any answer that carries an "error" field.
     */
    public void loadChallenges(Boolean overwrite, boolean forceRefresh) {
        progressBar.setVisibility(View.VISIBLE);
        isLoading = true;
        pending = false;

        // An appended page shows only the horizontal progress bar; any other load shows the swipe
        // spinner.
        if (loadMode == 1) {
            swipeRefresh.setRefreshing(false);
        } else {
            swipeRefresh.setRefreshing(true);
        }

        errorLayout.setVisibility(View.INVISIBLE);
        firstVisiblePosition = listView.getFirstVisiblePosition();

        // Re-created on each load; the update dialog in code "3" reads the package name from this
        // instance.
        userSession = new UserSession(getActivity());

        // A fresh list hides the progress bar again, leaving only the spinner, and scrolls back to
        // the top while the first page loads.
        if (overwrite) {
            resetPaging();
            progressBar.setVisibility(View.GONE);
            listView.smoothScrollToPositionFromTop(0, 0);
        }

        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onFailure(String error) {
                errorText.setText(R.string.main_fragment_error);
                errorLayout.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.global_error_text, Toast.LENGTH_LONG).show();
                hideLoading();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    response = new JSONObject(result);

                    // An answer without an "error" field matches no branch, and refreshAdapter and
                    // hideLoading below do not run for it.
                    if (!response.isNull("error")) {
                        String errorValue = response.getString("error");

                        // Code "0" is a normal answer: the counters go to the badges and the page
                        // goes to the adapter.
                        if (errorValue.equals("0")) {
                            int notificationCount =
                                Integer.parseInt(response.getString(userNotificationCountKey));
                            int friendCount =
                                Integer.parseInt(response.getString(friendsRequestsCountKey));

                            String myChallengeCountText =
                                response.getString(challengesUnlimitedKey);
                            response.getString(challengesBestLikedKey);

                            String emailVerified =
                                response.getString(emailVerifiedKey);

                            int unreadMessages =
                                response.getInt(unreadMessagesKey);

                            userSession.setHasUnreadMessages(unreadMessages > 0);

                            // The corporate item keeps its state when the answer omits the flag;
                            // corporateItem is set only by onPrepareOptionsMenu.
                            if (!response.isNull(corporateFeatureKey)) {
                                boolean showCorporate =
                                    response.getBoolean(corporateFeatureKey);
                                corporateItem.setVisible(showCorporate);
                            }

                            emptyText.setText(myChallengeCountText);
                            emptyLayout.setVisibility(View.GONE);
                            emptyHint.setVisibility(View.GONE);

                            ((MainActivity) requireActivity()).setBadge(
                                MainActivity.MainTab.NOTIFICATIONS.getMenuItemId(), notificationCount);
                            ((MainActivity) requireActivity()).setBadge(
                                MainActivity.MainTab.FRIENDS.getMenuItemId(), friendCount);
                            ((MainActivity) requireActivity()).setBadge(
                                MainActivity.MainTab.SETTINGS.getMenuItemId(),
                                Integer.parseInt(emailVerified));

                            // The email field feeds both the settings badge and the first-launch
                            // state: "0" gives a badge of 0 and first launch true, and "1" gives a
                            // badge of 1 and first launch false.
                            MainActivity.setFirstLaunch(emailVerified.equals("0"));

                            // The notification count goes to the launcher badge and is added to
                            // the messaging service counter that onViewCreated resets.
                            BadgeCounter.setCount(getActivity(), notificationCount);
                            MyFirebaseMessagingService.addToNotificationCounter(notificationCount);

                            totalChallengeCount =
                                Integer.parseInt(response.getString(ttcKey));

                            // Only an appended page grows pageSize, so a refresh keeps the ten set
                            // by resetPaging; after two appended pages it is 30.
                            if (loadMode == 1) {
                                pageSize += 10;
                            }

                            challenges = response.getJSONArray("challenges");
                            // Hands the page to the adapter together with this call's overwrite
                            // flag.
                            adapter.addItems(challenges, overwrite);

                        } else if (errorValue.equals("4")) {

                            // Code "4" shows the empty state with the challenge count text and
                            // updates only the notification and friends badges; the adapter
                            // receives no items.
                            String notificationCount = response.getString(userNotificationCountKey);
                            String friendCount = response.getString(friendsRequestsCountKey);
                            String myChallengeCount = response.getString(challengesUnlimitedKey);
                            response.getString(challengesBestLikedKey);

                            emptyText.setText(myChallengeCount);
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyHint.setVisibility(View.VISIBLE);

                            ((MainActivity) requireActivity()).setBadge(
                                MainActivity.MainTab.NOTIFICATIONS.getMenuItemId(),
                                Integer.parseInt(notificationCount));

                            ((MainActivity) requireActivity()).setBadge(
                                MainActivity.MainTab.FRIENDS.getMenuItemId(),
                                Integer.parseInt(friendCount));

                        } else if (errorValue.equals("2")) {

                            // Code "2" shows the blocked warning both in the error panel and in a
                            // dialog that back or an outside touch cannot dismiss; its button
                            // closes the activity and then logs out through a new session.
                            emptyLayout.setVisibility(View.GONE);
                            emptyHint.setVisibility(View.VISIBLE);
                            errorText.setText(R.string.user_blocked_warning_text);
                            errorLayout.setVisibility(View.VISIBLE);

                            AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                            builder.setCancelable(false);
                            builder.setMessage(R.string.user_blocked_warning_text);
                            builder.setPositiveButton(
                                R.string.clean_blacklist_ok_button_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requireActivity().finish();
                                        requireActivity().overridePendingTransition(
                                            R.anim.enter_activity_reverse,
                                            R.anim.exit_activity_reverse);
                                        new UserSession(getActivity()).logout();
                                    }
                                });
                            builder.show();

                        } else if (errorValue.equals("3")) {

                            // Code "3" shows a non-cancelable dialog whose button opens a market
                            // URI built from the session's package name.
                            String alert = response.getString(alertKey);

                            if (alert != null) {
                                AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setMessage(R.string.version_out_of_date);
                                builder.setPositiveButton(
                                    R.string.version_outdated_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent =
                                                new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(
                                                "market://details?id=" +
                                                    userSession.getAppPackageName()));
                                            startActivity(intent);
                                        }
                                    });
                                builder.show();
                            }
                        }

                        // refreshAdapter must run before hideLoading: it clears loadMode first, so
                        // after page 1 arrives the offset stays 1 instead of dropping back to 0.
                        refreshAdapter();
                        hideLoading();
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON ends the load without showing the error panel
                    // or a toast.
                    hideLoading();
                }
            }
        };

        // An overwriting load always sends offset "0"; an appended load sends the page counter,
        // e.g. "1" for the first scroll after a refresh.
        new ChallengeApi(getActivity())
            .getSubscribedChallenges(
                listener,
                overwrite ? "0" : String.valueOf(offset),
                String.valueOf(forceRefresh));
    }

    /**
     * Uses cameraIntent as last built by the camera button, so it depends on that click having run
     * first; the zero transition turns off the activity animation.
     */
    public void openCamera() {
        startActivity(cameraIntent);
        requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * Anchors a tooltip above the camera button; clicking it records the tutorial as seen, so
     * later view creations skip it. It needs the userSession that onViewCreated sets before
     * calling this.
     */
    public void showTutorial() {
        if (!userSession.isTutorialSeen(UserSession.TutorialType.CREATE_CHALLENGE_TUTORIAL)) {
            tutorialOverlay =
                TooltipBuilder.create(getActivity(), getView(), cameraButton)
                    .setAnimation(false, 1000)
                    .setDismissible(true)
                    .setMargin(20)
                    .setPosition(TooltipBuilder.TooltipPosition.TOP)
                    .setText(R.string.tutorial_create_challenge_message)
                    .setTextColor(Color.BLACK)
                    .setClickListener(new TooltipBuilder.TooltipClickListener() {
                        @Override
                        public void onClick(View v) {
                            userSession.setTutorialSeen(
                                UserSession.TutorialType.CREATE_CHALLENGE_TUTORIAL);
                        }
                    })
                    .show();
        }
    }

    /**
     * At most one dialog per call, in priority order: category choice, then the welcome dialog,
     * then onboarding.
     */
    public void showOnboardingFlow() {
        if (!userSession.hasFavoriteChallengeCategories()) {
            showInviteDialog();
        } else if (!userSession.isWelcomeDialogSeen()) {
            showWelcomeDialog();
        } else if (onboardingHelper.shouldShow()) {
            showOnboardingDialog();
        }
    }

    /**
     * Pull-to-refresh reloads from the first page without forcing a server refresh.
     */
    @Override
    public void onRefresh() {
        loadChallenges(true, false);
    }

    /**
     * Called through InviteListener; reloads from the first page once the invite dialog reports
     * completion.
     */
    @Override
    public void onDialogCompleted() {
        loadChallenges(true, false);
    }

    /**
     * The menu exists because onViewCreated calls setHasOptionsMenu(true); onPrepareOptionsMenu
     * captures its items later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_challenges_menu, menu);
    }

    /**
     * Stops queued requests whose callbacks would touch this fragment's views and activity after
     * it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelAllRequests();
    }

    /**
     * The messages and corporate items open their activities with no transition; other items go to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_messages) {
            startActivity(new Intent(getActivity(), MessagingActivity.class));
            requireActivity().overridePendingTransition(0, 0);
            return true;
        } else if (item.getItemId() == R.id.action_corporate) {
            startActivity(new Intent(getActivity(), CorporateChallengeActivity.class));
            requireActivity().overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference changes reach updateMessageIcon
        // only while the fragment is resumed.
        userPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        cancelAllRequests();
        // A cancelled load calls back no listener, so it ends here, and onResume may load again.
        hideLoading();
    }

    /**
     * Re-captures both items each time the menu is prepared and syncs the mail icon;
     * loadChallenges later sets corporateItem's visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        messagesItem = menu.findItem(R.id.action_messages);
        corporateItem = menu.findItem(R.id.action_corporate);
        updateMessageIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Either flag triggers a reload from the first page with forceRefresh true, but not while
        // a load is running; only the list flag is reset here.
        boolean listDirty = ChallengeDialogs.needsListRefresh(requireActivity());
        boolean publicationsDirty = PublicationPrefs.needsPublicationsRefresh(requireActivity());

        if ((listDirty || publicationsDirty) && !isLoading) {
            loadChallenges(true, true);
            ChallengeDialogs.setNeedsListRefresh(requireActivity(), false);
        }

        // Registering the listener and syncing the icon at once picks up changes made while the
        // fragment was paused.
        userPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        updateMessageIcon();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        userSession = new UserSession(getActivity());
        onboardingHelper = new OnboardingHelper(getActivity());
        // Keeps scroll paging off until the posted first load clears the flag.
        pending = true;

        userPrefs = requireContext().getSharedPreferences(
            "user", Context.MODE_PRIVATE);

        MyFirebaseMessagingService.resetNotificationCounter();
        new RegIdUpdater(getActivity()).updateRegIdIfNeeded();

        listView = view.findViewById(R.id.challenge_list);
        adapter = new ChallengeAdapter(getActivity());
        listView.setAdapter(adapter);

        LayoutInflater inflater = (LayoutInflater)
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The progress footer counts as one extra item in the list, which the scroll check below
        // subtracts.
        View footerView =
            inflater.inflate(R.layout.view_list_progress, null, false);

        footerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });

        listView.addFooterView(footerView);

        progressBar = view.findViewById(R.id.progress_horizontal);
        refreshButton = view.findViewById(R.id.main_btn_refresh);
        menuButton = view.findViewById(R.id.btn_menu);
        emptyLayout = view.findViewById(R.id.empty_list_layout);
        emptyText = view.findViewById(R.id.empty_list_text);

        notificationsInfo =
            view.findViewById(R.id.btn_info_notifications);

        notificationsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.main_fragment_notifications);
                builder.setPositiveButton(
                    R.string.main_fragment_ok_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                builder.show();
            }
        });

        friendsInfo =
            view.findViewById(R.id.btn_info_friends);

        friendsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.main_fragment_friends);
                builder.setPositiveButton(
                    R.string.main_fragment_ok_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                builder.show();
            }
        });

        emptyHint = view.findViewById(R.id.empty_list_hint);
        errorLayout = view.findViewById(R.id.error_layout);
        errorText = view.findViewById(R.id.error_text);

        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
            android.R.color.holo_blue_light,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_purple,
            android.R.color.holo_red_light);

        // Posting defers the first load until the refresh layout is attached, so the spinner can
        // show; the overwrite flag restarts paging.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                errorLayout.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(true);
                loadChallenges(true, false);
            }
        });

        cameraButton = view.findViewById(R.id.action_camera);

        // Dismisses any visible tutorial tooltip before leaving for the camera, then builds a
        // fresh intent carrying the challenge publication type.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tutorialOverlay != null) {
                    tutorialOverlay.dismiss();
                }

                cameraIntent =
                    new Intent(getActivity(), CameraActivity.class);

                cameraIntent.putExtra(
                    "challenge_hashtag",
                    PublicationType.CHALLENGE.getValue());

                openCamera();
            }
        });

        // Runs before the posted first load, which the main thread executes only after this method
        // returns; it shows at most one dialog.
        showOnboardingFlow();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(
                AbsListView view,
                int firstVisibleItem,
                int visibleItemCount,
                int totalItemCount) {

                // load the next page once the last challenge row comes into view
                if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
                    // totalItemCount includes the footer: with 10 rows plus the footer (11 items),
                    // a window starting at 5 with 5 rows visible gives 10 = 11 - 1 and triggers.
                    // Because the test is an equality, it fires when the last visible row is the
                    // last challenge, not when the footer is visible too.
                    if (!isLoading && hasMorePages() && !pending) {
                        // loadMode and offset must be set before the call, so loadChallenges hides
                        // the spinner and sends the next page number.
                        loadMode = 1;
                        offset += 1;
                        loadChallenges(false, false);
                    }
                }
            }
        });

        // Needs cameraButton, which is looked up above, as the tooltip anchor.
        showTutorial();
        createPreferenceListener();
        bindClickListeners();
    }
}
