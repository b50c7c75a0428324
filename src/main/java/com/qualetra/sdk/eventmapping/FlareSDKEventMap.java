/*
 * Looks up each SDK event name in a plugin's events object and pairs the mapped name with the
 * properties, which it passes through unchanged.
 */
package com.qualetra.sdk.eventmapping;

import java.util.Map;

/**
 * Maps FlareSDK's event names to the names a service receives, as a plugin config's "events"
 * object gives them, e.g. {"TutorialFinished": "af_tutorial_completion"}.
 */
public class FlareSDKEventMap {

    private final Map<String, Object> events;

    public FlareSDKEventMap(Map<String, Object> events) {
        this.events = events;
    }

    public FlareSDKMappedEvent getMappedEvent(String eventName, Map<String, Object> properties) throws UnmappedEventException {
        // A null mapping, a missing name and a non-string value all count as unmapped. With
        // {"ShopOpened": "fb_shop"}, ShopOpened maps to fb_shop, while "Unmapped" throws.
        Object mappedName = events != null ? events.get(eventName) : null;
        if (!(mappedName instanceof String)) {
            throw new UnmappedEventException(eventName);
        }
        return new FlareSDKMappedEvent((String) mappedName, properties);
    }
}
