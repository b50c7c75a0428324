/*
 * Callback that FlareAttManager uses to deliver the tracking authorization status; the tests pass
 * a queue's add method as the listener.
 */
package com.qualetra.attmanager;

public interface IFlareAttAuthorizationStatusListener {
    void onResult(FlareAttAuthorizationStatus status);
}
