/*
 * Round-trips a typed map through FlareSDKCacheStorage and checks what an unknown key returns.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKCacheStorageTest {

    @Test
    public void storedObjectComesBackAndUnknownKeyGivesNull() throws Exception {
        FlareSDKCacheStorage storage = new FlareSDKCacheStorage(RuntimeEnvironment.getApplication(), "cache");
        // The TypeToken yields Integer values, so the map read back equals the Map.of original.
        Type type = new TypeToken<Map<String, Integer>>() {}.getType();

        storage.setCacheObjectForKey("inventory", Map.of("gems", 12, "coins", 300));

        // The file named after the key does not hold the map's key text in plain form.
        assertFalse(Files.readString(Paths.get(storage.getStorageBasePath(), "inventory.json")).contains("gems"));
        assertEquals(Map.of("gems", 12, "coins", 300), storage.getCacheObjectForKey("inventory", type));
        // A key that was never written reads as null rather than throwing.
        assertNull(storage.getCacheObjectForKey("never-stored", type));
    }
}
