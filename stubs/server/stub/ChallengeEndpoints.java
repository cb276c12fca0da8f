/* Part of the replacement server (stubs/): the endpoints of challenges, publications, likes,
 * ratings, subscriptions, corporate codes, competitions, seasons, rankings and reports, as the app's
 * api.ChallengeApi, ChallengeCommentsApi, CommentApi, CompetitionsApi and ReportApi call them, plus
 * the uploads publicNewChallenge / publicNewChallengeComments and /user_challenges_settings of
 * app.request.UserApi. Every answer is computed from ChallengeStore (Store.get().challenges).
 *
 * Codes shared by these answers: "2" the request carries no valid session (the screens send the
 * user to the login), "1" the challenge or publication named does not exist. Hashtags are kept
 * without their "#" and answered with it, as the screens show and share them.
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stub.ChallengeStore.Challenge;
import stub.ChallengeStore.Publication;
import stub.ChallengeStore.Report;

final class ChallengeEndpoints {

    /** rows per page of the lists */
    static final int NEW_PAGE = 30;
    static final int DISCOVER_PAGE = 10;
    static final int SUBSCRIBED_PAGE = 10;
    static final int PUBLICATIONS_PAGE = 10;
    /** The account to which the app gives its own menu on every publication. */
    static final String SITE_ADMIN = "site.admin";

    private ChallengeEndpoints() {
    }

    static void register() {
        StubServer.ENDPOINTS.put("challengesSubscribed", ChallengeEndpoints::subscribed);
        StubServer.ENDPOINTS.put("challengesDiscover", ChallengeEndpoints::discover);
        StubServer.ENDPOINTS.put("challengesNew", r -> newChallenges(r, null));
        StubServer.ENDPOINTS.put("challengesCategory", r -> newChallenges(r, String.valueOf(r.param("category"))));
        StubServer.ENDPOINTS.put("challengeCorporateFeedback", ChallengeEndpoints::feedback);
        StubServer.ENDPOINTS.put("challengesBanner", ChallengeEndpoints::banner);
        StubServer.ENDPOINTS.put("challengeSubscribe", ChallengeEndpoints::subscribe);
        StubServer.ENDPOINTS.put("challengeCorporateJoin", ChallengeEndpoints::corporateJoin);
        StubServer.ENDPOINTS.put("challengeRate", ChallengeEndpoints::rate);
        StubServer.ENDPOINTS.put("challengeDelete", ChallengeEndpoints::delete);
        StubServer.ENDPOINTS.put("challengeCorporateRanking", ChallengeEndpoints::ranking);
        StubServer.ENDPOINTS.put("challengeSeasons", ChallengeEndpoints::seasons);
        StubServer.ENDPOINTS.put("publicationsByUid", r -> publications(r, store().byUid(String.valueOf(r.param("challenge_uid")))));
        StubServer.ENDPOINTS.put("publicationsByCid", r -> publications(r, store().byCid(r.param("challenge_cid"))));
        StubServer.ENDPOINTS.put("publicationLike", ChallengeEndpoints::like);
        StubServer.ENDPOINTS.put("publicationDelete", ChallengeEndpoints::deletePublication);
        StubServer.ENDPOINTS.put("publicationRemove", ChallengeEndpoints::removePublication);
        StubServer.ENDPOINTS.put("publicationReport", ChallengeEndpoints::reportPublication);
        StubServer.ENDPOINTS.put("competitions", ChallengeEndpoints::competitions);
        StubServer.ENDPOINTS.put("report", ChallengeEndpoints::report);
        StubServer.ENDPOINTS.put("publicNewChallenge", ChallengeEndpoints::newChallenge);
        StubServer.ENDPOINTS.put("publicNewChallengeComments", ChallengeEndpoints::newPublication);
        StubServer.ENDPOINTS.put("/user_challenges_settings", ChallengeEndpoints::settings);
    }

    private static ChallengeStore store() {
        return Store.get().challenges;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A challenge's hashtag as the app shows and passes it on, with its "#". */
    private static String tag(Challenge c) {
        return "#" + c.hashtag;
    }

    /** The profile picture of a user of the store, "" when none is known. */
    private static String pictureOf(String username) {
        Store.User user = Store.get().users.get(username);
        return user == null || user.pictureProfile == null ? "" : user.pictureProfile;
    }

    // ---- JSON shapes the screens read

    private static JSONObject timeLeft(Challenge c, long now) throws Exception {
        long left = ChallengeStore.secondsLeft(c, now);
        return new JSONObject().put("daysLeft", left / 86400).put("hoursLeft", left % 86400 / 3600)
                .put("minutesLeft", left % 3600 / 60).put("secondsLeft", left % 60);
    }

    /** The winner object of the lists: never null, an empty username when there is none. */
    private static JSONObject winnerItem(Publication w) throws Exception {
        return new JSONObject().put("username", w == null ? "" : w.username)
                .put("nbLikes", String.valueOf(w == null ? 0 : w.likes.size()))
                .put("publication", w == null ? "" : w.picture);
    }

    private static JSONObject coordinates(String latitude, String longitude) throws Exception {
        return latitude == null ? null : new JSONObject().put("latitude", Double.parseDouble(latitude))
                .put("longitude", Double.parseDouble(longitude));
    }

    /** A row of the subscribed list (the app reads it as ChallengePublicLegacy). */
    private static JSONObject legacyItem(Challenge c, String user, long now) throws Exception {
        Publication cover = c.cover;
        JSONObject item = new JSONObject()
                .put("is_challenge", 1)
                .put("cid", c.cid)
                .put("c_id", c.uid)
                .put("challenge_hashtag", tag(c))
                .put("challenge_description", c.description)
                .put("time_out", ChallengeStore.timeOut(c, now))
                .put("newTimeOut", timeLeft(c, now))
                .put("challenge_subscriptions", c.subscribers.size())
                .put("username_picture_profile", pictureOf(c.owner))
                .put("username_from", c.owner)
                .put("movie_picture", cover == null ? "" : cover.picture)
                .put("media_type", 1)
                .put("media_ratio", cover == null ? "0" : cover.mediaRatio)
                .put("created_at", ChallengeStore.date(c.createdAt))
                .put("currentSeason", ChallengeStore.season(c, now))
                .put("isCompetition", c.competition)
                .put("winner", winnerItem(store().winner(c, now)))
                .put("is_admin", c.owner.equals(user) ? 1 : 0)
                .put("publicationId", cover == null ? "" : cover.uid)
                .put("canPublish", canPublish(c, user, now));
        JSONObject where = coordinates(c.latitude, c.longitude);
        if (where != null) {
            item.put("coordinates", where);
        }
        return item;
    }

    private static boolean canPublish(Challenge c, String user, long now) {
        return store().isSubscribed(c, user) && ChallengeStore.running(c, now) && now >= c.startDate;
    }

    /** A challenge of the discover feed (the app reads it as ChallengePublic). */
    private static JSONObject publicItem(Challenge c, String user, long now) throws Exception {
        Publication cover = c.cover;
        JSONObject publication = new JSONObject()
                .put("publicationId", cover == null ? "" : cover.uid)
                .put("picture", cover == null ? "" : cover.picture)
                .put("mediaRatio", cover == null ? "0" : cover.mediaRatio)
                .put("usernameFrom", c.owner)
                .put("userPictureProfile", pictureOf(c.owner))
                .put("createdAt", ChallengeStore.date(c.createdAt));
        JSONObject where = cover == null ? null : coordinates(cover.latitude, cover.longitude);
        if (where != null) {
            publication.put("coordinates", where);
        }
        JSONObject challenge = new JSONObject()
                .put("cid", c.cid)
                .put("hashtag", tag(c))
                .put("description", c.description)
                .put("time_out", String.valueOf(ChallengeStore.timeOut(c, now)))
                .put("subscriptions", c.subscribers.size())
                .put("currentSeason", ChallengeStore.season(c, now))
                .put("isUserSubscribedChallenge", store().isSubscribed(c, user))
                .put("canPublish", canPublish(c, user, now))
                .put("isUserAdmin", c.owner.equals(user))
                .put("isCompetition", c.competition)
                .put("challengeUID", c.uid)
                .put("winner", winnerItem(store().winner(c, now)))
                .put("newTimeOut", timeLeft(c, now))
                .put("publication", publication);
        return new JSONObject().put("isChallenge", true).put("challenge", challenge);
    }

    /** A publication of a challenge (the app reads it as PublicationLegacy). */
    private static JSONObject publicationItem(Challenge c, Publication p, String user) throws Exception {
        JSONObject item = new JSONObject()
                .put("post_id", p.postId)
                .put("publicationId", p.uid)
                .put("username_from", p.username)
                .put("username_picture_profile", pictureOf(p.username))
                .put("nb_likes", p.likes.size())
                .put("comment_movie_picture", p.picture)
                .put("media_ratio", p.mediaRatio)
                .put("created_at", ChallengeStore.date(p.createdAt))
                .put("is_admin_comment", p.username.equals(c.owner) ? "1" : "0")
                .put("user_likes", p.likes.contains(user) ? "1" : "0");
        JSONObject where = coordinates(p.latitude, p.longitude);
        if (where != null) {
            item.put("coordinates", where);
        }
        return item;
    }

    /** An ad as both lists read it (isChallenge for discover, is_challenge for the subscribed list). */
    private static JSONObject adItem(ChallengeStore.Ad ad) throws Exception {
        return new JSONObject().put("isChallenge", false).put("is_challenge", 0).put("aid", ad.aid)
                .put("annonce_admin", ad.admin).put("annonce_admin_picture_profile", pictureOf(ad.admin))
                .put("annonce_description", ad.description).put("annonce_type", ad.type)
                .put("annonce_informations", ad.informations).put("annonce_movie_picture", ad.picture)
                .put("publicationUID", ad.publicationUID);
    }

    /** The ads close the first page of a list. */
    private static void ads(JSONArray items, int page) throws Exception {
        if (page == 0) {
            for (ChallengeStore.Ad ad : store().ads) {
                items.put(adItem(ad));
            }
        }
    }

    /**
     * Counters the main lists show as badges: unread notifications, friend requests waiting, 1 while
     * the e-mail address is not verified, and the chat messages kept for the user while away.
     */
    private static void counters(JSONObject answer, Store.User user) throws Exception {
        int unread = 0;
        List<NotificationStore.Notification> notifications = Store.get().notifications.of(user.username);
        synchronized (notifications) {
            for (NotificationStore.Notification notification : notifications) {
                unread += notification.read ? 0 : 1;
            }
        }
        answer.put("compt_notification_user", unread);
        FriendStore friends = Store.get().friends;
        synchronized (friends) {
            answer.put("compt_friends_requests", friends.demandsTo(user.username).size());
        }
        answer.put("verif_email_user", user.emailVerified ? 0 : 1);
        List<Map<String, Object>> messages = Store.get().unreadMessages.get(user.username);
        answer.put("nbUnreadMessages", messages == null ? 0 : messages.size());
    }

    // ---- lists of challenges

    /**
     * The user's challenges (own and subscribed), paged by page index "offset". Like the discover
     * feed, "3" (with an alert) when the app the user signed in with is older than the service
     * now serves.
     */
    static JSONObject subscribed(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        if (user.appVersion < Store.get().minAppVersion) {
            return error("3").put("alert", "This version of the app is no longer supported.");
        }
        long now = ChallengeStore.now();
        List<Challenge> mine = new ArrayList<>();
        int unlimited = 0;
        int bestLiked = 0;
        for (Challenge c : store().live()) {
            if (store().isSubscribed(c, user.username)) {
                mine.add(c);
                unlimited += ChallengeStore.running(c, now) ? 0 : 1;
                Publication w = store().winner(c, now);
                bestLiked += w != null && w.username.equals(user.username) ? 1 : 0;
            }
        }
        JSONObject answer = new JSONObject();
        counters(answer, user);
        answer.put("nb_challenges_unlimited", String.valueOf(unlimited));
        answer.put("nb_challenges_best_liked", String.valueOf(bestLiked));
        if (mine.isEmpty()) {
            return answer.put("error", "4");
        }
        int page = Math.max(0, number(String.valueOf(r.param("offset")), 0));
        JSONArray items = new JSONArray();
        for (int i = page * SUBSCRIBED_PAGE; i < Math.min(mine.size(), (page + 1) * SUBSCRIBED_PAGE); i++) {
            items.put(legacyItem(mine.get(i), user.username, now));
        }
        ads(items, page);
        boolean corporate = false;
        for (Challenge c : store().live()) {
            corporate |= c.corporate;
        }
        return answer.put("error", "0").put("showCorporateFeature", corporate)
                .put("ttc", String.valueOf(mine.size())).put("challenges", items);
    }

    /** Public challenges and competitions, newest first, paged by "page". */
    static JSONObject discover(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2").put("nbItemsOnPage", 0).put("total", 0);
        }
        if (user.appVersion < Store.get().minAppVersion) {
            return error("3").put("alert", "This version of the app is no longer supported.");
        }
        long now = ChallengeStore.now();
        List<Challenge> list = new ArrayList<>();
        JSONArray corporate = new JSONArray();
        boolean anyCorporate = false;
        for (Challenge c : store().live()) {
            if (c.corporate) {
                anyCorporate = true;
                if (store().isSubscribed(c, user.username)) {
                    corporate.put(String.valueOf(c.cid));
                }
            } else {
                list.add(c);
            }
        }
        int page = Math.max(0, number(String.valueOf(r.param("page")), 0));
        JSONArray items = new JSONArray();
        for (int i = page * DISCOVER_PAGE; i < Math.min(list.size(), (page + 1) * DISCOVER_PAGE); i++) {
            items.put(publicItem(list.get(i), user.username, now));
        }
        int challenges = items.length();
        ads(items, challenges == 0 ? -1 : page);
        JSONObject answer = new JSONObject().put("error", challenges == 0 ? 4 : 0)
                .put("nbItemsOnPage", challenges).put("total", list.size())
                .put("subscribedCorporateChallenges", corporate).put("showCorporateFeature", anyCorporate)
                .put("challenges", items);
        counters(answer, user);
        return answer;
    }

    /** Public challenges (of one category when it is given), newest first, paged by "page". */
    static JSONObject newChallenges(Request r, String category) throws Exception {
        if (Store.get().signedIn(r) == null) {
            return error("2");
        }
        List<Challenge> list = new ArrayList<>();
        for (Challenge c : store().live()) {
            if (!c.corporate && !c.competition && (category == null || category.equals(String.valueOf(c.category)))) {
                list.add(c);
            }
        }
        int page = Math.max(0, number(String.valueOf(r.param("page")), 0));
        JSONArray items = new JSONArray();
        for (int i = page * NEW_PAGE; i < Math.min(list.size(), (page + 1) * NEW_PAGE); i++) {
            Challenge c = list.get(i);
            items.put(new JSONObject().put("challenge_id", String.valueOf(c.cid)).put("challenge_hashtag", tag(c))
                    .put("movie_picture_chlg", c.cover == null ? "" : c.cover.picture).put("challengeID", c.uid)
                    .put("publicationId", c.cover == null ? JSONObject.NULL : c.cover.uid));
        }
        return error("0").put("totalRow", list.size()).put("rowPerPage", NEW_PAGE).put("challenges", items);
    }

    /** The banners: the public challenges with a picture that most users took part in, at most 5. */
    static JSONObject banner(Request r) throws Exception {
        List<Challenge> list = new ArrayList<>();
        for (Challenge c : store().live()) {
            if (!c.corporate && !c.competition && c.cover != null) {
                list.add(c);
            }
        }
        list.sort((a, b) -> b.subscribers.size() - a.subscribers.size());
        JSONArray data = new JSONArray();
        for (Challenge c : list.subList(0, Math.min(5, list.size()))) {
            data.put(new JSONObject()
                    .put("fileUrl", "https://www.photochallenge.example/challenge_pictures_common/PhotoChallenge_" + c.cover.picture)
                    .put("challenge", new JSONObject().put("id", c.cid).put("hashTag", tag(c))));
        }
        return error("0").put("data", data);
    }

    // ---- one challenge

    /** "1" subscribes, "0" unsubscribes. A corporate challenge needs its code; "3" when it is full. */
    static JSONObject subscribe(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byUid(String.valueOf(r.param("challenge_uid")));
        if (c == null) {
            return error("1");
        }
        if ("1".equals(r.param("subscription"))) {
            if (c.corporate && !c.subscribers.contains(user.username)) {
                if (!c.code.equals(r.param("code"))) {
                    return error("4");
                }
                if (c.nbMaxParticipants >= 0 && c.subscribers.size() >= c.nbMaxParticipants) {
                    return error("3");
                }
            }
            c.subscribers.add(user.username);
        } else {
            if (c.owner.equals(user.username)) {
                return error("4");
            }
            c.subscribers.remove(user.username);
        }
        return error("0");
    }

    /** Finds the corporate challenge of a code; "2" for no such code. */
    static JSONObject corporateJoin(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("1");
        }
        for (Challenge c : store().live()) {
            if (c.corporate && c.code.equalsIgnoreCase(String.valueOf(r.param("code")))) {
                return error("0").put("challenge", new JSONObject()
                        .put("cid", String.valueOf(c.cid)).put("uId", c.uid).put("hashtag", tag(c))
                        .put("description", c.description).put("subscriptions", c.subscribers.size())
                        .put("isUserSubscribed", c.subscribers.contains(user.username))
                        .put("supportContact", c.supportContact).put("pathBanner", c.pathBanner));
            }
        }
        return error("2");
    }

    /** A rating from 0 to 5 by a participant who is not the owner; "3" when the user can't rate. */
    static JSONObject rate(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        if (c == null) {
            return error("1");
        }
        float rating;
        try {
            rating = Float.parseFloat(String.valueOf(r.param("rating")));
        } catch (NumberFormatException e) {
            return error("4");
        }
        if (rating < 0 || rating > 5) {
            return error("4");
        }
        if (c.owner.equals(user.username) || !c.subscribers.contains(user.username)) {
            return error("3");
        }
        c.ratings.put(user.username, rating);
        return error("0");
    }

    /** Only the owner deletes a challenge; "3" for anyone else. */
    static JSONObject delete(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        if (c == null) {
            return error("1");
        }
        if (!c.owner.equals(user.username)) {
            return error("3");
        }
        c.deleted = true;
        return error("0");
    }

    /** A participant's feedback on a corporate challenge that is over, once; "3" when given already. */
    static JSONObject feedback(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byUid(String.valueOf(r.param("challenge_uid")));
        if (c == null || !c.corporate || !c.subscribers.contains(user.username)) {
            return error("1");
        }
        if (ChallengeStore.running(c, ChallengeStore.now()) || number(String.valueOf(r.param("did_you_like_theme")), 0) == 0
                || number(String.valueOf(r.param("ready_for_new_challenge")), 0) == 0) {
            return error("4");
        }
        if (!c.feedbackGiven.add(user.username)) {
            return error("3");
        }
        ChallengeStore.Feedback feedback = new ChallengeStore.Feedback();
        feedback.username = user.username;
        feedback.cid = c.cid;
        feedback.likedTheme = number(r.param("did_you_like_theme"), 0);
        feedback.likedThemeDetails = String.valueOf(r.param("did_you_like_theme_details"));
        feedback.readyForNew = number(r.param("ready_for_new_challenge"), 0);
        feedback.rating = String.valueOf(r.param("rating"));
        feedback.text = String.valueOf(r.param("final_feedback"));
        store().feedbacks.add(feedback);
        return error("0");
    }

    /** Participants ranked by the likes their publications got; each with their best picture. */
    static JSONArray rankingOf(Challenge c) throws Exception {
        List<String> users = new ArrayList<>(c.subscribers);
        users.sort((a, b) -> store().likesOf(c, b) - store().likesOf(c, a));
        JSONArray ranking = new JSONArray();
        int position = 0;
        for (String name : users) {
            Publication best = null;
            for (Publication p : store().publicationsOf(c)) {
                if (p.username.equals(name) && (best == null || p.likes.size() > best.likes.size())) {
                    best = p;
                }
            }
            ranking.put(new JSONObject().put("position", ++position).put("nbLikes", store().likesOf(c, name))
                    .put("username", name).put("publicationPath", best == null ? "" : best.picture));
        }
        return ranking;
    }

    static JSONObject ranking(Request r) throws Exception {
        if (Store.get().signedIn(r) == null) {
            return error("2");
        }
        Challenge c = store().byUid(String.valueOf(r.param("challenge_uid")));
        return c == null ? error("1") : error("0").put("challengeRanking", rankingOf(c));
    }

    /** The seasons that are over, with their winners. */
    static JSONObject seasons(Request r) throws Exception {
        if (Store.get().signedIn(r) == null) {
            return error("2");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        if (c == null) {
            return error("1");
        }
        long now = ChallengeStore.now();
        JSONArray seasons = new JSONArray();
        for (int s : ChallengeStore.pastSeasons(c, now)) {
            Publication w = store().best(c, s);
            seasons.put(new JSONObject().put("season", String.valueOf(s))
                    .put("started_at", ChallengeStore.date(ChallengeStore.seasonStart(c, s)))
                    .put("ended_at", ChallengeStore.date(ChallengeStore.seasonEnd(c, s)))
                    .put("winner_username", w == null ? "" : w.username)
                    .put("winner_publication", w == null ? "" : w.picture)
                    .put("winner_nb_likes", String.valueOf(w == null ? 0 : w.likes.size())));
        }
        return error("0").put("seasons", seasons);
    }

    // ---- publications

    /**
     * A challenge with a page of its publications. "0": the user takes part (the whole challenge);
     * "3": the user does not take part and there is nothing published; "4": the user does not take
     * part, with the first publications.
     */
    static JSONObject publications(Request r, Challenge c) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        if (c == null) {
            return error("1");
        }
        long now = ChallengeStore.now();
        List<Publication> all = store().publicationsOf(c);
        // The publications of users this user hid are not shown to them.
        all.removeIf(p -> user.hiddenUsers.contains(p.username));
        // A publication asked for by its UID comes first.
        Publication wanted = store().publicationByUid(String.valueOf(r.param("publicationId")));
        if (wanted != null && all.remove(wanted)) {
            all.add(0, wanted);
        }
        int page = Math.max(0, number(String.valueOf(r.param("page")), 0));
        JSONArray comments = new JSONArray();
        for (int i = page * PUBLICATIONS_PAGE; i < Math.min(all.size(), (page + 1) * PUBLICATIONS_PAGE); i++) {
            comments.put(publicationItem(c, all.get(i), user.username));
        }
        Object rows = comments.length() == 0 ? JSONObject.NULL : comments;
        if (!store().isSubscribed(c, user.username)) {
            if (all.isEmpty()) {
                return error("3");
            }
            return error("4").put("challenge_id", String.valueOf(c.cid)).put("isCompetition", c.competition)
                    .put("c_id", c.uid).put("comments", rows);
        }
        Float own = c.ratings.get(user.username);
        Publication winner = store().winner(c, now);
        JSONObject answer = error("0")
                .put("totalRow", all.size()).put("rowPerPage", PUBLICATIONS_PAGE)
                .put("maxNbPage", (all.size() + PUBLICATIONS_PAGE - 1) / PUBLICATIONS_PAGE)
                .put("isCompetition", c.competition).put("isCorporate", c.corporate)
                .put("canPublish", canPublish(c, user.username, now))
                .put("shortDescription", c.description.length() > 80 ? c.description.substring(0, 80) : c.description)
                .put("description", c.description).put("hashtag", tag(c))
                .put("subscriptions", String.valueOf(c.subscribers.size()))
                .put("is_admin", c.owner.equals(user.username) ? "1" : "0")
                .put("c_id", c.uid).put("challenge_id", String.valueOf(c.cid))
                .put("challenge_rating", ChallengeStore.average(c))
                .put("time_out", String.valueOf(ChallengeStore.timeOut(c, now)))
                .put("newTimeOut", timeLeft(c, now))
                .put("user_rating", own == null ? "0" : String.valueOf(own))
                .put("username_admin", c.owner)
                .put("currentSeason", String.valueOf(ChallengeStore.season(c, now)))
                .put("winner", winner == null ? JSONObject.NULL : winnerItem(winner))
                .put("comments", rows);
        if (c.competition) {
            answer.put("competition", new JSONObject().put("nbMinParticipation", c.nbMinParticipation)
                    .put("rules", c.rules).put("present", c.present));
        }
        if (c.corporate) {
            answer.put("corporate", new JSONObject().put("nbMaxParticipants", c.nbMaxParticipants)
                    .put("rulesUrl", c.rulesUrl).put("present", c.present).put("primaryColor", c.primaryColor)
                    .put("textColor", c.textColor).put("hasUserAlreadyGivenFeedback", c.feedbackGiven.contains(user.username)));
            JSONObject mine = new JSONObject().put("position", 0).put("nbLikes", 0)
                    .put("username", user.username).put("publicationPath", "");
            JSONArray ranking = rankingOf(c);
            for (int i = 0; i < ranking.length(); i++) {
                if (ranking.getJSONObject(i).getString("username").equals(user.username)) {
                    mine = ranking.getJSONObject(i);
                }
            }
            answer.put("userRanking", mine);
        }
        return answer;
    }

    /**
     * Likes a publication (its author is notified), or takes the like back; "3" when the user
     * can't like it.
     */
    static JSONObject like(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        Publication p = c == null ? null : store().publication(c.cid, number(String.valueOf(r.param("post_id")), -1));
        if (p == null || !store().isSubscribed(c, user.username)) {
            return error("3");
        }
        if (!p.likes.remove(user.username)) {
            p.likes.add(user.username);
            if (!p.username.equals(user.username)) {
                NotificationEndpoints.add(p.username, "4", c.cid + "&#" + c.hashtag, user.username);
            }
        }
        return error("0").put("nb_likes", p.likes.size());
    }

    /** The challenge's owner, the author or site.admin deletes a publication (by challenge cid and post id). */
    static JSONObject deletePublication(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        Publication p = c == null ? null : store().publication(c.cid, number(String.valueOf(r.param("post_id")), -1));
        return remove(c, p, user);
    }

    /** The author, the challenge's owner or site.admin takes a publication off (by challenge and publication UIDs). */
    static JSONObject removePublication(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Challenge c = store().byUid(String.valueOf(r.param("challenge_uid")));
        Publication p = store().publicationByUid(String.valueOf(r.param("publication_uid")));
        return remove(c, p, user);
    }

    private static JSONObject remove(Challenge c, Publication p, Store.User user) throws Exception {
        if (c == null || p == null || p.cid != c.cid) {
            return error("1");
        }
        if (!p.username.equals(user.username) && !c.owner.equals(user.username) && !user.username.equals(SITE_ADMIN)) {
            return error("3");
        }
        p.deleted = true;
        return error("0");
    }

    /** A report of a publication by its UID, kept with the other reports; site.admin's also takes it off. */
    static JSONObject reportPublication(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        Publication p = store().publicationByUid(String.valueOf(r.param("publication_uid")));
        if (p == null) {
            return error("1");
        }
        keep(user.username, "abuse", "2", p.cid + "&" + p.postId);
        // the app sends site.admin's "Remove the publication" as a report: it takes it off
        if (user.username.equals(SITE_ADMIN)) {
            p.deleted = true;
        }
        return error("0");
    }

    /** A report of abuse or of a bug: kind "1" challenge, "2" publication, "3" ad. */
    static JSONObject report(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return new JSONObject().put("error", 2);
        }
        String type = String.valueOf(r.param("type"));
        String kind = String.valueOf(r.param("id_reported"));
        if (!Arrays.asList("abuse", "bug").contains(type) || !Arrays.asList("1", "2", "3").contains(kind)
                || r.param("content") == null || r.param("content").isEmpty()) {
            return new JSONObject().put("error", 4);
        }
        keep(user.username, type, kind, r.param("content"));
        return new JSONObject().put("error", 0);
    }

    private static void keep(String username, String type, String kind, String content) {
        Report report = new Report();
        report.username = username;
        report.type = type;
        report.kind = kind;
        report.content = content;
        report.at = ChallengeStore.now();
        store().reports.add(report);
    }

    /** Competitions, and the user's corporate challenges among the ids given ("4,9"), for the carousel. */
    static JSONObject competitions(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        List<String> ids = Arrays.asList(String.valueOf(r.param("ids")).split(","));
        long now = ChallengeStore.now();
        JSONArray data = new JSONArray();
        for (Challenge c : store().live()) {
            if (c.competition || (c.corporate && ids.contains(String.valueOf(c.cid)) && c.subscribers.contains(user.username))) {
                data.put(new JSONObject()
                        .put("challenge", new JSONObject().put("id", c.cid).put("hashTag", tag(c)))
                        .put("shortDescription", c.description).put("pathBanner", c.pathBanner)
                        .put("isStarted", now >= c.startDate).put("startDate", (int) c.startDate)
                        .put("endDate", (int) c.endsAt).put("showBannerBeforeStartDate", c.showBannerBeforeStartDate));
            }
        }
        return error("0").put("data", data);
    }

    // ---- uploads of app.request.UserApi (multipart, through api.ImageUploader)

    private static byte[] file(Request r) {
        return r.files.isEmpty() ? null : r.files.values().iterator().next();
    }

    /**
     * A new public challenge with its first publication. "2": a challenge with that name exists;
     * "4": a name that isn't ^[A-Za-z0-9_]{1,50}$, or no picture.
     */
    static JSONObject newChallenge(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("1");
        }
        String hashtag = String.valueOf(r.param("challenge_hashTag")).trim();
        byte[] picture = file(r);
        if (!hashtag.matches("[A-Za-z0-9_]{1,50}") || picture == null) {
            return error("4");
        }
        synchronized (ChallengeEndpoints.class) {
            if (store().byHashtag(hashtag) != null) {
                return error("2");
            }
            long now = ChallengeStore.now();
            Challenge c = store().newChallenge(user.username, hashtag,
                    String.valueOf(r.param("challenge_description")), number(String.valueOf(r.param("challenge_category")), -1), now);
            c.latitude = r.param("latitude");
            c.longitude = c.latitude == null ? null : r.param("longitude");
            c.subscribers.add(user.username);
            c.cover = store().newPublication(c, user.username, picture, r.param("extension"), c.latitude, c.longitude, now);
            return error("0").put("challenge_type", "1").put("challenge_cid", String.valueOf(c.cid)).put("challengeID", c.uid)
                    .put("challenge_hashtag", tag(c)).put("publicationId", c.cover.uid);
        }
    }

    /**
     * A publication in a challenge (by its cid), notified to the challenge's owner; "3" once the
     * challenge is over.
     */
    static JSONObject newPublication(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("1");
        }
        Challenge c = store().byCid(r.param("challenge_cid"));
        byte[] picture = file(r);
        long now = ChallengeStore.now();
        if (c == null || picture == null) {
            return error("4");
        }
        if (!ChallengeStore.running(c, now) || now < c.startDate
                || (c.corporate && !c.subscribers.contains(user.username))) {
            return error("3");
        }
        c.subscribers.add(user.username);
        String latitude = r.param("latitude");
        Publication p = store().newPublication(c, user.username, picture, r.param("extension"), latitude,
                latitude == null ? null : r.param("longitude"), now);
        if (!c.owner.equals(user.username)) {
            NotificationEndpoints.add(c.owner, "3", c.cid + "&#" + c.hashtag, user.username);
        }
        return error("0").put("publicationId", p.uid).put("post_id", p.postId);
    }

    /** The challenges a user created, with how many they created and took part in. */
    static JSONObject settings(Request r) throws Exception {
        Store.User user = Store.get().signedIn(r);
        if (user == null) {
            return error("2");
        }
        long now = ChallengeStore.now();
        int accepted = 0;
        JSONArray items = new JSONArray();
        for (Challenge c : store().live()) {
            accepted += c.subscribers.contains(user.username) ? 1 : 0;
            if (!c.owner.equals(user.username)) {
                continue;
            }
            Publication w = store().winner(c, now);
            items.put(new JSONObject().put("challenge_cid", String.valueOf(c.cid)).put("challenge_hashtag", tag(c))
                    .put("challenge_description", c.description).put("challenge_subscriptions", c.subscribers.size())
                    .put("created_at", ChallengeStore.date(c.createdAt))
                    .put("time_out", String.valueOf(ChallengeStore.timeOut(c, now))).put("newTimeOut", timeLeft(c, now))
                    .put("challengeID", c.uid).put("winner", w == null ? JSONObject.NULL : winnerItem(w)));
        }
        JSONObject answer = new JSONObject().put("total_challenges_accepted", String.valueOf(accepted))
                .put("total_challenges_created", String.valueOf(items.length()));
        return items.length() == 0 ? answer.put("error", "3") : answer.put("error", "0").put("challenges", items);
    }
}
