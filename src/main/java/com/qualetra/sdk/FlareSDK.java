/*
 * Acts as the app-facing hub that passes calls on to a fixed list of plugins. The constructor
 * registers for activity lifecycle callbacks, sets up logging and parses the JSON config. It then
 * builds each class in PLUGIN_CLASSES by reflection, initializes it with its own config section,
 * and keeps the ones that succeed in availablePlugins. Event, purchase, user and lifecycle calls
 * are forwarded to those plugins in load order, filtered by the marker interfaces each plugin
 * implements. The user attributes plugin is also kept in its own field: later plugins receive it
 * as a provider, and attribute queries go straight to it.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.facebookplugin.FacebookPlugin;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.DefaultLogConfig;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides essential features for clients to send various events.
 */
public class FlareSDK implements Application.ActivityLifecycleCallbacks, IFlareSDK {

    // Constants

    private static final String LOG_TAG = "FlareSDK";

    /**
     * Load order matters: UserAttributesPlugin comes first, so it is already assigned when later
     * plugins receive it through setUserAttributesProvider. The entries are raw Class objects, so
     * loadPlugins checks at run time that each one implements FlareSDKPlugin.
     */
    private static final Class[] PLUGIN_CLASSES = {
            UserAttributesPlugin.class,
            FacebookPlugin.class,
            AppsFlyerPlugin.class,
            IncubationPlugin.class,
    };

    private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialStep";
    private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";
    private static final String KEY_EVENT_TUTORIAL_COMPLETED = "TutorialFinished";
    private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
    private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";
    private static final String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";
    private static final String KEY_CONFIG_LOG_LEVEL = "logLevel";

    // Fields

    private final FlareSDKConfig sdkConfig;
    /**
     * Holds only plugins that were constructed and whose initialize returned true, in
     * PLUGIN_CLASSES order; every forwarding method iterates over it.
     */
    protected final List<FlareSDKPlugin> availablePlugins;
    /**
     * Set by assignPlugin only if UserAttributesPlugin loaded and initialized; it stays null
     * otherwise.
     */
    private UserAttributesPlugin userAttributesPlugin;
    private DefaultLogConfig logConfig;
    /**
     * The effective log level: taken from the config's logLevel setting, or from the build-level
     * default when that setting cannot be used. logSignatures reads it once, during construction.
     */
    private LogLevel logLevel;

    /**
     * Static, so every FlareSDK object shares one instance; setPlatformUser writes into it.
     */
    private static final FlareSDKDebug debugInformation = new FlareSDKDebug();

    // Initialization methods

    /**
     * Creates and initializes FlareSDK.
     *
     * @param application Application instance coming from the launching activity.
     * @param configJson  Text of the config file 'flareSDK.json'.
     */
    public FlareSDK(Application application, String configJson) {
        // Registered first, so lifecycle calls arrive only for activity events after this point.
        // They iterate over availablePlugins, which is filled later in this constructor.
        application.registerActivityLifecycleCallbacks(this);

        availablePlugins = new ArrayList<>();
        boolean isStaging = FlareSDKStagingEnvironmentReader.isStagingEnvironment(application);

        // The order below is required: the logger exists before the config is parsed,
        // initLogLevelOverride reads sdkConfig, logSignatures depends on the resulting logLevel,
        // and plugins load last with the finished config.
        initLogger(isStaging);
        sdkConfig = new FlareSDKConfig(application, configJson, isStaging);
        initLogLevelOverride(isStaging);

        Logger.info(LOG_TAG, String.format("FlareSDK %s initializing for environment: %s", getSdkVersion(), isStaging ? "staging" : "live"));

        logSignatures(application);
        loadPlugins(application);
        // Runs only after the whole load loop, and is skipped if the attribute plugin failed to
        // load or initialize.
        if (userAttributesPlugin != null) {
            userAttributesPlugin.postInitialization();
        }
    }

    private void initLogger(boolean isStaging) {
        logConfig = new DefaultLogConfig();
        Logger.init(isStaging);
        Logger.setLogConfig(logConfig);
        Logger.addPrinter(new LogcatPrinter());
    }

