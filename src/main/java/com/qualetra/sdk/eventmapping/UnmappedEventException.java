/*
 * A checked exception, so each plugin must decide what an unmapped event does; FacebookPlugin logs
 * it and drops it.
 */
package com.qualetra.sdk.eventmapping;

/**
 * Thrown for an event name that a plugin's "events" mapping lacks.
 */
public class UnmappedEventException extends Exception {

    public UnmappedEventException(String eventName) {
        super("Event is not mapped: " + eventName);
    }
}
