package api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Friends requests of the signed-in user: the friend list, the user search and the invitation of
 * friends into a challenge. Each is a form POST to the base endpoint whose "tag_name" names the
 * action (as in app.request.UserApi), queued on RequestManager's queue under that same name, so
 * callers cancel with the tag constants below. Answers reach the listener on the main thread.
 */
public class FriendsApi {

    /** Tag (and tag_name) of the friend list request. */
    public static final String friendsListTag = "friendsList";
    /** Tag (and tag_name) of the user search request. */
    public static final String searchFriendTag = "friendsSearch";
    /** Tag (and tag_name) of the challenge invitation request. */
    public static final String inviteFriendsTag = "friendsInviteChallenge";

    /**
     * onSuccess gets the body of the answer (JSON with an "error" code); onFailure the reason
     * when no answer came back.
     */
    public interface FriendsListener {
        void onSuccess(String response);
        void onFailure(String reason);
    }

    private Context context;

    public FriendsApi(Context context) {
        this.context = context;
    }

    /**
     * Answer: "error" "0" with "friends" [{id, pseudo, pictureProfile}] and
     * "compt_friends_requests"; "1" no friends and no request; "2" no friends, with the count.
     */
    public void getFriendsList(FriendsListener listener) {
        send(friendsListTag, SessionFormRequest.signedInForm(context, friendsListTag), listener);
    }

    /**
     * Answer: "error" "0" with "friends" [{username, statut}]; "2" when nobody matches.
     */
    public void searchFriends(FriendsListener listener, String pseudo) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, searchFriendTag);
        form.put("pseudo", pseudo);
        send(searchFriendTag, form, listener);
    }

    /**
     * pseudos: the friends' names separated by commas. Answer: "error" "0" when at least one
     * friend was invited.
     */
    public void inviteFriendsInChallenge(FriendsListener listener, String pseudos, String challengeHashtag) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, inviteFriendsTag);
        form.put("friends", pseudos);
        form.put("challenge_hashtag", challengeHashtag);
        send(inviteFriendsTag, form, listener);
    }

    private void send(String tag, Map<String, String> form, final FriendsListener listener) {
        SessionFormRequest.send(context, tag, form,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailure(String.valueOf(error));
                    }
                });
    }
}
