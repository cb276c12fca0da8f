/*
 * Part of the replacement server (stubs/): friends. The first commit's app.request.UserApi calls
 * (friendsCheck, friendsAdd, friendsBlockUnblock, friendsDelete, /user_friends_blocked,
 * /user_friends_demands) and api.FriendsApi's (friendsList, friendsSearch,
 * friendsInviteChallenge), computed from Store's FriendStore. The codes are those the callers
 * read (app.challenge.ChallengeDialog, the friends fragments, Activity_Friends_Blocked). A user
 * blocked by another does not learn it: that user is left out of the search, and a request to
 * them looks pending (code "5") but never reaches them.
 */
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendEndpoints {

    /** The answer to a request whose username, token and token_time are not a live session. */
    static final String SESSION_INVALID = "9";

    private FriendEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("friendsCheck", FriendEndpoints::check);
        endpoints.put("friendsAdd", FriendEndpoints::add);
        endpoints.put("friendsBlockUnblock", FriendEndpoints::blockUnblock);
        endpoints.put("friendsDelete", FriendEndpoints::delete);
        endpoints.put("/user_friends_blocked", FriendEndpoints::blockedList);
        endpoints.put("/user_friends_demands", FriendEndpoints::demandsList);
        endpoints.put("friendsList", FriendEndpoints::list);
        endpoints.put("friendsSearch", FriendEndpoints::search);
        endpoints.put("friendsInviteChallenge", FriendEndpoints::invite);
    }

    /** The name of a user's profile picture, "" for none. */
    static String picture(String username) {
        Store.User user = Store.get().users.get(username);
        return user == null || user.pictureProfile == null ? "" : user.pictureProfile;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    /** The other user the request names, when that user exists and is not me; else null. */
    private static String other(Request request, String field, Store.User me) {
        String name = request.param(field);
        return name == null || name.equals(me.username) || !Store.get().users.containsKey(name) ? null : name;
    }

    /**
     * How I stand with other: "0" friends, "3" they asked me, "4" I asked them, "5" I block them,
     * "2" nothing (also when they block me).
     */
    private static String status(FriendStore friends, String me, String other) {
        if (friends.blocks(me, other)) {
            return "5";
        } else if (friends.areFriends(me, other)) {
            return "0";
        } else if (friends.asked(other, me)) {
            return "3";
        } else if (friends.asked(me, other)) {
            return "4";
        }
        return "2";
    }

    /** friendsCheck (username_friend): the status; for friends also their best challenges and wins. */
    private static JSONObject check(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        String other = other(request, "username_friend", me);
        if (other == null) {
            return error("2");
        }
        FriendStore friends = Store.get().friends;
        String status;
        synchronized (friends) {
            status = status(friends, me.username, other);
        }
        JSONObject answer = error(status);
        if (status.equals("0")) {
            List<ChallengeStore.Challenge> best = bestChallenges(other);
            for (int i = 0; i < 3; i++) {
                answer.put("bestChallenge" + i, i < best.size() ? "#" + best.get(i).hashtag : JSONObject.NULL)
                        .put("cidBestChallenge" + i, i < best.size() ? String.valueOf(best.get(i).cid) : JSONObject.NULL);
            }
            answer.put("nbChallengesWon", Store.get().users.get(other).nbChallengesWon);
        }
        return answer;
    }

    /** The (at most three) challenges where the user's publications have the most likes, best first. */
    private static List<ChallengeStore.Challenge> bestChallenges(String username) {
        Map<Integer, Integer> likes = new HashMap<>();
        for (ChallengeStore.Publication publication : Store.get().challenges.publications) {
            ChallengeStore.Challenge challenge = Store.get().challenges.byCid(String.valueOf(publication.cid));
            if (!publication.deleted && publication.username.equals(username) && challenge != null) {
                likes.merge(publication.cid, publication.likes.size(), Integer::sum);
            }
        }
        List<Integer> cids = new ArrayList<>(likes.keySet());
        cids.sort((a, b) -> likes.get(a).equals(likes.get(b)) ? a - b : likes.get(b) - likes.get(a));
        List<ChallengeStore.Challenge> best = new ArrayList<>();
        for (int cid : cids.subList(0, Math.min(3, cids.size()))) {
            best.add(Store.get().challenges.byCid(String.valueOf(cid)));
        }
        return best;
    }

    /**
     * friendsAdd (username_add, cancelAdd, deleteRequest). cancelAdd "1" withdraws my request:
     * "6"; deleteRequest "1" refuses theirs: "7"; "8" when there is no such request or I block
     * them. Otherwise asks them ("0", "4" when already asked), or accepts their request ("3",
     * also when already friends); "5" when they block me; "2" unknown user.
     */
    private static JSONObject add(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        String other = other(request, "username_add", me);
        if (other == null) {
            return error("2");
        }
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            if (friends.blocks(me.username, other)) {
                return error("8");
            } else if ("1".equals(request.param("cancelAdd"))) {
                return error(friends.demandsTo(other).remove(me.username) ? "6" : "8");
            } else if ("1".equals(request.param("deleteRequest"))) {
                return error(friends.demandsTo(me.username).remove(other) ? "7" : "8");
            } else if (friends.areFriends(me.username, other)) {
                return error("3");
            } else if (friends.blocks(other, me.username)) {
                return error("5");
            } else if (friends.asked(other, me.username)) {
                friends.befriend(me.username, other);
                NotificationEndpoints.add(other, "5", "", me.username);
                return error("3");
            } else if (friends.asked(me.username, other)) {
                return error("4");
            }
            friends.demandsTo(other).add(me.username);
        }
        NotificationEndpoints.add(other, "6", "", me.username);
        return error("0");
    }

    /**
     * friendsBlockUnblock (username_friend, state "0" block, "1" unblock): "0". A block ends the
     * friendship and the requests between the two.
     */
    private static JSONObject blockUnblock(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        String other = other(request, "username_friend", me);
        if (other == null) {
            return error("2");
        }
        String state = String.valueOf(request.param("state"));
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            if (state.equals("0")) {
                friends.separate(me.username, other);
                friends.blockedBy(me.username).add(other);
            } else if (state.equals("1")) {
                friends.blockedBy(me.username).remove(other);
            } else {
                return error("8");
            }
        }
        return error("0");
    }

    /** friendsDelete (username_delete): ends the friendship and the requests between us: "0". */
    private static JSONObject delete(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        String other = other(request, "username_delete", me);
        if (other == null) {
            return error("2");
        }
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            friends.separate(me.username, other);
        }
        return error("0");
    }

    /** /user_friends_blocked: "0" with friends_blocked [{pseudo}]; "1" when I block nobody. */
    private static JSONObject blockedList(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        JSONArray rows = new JSONArray();
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            for (String name : friends.blockedBy(me.username)) {
                rows.put(new JSONObject().put("pseudo", name));
            }
        }
        return rows.length() == 0 ? error("1") : error("0").put("friends_blocked", rows);
    }

    /**
     * /user_friends_demands: the requests I have received, oldest first: "0" with
     * friends_demands [{pseudo, pictureProfile}]; "1" when there is none.
     */
    private static JSONObject demandsList(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        JSONArray rows = new JSONArray();
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            for (String name : friends.demandsTo(me.username)) {
                rows.put(new JSONObject().put("pseudo", name).put("pictureProfile", picture(name)));
            }
        }
        return rows.length() == 0 ? error("1") : error("0").put("friends_demands", rows);
    }

    /**
     * friendsList: "0" with friends [{id, pseudo, pictureProfile}] and compt_friends_requests (the
     * requests I have received); "1" no friend and no request; "2" no friend, with the count.
     */
    private static JSONObject list(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        JSONArray rows = new JSONArray();
        int requests;
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            for (String name : friends.friendsOf(me.username)) {
                rows.put(new JSONObject().put("id", id(name)).put("pseudo", name).put("pictureProfile", picture(name)));
            }
            requests = friends.demandsTo(me.username).size();
        }
        if (rows.length() > 0) {
            return error("0").put("friends", rows).put("compt_friends_requests", requests);
        }
        return requests == 0 ? error("1") : error("2").put("compt_friends_requests", requests);
    }

    /** A user's id: their rank among the users by name. */
    private static int id(String username) {
        return new java.util.TreeSet<>(Store.get().users.keySet()).headSet(username).size() + 1;
    }

    /**
     * friendsSearch (pseudo): users whose name holds the trimmed text, whatever its case, but me
     * and those who block me: "0" with friends [{username, statut (the friendsCheck status)}];
     * "2" when nobody matches.
     */
    private static JSONObject search(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        String text = String.valueOf(request.param("pseudo")).trim().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>(new java.util.TreeSet<>(Store.get().users.keySet()));
        JSONArray rows = new JSONArray();
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            for (String name : names) {
                if (!name.equals(me.username) && name.toLowerCase(Locale.ROOT).contains(text)
                        && !friends.blocks(name, me.username)) {
                    rows.put(new JSONObject().put("username", name).put("statut", status(friends, me.username, name)));
                }
            }
        }
        return rows.length() == 0 ? error("2") : error("0").put("friends", rows);
    }

    /**
     * friendsInviteChallenge (friends: names joined by ",", challenge_hashtag, with or without its
     * "#"): each named friend gets a challenge invitation notification ("cid&#hashtag"). "0" when
     * at least one friend was invited; "2" otherwise, or for a challenge the server lacks.
     */
    private static JSONObject invite(Request request) throws Exception {
        Store.User me = Store.get().signedIn(request);
        if (me == null) {
            return error(SESSION_INVALID);
        }
        ChallengeStore.Challenge challenge = Store.get().challenges.byHashtag(
                String.valueOf(request.param("challenge_hashtag")).replaceFirst("^#", ""));
        if (challenge == null) {
            return error("2");
        }
        List<String> invited = new ArrayList<>();
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            for (String name : String.valueOf(request.param("friends")).split(",")) {
                if (friends.areFriends(me.username, name.trim()) && !invited.contains(name.trim())) {
                    invited.add(name.trim());
                }
            }
        }
        for (String name : invited) {
            NotificationEndpoints.add(name, "8", challenge.cid + "&#" + challenge.hashtag, me.username);
        }
        return error(invited.isEmpty() ? "2" : "0");
    }
}
