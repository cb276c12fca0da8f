package app.challenge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Returns null when the text cannot be parsed as yyyy-MM-dd. Parsing uses the default time
     * zone and is lenient, so out-of-range fields roll over.
     */
    public static Date parseDate(String rawDate) {
        SimpleDateFormat fr = null;
        Date formattedDate = null;
        fr = new SimpleDateFormat("yyyy-MM-dd");
        try {
            formattedDate = fr.parse(rawDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * month is zero-based as in Calendar, so formatDate(2020, 0, 5) gives "2020-01-05".
     */
    public static String formatDate(int year, int month, int dayOfMonth) {
        // Create a Calendar instance from a date
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);

        // Format the calendar's date into a String using a SimpleDateFormat object
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * date must not be null. The birthday itself counts: born 2000-06-15, the check for 18 is true
     * from 2018-06-15.
     */
    public static boolean isAtLeastAge(Date date, int age) {
        // Get the current date
        Calendar currentDate = Calendar.getInstance();
        int currentYear = currentDate.get(Calendar.YEAR);

        // Set the calendar to the specified date
        Calendar resultDate = Calendar.getInstance();
        resultDate.setTime(date);
        int resultYear = resultDate.get(Calendar.YEAR);

        // Calculate the difference in years
        int diffYears = currentYear - resultYear;

        // If the difference in years is greater than the specified age, return true
        if (diffYears > age) {
            return true;
        } else if (diffYears == age) {
            // If the difference in years is equal to the specified age, check the month and day of the result date
            int currentMonth = currentDate.get(Calendar.MONTH);
            int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
            int resultMonth = resultDate.get(Calendar.MONTH);
            int resultDay = resultDate.get(Calendar.DAY_OF_MONTH);

            // If the current month is after the result month, or the current month is equal to the result month and the current day is later in the month, return true
            if (currentMonth > resultMonth || (currentMonth == resultMonth && currentDay >= resultDay)) {
                return true;
            }
        }

        // Otherwise, return false
        return false;
    }

}
