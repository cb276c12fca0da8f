package com.prirario.model;

import json.JsonName;

/**
 * Each setting is an integer flag, not a boolean.
 */
public class NotificationsSettings {

    public int error;
    @JsonName("notificationsGlobal")
    public int isGlobalNotificationsEnabled;
    @JsonName("notificationsFriends")
    public int isFriendsNotificationsEnabled;
    @JsonName("notificationsMyChallenges")
    public int isChallengesNotificationsEnabled;

}
