package com.prirario.model;

import json.JsonName;

/**
 * Legacy challenge shape; most fields map to differently named JSON keys through JsonName.
 */
public class ChallengePublicLegacy {

    @JsonName("cid")
    public int cid;
    @JsonName("c_id")
    public String challengeUID;
    @JsonName("challenge_hashtag")
    public String challengeHashtag;
    @JsonName("challenge_description")
    public String challengeDescription;
    @JsonName("time_out")
    public int timeOut;
    public Timeout newTimeOut;
    @JsonName("challenge_subscriptions")
    public int challengeSubscriptions;

    @JsonName("username_picture_profile")
    public String userPictureProfile;
    @JsonName("username_from")
    public String usernameFrom;

    @JsonName("movie_picture")
    public String picture; // Challenge picture
    @JsonName("media_type")
    public int mediaType;
    @JsonName("media_ratio")
    public String mediaRatio;
    @JsonName("created_at")
    public String createdAt;
    /**
     * Integer flag, not a boolean; compare against numbers.
     */
    @JsonName("is_challenge")
    public int isChallenge;

    public int currentSeason;

    public boolean isCompetition;
    public Winner winner;
    public Coordinates coordinates;

    /**
     * Integer flag, unlike the boolean isUserAdmin in ChallengePublic.
     */
    @JsonName("is_admin")
    public int isChallengeAdmin;
    @JsonName("publicationId")
    public String publicationId;

    public boolean canPublish;

}
