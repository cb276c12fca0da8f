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
    }

    /** users by username */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** uploaded pictures by file name, served under www.photochallenge.example */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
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
