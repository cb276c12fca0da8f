/*
 * Shows a paged, pull-to-refresh feed of public challenges and routes taps on its items to other
 * screens and dialogs. Each load goes through loadChallenges, which asks ChallengeApi for one
 * discover page. A successful answer fills the FeedAdapter, updates the tab badges and then asks
 * CompetitionsApi for the subscribed competitions. The scroll listener, swipe layout, retry button
 * and onResume all start loads, and they share the paging fields pageNumber, loadedItemCount,
 * totalItems, isLoading and firstLoadPending. onViewCreated wires the views and posts the first
 * load; onResume and onPause register and unregister the preference listener, and onPause and
 * onDestroy cancel outstanding requests.
 */
package app.ads.ui;

import app.challenge.CountdownDialog;
import app.challenge.UserSession;
import app.challenge.PublicationPrefs;
import app.challenge.PublicationType;
import app.challenge.ReportSender;
import app.challenge.ChallengeDialogs;
import app.challenge.ChallengeDialog;
import app.request.RequestManager;
import app.request.TooltipBuilder;
import api.ChallengeApi;
import api.CompetitionsApi;
import api.ReportApi;
import onboarding.OnboardingHelper;
import invite.InviteDialog;
import app.competition.CompetitionAdapter;
import badge.BadgeCounter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.model.Ad;
import com.prirario.model.Challenge;
import com.prirario.model.ChallengePublic;
import com.prirario.model.ChallengesPublicDiscoverResponseApi;
import com.prirario.model.Competition;
import com.prirario.model.CompetitionResponseApi;
import com.prirario.services.MyFirebaseMessagingService;
import com.prirario.views.camera.CameraActivity;
import com.prirario.views.challenges.competition.CompetitionActivity;
import com.prirario.views.challenges.corporate.CorporateChallengeActivity;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.messaging.views.Messaging.MessagingActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for feed items, competition rows, the swipe gesture and the invite dialog,
 * so every user action on this screen arrives here.
 */
