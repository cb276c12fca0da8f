/*
 * Recognizes the fixed win message in notification text and splits ampersand-separated parameter
 * strings.
 */
package app.challenge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WonChallengeParser {

    public static boolean containsWonChallengeMessage(String text) {
        // find matches anywhere in text; the hashtag accepts ASCII word characters only.
        final Pattern pattern = Pattern.compile("Vous venez de remporter le challenge : #[\\w]+ ! \uD83C\uDFC6");
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    public static String[] splitParams(String str) {
        return str.split("&");
    }
}
