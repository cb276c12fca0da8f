/*
 * Older publication shape from JSON, with snake_case keys mapped by SerializedName.
 */
package com.prirario.model;

import com.google.gson.annotations.SerializedName;

public class PublicationLegacy {

    /**
     * Integer post_id kept beside the String publicationUID, which is read from key publicationId.
     */
    @SerializedName("post_id")
    public int postId;
    @SerializedName("publicationId")
    public String publicationUID;

    @SerializedName("username_from")
    public String usernameFrom;
    @SerializedName("username_picture_profile")
    public String userPictureProfile;

    @SerializedName("nb_likes")
    public int nbLikes;
    @SerializedName("comment_movie_picture")
    public String picture;
    @SerializedName("media_ratio")
    public String mediaRatio;
    @SerializedName("created_at")
    public String createdAt;

    /**
     * Admin and like flags arrive as Strings, not ints or booleans; coordinates has no annotation
     * and uses its field name.
     */
    @SerializedName("is_admin_comment")
    public String isPublicationAdmin;
    @SerializedName("user_likes")
    public String isUserLikes;

    public Coordinates coordinates;

}
