/*
 * Challenge winner; the like count is held as a String.
 */
package com.prirario.model;

public class Winner {

    public String username;
    public String nbLikes;
    public String publication;

}
