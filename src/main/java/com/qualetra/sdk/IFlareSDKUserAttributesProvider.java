/*
 * Holds one listener; per FlareSDKTest, updateUserAttributes passes the listener exactly the map
 * it was given as the changed attributes.
 */
package com.qualetra.sdk;

import java.util.Map;

/**
 * Holds the user attributes and reports their changes.
 */
public interface IFlareSDKUserAttributesProvider {

    void setListener(UserAttributesListener listener);

    void updateUserAttributes(Map<String, Object> attributesToUpdate);

    interface UserAttributesListener {
        void callback(Map<String, Object> changedAttributes);
    }
}
