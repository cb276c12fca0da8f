/*
 * Lists three publication kinds, each carrying the fixed string that getValue returns.
 */
package app.challenge;

public enum PublicationType {
    CHALLENGE("public_newchallenge"),
    PICTURE_PROFILE("picture_profile"),
    PUBLICATION("challenge_description");

    private String value;

    PublicationType(String s) {
        value = s;
    }

    public String getValue() {
        return value;
    }
}
