/*
 * Publication media, ratio, author, coordinates and creation time, keyed by a String id.
 */
package com.prirario.model;

public class Publication {

    public String publicationId;

    public String picture;
    public String mediaRatio;

    public String usernameFrom;
    public String userPictureProfile;
    public Coordinates coordinates;
    public String createdAt;

}
