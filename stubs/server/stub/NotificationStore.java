/* Part of the replacement server (stubs/): each user's notifications, in memory, newest first. */
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationStore {

    /** One notification: its type code (app.challenge.NotificationType), data, sender, time. */
    public static final class Notification {
        public String type;
        public String data;
        public String from;
        /** epoch milliseconds */
        public long time;
        public boolean read;
    }

    private final Map<String, List<Notification>> byUser = new ConcurrentHashMap<>();

    /** The user's notifications, newest first; callers synchronize on the list. */
    public List<Notification> of(String user) {
        return byUser.computeIfAbsent(user, u -> new ArrayList<>());
    }
}
