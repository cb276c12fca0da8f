/*
 * Runs the app's main screen: a bottom navigation bar whose tabs each show a fragment held in a
 * field of this activity. Each show method adds its fragment to the container once, under a tag,
 * and then hides `currentFragment` and shows the new one, so `currentFragment` always names the
 * visible fragment. The select listener records the tapped item id, re-tints the bar, resets the
 * toolbar and switches fragments, while the reselect listener refreshes the open tab instead.
 * `onCreate` wires the views, shows the challenges fragment and then routes notification extras
 * from the launching intent, which may select a tab or start another activity. A preferences
 * listener, active only between `onResume` and `onPause`, shows the won-challenge sheet when the
 * stored won flag changes.
 */
package com.prirario;

import app.challenge.ChallengeDialogs;
import app.challenge.UserSession;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.prirario.model.ChallengePublic;
import com.prirario.model.User;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;
import com.prirario.views.messaging.views.Messaging.MessagingActivity;

import api.NotificationsApi;
import best.BestChallengeFragment;
import app.ads.ui.ChallengesFragment;
import app.friends.FriendRequestsFragment;
import app.notifications.NotificationsFragment;
import app.request.RequestManager;
import search.SearchFragment;
import app.settings.SettingsFragment;
import app.challenges.feed.ChallengeListFragment;
import won.FeedModalBottomSheet;

public class MainActivity extends AppCompatActivity {

    /**
     * Each tab pairs a position in the bottom menu with a menu item id and a badge color. The
     * position is read by `configureBottomMenu` through `getItem(index)`, so the menu's item order
     * must match these indices. Its string form is also the fragment tag, e.g. FRIENDS gives the
     * tag "1".
     */
    public enum MainTab {
        SUBSCRIBED_CHALLENGES(0, R.id.nav_challenges, Color.rgb(20, 203, 120)),
        FRIENDS(1, R.id.nav_friends, Color.rgb(20, 203, 120)),
        DISCOVER(2, R.id.nav_challenges_global, Color.rgb(20, 203, 120)),
        NOTIFICATIONS(3, R.id.nav_notifications, Color.rgb(20, 203, 120)),
        SETTINGS(4, R.id.nav_settings, Color.RED);

        private Integer index;
        private int itemId;
        private int color;

        MainTab(Integer index, int itemId, int color) {
            this.index = index;
            this.itemId = itemId;
            this.color = color;
        }

        public int getTintColor() {
            return color;
        }

        public int getMenuItemId() {
            return itemId;
        }

        public Integer getIndex() {
            return index;
        }
    }


    /**
     * These views are looked up in `onCreate` and stay null before then, so every method that
     * touches them must run after `setContentView` and the `findViewById` calls.
     */
    AppBarLayout appBar;
    BottomNavigationView bottomNav;
    ImageView headerImage;
    EditText searchBox;
    LinearLayout actionLayout;
    TextView titleText;

    /**
     * Rebuilt on every `applyTint` call and applied to both the icons and the labels of the bottom
     * bar.
     */
    ColorStateList tintList;

    /**
     * Set by `onConfigurationChanged`. `onResume` then shows a toast and finishes the activity.
     */
    private boolean configChanged = false;
    /**
     * True for 2000 ms after a first back press on the subscribed tab. A second press inside that
     * window leaves the activity.
     */
    private boolean backPressedOnce = false;

    private UserSession userSession;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Static, so these values outlive any single activity instance. They are only read and written
     * through the static accessors below.
     */
    private static boolean firstLaunch = true;
    private static boolean refreshNeeded = false;

    /**
     * Rebuilt from the session by `initUser` on every `onCreate`, with an empty first constructor
     * argument.
     */
    private static User currentUser;

    /**
     * Holds the menu item id, not the index, of the last selected or reselected tab. It stays 0
     * until the first selection, so `getTabColor` falls to its default branch at startup.
     */
    int selectedItemId = 0;

