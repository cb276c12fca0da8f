package api;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.prirario.model.CorporateChallengeFragmentFeedbackForm;

import app.challenge.ChallengeDialogs;

/**
 * Challenges on the app's API: the subscribed, discover, new and banner lists, subscribing, a
 * corporate challenge by its code, rating, deleting, the corporate ranking, the feedback on a
 * corporate challenge, the past seasons, and the challenges of a category.
 * Each answer is the server's JSON text, handed to the listener on the main thread; the callers
 * read its "error" code and keys.
 */
public class ChallengeApi {

    public static final String subscribedChallengesTag = "subscribedChallenges";
    public static final String newChallengesTag = "newChallenges";
    public static final String bannerChallengesTag = "bannerChallenges";
    public static final String subscribeChallengeTag = "subscribeChallenge";
    public static final String joinCorporateChallengeTag = "joinCorporateChallenge";
    public static final String rateChallengeTag = "rateChallenge";
    public static final String deleteChallengeTag = "deleteChallenge";
    public static final String corporateChallengeRankingTag = "corporateChallengeRanking";
    public static final String seasonsChallengeTag = "seasonsChallenge";
    public static final String categoryChallengesTag = "categoryChallenges";
    public static final String corporateChallengeFeedbackTag = "corporateChallengeFeedback";

    private final Context context;

    public ChallengeApi(Context context) {
        this.context = context;
    }

    public interface ChallengeListener {
        void onSuccess(String response);

        void onFailure(String error);
    }

    public interface BannerListener {
        void onSuccess(JSONObject response);

        void onFailure(String error);
    }

    /** The categories a public challenge is filed under, with the code the server keeps. */
    public enum ChallengeCategory {
        OTHER(0),
        ANIMALS(1),
        EVENTS(2),
        MOVIES(3),
        FOOD(4),
        GAMES(5),
        LIFE_STYLE(6),
        MEMES(7),
        SPORT(8),
        HUMOR(9);

        private final int code;

        ChallengeCategory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** The signed-in user's form with the fields given as name, value, name, value… */
    private void send(String tag, String tagName, ChallengeListener listener, String... fields) {
        Map<String, String> form = SessionFormRequest.signedInForm(context, tagName);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        SessionFormRequest.send(context, tag, form, listener::onSuccess, error -> listener.onFailure(String.valueOf(error)));
    }

    /** The user's challenges; offset is the page index, "0" for the first. */
    public void getSubscribedChallenges(ChallengeListener listener, String offset, String forceRefresh) {
        send(subscribedChallengesTag, "challengesSubscribed", listener,
                "offset", offset, "force_refresh", forceRefresh);
    }

    /** The discover feed, page by page; it shares the subscribed list's tag. */
    public void getDiscoverChallenges(ChallengeListener listener, String page, String refresh, String language) {
        send(subscribedChallengesTag, "challengesDiscover", listener,
                "page", page, "refresh", refresh, "language", language);
    }

    public void getNewChallenges(ChallengeListener listener, String page) {
        send(newChallengesTag, "challengesNew", listener, "page", page);
    }

    public void getBannerChallenges(final BannerListener listener) {
        SessionFormRequest.send(context, bannerChallengesTag, SessionFormRequest.signedInForm(context, "challengesBanner"),
                response -> {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        listener.onFailure(String.valueOf(e));
                        return;
                    }
                    listener.onSuccess(json);
                },
                error -> listener.onFailure(String.valueOf(error)));
    }

    /** Subscribes or unsubscribes; code is a corporate challenge's code, else "". */
    public void subscribeChallenge(ChallengeListener listener, String challengeUid,
                                   ChallengeDialogs.Subscription subscription, String code) {
        send(subscribeChallengeTag, "challengeSubscribe", listener,
                "challenge_uid", challengeUid, "subscription", subscription.getValue(), "code", code);
    }

    /** Looks up the corporate challenge of a code. */
    public void joinCorporateChallenge(ChallengeListener listener, String code) {
        send(joinCorporateChallengeTag, "challengeCorporateJoin", listener, "code", code);
    }

    public void rateChallenge(ChallengeListener listener, String challengeCid, String rating) {
        send(rateChallengeTag, "challengeRate", listener, "challenge_cid", challengeCid, "rating", rating);
    }

    public void deleteChallenge(ChallengeListener listener, String challengeCid) {
        send(deleteChallengeTag, "challengeDelete", listener, "challenge_cid", challengeCid);
    }

    public void getCorporateChallengeRanking(ChallengeListener listener, String challengeUid) {
        send(corporateChallengeRankingTag, "challengeCorporateRanking", listener, "challenge_uid", challengeUid);
    }

    public void getSeasonsChallenge(ChallengeListener listener, String challengeCid) {
        send(seasonsChallengeTag, "challengeSeasons", listener, "challenge_cid", challengeCid);
    }

    /** The public challenges of a category (its code as text), page by page. */
    public void getCategoryChallenges(ChallengeListener listener, String categoryId, String page) {
        send(categoryChallengesTag, "challengesCategory", listener, "category", categoryId, "page", page);
    }

    /** The participant's feedback once a corporate challenge is over. */
    public void sendCorporateChallengeFeedback(ChallengeListener listener, String challengeUid,
                                               CorporateChallengeFragmentFeedbackForm form) {
        send(corporateChallengeFeedbackTag, "challengeCorporateFeedback", listener, "challenge_uid", challengeUid,
                "did_you_like_theme", String.valueOf(form.didYouLikeChallengeTheme),
                "did_you_like_theme_details", form.didYouLikeChallengeThemeDetails,
                "ready_for_new_challenge", String.valueOf(form.readyForNewChallenge),
                "rating", String.valueOf(form.crocodileUserRating),
                "final_feedback", form.finalFeedback);
    }
}
