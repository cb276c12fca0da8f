/*
 * Response wrapping an array of Competition entries under the key data.
 */
package com.prirario.model;

public class CompetitionResponseApi {

    public Competition[] data;

}
