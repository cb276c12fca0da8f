/*
 * Response carrying only an integer error code.
 */
package com.prirario.model;

public class CommonResponseApi {

    public int error;

}
