/*
 * Static logging hub for the whole SDK. Every log call is checked against the current ILogConfig's
 * threshold and then printed by each registered printer. init picks the build level, which stays
 * RELEASE until init is called, and setLogConfig swaps the filter for all later calls.
 */
package com.qualetra.sdk.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FlareSDK's logging: a line reaches the printers only when its level is at least the config's
 * level for its tag.
 */
public class Logger {

    private static ILogConfig.BuildConfigLevel buildConfigLevel = ILogConfig.BuildConfigLevel.RELEASE;
    private static ILogConfig logConfig = new DefaultLogConfig();
    /**
     * Copy-on-write, so a log call iterates a snapshot and printers can be added while others log.
     * The list does not drop duplicates, so a printer added twice prints every line twice.
     */
    private static final List<LogcatPrinter> printers = new CopyOnWriteArrayList<>();

    public static void init(boolean isStaging) {
        buildConfigLevel = isStaging ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE;
    }

    public static void setLogConfig(ILogConfig config) {
        logConfig = config;
    }

    public static ILogConfig getLogConfig() {
        return logConfig;
    }

    public static void addPrinter(LogcatPrinter printer) {
        printers.add(printer);
    }

    public static void debug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        log(LogLevel.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(LogLevel.WARN, tag, message, null);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        log(LogLevel.WARN, tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(LogLevel.ERROR, tag, message, throwable);
    }

    private static void log(LogLevel level, String tag, String message, Throwable throwable) {
        // Compares by ordinal: with a WARN threshold, INFO (1) is below WARN (2) and is dropped,
        // while WARN and ERROR pass.
        if (level.compareTo(logConfig.getLogLevel(buildConfigLevel, tag)) < 0) {
            return;
        }
        for (LogcatPrinter printer : printers) {
            printer.print(level, tag, message, throwable);
        }
    }
}
