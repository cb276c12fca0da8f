/*
 * Parses a "cid&hashtag" string: "12&fun" gives cid 12 and hashtag "fun". A missing "&" or a
 * non-numeric id throws.
 */
package app.challenge;

import com.prirario.model.ChallengePublic;

public class ChallengeParser {

    public static ChallengePublic parseChallenge(String value) {
        ChallengePublic challenge = new ChallengePublic();
        String[] result = value.split("&");

        challenge.cid = Integer.parseInt(result[0]);
        challenge.hashtag = result[1];

        return challenge;
    }

}
