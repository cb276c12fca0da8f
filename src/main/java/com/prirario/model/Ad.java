package com.prirario.model;

import com.google.gson.annotations.SerializedName;

/**
 * Ad as read from JSON; keys named in SerializedName differ from the Java field names, so changing a key
 * breaks parsing.
 */
public class Ad {

    @SerializedName("aid")
    public int id;
    @SerializedName("annonce_admin")
    public String adminUsername;
    @SerializedName("annonce_admin_picture_profile")
    public String adminPictureProfile;
    @SerializedName("annonce_description")
    public String description;
    @SerializedName("annonce_type")
    public int type;
    @SerializedName("annonce_informations")
    public String informations;
    @SerializedName("annonce_movie_picture")
    public String picture;

    /**
     * Has no SerializedName, unlike the other fields.
     */
    public String publicationUID;

}
