/*
 * Maps the string codes "0" to "10" carried by notifications onto enum constants.
 */
package app.challenge;

import java.util.HashMap;
import java.util.Map;

public enum NotificationType {
    SIMPLE("0"),
    CHALLENGE_TOP("1"),
    CHALLENGE_CREATED("2"),
    CHALLENGE_NEW_PUBLICATION_IN_YOURS("3"),
    COMMENT_LIKED("4"),
    FRIEND_REQUEST_ACCEPTED("5"),
    FRIEND_REQUEST_DEMAND("6"),
    CHALLENGE_NEWS("7"),
    CHALLENGE_INVITATION("8"),
    CHALLENGE_NEW_PUBLICATION_OF_FRIEND("9"),
    CHALLENGE_YOU_WON("10");

    private String code;

    /**
     * Filled in the static block; the constants already exist then because they are declared
     * first.
     */
    private static Map<String, NotificationType> codeToType = new HashMap<>();

    static {
        for (NotificationType type : NotificationType.values()) {
            codeToType.put(type.code, type);
        }
    }

    /**
     * Returns null for an unknown code such as "11", or for null.
     */
    public static NotificationType fromCode(String code) {
        return codeToType.get(code);
    }

    NotificationType(String code) {
        this.code = code;
    }
}
