/*
 * Banner entry holding an image URL and the challenge it links to.
 */
package com.prirario.model;

public class Banner {

    public String fileUrl;
    public Challenge challenge;

}
