// Stand-in for the maker's framework class of the same name (not shipped): written from the
// program's calls.
package com.velsaro.util.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTime {

    public static String format(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** Now, in epoch milliseconds. */
    public static long getTime() {
        return System.currentTimeMillis();
    }
}
