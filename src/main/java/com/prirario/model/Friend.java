/*
 * Friend entry whose name is read from the JSON key pseudo.
 */
package com.prirario.model;

import com.google.gson.annotations.SerializedName;

public class Friend {

    public String userID;
    public String id;
    @SerializedName("pseudo")
    public String username;
    public String pictureProfile;

}
