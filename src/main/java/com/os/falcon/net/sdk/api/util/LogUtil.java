/*
 * Static shortcuts to one java.util.logging logger named "com.os.falcon"; debug logs at FINE,
 * which the default configuration does not print, while info and error show.
 */
package com.os.falcon.net.sdk.api.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogUtil {

    private static final Logger LOGGER = Logger.getLogger("com.os.falcon");

    private LogUtil() {
    }

    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void error(Throwable ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
    }

}
