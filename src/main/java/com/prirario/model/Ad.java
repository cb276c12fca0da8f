package com.prirario.model;

import json.JsonName;

/**
 * Ad as read from JSON; keys named in JsonName differ from the Java field names, so changing a key
 * breaks parsing.
 */
public class Ad {

    @JsonName("aid")
    public int id;
    @JsonName("annonce_admin")
    public String adminUsername;
    @JsonName("annonce_admin_picture_profile")
    public String adminPictureProfile;
    @JsonName("annonce_description")
    public String description;
    @JsonName("annonce_type")
    public int type;
    @JsonName("annonce_informations")
    public String informations;
    @JsonName("annonce_movie_picture")
    public String picture;

    /**
     * Has no JsonName, unlike the other fields.
     */
    public String publicationUID;

}
