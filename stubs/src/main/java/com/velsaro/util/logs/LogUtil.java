// Stand-in for the maker's framework logger of the same name (not shipped): written from the
// program's calls, handing on to log4j-api ({} placeholders).
package com.velsaro.util.logs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtil {

    private static final Logger LOGGER = LogManager.getLogger("com.velsaro");

    public static void debug(String format, Object... args) {
        LOGGER.debug(format, args);
    }

    public static void error(String format, Object... args) {
        LOGGER.error(format, args);
    }
}
