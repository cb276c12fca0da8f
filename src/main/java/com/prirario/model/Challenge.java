/*
 * Minimal challenge reference, a numeric id plus a hashtag, used inside Banner and Competition.
 */
package com.prirario.model;

public class Challenge {

    public int id;
    public String hashTag;

}
