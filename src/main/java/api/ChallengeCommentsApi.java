package api;

import android.content.Context;

import java.util.Map;

/**
 * The publications of a challenge on the app's API: a page of them with the challenge, by its UID
 * or its cid; like/unlike; deleting one. Answers go to the listener on the main thread as the
 * server's JSON text.
 */
public class ChallengeCommentsApi {

    public static final String publicationsTag = "publications";
    public static final String changeStatusTag = "changeStatus";
    /** the requests that take a publication off (delete, reportComment) */
    public static final String likeCommentTag = "likeComment";

    private final Context context;

    public ChallengeCommentsApi(Context context) {
        this.context = context;
    }

    public interface PublicationsListener {
        void onSuccess(String response);

        void onError(String error);
    }

    /** The signed-in user's form with the fields given as name, value, name, value… */
    private void send(String tag, String tagName, PublicationsListener listener, String... fields) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, tagName);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        SessionFormRequest.send(context, tag, form, listener::onSuccess, error -> listener.onError(String.valueOf(error)));
    }

    /** page is zero-based; publicationId (a publication UID, or "") is put first. */
    public void getPublicationsByUid(PublicationsListener listener, String challengeUid, String page,
                                     String publicationId, String language) {
        send(publicationsTag, "publicationsByUid", listener, "challenge_uid", challengeUid, "page", page,
                "publicationId", publicationId, "language", language);
    }

    public void getPublicationsByCid(PublicationsListener listener, String challengeCid, String page,
                                     String publicationId, String language) {
        send(publicationsTag, "publicationsByCid", listener, "challenge_cid", challengeCid, "page", page,
                "publicationId", publicationId, "language", language);
    }

    /** Likes the publication, or takes the like back when the user already likes it. */
    public void changeStatus(PublicationsListener listener, String challengeCid, int postId) {
        send(changeStatusTag, "publicationLike", listener, "challenge_cid", challengeCid,
                "post_id", String.valueOf(postId));
    }

    public void deletePublication(PublicationsListener listener, String challengeCid, int postId) {
        send(likeCommentTag, "publicationDelete", listener, "challenge_cid", challengeCid,
                "post_id", String.valueOf(postId));
    }

    /** Takes off a publication of the user's own (or, for the challenge's owner, any). */
    public void reportComment(PublicationsListener listener, String challengeUid, String publicationUid) {
        send(likeCommentTag, "publicationRemove", listener, "challenge_uid", challengeUid,
                "publication_uid", publicationUid);
    }
}
