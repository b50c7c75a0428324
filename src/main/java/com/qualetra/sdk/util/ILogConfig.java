/*
 * Lets Logger's filter be swapped: Logger supplies the build level and each log call supplies the
 * tag.
 */
package com.qualetra.sdk.util;

/**
 * Decides the least severe level that Logger lets through for a tag.
 */
public interface ILogConfig {

    enum BuildConfigLevel {
        DEBUG,
        RELEASE
    }

    LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag);

    void setLogLevel(LogLevel logLevel);
}