    /**
     * `ColorStateList` uses the first row whose states match the view, so checked comes first. A
     * checked item takes the first color even though it is also enabled.
     */
    final int[][] states = new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled},
            new int[]{-android.R.attr.state_enabled},
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_pressed},
    };

    /**
     * One instance per screen, created with the activity. The show methods add each one to the
     * container at most once and afterwards only toggle its visibility.
     */
    private final ChallengeListFragment subscribedFragment = new ChallengeListFragment();
    private final ChallengesFragment discoverChallengesFragment = new ChallengesFragment();
    private final FriendRequestsFragment friendsFragment = new FriendRequestsFragment();
    private final NotificationsFragment notificationsFragment = new NotificationsFragment();
    private final app.ui.challenges.ChallengesFragment discoverFragment = new app.ui.challenges.ChallengesFragment();
    private final SettingsFragment settingsFragment = new SettingsFragment();
    final SearchFragment searchFragment = new SearchFragment();
    final BestChallengeFragment bestChallengeFragment = new BestChallengeFragment();

    /**
     * Starts as the fragment `onCreate` shows first. Every show method hides this one, shows its
     * own and then reassigns it; back-press handling compares against it to detect the overlays.
     */
    private Fragment currentFragment = discoverChallengesFragment;

    /**
     * Taken at construction and used for every tab transaction. Each method commits separate
     * transactions, so additions and hide/show steps are queued in call order.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. The granted flag is delivered to `onPermissionResult`.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), // Contract for requesting a single permission
            this::onPermissionResult // Callback to handle the permission result
    );

    /**
     * Creates a hidden badge for each tab, colored with that tab's tint. The item id is read from
     * the menu by index rather than taken from the enum. `setBadge` later shows a badge by making
     * it visible with a count.
     */
    private void configureBottomMenu() {
        for (MainTab mainTab : MainTab.values()) {
            int itemId = bottomNav.getMenu().getItem(mainTab.getIndex()).getItemId();
            BadgeDrawable badge = bottomNav.getOrCreateBadge(itemId);
            badge.setBackgroundColor(mainTab.getTintColor());
            badge.setVisible(false);
        }
    }

    /**
     * Tapping the action layout puts the untagged search fragment over whatever is shown. Making
     * it current lets `onBackPressed` return from it to the discover tab.
     */
    private void setupSearchListener() {
        actionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap before the search screen hides this action must not add it again.
                if (currentFragment != searchFragment) {
                    fragmentManager.beginTransaction()
                            .add(R.id.container, searchFragment, null)
                            .commit();
                }

                // This runs in a second transaction after the add, so on a first tap the search
                // fragment is added and then hidden/shown in order.
                fragmentManager.beginTransaction()
                        .hide(currentFragment)
                        .show(searchFragment)
                        .commit();

                currentFragment = searchFragment;
            }
        });
    }

    /**
     * `POST_NOTIFICATIONS` is a runtime permission only from API 33. On older versions this method
     * does nothing, and the launcher result arrives in `onPermissionResult`.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                // Already granted
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // Rationale case: no request is made
            } else {
                // Directly ask for the permission
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Cancels whatever is still pending in the shared request queue under
     * `NotificationsApi.readNotificationsTag`. It runs on every pause and on destroy through
     * `releaseResources`.
     */
    private void cancelMarkReadRequests() {
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(NotificationsApi.readNotificationsTag);
    }

    /**
     * The count is reset locally first; markNotificationsRead then has NotificationsApi mark the
     * notifications read.
     */
    private void clearNotificationBadge() {
        setBadge(MainTab.NOTIFICATIONS.getMenuItemId(), 0);
        markNotificationsRead();
    }

    /**
     * Reloads `subscribedFragment` only when it is the visible one. In every other case it reloads
     * `discoverChallengesFragment`, even if another tab is showing.
     */
    private void refreshCurrentFragment() {
        if (currentFragment == subscribedFragment) {
            subscribedFragment.loadChallenges(true, false);
        } else {
            discoverChallengesFragment.loadChallenges(true, false);
        }
    }

    /**
     * Reacts only to changes of the "hasWonChallenge" key and reads the id and hashtag from the
     * same preferences file. Missing values default to 0 and "". For example, the flag true with
     * an empty hashtag shows nothing; the flag true with hashtag "run" and id 7 builds a challenge
     * from (7, "run") and shows the sheet.
     */
    private void createPrefsListener() {
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The null check keeps a callback with a null key, as sent when the preferences
                // are cleared, from reaching `equals`.
                if (key != null && key.equals("hasWonChallenge")) {
                    boolean hasWonChallenge = prefs.getBoolean("hasWonChallenge", false);
                    int wonChallengeId = prefs.getInt("wonChallengeId", 0);
                    String wonChallengeHashtag = prefs.getString("wonChallengeHashtag", "");

                    if (hasWonChallenge && !wonChallengeHashtag.equals("")) {
                        ChallengePublic wonChallenge = ChallengeDialogs.makeChallenge(wonChallengeId, wonChallengeHashtag);

                        showWonChallenge(wonChallenge);
                    }
                }
            }
        };

    }

    public static boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * Hides the soft keyboard of the given activity's window. `onOptionsItemSelected` calls it
     * before turning the up arrow into a back press.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Tapping the already selected tab refreshes it instead of switching. Settings has no case, so
     * reselecting it does nothing. Reselecting challenges goes through `refreshCurrentFragment`
     * and so reloads the discover challenges fragment unless the subscribed one is visible.
     */
    private void setupReselectListener() {
        bottomNav.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem menuItem) {
                selectedItemId = menuItem.getItemId();

                switch (selectedItemId) {
                    case R.id.nav_challenges:
                        refreshCurrentFragment();
                        break;
                    case R.id.nav_challenges_global:
                        discoverFragment.refresh(true);
                        break;
                    case R.id.nav_notifications:
                        notificationsFragment.onTabReselected();
                        break;
                    case R.id.nav_friends:
                        friendsFragment.onTabReselected();
                        break;
                }
            }
        });
    }

    /**
     * The order matters: `selectedItemId` must be set before `applyTint`, because `getTabColor`
     * reads it. Returning false for an unknown id tells the bar not to show that item as selected.
     */
    private void setupSelectListener() {
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                selectedItemId = menuItem.getItemId();

                applyTint();

                // For the discover tab, `showDiscoverTab` updates the toolbar itself, after it has
                // hidden the current fragment. That update removes the search and best-challenge
                // overlays, which may still be the current fragment at this point.
                if (selectedItemId != R.id.nav_challenges_global) {
                    updateToolbarForTab();
                }

                switch (selectedItemId) {
                    case R.id.nav_challenges:
                        showChallengesDiscover();
                        break;

                    case R.id.nav_challenges_global:
                        showDiscoverTab();

                        break;
                    case R.id.nav_notifications:
                        showNotificationsTab();
                        // Opening the notifications tab zeroes its badge at once and then asks the
                        // server to mark the notifications read.
                        clearNotificationBadge();

                        break;
                    case R.id.nav_friends:
                        showFriendsTab();

                        break;

                    case R.id.nav_settings:
                        showSettingsTab();

                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
    }

    /**
     * The session is built on the application context, so it does not hold this activity. It must
     * exist before `showDiscoverTab` or `showWonChallenge` run.
     */
    private void initUser() {
        userSession = new UserSession(getApplicationContext());
        currentUser = new User("", userSession.getUsername(), userSession.getToken(), userSession.getTokenTime());
    }

    /**
     * Only a refusal gets feedback, as a long toast. A grant is silent.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (!isGranted) {
            Toast.makeText(getApplicationContext(), R.string.refuse_notifications, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the search and best-challenge fragments if they are added, each in its own
     * transaction. The search text is cleared so the next search starts empty.
     */
    private void removeOverlayFragments() {
        if (searchFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(searchFragment).commit();
            searchBox.getText().clear();
        }
        if (bestChallengeFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(bestChallengeFragment).commit();
        }
    }

    /**
     * Called from both `onPause` and `onDestroy`; it currently only cancels the mark-read
     * requests.
     */
    private void releaseResources() {
        cancelMarkReadRequests();
    }

    /**
     * Both callbacks are empty, so success and failure look the same to the user. The badge was
     * already set to 0 by `clearNotificationBadge`.
     */
    private void markNotificationsRead() {
        NotificationsApi.NotificationsListener listener = new NotificationsApi.NotificationsListener() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String error) {
            }
        };

        NotificationsApi notificationsApi = new NotificationsApi(getApplicationContext());
        notificationsApi.markNotificationsRead(listener);
    }

    public static void setRefreshNeeded(boolean refreshNeeded) {
        MainActivity.refreshNeeded = refreshNeeded;
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        MainActivity.firstLaunch = firstLaunch;
    }

    /**
     * Looks the fragment up by tag "1" (the FRIENDS index) and adds the field instance hidden only
     * when no fragment holds that tag yet. A second transaction then swaps it in for the current
     * one. The cast assumes whatever holds tag "1" is a `FriendsRequestsFragment`.
     */
    private void showFriendsTab() {
        FriendRequestsFragment f = (FriendRequestsFragment) fragmentManager.findFragmentByTag(MainTab.FRIENDS.getIndex().toString());
        if (f == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, friendsFragment, MainTab.FRIENDS.getIndex().toString())
                    .hide(friendsFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(friendsFragment)
                .commit();

        currentFragment = friendsFragment;
    }

    /**
     * Same add-once, then hide/show pattern as the friends tab, under tag "3".
     */
    private void showNotificationsTab() {
        NotificationsFragment f = (NotificationsFragment) fragmentManager.findFragmentByTag(MainTab.NOTIFICATIONS.getIndex().toString());
        if (f == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, notificationsFragment, MainTab.NOTIFICATIONS.getIndex().toString())
                    .hide(notificationsFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(notificationsFragment)
                .commit();

        currentFragment = notificationsFragment;
    }

    /**
     * The first time the session asks for the publication cache, Glide's memory category is raised
     * to HIGH and the session flag is cleared. Every later call sets it back to NORMAL. The
     * fragment is then added once under tag "2" and swapped in, and only after that is the toolbar
     * updated.
     */
    private void showDiscoverTab() {
        if (userSession.shouldInitPublicationCache()) {
            Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.HIGH);

            userSession.setInitPublicationCache(false);
        } else {
            Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.NORMAL);
        }

        app.ui.challenges.ChallengesFragment f = (app.ui.challenges.ChallengesFragment) fragmentManager.findFragmentByTag(MainTab.DISCOVER.getIndex().toString());
        if (f == null) {


            fragmentManager.beginTransaction()
                    .add(R.id.container, discoverFragment, MainTab.DISCOVER.getIndex().toString())
                    .hide(discoverFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(discoverFragment)
                .commit();

        currentFragment = discoverFragment;

        updateToolbarForTab();
    }

    /**
     * Same add-once, then hide/show pattern, under tag "4".
     */
    private void showSettingsTab() {
        SettingsFragment f = (SettingsFragment) fragmentManager.findFragmentByTag(MainTab.SETTINGS.getIndex().toString());
        if (f == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, settingsFragment, MainTab.SETTINGS.getIndex().toString())
                    .hide(settingsFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(settingsFragment)
                .commit();

        currentFragment = settingsFragment;
    }

    /**
     * The context must be a `FragmentActivity`, or the cast throws `ClassCastException`. Unlike
     * `showWonChallenge`, this does not reset the session's won state.
     */
    public static void showWonModal(ChallengePublic challenge, Context context) {
        new FeedModalBottomSheet(challenge).show(((FragmentActivity) context).getSupportFragmentManager(), "WonModalBottomSheet");
    }

    /**
     * Resets the toolbar to its defaults: search box hidden, no up arrow, both bars visible, title
     * hidden. The discover tab also drops the overlay fragments and shows the action layout
     * instead of the header image. Every other tab shows the header image and hides the action
     * layout.
     */
    private void updateToolbarForTab() {
        setSearchVisible(false);

        // `getSupportActionBar` is non-null here because `onCreate` installed the toolbar before
        // any tab can be selected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setAppBarVisible(true);
        setBottomNavVisible(true);

        setSearchBoxVisible(false);

        titleText.setVisibility(View.GONE);

        if (selectedItemId == MainTab.DISCOVER.getMenuItemId()) {
            removeOverlayFragments();
            setHeaderImageVisible(false);
            setActionLayoutVisible(true);

        } else {
            setHeaderImageVisible(true);
            setActionLayoutVisible(false);
        }
    }

    /**
     * Routes on the "notification_type" extra; a missing or unknown type does nothing. `selectTab`
     * switches fragments only because `onCreate` calls this after installing the select listener.
     * `overridePendingTransition(0, 0)` starts the next screen without an animation.
     */
    public void handleIntent() {
        Intent intent = getIntent();

        if (intent != null) {
            String notificationType = intent.getStringExtra("notification_type");
            String challengeCid = intent.getStringExtra("challenge_id");
            String challengeHashtag = intent.getStringExtra("challenge_hashtag");
            boolean isWonNotification = intent.getBooleanExtra("is_won_notification", false);

            if (notificationType != null) {

                switch (notificationType) {
                    case "messaging":
                        Intent intentMessaging = new Intent(getApplicationContext(), MessagingActivity.class);
                        startActivity(intentMessaging);
                        overridePendingTransition(0, 0);
                        break;
                    case "friends":
                        selectTab(MainTab.FRIENDS.getMenuItemId());
                        break;
                    // Switches to the friends tab underneath, then opens the friend-requests
                    // screen on top with the "notification_friend_demands" extra.
                    case "friend_demand":
                        selectTab(MainTab.FRIENDS.getMenuItemId());

                        // Go to Friendsview
                        Intent intentFriend = new Intent(getApplicationContext(), MainFriendsASFragmentActivity.class);
                        intentFriend.putExtra("notification_friend_demands", "1");
                        startActivity(intentFriend);
                        overridePendingTransition(0, 0);
                        break;
                    case "bestChallenge":
                        showBestChallenge();
                        break;
                    case "challenge":

                        // For a won notification, "challenge_id" must be a decimal integer string,
                        // because `Integer.parseInt` requires it. Otherwise the publications
                        // screen opens only when both the id and the hashtag are present.
                        if (isWonNotification) {
                            ChallengePublic wonChallenge = ChallengeDialogs.makeChallenge(Integer.parseInt(challengeCid), challengeHashtag);

                            showWonChallenge(wonChallenge);
                        } else if (challengeCid != null && challengeHashtag != null) {
                           Intent challengeIntent = new Intent(getApplicationContext(), PublicationsActivity.class);
                            challengeIntent.putExtra("challenge_cid", challengeCid);
                            challengeIntent.putExtra("challenge_hashtag", challengeHashtag);
                            startActivity(challengeIntent);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.pause);
                            break;
                        }
                }
            }
        }
    }

    /**
     * Picks the checked-item tint from the last selected menu id: blue for friends, green for
     * notifications and settings, pink for everything else, including 0 before any selection.
     * These are not the `MainTab` badge colors.
     */
    public int getTabColor() {
        switch (selectedItemId) {
            case R.id.nav_friends:
                return Color.rgb(0, 0, 255);
            case R.id.nav_notifications:
            case R.id.nav_settings:
                return Color.rgb(20, 203, 120);
            default:
                return Color.rgb(255, 0, 170);
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setAppBarVisible(boolean visible) {
        appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A value of 0 hides the badge; any other value shows it with that number. For example,
     * `setBadge(id, 5)` shows 5, and `clearNotificationBadge` passes 0. The number is stored even
     * while the badge is hidden.
     */
    public void setBadge(int menuItemId, int badgeValue) {
        BadgeDrawable badge = bottomNav.getOrCreateBadge(menuItemId);
        badge.setVisible(badgeValue != 0);
        badge.setNumber(badgeValue);
    }

    /**
     * Five colors, one per state row in the field states.
     * With friends selected, checked items get blue and every other state gray. A new list is
     * built on each call.
     */
    public void applyTint() {
        // At startup `selectedItemId` is 0, so `onCreate`'s call gives the checked item the
        // default pink, rgb(255, 0, 170).
        int selectedColor = getTabColor();

        final int[] colors = new int[]{
                selectedColor,
                Color.GRAY,
                Color.GRAY,
                Color.GRAY,
                Color.GRAY
        };

        tintList = new ColorStateList(states, colors);

        bottomNav.setItemIconTintList(tintList);
        bottomNav.setItemTextColor(tintList);
    }

    public void setBottomNavVisible(boolean visible) {
        bottomNav.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHeaderImageVisible(boolean visible) {
        headerImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSearchVisible(boolean visible) {
        searchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the title; `updateToolbarForTab` hides it again on the next tab switch.
     */
    public void setTitle(String title) {
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
    }

    public void setSearchBoxVisible(boolean visible) {
        searchBox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionLayoutVisible(boolean visible) {
        actionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Goes through the bar's own selection, so the same select or reselect listener runs as for a
     * tap.
     */
    public void selectTab(int tabId) {
        bottomNav.setSelectedItemId(tabId);
    }

    /**
     * Shows the untagged best-challenge fragment over the current one. A back press, or selecting
     * the discover tab, returns from it.
     */
    public void showBestChallenge() {
        // Only the discover tab removes it, so it may still be added when opened again from
        // another tab.
        if (!bestChallengeFragment.isAdded()) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, bestChallengeFragment, null)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(bestChallengeFragment)
                .commit();

        currentFragment = bestChallengeFragment;
    }

    /**
     * Unlike the other tabs, the tag here is a fixed string rather than a `MainTab` index.
     * `onCreate` calls this first, while `currentFragment` is still this same fragment, so the
     * first call hides and shows the same fragment.
     */
    public void showChallengesDiscover() {
        ChallengesFragment f = (ChallengesFragment) fragmentManager.findFragmentByTag("CHALLENGES_PUBLIC_DISCOVER");
        if (f == null) {

            fragmentManager.beginTransaction()
                    .add(R.id.container, discoverChallengesFragment, "CHALLENGES_PUBLIC_DISCOVER")
                    .hide(discoverChallengesFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(discoverChallengesFragment)
                .commit();

        currentFragment = discoverChallengesFragment;
    }

    /**
     * Same add-once, then hide/show pattern, under tag "0" (the SUBSCRIBED_CHALLENGES index).
     */
    public void showSubscribedChallenges() {
        ChallengeListFragment f = (ChallengeListFragment) fragmentManager.findFragmentByTag(MainTab.SUBSCRIBED_CHALLENGES.getIndex().toString());
        if (f == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, subscribedFragment, MainTab.SUBSCRIBED_CHALLENGES.getIndex().toString())
                    .hide(subscribedFragment)
                    .commit();
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(subscribedFragment)
                .commit();

        currentFragment = subscribedFragment;
    }

    /**
     * From the search or best-challenge overlay, back shows the discover fragment directly without
     * changing the bar's selection. From any other tab it selects the challenges item. On that
     * item, the first press refreshes and shows a toast, and a second press within 2000 ms leaves.
     * For example: friends, then back selects challenges; back again refreshes; back once more
     * inside 2 s exits.
     */
    @Override
    public void onBackPressed() {
        final int selectedTabId = bottomNav.getSelectedItemId();
        final int subscribedTabId = MainTab.SUBSCRIBED_CHALLENGES.getMenuItemId();

        if (currentFragment == searchFragment || currentFragment == bestChallengeFragment) {
            // Search or best challenge has priority
            showDiscoverTab();

        } else {
            if (selectedTabId == subscribedTabId) {

                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                refreshCurrentFragment();

                backPressedOnce = true;
                Toast.makeText(this, R.string.press_back, Toast.LENGTH_SHORT).show();
                // A `Handler` built with no arguments posts to the current thread's looper, here
                // the main thread, so the reset runs on the same thread as the presses.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
                // Then it's the subscribed challenges
                selectTab(subscribedTabId);
            }

        }

    }

    /**
     * This callback runs only for configuration changes the activity handles itself instead of
     * being recreated. The flag is acted on in `onResume`.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        configChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are this instance's fields, added by tag below, so a recreated activity starts
        // afresh on its first tab: neither the fragment manager nor the bottom menu restores theirs.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        // `FLAG_SECURE` blocks screenshots and screen recording of this window and hides its
        // content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light navigation bar flag exists only from API 26, hence the version check.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar's own title is hidden; `setTitle` shows text through `titleText` instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        initUser();

        appBar = findViewById(R.id.appBar);
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSaveEnabled(false);

        headerImage = findViewById(R.id.headerImage);
        searchBox = findViewById(R.id.editFilter);
        actionLayout = findViewById(R.id.actionLayout);

        titleText = findViewById(R.id.headerText);

        // The same "user" preferences file that the won-challenge listener reads its keys from.
        prefs = getSharedPreferences("user", MODE_PRIVATE);

        setupSearchListener();

        applyTint();

        configureBottomMenu();

        // Shows the first fragment before the listeners exist, so `updateToolbarForTab` is not run
        // for it.
        showChallengesDiscover();

        // Both listeners must be installed before `handleIntent`, whose `selectTab` calls rely on
        // them to switch fragments.
        setupSelectListener();
        setupReselectListener();

        handleIntent();

        requestNotificationPermission();

        // Only created here. `onResume`, which always follows `onCreate`, registers it, so
        // `prefsListener` is non-null by then.
        createPrefsListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    /**
     * The up arrow acts like the back key, after the keyboard is hidden.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            MainActivity.hideKeyboard(this);

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in `onResume`, so the won-challenge sheet is only triggered
        // while the activity is in the foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        releaseResources();
    }

    @Override
    public void onResume() {
        super.onResume();

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // After a configuration change that this activity handled itself, it closes with a "try
        // again" toast instead of continuing.
        if (configChanged) {
            Toast.makeText(getApplicationContext(), R.string.try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Shows the sheet under the tag "WonModalBottomSheet" and then clears the session's won state,
     * passing an empty `ChallengePublic`.
     */
    public void showWonChallenge(ChallengePublic challenge) {
        FeedModalBottomSheet modalBottomSheet = new FeedModalBottomSheet(challenge);

        modalBottomSheet.show(getSupportFragmentManager(), "WonModalBottomSheet");

        userSession.setWonChallenge(false, new ChallengePublic());
    }

}
