/*
 * Fixes one tag for a class's log calls. It offers debug, info and warn, none of which takes a
 * throwable.
 */
package com.qualetra.sdk.util;

/**
 * Logs through Logger under one tag.
 */
public class LoggerInstance {

    private final String tag;

    public LoggerInstance(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Logger.debug(tag, message);
    }

    public void info(String message) {
        Logger.info(tag, message);
    }

    public void warn(String message) {
        Logger.warn(tag, message);
    }
}
