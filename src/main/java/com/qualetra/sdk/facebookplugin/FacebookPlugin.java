/*
 * Sends mapped events and purchases to Facebook's AppEventsLogger. initialize configures the
 * Facebook SDK from the plugin config and creates the logger and the event mapping. trackEvent
 * then translates the name through that mapping and turns the properties into a Bundle, while
 * trackPurchase calls logPurchase directly. Both tracking methods need a successful initialize
 * first, since only initialize sets the logger and the mapping.
 */
package com.qualetra.sdk.facebookplugin;

import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.LoggerInstance;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

/**
 * FlareSDKPlugin which tracks events for Facebook.
 */
public class FacebookPlugin extends FlareSDKPlugin implements
        IFlareSDKEventPlugin,
        IFlareSDKPurchasePlugin,
        IFlareSDKOptionalPlugin {

    public static final String LOG_TAG = "FacebookPlugin";
    private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);
    /**
     * Config key for the library's debug log flag.
     */
    private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";

    /**
     * Null until initialize returns true.
     */
    private AppEventsLogger appEventsLogger;
    private FlareSDKEventMap eventMapping;

    public FacebookPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> configParams) {
        String appId = FlareSDKUtil.getOptionalStringConfig(configParams, "appId");
        // Without an app id the plugin reports failure, so FlareSDK does not load it; FlareSDKTest
        // checks for the "appId missing, aborting." warning.
        if (appId == null || "".equals(appId)) {
            LOG.warn("appId missing, aborting.");
            return false;
        }

        // The id and the debug settings are set before sdkInitialize, so they are in place when
        // initialization runs.
        FacebookSdk.setApplicationId(appId);
        // Only a Boolean true turns this on. It makes events appear under the
        // FacebookSDK.AppEvents log tag, which FlareSDKTest reads.
        if (FlareSDKUtil.isOptionalConfigFlagSet(configParams, LOGGING_BEHAVIOR_ENABLED)) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        FacebookSdk.sdkInitialize(this.application);
        this.appEventsLogger = AppEventsLogger.newLogger(this.application);
        // configParams is not null here, because a null map yields no appId above. A missing
        // events object leaves every event unmapped.
        this.eventMapping = new FlareSDKEventMap((Map<String, Object>) configParams.get("events"));

        return true;
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> properties) {
        try {
            FlareSDKMappedEvent event = this.eventMapping.getMappedEvent(eventName, properties);
            appEventsLogger.logEvent(event.getName(), toBundle(event.getPayload()));
        } catch (UnmappedEventException e) {
            LOG.warn(String.format("Event %s is not mapped in configuration.", eventName));
        }
    }

    @Override
    public void trackPurchase(double price, String currency, String itemId, int quantity) {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId);
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, quantity);
        // BigDecimal.valueOf goes through Double.toString, so 4.99 stays exactly 4.99 rather than
        // becoming a long binary expansion. Currency.getInstance throws IllegalArgumentException
        // for a code that is not an ISO 4217 code.
        appEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), parameters);
    }

    /**
     * Facebook takes string and number parameters; other values go as their text.
     */
    private static Bundle toBundle(Map<String, Object> properties) {
        Bundle bundle = new Bundle();
        if (properties != null) {
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                Object value = property.getValue();
                // Integer is checked before Number so whole ints stay ints. Other numbers, such as
                // 4.99 or a Long, become doubles. Everything else is stored as its String.valueOf
                // text, so "gems" stays "gems".
                if (value instanceof Integer) {
                    bundle.putInt(property.getKey(), (Integer) value);
                } else if (value instanceof Number) {
                    bundle.putDouble(property.getKey(), ((Number) value).doubleValue());
                } else {
                    bundle.putString(property.getKey(), String.valueOf(value));
                }
            }
        }
        return bundle;
    }
}
