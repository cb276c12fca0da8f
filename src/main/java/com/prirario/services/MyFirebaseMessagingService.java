/*
 * Receives Firebase push messages and turns them into Android notifications and session updates. A
 * new token is stored in private preferences together with an update flag. For each message, a
 * channel is chosen from notification_type, and a notification is posted whose tap opens
 * Activity_SplashScreen with the type, challenge id and hashtag as extras. The message then
 * updates UserSession according to its type. A static counter shared across the process feeds the
 * launcher badge.
 */
package com.prirario.services;

import app.challenge.WonChallengeParser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prirario.Activity_SplashScreen;
import com.prirario.R;
import com.prirario.model.ChallengePublic;

import app.challenge.UserSession;

import java.util.Map;
import java.util.Objects;

import badge.BadgeCounter;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, so every service instance and any caller of the reset and add methods share one
     * value within the process.
     */
    public static int notificationCounter;

    public MyFirebaseMessagingService() {
        super();
    }

    public static void resetNotificationCounter() {
        notificationCounter = 0;
    }

    public static void addToNotificationCounter(int quantity) {
        notificationCounter += quantity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Pre-increment, so the badge gets the new value: a counter of 2 shows 3. This runs each
        // time the service is created, not once per message.
        BadgeCounter.update(this, ++notificationCounter);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // Called by Firebase when the registration token changes; the token is persisted for later
        // reading.
        saveRegId(refreshedToken);
    }

    /**
     * Writes the token under regId and sets regIdNeedUpdate to "1", marking the stored id as
     * changed for whatever reads the firebase_regId preferences.
     */
    private void saveRegId(String regId) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("firebase_regId", Context.MODE_PRIVATE).edit();
        editor.putString("regId", regId);
        editor.putString("regIdNeedUpdate", "1");
        // commit writes synchronously and returns only after the write, unlike apply.
        editor.commit();
    }

    /**
     * Shows the received message as a notification and updates the user session.
     *
     * @param message received message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Expects a notification payload, since the title and body are read from it below.
        RemoteMessage.Notification mRemoteNotification = message.getNotification();
        Intent mIntent = new Intent(this, Activity_SplashScreen.class);
        Map<String, String> mData = message.getData();

        // May be null when the data has no notification_type. Then the general channel is used and
        // the message counts as one unread notification.
        String notificationType = mData.get("notification_type");

        // On Android 8 and later, the channel must exist before notifying on its id, so it is
        // created first.
        createChannel(notificationType);

        // Create title and description
        String title = mRemoteNotification.getTitle();
        String messageBody = mRemoteNotification.getBody();

        // Get challenge data to update proper discover items list
        String challengeId = mData.get("challenge_id");
        // challenge_id stays a String here and is parsed as an int only in the won-challenge
        // branch.
        String challengeHashtag = mData.get("challenge_hashtag");

        // Add some data to intent
        mIntent.putExtra("notification_type", notificationType);
        mIntent.putExtra("challenge_id", challengeId);
        mIntent.putExtra("challenge_hashtag", challengeHashtag);

        // Create pending intent, mention the Activity which needs to be
        // triggered when user clicks on notification (Activity_SplashScreen in
        // this case)
        TaskStackBuilder stackBuilder;
        stackBuilder = TaskStackBuilder.create(this);
        // Builds a back stack from the splash activity's declared parents. The builder below takes
        // its channel id from the same buildChannelConfig call, so it matches the channel just
        // created. FLAG_IMMUTABLE is only passed from Android 6 on, where it exists. Request code
        // 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are replaced by each
        // newer message. The notification is posted under the fixed id 123, so each one replaces
        // the previous one.
        stackBuilder.addNextIntentWithParentStack(mIntent);

        // Preparing notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                MyFirebaseMessagingService.this,
                buildChannelConfig(notificationType).getChannelId()
        ).setContentTitle(title)
                .setContentText(messageBody)
                .setColor(getResources().getColor(R.color.notifications_color))
                .setSmallIcon(R.drawable.notification_small_icon)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // Notification manager that shows the notification
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        // This statement will build the notification and notify the same
        mNotificationManager.notify(123, mBuilder.build());

        // Update session
        UserSession session = new UserSession(getApplicationContext());

        // Objects.equals tolerates a null type. The branches are exclusive: messaging sets the
        // unread-messages flag, and a challenge type whose body holds a won message stores a won
        // challenge. Anything else, including bestChallenge, friends, null and challenge messages
        // without a won message, adds one unread notification.
        if (Objects.equals(notificationType, "messaging")) {
            session.setHasUnreadMessages(true);
        } else if (Objects.equals(notificationType, "challenge") && WonChallengeParser.containsWonChallengeMessage(messageBody)) {
            // Builds a minimal ChallengePublic carrying only the id and hashtag from the payload.
            ChallengePublic challenge = new ChallengePublic();
            // Requires challenge_id to be a decimal integer string; a null value or other text
            // makes parseInt throw NumberFormatException.
            challenge.cid = Integer.parseInt(challengeId);
            challenge.hashtag = challengeHashtag;
            session.setWonChallenge(true, challenge);
        } else {
            // Adds exactly one unread notification per message.
            session.addUnreadNotifications(1);
        }
    }

    /**
     * Create a notification channel only if Android version is >= Android 8
     *
     * @param notificationType Notification type
     */
    private void createChannel(String notificationType) {
        // Notification channels exist only from Android 8 (API 26); older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The same type yields the same config as the later builder call, so the channel ids
            // agree.
            ChannelConfig config = buildChannelConfig(notificationType);
            NotificationChannel channel = new NotificationChannel(config.getChannelId(),
                    config.getName(),
                    config.getImportance()
            );

            channel.setDescription(config.getDescription());

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel with an existing id is allowed; the system keeps the existing
            // channel's importance and updates its name and description.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Maps a type to a channel id plus localized name and description; null or unrecognized types
     * fall back to general. For example, friend_demand gives channel id friend_demand with the
     * friend-request strings. Importance is IMPORTANCE_HIGH whenever a channel is actually
     * created, because createChannel only runs on API 26 and later.
     */
    private ChannelConfig buildChannelConfig(String notificationType) {
        // Setup default variables
        String channelId = "general";
        int importance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                NotificationManager.IMPORTANCE_HIGH :
                NotificationManager.IMPORTANCE_NONE;
        String name = getString(R.string.notification_channel_global_name);
        String description = getString(R.string.notification_channel_global_description);

        // Update these variables if recognized notificationType
        if (notificationType != null) {
            // Comparisons are exact and case-sensitive, so Challenge with a capital C falls back
            // to general.
            if (notificationType.equals("challenge")) {
                channelId = "challenge";
                name = getString(R.string.notification_channel_challenge_name);
                description = getString(R.string.notification_channel_challenge_description);
            } else if (notificationType.equals("bestChallenge")) {
                channelId = "bestChallenge";
                name = getString(R.string.notification_channel_bestChallenge_name);
                description = getString(R.string.notification_channel_bestChallenge_description);
            } else if (notificationType.equals("friends")) {
                channelId = "friends";
                name = getString(R.string.notification_channel_friends_name);
                description = getString(R.string.notification_channel_friends_description);
            } else if (notificationType.equals("friend_demand")) {
                channelId = "friend_demand";
                name = getString(R.string.notification_channel_friend_request_name);
                description = getString(R.string.notification_channel_friend_request_description);
            } else if (notificationType.equals("messaging")) {
                channelId = "messaging";
                name = getString(R.string.notification_channel_messaging_name);
                description = getString(R.string.notification_channel_messaging_description);
            }
        }

        return new ChannelConfig(channelId, importance, name, description);
    }

    /**
     * Inner, non-static holder of one channel's settings. Its fields are private and only readable
     * through getters, so a config cannot change after construction.
     */
    public class ChannelConfig {

        private String channelId;
        private int importance;
        private String name;
        private String description;

        /**
         * Argument order is id, importance, name, description, the same order buildChannelConfig
         * passes them.
         */
        public ChannelConfig(String channelId, int importance, String name, String description) {
            this.importance = importance;
            this.name = name;
            this.description = description;
            this.channelId = channelId;
        }

        public String getDescription() {
            return description;
        }

        public String getChannelId() {
            return channelId;
        }

        public int getImportance() {
            return importance;
        }

        public String getName() {
            return name;
        }

    }

}
