/*
 * Challenge as shown to a user, with subscription, admin and publishing flags, season, winner,
 * countdown and a publication. The push service fills only cid and hashtag before storing a won
 * challenge.
 */
package com.prirario.model;

import java.io.Serializable;

public class ChallengePublic implements Serializable {

    public int cid;
    public String hashtag;
    public String description;
    public String time_out;
    public int subscriptions;
    public int currentSeason;
    public boolean isUserSubscribedChallenge;

    public boolean canPublish;
    public boolean isUserAdmin;

    public boolean isCompetition;
    public Winner winner;
    public String challengeUID;

    public Timeout newTimeOut;
    public Publication publication;

}
