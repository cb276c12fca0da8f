/*
 * Holds the username of a hidden user.
 */
package com.prirario.model;

public class HiddenUser {

    public String username;

}
