/*
 * Ranking row: position, like count, username and publication path.
 */
package com.prirario.model;

public class Ranking {

    public int position;
    public int nbLikes;
    public String username;
    public String publicationPath;

}
