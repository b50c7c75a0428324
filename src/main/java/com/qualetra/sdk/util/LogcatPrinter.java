/*
 * Sends each Logger line to the android.util.Log method that matches its LogLevel.
 */
package com.qualetra.sdk.util;

import android.util.Log;

/**
 * Writes Logger's lines to Logcat.
 */
public class LogcatPrinter {

    public void print(LogLevel level, String tag, String message, Throwable throwable) {
        // ERROR, and any level added later, falls to Log.e. A null level throws
        // NullPointerException at the switch.
        switch (level) {
            case DEBUG:
                Log.d(tag, message, throwable);
                break;
            case INFO:
                Log.i(tag, message, throwable);
                break;
            case WARN:
                Log.w(tag, message, throwable);
                break;
            default:
                Log.e(tag, message, throwable);
                break;
        }
    }
}
