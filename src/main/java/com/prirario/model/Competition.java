/*
 * Competition entry: challenge, short description, banner path, started flag, int start and end
 * dates, and banner visibility.
 */
package com.prirario.model;

public class Competition {

    public Challenge challenge;
    public String shortDescription;
    public String pathBanner;

    public boolean isStarted;
    public int startDate;
    public int endDate;

    public boolean showBannerBeforeStartDate;

}
