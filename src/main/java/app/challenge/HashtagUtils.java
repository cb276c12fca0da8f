/*
 * Prefixes text with an at sign; null input gives "@null".
 */
package app.challenge;

public class HashtagUtils {

    public static String addAtPrefix(String str) {
        return "@" + str;
    }

}
