/*
 * Discover response counters and flags: unread messages, page size, total, error code, new
 * notifications and friend requests, subscribed corporate challenges, and an int email-validation
 * flag read from verif_email_user.
 */
package com.prirario.model;

import com.google.gson.annotations.SerializedName;

public class ChallengesPublicDiscoverResponseApi {

    public int nbUnreadMessages;
    public int nbItemsOnPage;
    public int total;
    public int error;
    @SerializedName("compt_notification_user")
    public int nbNewUserNotifications;
    @SerializedName("compt_friends_requests")
    public int nbNewFriendRequests;
    public String[] subscribedCorporateChallenges;
    public boolean showCorporateFeature;
    @SerializedName("verif_email_user")
    public int isUserNeedToValidateEmail;
}
