/*
 * Expiry checks for a card's year and month against the current Calendar. Both checks go through
 * fullYear, which widens a two-digit year into the 2000s.
 */
package unnamed;

import java.util.Calendar;

/**
 * Expiry checks against the device clock. Years may come as two digits (25 for 2025).
 */
public class ExpiryValidator {

    /**
     * A card is valid through the last day of its expiry month.
     */
    public static boolean isExpired(Integer year, Integer month) {
        // The month is compared with Calendar.MONTH plus 1, because Calendar counts months from 0.
        // If the current month is 3 of year Y, an expiry of month 3 in Y is still valid and month
        // 2 is expired. A null year or month throws on unboxing.
        Calendar now = Calendar.getInstance();
        int fullYear = fullYear(year);
        int thisYear = now.get(Calendar.YEAR);
        return fullYear < thisYear || (fullYear == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    /**
     * Years before this one, or more than 20 years ahead, are out of range.
     */
    public static boolean isYearOutOfRange(Integer year) {
        // The valid range runs from the current year through the current year plus 20, both
        // included; a year of 99 becomes 2099 before the comparison.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        return fullYear(year) < thisYear || fullYear(year) > thisYear + 20;
    }

    /**
     * Values under 100 get 2000 added, so 5 becomes 2005; values of 100 or more are kept as they
     * are.
     */
    private static int fullYear(int year) {
        return year < 100 ? 2000 + year : year;
    }
}
