/*
 * Null-tolerant readers for plugin config maps, which come from parsed JSON and hold Object
 * values.
 */
package com.qualetra.sdk;

import java.util.Map;

public class FlareSDKUtil {

    /**
     * True only where the map holds Boolean true under the key.
     */
    public static boolean isOptionalConfigFlagSet(Map<String, Object> map, String key) {
        // A missing key, a null map or the string "true" all give false; only a Boolean counts.
        return map != null && Boolean.TRUE.equals(map.get(key));
    }

    /**
     * The String under the key, else null.
     */
    public static String getOptionalStringConfig(Map<String, Object> map, String key) {
        Object value = map != null ? map.get(key) : null;
        // A number or a Boolean stored under the key also gives null.
        return value instanceof String ? (String) value : null;
    }

    /**
     * A hash of the map's contents, equal for equal contents.
     */
    public static int getHashFromMap(Map<String, Object> map) {
        // The map must not be null; by the Map contract the hash is the sum of entry hashes, so
        // entry order does not change it.
        return map.hashCode();
    }
}
