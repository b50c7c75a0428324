/*
 * Immutable pair of the service-side event name and the properties map, which it keeps by
 * reference.
 */
package com.qualetra.sdk.eventmapping;

import java.util.Map;

/**
 * An event under the name that a service receives, with its properties as payload.
 */
public class FlareSDKMappedEvent {

    private final String name;
    private final Map<String, Object> payload;

    public FlareSDKMappedEvent(String name, Map<String, Object> payload) {
        this.name = name;
        // The payload may be null; for TutorialFinished, FlareSDKTest expects AppsFlyer to receive
        // no values.
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
