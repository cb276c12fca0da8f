package com.prirario.model;

import json.JsonName;

/**
 * Legacy publication; two flags below arrive as Strings.
 */
public class PublicationLegacy {

    @JsonName("post_id")
    public int postId;
    @JsonName("publicationId")
    public String publicationUID;

    @JsonName("username_from")
    public String usernameFrom;
    @JsonName("username_picture_profile")
    public String userPictureProfile;

    @JsonName("nb_likes")
    public int nbLikes;
    @JsonName("comment_movie_picture")
    public String picture;
    @JsonName("media_ratio")
    public String mediaRatio;
    @JsonName("created_at")
    public String createdAt;

    /**
     * String flag, not a boolean; compare it as a string.
     */
    @JsonName("is_admin_comment")
    public String isPublicationAdmin;
    @JsonName("user_likes")
    public String isUserLikes;

    public Coordinates coordinates;

}
