/*
 * Notification preferences from JSON. Each enabled flag is an int read from a notifications* key,
 * plus an error code.
 */
package com.prirario.model;

import com.google.gson.annotations.SerializedName;

public class NotificationsSettings {

    public int error;
    @SerializedName("notificationsGlobal")
    public int isGlobalNotificationsEnabled;
    @SerializedName("notificationsFriends")
    public int isFriendsNotificationsEnabled;
    @SerializedName("notificationsMyChallenges")
    public int isChallengesNotificationsEnabled;

}