    private void initLogLevelOverride(boolean isStaging) {
        try {
            // Example: a setting of "debug" becomes "DEBUG", maps to LogLevel.DEBUG, and is also
            // pushed into the logger's config.
            String logLevelString = sdkConfig.getStringSetting(KEY_CONFIG_LOG_LEVEL).toUpperCase();
            logLevel = LogLevel.valueOf(logLevelString);
            logConfig.setLogLevel(logLevel);
        } catch (Exception ignored) {
            ILogConfig.BuildConfigLevel buildConfigLevel = isStaging ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE;
            logLevel = logConfig.getLogLevel(buildConfigLevel, LOG_TAG);
        }
    }

    private void logSignatures(Application application) {
        // Log signatures - only in debug mode
        if (logLevel == LogLevel.DEBUG) {
            try {
                // GET_SIGNATURES fills packageInfo.signatures with the app's signing certificates;
                // the null checks cover the case where none are returned.
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(
                        application.getApplicationContext().getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (packageInfo != null && packageInfo.signatures != null) {
                    for (Signature signature : packageInfo.signatures) {
                        // "SHA" is the JCA name for SHA-1. Each certificate's digest is logged as
                        // Base64, one line per signature; Base64.DEFAULT ends the text with a
                        // newline.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        Logger.debug(LOG_TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
            } catch (NoSuchAlgorithmException e) {
                Logger.warn(LOG_TAG, "There seems to be a problem with the runtime MessageDigest setup.", e);
            }
        }
    }

    private void loadPlugins(Application application) {
        // Each class passes four gates in order: type check, config enable for optional plugins,
        // reflective construction, and initialize. A failure at any gate skips only that class.
        for (Class pluginClass : PLUGIN_CLASSES) {
            String pluginClassName = pluginClass.getSimpleName();
            // Ensure pluginClass implements FlareSDKPlugin
            if (!FlareSDKPlugin.class.isAssignableFrom(pluginClass)) {
                continue;
            }

            // Ensure plugin that implements IFlareSDKOptionalPlugin is enabled
            if (IFlareSDKOptionalPlugin.class.isAssignableFrom(pluginClass)
                    && !sdkConfig.isPluginEnabled(pluginClassName)) {
                Logger.info(LOG_TAG, String.format("%s is skipped because it is not enabled in config", pluginClassName));
                continue;
            }

            FlareSDKPlugin plugin = null;
            Exception error = null;

            // Instantiate the plugin
            try {
                // Requires a constructor that takes exactly an Application. An exception thrown
                // inside that constructor arrives here wrapped as InvocationTargetException.
                Constructor pluginConstructor = pluginClass.getDeclaredConstructor(Application.class);
                plugin = (FlareSDKPlugin) pluginConstructor.newInstance(application);
            } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
                error = e;
            }
            // Past this check plugin is non-null, because every caught construction failure sets
            // error.
            if (error != null) {
                Logger.warn(LOG_TAG, "Couldn't load plugin: " + pluginClassName, error);
                continue;
            }

            // Initialize the plugin; skip it if initialization fails
            if (!plugin.initialize(sdkConfig.configForPlugin(plugin.getPluginName()))) {
                continue;
            }

            // Set the external access mechanism - for the frontend
            plugin.setPlatformUserConsumer(this);

            // Set the external access mechanism - for other plugins
            plugin.setUserAttributesProvider(userAttributesPlugin);

            Logger.info("FlareSDKInit", "Plugin loaded: " + pluginClassName);
            assignPlugin(plugin);
            availablePlugins.add(plugin);
        }
    }

    private void assignPlugin(FlareSDKPlugin plugin) {
        // Exact class match, so a subclass of UserAttributesPlugin would not be stored in the
        // field.
        if (UserAttributesPlugin.class.equals(plugin.getClass())) {
            userAttributesPlugin = (UserAttributesPlugin) plugin;
        }
    }

    // Common private methods

    private void handleUnimplementedMethod(String methodName) {
        // Shared by the API methods that have no behavior in this class (setGameUserId,
        // validateReceipt); they only log a warning.
        Logger.warn(LOG_TAG, "This method (" + methodName + ") has no effect in the current FlareSDK mode");
    }

    @Override
    public void setLogLevel(@NonNull LogLevel logLevel) {
        // Updates both the stored level and the logger's global config. Signature logging already
        // ran in the constructor, so a later switch to DEBUG does not trigger it.
        this.logLevel = logLevel;
        Logger.getLogConfig().setLogLevel(logLevel);
    }

    private void setLogLevel(String level) {
        // Upper-cases before the lookup, so any casing of a constant's name resolves. Text that
        // names no LogLevel makes valueOf throw IllegalArgumentException to the caller.
        setLogLevel(LogLevel.valueOf(level.toUpperCase()));
    }

    // FlareSDKPlugin forward methods

    @Override
    public void setPlatformUser(String platformUserId) {
        Logger.info(LOG_TAG, "setPlatformUser: " + platformUserId);
        // Stored before forwarding, so the debug snapshot shows the last requested user even if
        // plugins fail.
        debugInformation.platformUserId = platformUserId;
        for (FlareSDKPlugin plugin : availablePlugins) {
            // Each plugin is wrapped separately, so an exception in one is logged and the
            // remaining plugins still receive the user.
            try {
                plugin.setPlatformUser(platformUserId);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void setGameUserId(@NonNull String gameUserId) {
        handleUnimplementedMethod("setGameUserId");
    }

    @Override
    public void trackEvent(@NonNull String eventName) {
        // Passes null properties, so event plugins must accept a null map.
        trackEvent(eventName, null);
    }

    @Override
    public void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> properties) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            // Only plugins that implement IFlareSDKEventPlugin receive events; the others are
            // skipped.
            if (!(plugin instanceof IFlareSDKEventPlugin)) {
                continue;
            }
            ((IFlareSDKEventPlugin) plugin).trackEvent(eventName, properties);
        }
    }

    @Override
    public void trackPlayerLevel(int level) {
        Map<String, Object> properties = new HashMap<>();
        // Example: trackPlayerLevel(5) sends the event "PlayerLevel" with properties {"level": 5},
        // with the int boxed to Integer.
        properties.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, level);
        trackEvent(KEY_EVENT_PLAYER_LEVEL, properties);
    }

    @Override
    public void trackTutorialStep(@NonNull String tutorialId) {
        Map<String, Object> properties = new HashMap<>();
        // Example: trackTutorialStep("intro") sends "TutorialStep" with {"tutorial_id": "intro"}.
        properties.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialId);
        trackEvent(KEY_EVENT_TUTORIAL_STEP, properties);
    }

