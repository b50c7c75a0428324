/*
 * Sends login, mapped events and purchases to AppsFlyer through a facade, and logs the library's
 * attribution callbacks. initialize reads the dev key and the event mapping from the plugin
 * config. The first onActivityCreated starts the library, which is told to wait for a customer
 * user id, and sends deep link data. setPlatformUser supplies that id once and sends af_login.
 * Until then, trackEvent and trackPurchase drop their input. Two flags keep initialization and
 * user setup to a single run each.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.eventmapping.FlareSDKEventMap;
import com.qualetra.sdk.eventmapping.FlareSDKMappedEvent;
import com.qualetra.sdk.eventmapping.UnmappedEventException;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * FlareSDKPlugin which tracks events for AppsFlyer.
 */
public class AppsFlyerPlugin extends FlareSDKPlugin implements
        IFlareSDKEventPlugin,
        IFlareSDKPurchasePlugin,
        IFlareSDKOptionalPlugin,
        AppsFlyerConversionListener {

    public static final String LOG_TAG = "AppsFlyerPlugin";
    private static final LoggerInstance LOG = new LoggerInstance(LOG_TAG);
    private static final String LOGGING_BEHAVIOR_ENABLED = "debugLog";

    private final AppsFlyerLibFacade appsFlyerLibFacade;
    private boolean userInitialized;
    private boolean appsFlyerInitialized;
    private String devKey;
    private FlareSDKEventMap eventMapping;

    public AppsFlyerPlugin(Application application) {
        super(application);
        appsFlyerLibFacade = new AppsFlyerLibFacade();
    }

    @Override
    public boolean initialize(Map<String, Object> configParams) {
        this.devKey = (String) configParams.get("devKey");

        // A missing or empty devKey makes initialize return false, and the plugin gets no event
        // mapping.
        if (this.devKey == null || "".equals(this.devKey)) {
            LOG.warn("devKey missing, aborting.");
            return false;
        }

        setLogSetting(FlareSDKUtil.isOptionalConfigFlagSet(configParams, LOGGING_BEHAVIOR_ENABLED));
        this.eventMapping = new FlareSDKEventMap((Map<String, Object>) configParams.get("events"));

        return true;
    }

    private void setLogSetting(boolean setting) {
        this.appsFlyerLibFacade.setDebugLog(setting);
    }

    private void initializeAppsFlyer(Activity activity) {
        LOG.info("Initialize AppsFlyer");

        // Set before init so that the library starts in waiting mode; setPlatformUser later
        // provides the id that the library waits for.
        appsFlyerLibFacade.waitForCustomerUserId(true);

        appsFlyerLibFacade.init(this.devKey, this, this.application);

        // Uses the activity from the first onActivityCreated call.
        sendDeepLinkEvent(activity);

        appsFlyerInitialized = true;
    }

    private void sendDeepLinkEvent(Activity activity) {
        appsFlyerLibFacade.sendDeepLinkData(activity);
    }

    @Override
    public void setPlatformUser(String id) {
        // Only the first valid id is used; later calls are ignored even if they pass a different
        // id.
        if (this.userInitialized) {
            LOG.info("Skip setPlatformUser, user already initialized.");
            return;
        }

        if (id == null || id.isEmpty()) {
            LOG.warn("platformUserId is empty or null, aborting.");
            return;
        }

        LOG.info("Set customer user id and start tracking.");
        appsFlyerLibFacade.setCustomerIdAndTrack(id, this.application.getApplicationContext());
        this.userInitialized = true;

        // Sent only once, right after the user id is set, and with no payload.
        appsFlyerLibFacade.trackEvent(this.application, "af_login", null);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> properties) {
        // Events that arrive before setPlatformUser succeeds are discarded, not queued.
        if (!this.userInitialized) {
            return;
        }

        try {
            // The configured mapping supplies the outgoing event name and payload.
            FlareSDKMappedEvent event = this.eventMapping.getMappedEvent(eventName, properties);
            appsFlyerLibFacade.trackEvent(application, event.getName(), event.getPayload());
        } catch (UnmappedEventException e) {
            // event is not mapped, ignore it
            LOG.warn(String.format("Event %s is not mapped in configuration.", eventName));
        }
    }

    @Override
    public void trackPurchase(double transactionValue, String currencyCode, String productId, int quantity) {
        if (!this.userInitialized) {
            return;
        }
        final Map<String, Object> payload = new HashMap<String, Object>();
        // Keys use the library's purchase parameter names, and the values are passed through
        // unchanged.
        payload.put("af_revenue", transactionValue);
        payload.put("af_content_id", productId);
        payload.put("af_currency", currencyCode);
        payload.put("af_quantity", quantity);

        appsFlyerLibFacade.trackEvent(application, "af_purchase", payload);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Later activity creations do nothing, so the deep link data is sent only for the first
        // activity.
        if (this.appsFlyerInitialized) {
            LOG.info("Skip initializeAppsFlyer, already initialized.");
        } else {
            initializeAppsFlyer(activity);
        }
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        LOG.debug(String.format("onConversionDataSuccess: %s", conversionData.toString()));
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        LOG.warn(String.format("onConversionDataFail: %s", errorMessage));
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        LOG.debug(String.format("onAppOpenAttribution: %s", attributionData.toString()));

        // Each app-open attribution is also reported as an af_re_engage event with no payload.
        appsFlyerLibFacade.trackEvent(this.application, "af_re_engage", null);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        LOG.warn(String.format("onAttributionFailure: %s", errorMessage));
    }
}
