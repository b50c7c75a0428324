/*
 * Turns a JSON config text into a nested map and answers plugin and setting lookups from it. The
 * constructor parses the text once and runs prepareConfig, which keeps only the section for the
 * chosen environment (staging or live) and lays it over the other keys. pluginConfig combines the
 * "plugins" map with "android"."plugins" and caches the result for isPluginEnabled and
 * configForPlugin. configForPlugin layers a plugin's built-in asset JSON, the "global" section and
 * the plugin's own entry, and then applies the environment selection again. Every layering goes
 * through merge, a recursive merge in which the later map wins.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.qualetra.sdk.json.JSONAssetReader;
import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configuration from the config file 'flareSDK.json'
 */
public class FlareSDKConfig {

    private static final String LOG_TAG = "FlareSDKConfig";

    private static final String KEY_GLOBAL = "global";
    private static final String KEY_PLUGINS = "plugins";
    private static final String KEY_ANDROID = "android";
    private static final String KEY_STAGING = "staging";
    private static final String KEY_LIVE = "live";

    private final Application application;
    private final boolean stagingEnvironment;

    private Map<String, Object> config = new HashMap<String, Object>();

    public FlareSDKConfig(Application application, String jsonString, boolean stagingEnvironment) {
        this.application = application;
        // Must be set before the parse below, because prepareConfig reads it to choose between the
        // staging and live sections.
        this.stagingEnvironment = stagingEnvironment;

        final Gson gson = new GsonBuilder().create();
        final Type type = new TypeToken<Map<String, Object>>(){}.getType();
        try {
            // On a parse error or an empty text config stays the empty map, so every lookup finds
            // nothing.
            final Map<String, Object> parsedConfig = prepareConfig(gson.<Map<String, Object>>fromJson(jsonString, type));
            if (parsedConfig != null) {
                config = parsedConfig;
            }
        } catch (JsonParseException e) {
            Logger.error(LOG_TAG, "Can't parse flareSDK.json. FlareSDK will not work as expected.", e);
        }
    }

    /**
     * Stays null while no plugin map can be built, so in that case each call recomputes it.
     */
    private Map<String, Object> cachedPluginConfig;

    private Map<String, Object> pluginConfig() {
        if (cachedPluginConfig != null) {
            return cachedPluginConfig;
        }
        try {
            Map<String, Object> pluginConfig = null;
            // A "plugins" value that is not a map throws ClassCastException, which the catch below
            // swallows, leaving the result null.
            Map<String, Object> genericPluginConfig = config.containsKey(KEY_PLUGINS) ? (Map<String, Object>) config.get(KEY_PLUGINS) : null;
            Map<String, Object> androidGlobalConfig = config.containsKey(KEY_ANDROID) ? (Map<String, Object>) config.get(KEY_ANDROID) : null;
            if (androidGlobalConfig != null && androidGlobalConfig.containsKey(KEY_PLUGINS)) {
                Map<String, Object> androidPluginConfig = (Map<String, Object>) androidGlobalConfig.get(KEY_PLUGINS);
                // Android entries win over generic ones, key by key. For example, plugins
                // {"A":{"x":1}} and android.plugins {"A":{"y":2},"B":true} give
                // {"A":{"x":1,"y":2},"B":true}.
                pluginConfig = genericPluginConfig != null ? merge(genericPluginConfig, androidPluginConfig) : androidPluginConfig;
            } else {
                pluginConfig = genericPluginConfig;
            }
            cachedPluginConfig = pluginConfig;
        } catch(Exception x) {
            // Ignore error and return null
        }
        return cachedPluginConfig;
    }

