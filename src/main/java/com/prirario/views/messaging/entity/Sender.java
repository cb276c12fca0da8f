/*
 * Describes who sent a message; the constructor stores an empty string for a null picture, so
 * pictureProfile never starts out null.
 */
package com.prirario.views.messaging.entity;

public class Sender {

    public String userID;
    public String username;
    public String pictureProfile;

    public Sender(String userID, String username, String pictureProfile) {
        this.userID = userID;
        this.username = username;
        this.pictureProfile = pictureProfile == null ? "" : pictureProfile;
    }
}
