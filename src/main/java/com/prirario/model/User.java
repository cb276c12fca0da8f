/*
 * Signed-in user identity together with its token and token time.
 */
package com.prirario.model;

public class User {

    public String userID;
    public String username;
    public String token;
    public String tokenTime;

    /**
     * Stores all four values as given, without checks.
     */
    public User(String userID, String username, String token, String tokenTime) {
        this.userID = userID;
        this.username = username;
        this.token = token;
        this.tokenTime = tokenTime;
    }

}
