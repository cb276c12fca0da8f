/*
 * Part of the replacement server (stubs/): the notifications of api.NotificationsApi (list, mark
 * read), kept in Store's NotificationStore, and add(), with which other endpoints leave a
 * notification for a user (a friend request, an acceptance, an invitation…).
 */
package stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationEndpoints {

    private NotificationEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("notificationsList", NotificationEndpoints::list);
        endpoints.put("notificationsRead", NotificationEndpoints::read);
    }

    /**
     * Leaves a notification for a user, unread.
     *
     * @param to   the user who receives it
     * @param type its code in app.challenge.NotificationType ("5" request accepted, "6" request, "8" invitation…)
     * @param data what the row needs, parts joined with "&" (e.g. "cid&#hashtag"), or ""
     * @param from the user it comes from
     */
    public static void add(String to, String type, String data, String from) {
        NotificationStore.Notification notification = new NotificationStore.Notification();
        notification.type = type;
        notification.data = data;
        notification.from = from;
        notification.time = System.currentTimeMillis();
        List<NotificationStore.Notification> list = Store.get().notifications.of(to);
        synchronized (list) {
            list.add(0, notification);
        }
    }

    /** "0" with the unread count and the list; "1" invalid session; "2" no notification. */
    private static JSONObject list(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return new JSONObject().put("error", "1");
        }
        List<NotificationStore.Notification> list = Store.get().notifications.of(user.username);
        JSONArray rows = new JSONArray();
        int unread = 0;
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        synchronized (list) {
            for (NotificationStore.Notification notification : list) {
                unread += notification.read ? 0 : 1;
                rows.put(new JSONObject()
                        .put("notification_type", notification.type)
                        .put("notification_data", notification.data)
                        .put("notification_timestamp", format.format(new Date(notification.time)))
                        .put("notification_user_from", notification.from)
                        .put("notification_user_from_picture_profile", FriendEndpoints.picture(notification.from)));
            }
        }
        if (rows.length() == 0) {
            return new JSONObject().put("error", "2");
        }
        return new JSONObject().put("error", "0").put("compt_notification_user", unread).put("notifications", rows);
    }

    /** Marks all the user's notifications read: "0"; "1" invalid session. */
    private static JSONObject read(Request request) throws Exception {
        Store.User user = Store.get().signedIn(request);
        if (user == null) {
            return new JSONObject().put("error", "1");
        }
        List<NotificationStore.Notification> list = Store.get().notifications.of(user.username);
        synchronized (list) {
            for (NotificationStore.Notification notification : list) {
                notification.read = true;
            }
        }
        return new JSONObject().put("error", "0");
    }
}
