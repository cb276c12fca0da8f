package com.prirario.model;

import json.JsonName;

/**
 * Holds both userID and id; the username is read from "pseudo".
 */
public class Friend {

    public String userID;
    public String id;
    @JsonName("pseudo")
    public String username;
    public String pictureProfile;

}
