/*
 * Countdown split into days, hours, minutes and seconds left.
 */
package com.prirario.model;

public class Timeout {

    public int daysLeft;
    public int hoursLeft;
    public int minutesLeft;
    public int secondsLeft;

}
