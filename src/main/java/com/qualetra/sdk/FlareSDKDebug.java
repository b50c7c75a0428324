/*
 * Plain data object whose public platformUserId holds the id the host app last set as platform
 * user, as FlareSDKTest reads it.
 */
package com.qualetra.sdk;

/**
 * Debug information for the host app, given by FlareSDK.getDebugInformation().
 */
public class FlareSDKDebug {
    public String platformUserId;
}
