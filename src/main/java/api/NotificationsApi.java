package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Notifications of the signed-in user: the list, and marking them all read. Form POSTs to the
 * base endpoint whose "tag_name" names the action, queued on RequestManager's queue under that
 * name; answers reach the listener on the main thread.
 */
public class NotificationsApi {

    /** Tag (and tag_name) of the notification list request. */
    public static final String notificationsListTag = "notificationsList";
    /** Tag (and tag_name) of the mark-read request. */
    public static final String readNotificationsTag = "notificationsRead";

    /**
     * onSuccess gets the body of the answer (JSON with an "error" code); onError the reason when
     * no answer came back.
     */
    public interface NotificationsListener {
        void onSuccess(String response);
        void onError(String message);
    }

    private Context context;

    public NotificationsApi(Context context) {
        this.context = context;
    }

    /**
     * Answer: "error" "0" with "compt_notification_user" (unread count) and "notifications"
     * [{notification_type, notification_data, notification_timestamp, notification_user_from,
     * notification_user_from_picture_profile}], newest first; "1" the session is no longer valid;
     * "2" no notification.
     */
    public void fetchNotifications(NotificationsListener listener) {
        send(notificationsListTag, listener);
    }

    /**
     * Marks every notification of the user read. Answer: "error" "0", or "1" for an invalid
     * session.
     */
    public void markNotificationsRead(NotificationsListener listener) {
        send(readNotificationsTag, listener);
    }

    private void send(String tag, final NotificationsListener listener) {
        SessionFormRequest.send(context, tag, SessionFormRequest.signedInForm(context, tag),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(String.valueOf(error));
                    }
                });
    }
}
