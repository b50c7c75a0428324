/*
 * The default ILogConfig, holding one optional level that applies to all tags.
 */
package com.qualetra.sdk.util;

/**
 * A level set on it applies to every tag; unset, a DEBUG build logs from DEBUG and a RELEASE
 * build from WARN.
 */
public class DefaultLogConfig implements ILogConfig {

    /**
     * Null means no level has been set, so the build level decides; setLogLevel(null) returns to
     * that behaviour.
     */
    private LogLevel logLevel;

    @Override
    public LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag) {
        if (logLevel != null) {
            return logLevel;
        }
        // The tag plays no part here, so every tag gets the same threshold.
        return buildConfigLevel == BuildConfigLevel.DEBUG ? LogLevel.DEBUG : LogLevel.WARN;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
