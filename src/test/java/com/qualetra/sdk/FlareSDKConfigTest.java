/*
 * Pins how FlareSDKConfig builds settings and plugin configs from JSON text. Environment sections
 * override plain keys at both the root and the plugin level. Plugin configs layer asset files,
 * then global values, then the plugin's own entry, then its android entry. Text that fails to
 * parse leaves an empty config.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKConfigTest {

    /**
     * true selects the staging sections, false the live ones.
     */
    private static FlareSDKConfig config(String json, boolean staging) {
        return new FlareSDKConfig(RuntimeEnvironment.getApplication(), json, staging);
    }

    @Test
    public void environmentSectionIsPickedAtEveryLevel() {
        String json = """
                {"staging": {"logLevel": "debug"}, "live": {"logLevel": "error"}, "logLevel": "info",
                 "plugins": {"P": {"staging": {"devKey": "s"}, "live": {"devKey": "l"}}}}""";

        // In staging the section's "debug" wins over the plain "info"; in live the result is
        // "error".
        assertEquals("debug", config(json, true).getStringSetting("logLevel"));
        assertEquals("error", config(json, false).getStringSetting("logLevel"));
        assertEquals(Map.of("devKey", "s"), config(json, true).configForPlugin("P"));
        assertEquals(Map.of("devKey", "l"), config(json, false).configForPlugin("P"));
    }

    @Test
    public void pluginEntriesMergeOverGlobalAndAndroidOverPlugins() {
        FlareSDKConfig config = config("""
                {"global": {"debugLog": true, "devKey": "global"},
                 "plugins": {"P": {"devKey": "own", "appId": "1"}, "S": true, "T": true},
                 "android": {"plugins": {"P": {"appId": "2"}, "Q": {}, "T": {"appId": "3"}}}}""", false);

        // For P, global gives debugLog and devKey "global". P's own entry overrides devKey to
        // "own" and adds appId "1", and the android entry overrides appId to "2".
        assertEquals(Map.of("debugLog", true, "devKey", "own", "appId", "2"), config.configForPlugin("P"));
        // A plugin entry of true enables the plugin with only the global values.
        assertEquals(Map.of("debugLog", true, "devKey", "global"), config.configForPlugin("S"));
        assertEquals(Map.of("debugLog", true, "devKey", "global", "appId", "3"), config.configForPlugin("T"));
        // An entry that appears only under android also enables the plugin.
        assertTrue(config.isPluginEnabled("Q"));
        assertFalse(config.isPluginEnabled("R"));
        // A plugin named nowhere is disabled and has no config.
        assertNull(config.configForPlugin("R"));
    }

    @Test
    public void builtInAssetConfigLiesUnderEverything() throws Exception {
        AssetManager assets = mock(AssetManager.class);
        Map<String, String> files = Map.of(
                "FlareSDK/P.json", "{\"a\": \"asset\", \"b\": \"asset\", \"c\": \"asset\"}",
                "Q.json", "{\"a\": \"root asset\"}");
        // Unknown paths throw FileNotFoundException, as a missing asset would.
        when(assets.open(anyString())).thenAnswer(call -> {
            String text = files.get(call.<String>getArgument(0));
            if (text == null) {
                throw new FileNotFoundException();
            }
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        });
        Application application = mock(Application.class);
        when(application.getAssets()).thenReturn(assets);

        FlareSDKConfig config = new FlareSDKConfig(application,
                "{\"global\": {\"b\": \"global\"}, \"plugins\": {\"P\": {\"c\": \"own\"}}}", false);

        // Each later layer overrides one key: a comes from the asset, b from global, c from P's
        // own entry.
        assertEquals(Map.of("a", "asset", "b", "global", "c", "own"), config.configForPlugin("P"));
        // Q's file sits at the asset root rather than under FlareSDK/, and it still supplies Q's
        // config.
        assertEquals(Map.of("a", "root asset"), config.configForPlugin("Q"));
    }

    @Test
    public void unparsableTextLeavesAnEmptyConfig() {
        // The text lacks its final closing brace.
        FlareSDKConfig config = config("{\"logLevel\": \"debug\", \"plugins\": {\"P\": {}", false);

        // Relies on FlareSDKConfig equality: the broken text yields the same config as "{}".
        assertEquals(config("{}", false), config);
        assertNull(config.getStringSetting("logLevel"));
        assertFalse(config.isPluginEnabled("P"));
    }
}