    @Override
    public void trackTutorialCompleted() {
        // Sent with null properties, the same as the single-argument trackEvent.
        trackEvent(KEY_EVENT_TUTORIAL_COMPLETED);
    }

    @Override
    public void trackPurchase(double price, @NonNull String currency, @NonNull String itemId, int quantity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKPurchasePlugin)) {
                continue;
            }

            // The plugin's config section is looked up again on every purchase, so the gate is
            // checked per plugin at call time.
            Map<String, Object> pluginConfig = sdkConfig.configForPlugin(plugin.getPluginName());
            if (pluginConfig == null) {
                continue;
            }

            // A plugin gets the purchase only when its section exists and the
            // purchaseTrackingEnabled flag passes this check; implementing the purchase interface
            // alone is not enough.
            if (!FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
                continue;
            }

            ((IFlareSDKPurchasePlugin) plugin).trackPurchase(price, currency, itemId, quantity);
        }
    }

    @Override
    public void validateReceipt(@NonNull String receiptData, @NonNull String productId,
                                @NonNull String platformExtra) {
        handleUnimplementedMethod("validateReceipt");
    }

    @Override
    public boolean hasNewTrackingUserAttributes() {
        // Delegates directly; userAttributesPlugin is null when that plugin did not load or
        // initialize.
        return userAttributesPlugin.hasNewTrackingUserAttributes();
    }

    @Override
    public @NonNull Map<String, Object> getTrackingUserAttributes() {
        return userAttributesPlugin.getTrackingUserAttributes();
    }

    // Getters

    @Override
    public @NonNull String getSdkVersion() {
        // Comes from a generated constant, which is also printed in the startup log line.
        return FlareSDKVersion.FLARE_SDK_VERSION_NAME;
    }
    @Override
    public @NonNull FlareSDKDebug getDebugInformation() {
        // Returns the shared static object itself, so callers see later updates such as a new
        // platform user ID.
        return debugInformation;
    }

    // ActivityLifecycleCallbacks implementation

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every lifecycle callback below follows the same pattern: forward to each loaded plugin
        // in load order, and log and swallow any exception so one plugin cannot break the others
        // or the app's callback.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityCreated(activity, savedInstanceState);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStarted(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityResumed(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityPaused(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStopped(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                // All plugins write into the same outState Bundle.
                plugin.onActivitySaveInstanceState(activity, outState);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                // Called for each destroyed activity; the plugins stay in availablePlugins
                // afterwards.
                plugin.onActivityDestroyed(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

}
