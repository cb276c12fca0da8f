package app.challenge;

public class HashtagUtils {

    /**
     * Prepends "@" without checking whether the string already starts with one.
     */
    public static String addHashtagPrefix(String str) {
        return "@" + str;
    }

}
