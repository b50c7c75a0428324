/*
 * Declaration order matters, because Logger compares levels by ordinal.
 */
package com.qualetra.sdk.util;

/**
 * Log levels from least to most severe.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