public class ChallengesFragment
        extends Fragment
        implements
        FeedAdapter.ChallengeListener,
        CompetitionAdapter.ChallengeMenuListener,
        SwipeRefreshLayout.OnRefreshListener,
        InviteDialog.InviteListener {

    private UserSession userSession;
    private SharedPreferences userPrefs;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout emptyStateLayout;
    private ImageButton cameraButton;
    private TextView errorText;
    private TextView emptyMessage;
    private TextView navigationButton;
    private TextView retryButton;
    private ConstraintLayout contentLayout;
    private FeedAdapter adapter;
    private OnboardingHelper onboardingHelper;

    /**
     * Null unless the create-challenge tutorial was shown in setupTutorial; the camera button
     * dismisses it if present.
     */
    private TooltipBuilder.TooltipController tooltip;
    /**
     * Built in onViewCreated, registered in onResume and unregistered in onPause; the field keeps
     * a strong reference, which SharedPreferences needs because it holds registered listeners
     * weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private MenuItem messagesMenuItem;
    private MenuItem corporateMenuItem;

    /**
     * Page index sent by scroll-triggered loads; the scroll listener increments it just before
     * loading, and resetPaging sets it back to 0.
     */
    private int pageNumber = 0;
    /**
     * Running sum of nbItemsOnPage from successful answers since the last reset, compared with the
     * last visible position and with totalItems.
     */
    private int loadedItemCount = 0;
    /**
     * Static, so its value is shared by every instance and outlives the fragment; each successful
     * answer overwrites it with the server total.
     */
    static int totalItems;

    /**
     * True from the start of loadChallenges until stopRefreshing; it keeps the scroll listener and
     * onResume from starting a second load.
     */
    private Boolean isLoading = false;
    /**
     * Stays true until the first loadChallenges call, so scrolling cannot start paging before the
     * initial load has begun.
     */
    private Boolean firstLoadPending = true;

    /**
     * The layout id is handed to Fragment, which inflates it; the views are looked up afterwards
     * in onViewCreated.
     */
    public ChallengesFragment() {
        super(R.layout.fragment_challenges);
    }

    /**
     * Shown for discover error 3; it cannot be cancelled, and its only button opens the store page
     * for the app's package through a market URI.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setMessage(R.string.update_application_desc);
        alert.setPositiveButton(R.string.update_application_button, (dialog, whichButton) -> {
            Intent playStore = new Intent(Intent.ACTION_VIEW);
            playStore.setData(Uri.parse("market://details?id=" + userSession.getAppPackageName()));
            startActivity(playStore);
        });
        alert.show();
    }

    private void scrollListToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Shows the onboarding through a new helper but records it through onboardingHelper, the
     * instance checkUserState asks with shouldShow.
     */
    private void showOnboardingDialog() {
        new OnboardingHelper(getActivity()).show(requireActivity().getLayoutInflater());
        onboardingHelper.markShown();
    }

    private void showInviteDialog() {
        InviteDialog dialog = new InviteDialog(getActivity(), this);
        dialog.show(requireActivity().getLayoutInflater());
    }

    /**
     * Marks the welcome dialog seen as soon as it is shown, so a later checkUserState moves on to
     * the onboarding check.
     */
    private void showWelcomeDialog() {
        CountdownDialog dialog = new CountdownDialog(getActivity());
        dialog.showDialog(requireActivity().getLayoutInflater());
        userSession.setWelcomeDialogSeen();
    }

    private void addDivider() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(requireActivity(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.adapter_list_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Cancelling the delete or discover request also stops the swipe spinner, since no callback
     * will arrive to stop it.
     */
    private void cancelDeleteRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.deleteChallengeTag);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void cancelDiscoverRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribedChallengesTag);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void cancelReportRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ReportApi.reportTag);
    }

    private void cancelSubscribeRequest() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(ChallengeApi.subscribeChallengeTag);
    }

    /**
     * The cast holds because setupRecyclerView installs a LinearLayoutManager; it returns -1 when
     * no item is visible.
     */
    private int findLastVisiblePosition() {
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
    }

    /**
     * Assumes the host activity is MainActivity, as the other badge helpers do.
     */
    private void updateFriendsBadge(int number) {
        ((MainActivity) requireActivity()).setBadge(MainActivity.MainTab.FRIENDS.getMenuItemId(), number);
    }

    /**
     * Reads the flag from the "user" preferences file and does nothing while the menu item is
     * still null; called from onPrepareOptionsMenu, onResume and the preference listener.
     */
    private void updateMessagesIcon() {
        boolean hasUnreadMessages = userPrefs.getBoolean("hasUnreadMessages", false);

        if (messagesMenuItem != null) {
            if (hasUnreadMessages) {
                messagesMenuItem.setIcon(R.drawable.envelope_notification);
            } else {
                messagesMenuItem.setIcon(R.drawable.ic_mail_outline_24);
            }
        }
    }

    /**
     * RecyclerView also calls onScrolled with zero deltas after a layout pass, so a short list
     * whose end is already visible can trigger the next page without any user scroll.
     */
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page when the end of the list comes into view
                if (loadedItemCount <= findLastVisiblePosition() + 2) {
                    // Paging runs only when all four checks pass. For example, with 20 items
                    // loaded and index 18 last visible, 20 <= 20 holds; no load may be running;
                    // loadedItemCount must be below totalItems; and the first load must have
                    // started. isLoading stops the many onScrolled calls during one scroll from
                    // requesting the same page twice.
                    if (!isLoading) {
                        if (hasMorePages()) {
                            if (!firstLoadPending) {

                                // pageNumber is advanced before loading because a non-refresh
                                // loadChallenges sends pageNumber itself.
                                pageNumber++;
                                loadChallenges(false, false);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Reacts to two keys in the "user" file: the unread-messages flag refreshes the envelope icon
     * and the notification count refreshes the badge. A null key, which newer Android versions
     * pass when the file is cleared, is ignored.
     */
    private void createPreferenceListener() {
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key != null) {
                    if (key.equals("hasUnreadMessages")) {
                        updateMessagesIcon();
                    } else if (key.equals("nbUnreadNotifications")) {
                        // Reads from userPrefs instead of the passed instance; both are the same
                        // file, because the listener is registered only on userPrefs.
                        int number = userPrefs.getInt("nbUnreadNotifications", 0);
                        updateNotificationBadge(number);
                    }
                }
            }
        };
    }

    /**
     * Reduces the count to a boolean, so the UI only shows whether unread messages exist, not how
     * many.
     */
    private void updateMessageCount(int unreadMessages) {
        userSession.setHasUnreadMessages(unreadMessages > 0);
    }

    /**
     * The number comes from isUserNeedToValidateEmail, and setFirstLaunch receives true exactly
     * when it is 0.
     */
    private void updateSettingsBadge(int number) {
        ((MainActivity) requireActivity()).setBadge(MainActivity.MainTab.SETTINGS.getMenuItemId(), number);
        MainActivity.setFirstLaunch(number == 0);
    }

    /**
     * Also passes the count to BadgeCounter and to MyFirebaseMessagingService, so the count shown
     * in the tab goes to both.
     */
    private void updateNotificationBadge(int number) {
        ((MainActivity) requireActivity()).setBadge(MainActivity.MainTab.NOTIFICATIONS.getMenuItemId(), number);
        BadgeCounter.update(getActivity(), number);
        MyFirebaseMessagingService.addToNotificationCounter(number);
    }

    /**
     * With a total of 45 and 40 items loaded this returns true; once 45 are loaded it returns
     * false. While totalItems is still 0 it returns false, which blocks paging until an answer
     * arrives.
     */
    private Boolean hasMorePages() {
        return loadedItemCount < totalItems;
    }

    /**
     * The fragment is passed to FeedAdapter as both listener arguments.
     */
    private void setupRecyclerView() {
        this.adapter = new FeedAdapter(this, getActivity(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Retry reloads from page 0, like a swipe; the navigation button asks MainActivity to show the
     * subscribed challenges.
     */
    private void setupButtons() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChallenges(true, false);
            }
        });

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).showSubscribedChallenges();
            }
        });
    }

    /**
     * Dismisses the tutorial tooltip first so it does not stay over the screen while the camera
     * opens for a new challenge.
     */
    private void setupCameraButton() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tooltip != null) tooltip.dismiss();
                openCameraForChallenge();
            }
        });
    }

    /**
     * totalItems is not reset here; the next successful answer overwrites it.
     */
    private void resetPaging() {
        pageNumber = 0;
        loadedItemCount = 0;
    }

    /**
     * The first load is posted so it runs after onViewCreated has returned and the layout is
     * attached, which lets the spinner show and ensures every field set later in onViewCreated is
     * ready.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_purple, android.R.color.holo_red_light);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadChallenges(true, false);
            }
        });
    }

    /**
     * Ends a load. Every outcome of loadChallenges reaches here, as does onPause, so isLoading
     * cannot stay true and block paging.
     */
    private void stopRefreshing() {
        isLoading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Passes the id, UID, hashtag and description to the competition screen and turns off the
     * transition animation with 0, 0.
     */
    private void openCompetition(ChallengePublic item) {
        Intent intent = new Intent(getActivity(), CompetitionActivity.class);
        intent.putExtra(CompetitionActivity.challengeIdKey, item.cid);
        intent.putExtra(CompetitionActivity.challengeUidKey, item.challengeUID);
        intent.putExtra(CompetitionActivity.challengeHashtagKey, item.hashtag);
        intent.putExtra(CompetitionActivity.challengeDescriptionKey, item.description);
        startActivity(intent);
        requireActivity().overridePendingTransition(0, 0);
    }

    /**
     * When canPublish is false, the publication dialog from PublicationPrefs is shown instead of
     * the camera; the cid is sent as a string.
     */
    private void openCamera(ChallengePublic item) {
        if (item.canPublish) {
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("challenge_cid", String.valueOf(item.cid));
            intent.putExtra("challenge_hashtag", item.hashtag);
            startActivity(intent);
            requireActivity().overridePendingTransition(0, 0);

        } else {
            PublicationPrefs.showPublicationDialog(requireActivity());
        }
    }

    /**
     * The publicationId extra is added only when the item carries a publication. Items built in
     * onCompetitionClicked set only cid and hashtag.
     */
    private void openPublications(ChallengePublic item) {
        Intent intent = new Intent(getActivity(), PublicationsActivity.class);
        intent.putExtra(ChallengeDetailFragment.challengeUidKey, item.challengeUID);
        intent.putExtra("challenge_cid", String.valueOf(item.cid));
        intent.putExtra("challenge_hashtag", item.hashtag);

        if (item.publication != null) {
            intent.putExtra("publicationId", item.publication.publicationId);
        }

        startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.push_in_right, R.anim.slide_out_from_right);
    }

    /**
     * Turns an array into a comma list: ["a", "b c"] becomes "[a, b c]", then "a, b c", then
     * "a,bc". Whitespace inside ids is removed too, and an empty array gives "".
     */
    private String joinIds(String[] ids) {
        String results = Arrays.toString(ids);
        results = results.substring(1, results.length() - 1);
        results = results.replaceAll("\\s", "");
        return results;
    }

    /**
     * Called from onPause and onDestroy; cancelling the discover and delete requests also stops
     * the swipe spinner.
     */
    private void cancelAllRequests() {
        cancelDiscoverRequest();
        cancelSubscribeRequest();
        cancelDeleteRequest();
        cancelReportRequest();
    }

    /**
     * Only the yes button deletes; the empty no handler just lets the dialog close.
     */
    private void confirmDeleteChallenge(String challengeCid, int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.delete_challenge_desc);
        alert.setPositiveButton(R.string.yes_button, (dialog, whichButton) -> deleteChallenge(challengeCid, position));
        alert.setNegativeButton(R.string.no_button, (dialog, whichButton) -> {
        });
        alert.show();
    }

    /**
     * The content is made INVISIBLE, so it keeps its place in the layout, while the empty-state
     * view is GONE when hidden. messageId is read only when show is true, which is why callers
     * pass -1 to hide.
     */
    private void showEmptyState(boolean show, int messageId) {
        if (show) {
            contentLayout.setVisibility(View.INVISIBLE);
            emptyStateLayout.setVisibility(View.VISIBLE);
            emptyMessage.setText(messageId);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyStateLayout.setVisibility(View.GONE);
            emptyMessage.setText("");
        }
    }

    /**
     * Used for discover error 2. It cannot be cancelled, and its button finishes the activity and
     * then logs out through a new UserSession.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);
        alert.setMessage(R.string.error_invalid_auth_token_desc);
        alert.setPositiveButton(R.string.connect_button, (dialog, whichButton) -> {
            requireActivity().finish();
            requireActivity().overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            new UserSession(getActivity()).logout();
        });
        alert.show();
    }

    /**
     * Option 0 reports abuse and option 1 reports a bug; both pass "1" with the challenge cid,
     * whereas onAdClick passes "3" with an ad id. Other indexes do nothing.
     */
    private void showReportDialog(final String challengeCid) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(R.array.challenge_options, (dialog, which) -> {
            ReportSender reporter = new ReportSender(getActivity());

            switch (which) {
                case 0:
                    reporter.reportAbuse("1", challengeCid);
                    break;
                case 1:
                    reporter.reportBug("1", challengeCid);
                    break;
            }
        });
        alert.show();
    }

    /**
     * Shows at most one dialog per call, in priority order: invite, then welcome, then onboarding.
     * The invite dialog reports back through onDialogCompleted, which reloads the feed.
     */
    public void checkUserState() {
        if (!userSession.hasFavoriteChallengeCategories()) {
            showInviteDialog();
        } else if (!userSession.isWelcomeDialogSeen()) {
            showWelcomeDialog();
        } else if (onboardingHelper.shouldShow()) {
            showOnboardingDialog();
        }
    }

    /**
     * With pullToRefresh true it resets paging, scrolls to the top and requests page "0" under the
     * swipe spinner; with false it requests pageNumber and passes true to adapter.setLoading.
     * fullRefresh travels only as the "true"/"false" string sent to the API.
     */
    public void loadChallenges(Boolean pullToRefresh, boolean fullRefresh) {
        isLoading = true;
        firstLoadPending = false;

        // Hides any earlier error screen before each request; a failure shows it again.
        showEmptyState(false, -1);

        if (pullToRefresh) {
            resetPaging();
            scrollListToTop();
            swipeRefreshLayout.setRefreshing(true);
            adapter.setLoading(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            adapter.setLoading(true);
        }

        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onFailure(String response) {
                // The empty-state message and the toast both report the failure, and
                // stopRefreshing clears isLoading so paging can retry.
                showEmptyState(true, R.string.transaction_error_desc);
                Toast.makeText(getActivity(), R.string.discover_error_desc, Toast.LENGTH_LONG).show();
                stopRefreshing();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ChallengesPublicDiscoverResponseApi discoverData = gson.fromJson(response, ChallengesPublicDiscoverResponseApi.class);
                    int error = discoverData.error;

                    // Error 0 fills the list and updates badges; 2 leads to the logout dialog; 3
                    // leads to the update dialog; 4 updates only the badges and competitions,
                    // without adding items. Any other code just stops refreshing.
                    if (error == 0) {
                        errorText.setVisibility(View.GONE);
                        // The menu is not prepared while the feed is hidden (a start on another
                        // tab), as updateMessagesIcon knows too.
                        if (corporateMenuItem != null) {
                            corporateMenuItem.setVisible(discoverData.showCorporateFeature);
                        }

                        JSONObject jObject = new JSONObject(response);
                        adapter.addItems(jObject.getJSONArray("challenges"), pullToRefresh);
                        // After a refresh, loadedItemCount is 0, so a first page of 20 makes it
                        // 20; with a total of 45, hasMorePages stays true and scrolling can fetch
                        // page 1.
                        loadedItemCount += discoverData.nbItemsOnPage;
                        totalItems = discoverData.total;

                        updateNotificationBadge(discoverData.nbNewUserNotifications);
                        updateFriendsBadge(discoverData.nbNewFriendRequests);
                        updateSettingsBadge(discoverData.isUserNeedToValidateEmail);
                        updateMessageCount(discoverData.nbUnreadMessages);
                        // Competitions load only after a discover answer with error 0 or 4, using
                        // the ids that answer lists.
                        loadCompetitions(discoverData.subscribedCorporateChallenges);

                    } else if (error == 2) {
                        errorText.setVisibility(View.VISIBLE);
                        showEmptyState(true, R.string.error_invalid_auth_token_desc);
                        showLogoutDialog();
                    } else if (error == 3) {
                        errorText.setVisibility(View.VISIBLE);
                        showUpdateDialog();
                    } else if (error == 4) {
                        errorText.setVisibility(View.VISIBLE);

                        updateNotificationBadge(discoverData.nbNewUserNotifications);
                        updateFriendsBadge(discoverData.nbNewFriendRequests);
                        updateSettingsBadge(discoverData.isUserNeedToValidateEmail);
                        updateMessageCount(discoverData.nbUnreadMessages);
                        loadCompetitions(discoverData.subscribedCorporateChallenges);
                    }

                    stopRefreshing();
                } catch (JSONException e) {
                    // A malformed challenges array still ends the load, so isLoading cannot stay
                    // stuck at true.
                    stopRefreshing();
                }
            }
        };

        // A refresh always sends "0"; resetPaging has set pageNumber to 0 as well.
        String page = pullToRefresh ? "0" : String.valueOf(pageNumber);
        String refresh = String.valueOf(fullRefresh);
        String language = UserSession.currentLanguage();

        new ChallengeApi(getActivity()).getDiscoverChallenges(listener, page, refresh, language);
    }

    /**
     * Sends the ids as one comma list built by joinIds and passes the parsed data to
     * adapter.setCompetitions; a failure only shows a toast.
     */
    public void loadCompetitions(String[] ids) {
        CompetitionsApi.CompetitionsListener listener = new CompetitionsApi.CompetitionsListener() {
            @Override
            public void onFailure(String response) {
                Toast.makeText(getActivity(), R.string.discover_error_desc, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                CompetitionResponseApi competitionsData = gson.fromJson(String.valueOf(response), CompetitionResponseApi.class);
                adapter.setCompetitions(competitionsData.data);
            }
        };

        new CompetitionsApi(getActivity()).getCompetitions(listener, joinIds(ids));
    }

    /**
     * Removes the row at position only when the answer's "error" reads "0" (org.json's getString
     * also turns a number 0 into "0"). Any other value shows an error toast, and a missing error
     * field or a parse error leaves the list unchanged.
     */
    public void deleteChallenge(String cid, int position) {
        ChallengeApi.ChallengeListener listener = new ChallengeApi.ChallengeListener() {
            @Override
            public void onFailure(String response) {
                Toast.makeText(getActivity(), R.string.report_error_desc, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);

                    if (!jObject.isNull("error")) {
                        if (jObject.getString("error").equals("0")) {
                            Toast.makeText(getActivity(), R.string.delete_challenge_confirmation_desc, Toast.LENGTH_LONG).show();
                            adapter.removeItem(position);

                        } else {
                            Toast.makeText(getActivity(), R.string.report_error_desc, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {

                }
            }
        };

        ChallengeDialogs userDialogs = new ChallengeDialogs(getActivity());
        userDialogs.deleteChallenge(listener, cid);
        // The refresh flag is set as soon as the request is sent, without waiting for the answer,
        // so the next onResume does a full reload either way.
        ChallengeDialogs.setNeedsListRefresh(requireActivity(), true);
    }

    @Override
    public void onChallengeClick(ChallengePublic item) {
        if (item.isCompetition && !item.isUserSubscribedChallenge) {
            openCompetition(item);
        } else {
            openPublications(item);
        }
    }

    @Override
    public void onChallengeButtonClick(ChallengePublic item) {
        if (item.isUserSubscribedChallenge) {
            openCamera(item);
        } else if (item.isCompetition) {
            openCompetition(item);
        } else {
            openPublications(item);
        }
    }

    @Override
    public void onCompetitionClicked(Competition item) {
        ChallengePublic challenge = new ChallengePublic();

        Challenge mainChallenge = item.challenge;
        challenge.cid = mainChallenge.id;
        challenge.hashtag = mainChallenge.hashTag;

        openPublications(challenge);
    }

    @Override
    public void onDialogCompleted() {
        loadChallenges(true, false);
    }

    @Override
    public void onUsernameClick(String username) {
        ChallengeDialog dialog = new ChallengeDialog(getActivity());
        dialog.showDialog(username, getLayoutInflater());
    }

    @Override
    public void onRefresh() {
        loadChallenges(true, false);
    }

    /**
     * Opens the camera without a challenge id and sends the CHALLENGE publication type value in
     * the hashtag extra.
     */
    public void openCameraForChallenge() {
        Intent myIntent = new Intent(getActivity(), CameraActivity.class);

        myIntent.putExtra("challenge_hashtag", PublicationType.CHALLENGE.getValue());

        startActivity(myIntent);
        requireActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.challenges_menu, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests still queued when the fragment is destroyed are cancelled, so their callbacks
        // do not run.
        cancelAllRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_message) {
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

        // Key changes made while paused are not delivered; onResume re-reads only the
        // unread-messages flag.
        userPrefs.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        cancelAllRequests();
        // A cancelled load calls back no listener, so it ends here, and onResume may load again.
        stopRefreshing();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu items stay null until the menu is prepared. updateMessagesIcon and the discover
        // answer check for that.
        messagesMenuItem = menu.findItem(R.id.action_message);
        corporateMenuItem = menu.findItem(R.id.action_corporate);

        updateMessagesIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean listNeedsRefresh = ChallengeDialogs.needsListRefresh(requireActivity());
        boolean publicationsNeedRefresh = PublicationPrefs.needsPublicationsRefresh(requireActivity());

        if (listNeedsRefresh || publicationsNeedRefresh) {
            if (!this.isLoading) {
                loadChallenges(true, true);
                ChallengeDialogs.setNeedsListRefresh(requireActivity(), false);
            }
        }

        userPrefs.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        updateMessagesIcon();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // userSession must be set before setupSwipeRefresh starts the first load, because the
        // response handlers use it.
        this.userSession = ((MainActivity) requireActivity()).getUserSession();
        this.onboardingHelper = new OnboardingHelper(getActivity());

        errorText = view.findViewById(R.id.errorText);
        recyclerView = view.findViewById(R.id.feedRecyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        cameraButton = view.findViewById(R.id.cameraActionButton);
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        emptyMessage = view.findViewById(R.id.emptyMessage);
        navigationButton = view.findViewById(R.id.shopButton);
        retryButton = view.findViewById(R.id.retryButton);
        contentLayout = view.findViewById(R.id.contentLayout);

        setupRecyclerView();
        addDivider();
        addScrollListener();

        // The same "user" file that the preference listener and updateMessagesIcon read.
        userPrefs = requireContext().getSharedPreferences("user", Context.MODE_PRIVATE);

        setupSwipeRefresh();
        setupCameraButton();
        setupTutorial();
        createPreferenceListener();
        checkUserState();
        setupButtons();
    }

    @Override
    public void onAdClick(final Ad ad, int position) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(R.array.ad_options, (dialog, which) -> {

            if (which == 0) {
                AlertDialog.Builder reportBuilder = new AlertDialog.Builder(getActivity());
                reportBuilder.setItems(R.array.challenge_options, (dialog2, which2) -> {
                    ReportSender reporter = new ReportSender(getActivity());
                    String adId = String.valueOf(ad.id);

                    switch (which2) {
                        case 0:
                            reporter.reportAbuse("3", adId);
                            break;
                        case 1:
                            reporter.reportBug("3", adId);
                            break;
                    }
                });
                reportBuilder.show();
            }
        });
        alert.show();
    }

    @Override
    public void onMenuClick(final ChallengePublic challenge, final int position) {
        if (challenge.isUserAdmin) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setItems(R.array.admin_challenge_options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        showReportDialog(String.valueOf(challenge.cid));
                        break;
                    case 1:
                        confirmDeleteChallenge(String.valueOf(challenge.cid), position);
                        break;
                }
            });
            alert.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setItems(R.array.ad_options, (dialog, which) -> {

                if (which == 0) {
                    showReportDialog(String.valueOf(challenge.cid));
                }
            });
            alert.show();
        }
    }

    /**
     * Anchors a tooltip above the camera button when the create-challenge tutorial is not yet
     * seen; only the tooltip's own click marks it seen, not the camera button's dismissal.
     */
    public void setupTutorial() {
        if (!userSession.isTutorialSeen(UserSession.TutorialType.CREATE_CHALLENGE_TUTORIAL)) {
            tooltip = TooltipBuilder.create(getActivity(), getView(), this.cameraButton)
                    .setAnimation(false, 1000)
                    .setDismissible(true)
                    .setMargin(20)
                    .setPosition(TooltipBuilder.TooltipPosition.TOP)
                    .setText(R.string.create_challenge_tut_title)
                    .setTextColor(Color.BLACK)
                    .setClickListener(new TooltipBuilder.TooltipClickListener() {
                        @Override
                        public void onClick(View v) {
                            userSession.setTutorialSeen(UserSession.TutorialType.CREATE_CHALLENGE_TUTORIAL);
                        }
                    })
                    .show();
        }
    }
}
