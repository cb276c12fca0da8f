/*
 * Older, flat challenge shape read from JSON: the poster's name and picture, media and creation
 * date sit directly on the challenge, where ChallengePublic keeps them in a Publication.
 */
package com.prirario.model;

import com.google.gson.annotations.SerializedName;

/**
 * Legacy challenge shape; most fields map to differently named JSON keys through SerializedName.
 */
public class ChallengePublicLegacy {

    /**
     * The key equals the field name, so this annotation changes nothing.
     */
    @SerializedName("cid")
    public int cid;
    /**
     * String UID read from key c_id, kept separate from the integer cid.
     */
    @SerializedName("c_id")
    public String challengeUID;
    @SerializedName("challenge_hashtag")
    public String challengeHashtag;
    @SerializedName("challenge_description")
    public String challengeDescription;
    /**
     * Read as an int here, while ChallengePublic reads time_out as a String; newTimeOut below has
     * no annotation and is read from the key newTimeOut.
     */
    @SerializedName("time_out")
    public int timeOut;
    public Timeout newTimeOut;
    @SerializedName("challenge_subscriptions")
    public int challengeSubscriptions;

    @SerializedName("username_picture_profile")
    public String userPictureProfile;
    @SerializedName("username_from")
    public String usernameFrom;

    @SerializedName("movie_picture")
    public String picture; // Challenge picture
    @SerializedName("media_type")
    public int mediaType;
    @SerializedName("media_ratio")
    public String mediaRatio;
    @SerializedName("created_at")
    public String createdAt;
    /**
     * is_challenge and is_admin arrive as ints, whereas canPublish and isCompetition are booleans.
     */
    @SerializedName("is_challenge")
    public int isChallenge;

    /**
     * Fields without SerializedName are matched by their Java names.
     */
    public int currentSeason;

    public boolean isCompetition;
    public Winner winner;
    public Coordinates coordinates;

    @SerializedName("is_admin")
    public int isChallengeAdmin;
    @SerializedName("publicationId")
    public String publicationId;

    public boolean canPublish;

}
