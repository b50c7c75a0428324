/*
 * Base type for the SDK's plugins. A plugin is built with the Application, and its initialize
 * decides from its config map whether it can be loaded at all. The two setters hand it the
 * IFlareSDK and the user-attribute provider it may use later. Because it implements the activity
 * lifecycle callbacks with empty bodies, a subclass overrides only the events it needs.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Base of every plugin that FlareSDK loads. The lifecycle methods do nothing unless a plugin
 * overrides them.
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks {

    /**
     * Kept for libraries that need a Context; FacebookPlugin passes it to sdkInitialize and to the
     * logger it creates.
     */
    protected final Application application;
    /**
     * Null until setPlatformUserConsumer is called, so a subclass must allow for it being unset.
     */
    protected IFlareSDK platformUserConsumer;
    protected IFlareSDKUserAttributesProvider userAttributesProvider;

    public FlareSDKPlugin(Application application) {
        this.application = application;
    }

    /**
     * @param configParams the plugin's config, or null when it has none
     * @return false when the plugin can't work and must not be loaded
     */
    public abstract boolean initialize(Map<String, Object> configParams);

    public Application getApplication() {
        return application;
    }

    /**
     * The name under which the config holds this plugin.
     */
    public String getPluginName() {
        // The config key follows the class's simple name. Renaming a plugin class therefore
        // changes which config entry it reads, e.g. "FacebookPlugin".
        return getClass().getSimpleName();
    }

    public void setPlatformUserConsumer(IFlareSDK platformUserConsumer) {
        this.platformUserConsumer = platformUserConsumer;
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }

    /**
     * Does nothing by default; a plugin that reacts to the platform user overrides it.
     */
    public void setPlatformUser(String platformUserId) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
