package com.prirario.model;

import json.JsonName;

/**
 * Discover response counters; two counters take their values from keys with different names.
 */
public class ChallengesPublicDiscoverResponseApi {

    public int nbUnreadMessages;
    public int nbItemsOnPage;
    public int total;
    public int error;
    @JsonName("compt_notification_user")
    public int nbNewUserNotifications;
    @JsonName("compt_friends_requests")
    public int nbNewFriendRequests;
    public String[] subscribedCorporateChallenges;
    public boolean showCorporateFeature;
    @JsonName("verif_email_user")
    public int isUserNeedToValidateEmail;
}
