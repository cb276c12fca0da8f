/* Part of the replacement server (stubs/): everything it knows, in memory. */
package stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Store {
    private static Store instance = new Store();

    /** A user's account and session. */
    public static final class User {
        public String username;
        public String email;
        public String password;
        /** the session's token and its expiry, in epoch seconds */
        public String token;
        public long tokenTime;
        /** account details (UserEndpoints) */
        public String createdAt;
        public String birthDate;
        public String pictureProfile;
        public String firebaseRegId;
        public java.util.List<String> favoriteChallengeCategories = new java.util.ArrayList<>();
        public int nbChallengesWon;
        public int ratingAppStatus;
        public boolean emailVerified;
        public int verificationMailsSent;
        public int passwordResetMailsSent;
        /** a message the service holds for the user: login answers it (code 5) instead of a session */
        public String alert;
        /** until when (epoch seconds) a change of e-mail or password may follow its password check */
        public long changeAllowedUntil;
        public int notificationsGlobal = 1;
        public int notificationsFriends = 1;
        public int notificationsMyChallenges = 1;
        /** the app version code the user last signed in (or up) with; the lists answer 3 below minAppVersion */
        public int appVersion;
        /** usernames whose publications this user hid */
        public final java.util.Set<String> hiddenUsers = ConcurrentHashMap.newKeySet();
    }

    /** users by username */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** uploaded pictures by file name, served under www.photochallenge.example */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** the oldest app version code the service still serves (login answers 6 below it) */
    public volatile int minAppVersion;
    /** challenges, publications, likes, ratings, subscriptions, seasons and reports (ChallengeStore) */
    public final ChallengeStore challenges = new ChallengeStore();
    public final FriendStore friends = new FriendStore();
    public final NotificationStore notifications = new NotificationStore();
    /** chat messages kept for users who were not connected, by recipient (ChatServer) */
    public final Map<String, java.util.List<Map<String, Object>>> unreadMessages = new ConcurrentHashMap<>();

    public static Store get() {
        return instance;
    }

    /** Forgets everything, for a test that starts from nothing. */
    public static synchronized void reset() {
        instance = new Store();
    }

    /** The user whose username, token and token_time the request carries, while that token lasts; else null. */
    public User signedIn(Request request) {
        User user = users.get(String.valueOf(request.param("username")));
        if (user == null || user.token == null || !user.token.equals(request.param("token"))
                || !String.valueOf(user.tokenTime).equals(request.param("token_time"))
                || user.tokenTime < System.currentTimeMillis() / 1000) {
            return null;
        }
        return user;
    }
}
