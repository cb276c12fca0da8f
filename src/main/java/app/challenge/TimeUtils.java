package app.challenge;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Milliseconds since the epoch, as a decimal string.
     */
    public static String getCurrentTimestamp() {
        return String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
    }

    // Method to calculate the remaining time between now and a given number of seconds in the future
    public static RemainingTime getRemainingTime(double ends) {
        // Convert seconds to a Date object
        Date now = new Date();
        Date endDate = new Date((long)(ends * 1000));

        // If now is after the given date, return zero remaining time
        if (now.compareTo(endDate) >= 0) {
            return new RemainingTime(0, 0, 0);
        }

        // Calculate the difference in milliseconds
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        long currentMillis = calendar.getTimeInMillis();
        calendar.setTime(endDate);
        long endMillis = calendar.getTimeInMillis();
        long diffMillis = endMillis - currentMillis;

        // Calculate the remaining days, hours, and minutes
        long days = diffMillis / (24 * 60 * 60 * 1000);
        long hours = (diffMillis % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (diffMillis % (60 * 60 * 1000)) / (60 * 1000);

        // Return the remaining time as a RemainingTime object
        return new RemainingTime((int)days, (int)hours, (int)minutes);
    }

    // Helper class to hold the remaining time values
    public static class RemainingTime {
        public int days;
        public int hours;
        public int minutes;

        public RemainingTime(int days, int hours, int minutes) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
        }
    }


}
