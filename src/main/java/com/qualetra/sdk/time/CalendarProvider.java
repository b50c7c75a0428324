/*
 * Returns the current time as a Date, taken from a default-zone Calendar.
 */
package com.qualetra.sdk.time;

import java.util.Calendar;
import java.util.Date;

public class CalendarProvider {

    public static Date now() {
        return Calendar.getInstance().getTime();
    }
}
