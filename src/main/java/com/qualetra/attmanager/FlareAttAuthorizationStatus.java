/*
 * The two answers that FlareAttManager can hand back to its listener for tracking authorization.
 */
package com.qualetra.attmanager;

public enum FlareAttAuthorizationStatus {
    AUTHORIZED,
    RESTRICTED
}
