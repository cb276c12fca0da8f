/*
 * Season record in which every field, including the winner's like count, is a String.
 */
package com.prirario.model;

public class Season {

    public String season;
    public String started_at;
    public String ended_at;
    public String winner_username;
    public String winner_publication;
    public String winner_nb_likes;

}
