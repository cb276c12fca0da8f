/*
 * Builds absolute site addresses by prefixing a path, or a picture name plus the shared picture
 * file prefix.
 */
package app.challenge;

public class UrlBuilder {

    public static String buildSiteUrl(String url) {
        return "https://www.photochallenge.example" + url;
    }

    public static String buildPictureUrl(String pictureName) {
        return "https://www.photochallenge.example/challenge_pictures_common/PhotoChallenge_" + pictureName;
    }
}
