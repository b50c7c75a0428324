/*
 * Decides the environment from the host app's debuggable flag alone, with no config involved.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A debuggable build of the host app runs against staging, a release build against live.
 */
public class FlareSDKStagingEnvironmentReader {

    public static boolean isStagingEnvironment(Context context) {
        // Bit test on the flags: any flags value with FLAG_DEBUGGABLE set counts as staging.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
