/*
 * Event plugins receive the SDK's own event name and properties and do any name mapping
 * themselves.
 */
package com.qualetra.sdk;

import java.util.Map;

/**
 * A plugin that receives FlareSDK's events.
 */
public interface IFlareSDKEventPlugin {
    void trackEvent(String eventName, Map<String, Object> properties);
}
