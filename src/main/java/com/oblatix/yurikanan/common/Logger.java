/*
 * Sends the program's technical messages to one java.util.logging logger, at severe level for
 * errors and exceptions and at info level otherwise.
 */
package com.oblatix.yurikanan.common;

import java.util.logging.Level;

/**
 * The technical log, through java.util.logging.
 */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.oblatix.yurikanan");

    public static void exception(Exception e) {
        LOG.log(Level.SEVERE, e.toString(), e);
    }

    public static void info(String text) {
        LOG.info(text);
    }

    public static void error(String text) {
        LOG.severe(text);
    }
}
