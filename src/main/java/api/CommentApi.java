package api;

import android.content.Context;

import java.util.Map;

/** Reports a publication to the app's API; the answer goes to the listener on the main thread. */
public class CommentApi {

    public static final String deleteTag = "deleteComment";

    private final Context context;

    public CommentApi(Context context) {
        this.context = context;
    }

    public interface CommentListener {
        void onSuccess(String response);

        void onError(String error);
    }

    public void reportPublication(CommentListener listener, String publicationUid) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, "publicationReport");
        form.put("publication_uid", publicationUid);
        SessionFormRequest.send(context, deleteTag, form, listener::onSuccess, error -> listener.onError(String.valueOf(error)));
    }
}