    /**
     * Returns true if plugin with given name is enabled
     * @param pluginClassName Name of Plugin
     * @return true if Plugins with given name is enabled, false if it isn't enabled or doesn't exist
     */
    public boolean isPluginEnabled(String pluginClassName) {
        final Map<String, Object> pluginConfig = pluginConfig();
        if (pluginConfig != null) {
            // Enabled means only that the key is present in the merged plugin map. Any non-null
            // value counts, including false, because prepareConfig and merge drop only null
            // values.
            for (String pluginName : pluginConfig.keySet()) {
                if (pluginClassName.equals(pluginName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value of a setting with a boolean value
     * @param key Key of the setting
     * @return Value
     */
    boolean isSettingEnabled(String key) {
        return FlareSDKUtil.isOptionalConfigFlagSet(config, key);
    }

    /**
     * Returns the value of a setting with a string value
     * @param key Key of the setting
     * @return Value
     */
    public String getStringSetting(String key) {
        return FlareSDKUtil.getOptionalStringConfig(config, key);
    }

    /**
     * Returns null only for null input. Keys named after the other environment and null values are
     * dropped, nested maps are prepared recursively, and the active environment's map is laid over
     * everything at the end. For example, with stagingEnvironment false,
     * {"a":1,"live":{"a":2},"staging":{"a":3}} becomes {"a":2}.
     */
    private Map<String, Object> prepareConfig(Map<String, Object> flareConfig) {
        Map<String, Object> result = null;
        if (flareConfig != null) {
            result = new HashMap<String, Object>();
            final String environment = stagingEnvironment ? KEY_STAGING : KEY_LIVE;
            Map<String, Object> environmentConfig = null;
            for (Map.Entry<String, Object> configEntry : flareConfig.entrySet()) {
                if ((KEY_STAGING.equals(configEntry.getKey()) || KEY_LIVE.equals(configEntry.getKey())) && !environment.equals(configEntry.getKey())) {
                    continue;
                }
                if (configEntry.getValue() == null) {
                    continue;
                }
                if (Map.class.isAssignableFrom(configEntry.getValue().getClass())) {
                    if (configEntry.getKey().equals(KEY_GLOBAL)) {
                        // The global map's keys are lifted to the top level, and a prepared copy
                        // is still kept under "global" itself.
                        result = merge(result, (Map<String, Object>) configEntry.getValue());
                        Map<String,Object> entryResult = prepareConfig((Map<String, Object>) configEntry.getValue());
                        result.put(configEntry.getKey(), entryResult);
                    } else {
                        if (environment.equals(configEntry.getKey())) {
                            // Merged after the loop, so it wins over plain keys wherever it stands.
                            environmentConfig = (Map<String, Object>) configEntry.getValue();
                        } else {
                            Map<String,Object> entryResult = prepareConfig((Map<String, Object>) configEntry.getValue());
                            result.put(configEntry.getKey(), entryResult);
                        }
                    }
                } else {
                    result.put(configEntry.getKey(), configEntry.getValue());
                }
            }
            // Merging null just copies result, so a missing environment section leaves it
            // unchanged.
            result = merge(result, environmentConfig);
        }
        return result;
    }

    /**
     * Builds a new map and leaves both inputs unchanged. config must not be null, since the
     * HashMap copy constructor needs a map. Null values in update are skipped, so an update can
     * add or replace keys but never remove them. For example, merge({"a":{"x":1},"b":1},
     * {"a":{"y":2},"b":null}) gives {"a":{"x":1,"y":2},"b":1}.
     */
    private Map<String, Object> merge(Map<String, Object> config, Map<String, Object> update) {
        Map<String,Object> result = new HashMap<String, Object>(config);
        if (update != null) {
            for (Map.Entry<String, Object> configEntry : update.entrySet()) {
                if (configEntry.getValue() == null) {
                    continue;
                }
                if (Map.class.isAssignableFrom(configEntry.getValue().getClass())) {
                    // A non-map value in config where update has a map is replaced by that map.
                    Map<String,Object> originalMap = config.get(configEntry.getKey()) instanceof Map ? (Map<String, Object>) config.get(configEntry.getKey()) : null;
                    if (originalMap == null) {
                        originalMap = new HashMap<String, Object>();
                    }
                    Map<String,Object> mergedMap = merge(originalMap, (Map<String,Object>)configEntry.getValue());
                    result.put(configEntry.getKey(), mergedMap);
                } else {
                    result.put(configEntry.getKey(), configEntry.getValue());
                }

            }
        }
        return result;
    }

    /**
     * Returns the settings for given plugin.
     * @param pluginClassName Name of plugin
     * @return map of settings
     */
    public Map<String, Object> configForPlugin(String pluginClassName) {
        final Map<String, Object> pluginConfig = pluginConfig();
        Map<String, Object> result = null;
        if (pluginConfig != null && pluginConfig.containsKey(pluginClassName)) {
            // An entry that is not a map, such as true, enables the plugin without settings of its own.
            result = pluginConfig.get(pluginClassName) instanceof Map ? (Map<String, Object>) pluginConfig.get(pluginClassName) : new HashMap<String, Object>();

            final Map<String, Object> globalConfig = config.containsKey(KEY_GLOBAL) ? (Map<String, Object>) config.get(KEY_GLOBAL) : null;
            if (globalConfig != null) {
                // The plugin's own settings win over the global ones.
                result = merge(prepareConfig(globalConfig), result);
            }
        }

        Map<String, Object> builtInConfig = null;
        try {
            JSONAssetReader jsonAssetReader;
            // The asset is looked up in the FlareSDK folder first. If that constructor throws
            // IOException, the asset root is tried instead, and if that also fails the outer catch
            // logs a warning and no built-in config is used.
            try {
                jsonAssetReader = new JSONAssetReader(application.getAssets(), "FlareSDK/" + pluginClassName + ".json" );
            } catch (IOException e2) {
                jsonAssetReader = new JSONAssetReader(application.getAssets(), pluginClassName + ".json" );
            }

            String pluginJsonPayload = jsonAssetReader.getJsonString();

            if (pluginJsonPayload != null) {
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                builtInConfig = gson.fromJson(pluginJsonPayload, type);
            }
        }
        catch (IOException e) {
            Logger.warn(LOG_TAG, "Couldn't find built-in config for Plugin " + pluginClassName, e);
        }

        if (builtInConfig != null) {
            // Built-in values have the lowest priority. If the plugin is not configured, result is
            // null and merge returns just a copy of the built-in map. If both are missing,
            // prepareConfig(null) returns null.
            result = merge(builtInConfig, result);
        }
        return prepareConfig(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj instanceof FlareSDKConfig) {
            // Two configs are equal when their prepared maps are equal.
            return config.equals(((FlareSDKConfig)obj).config);
        }
        else {
            return super.equals(obj);
        }
    }
}
