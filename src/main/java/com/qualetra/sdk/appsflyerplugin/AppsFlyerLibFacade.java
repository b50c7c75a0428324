/*
 * Thin instance wrapper around the static AppsFlyerLib singleton, which lets FlareSDKTest replace
 * every facade through mockConstruction and verify the calls made on it. Each method forwards its
 * arguments unchanged to AppsFlyerLib.getInstance(), so all facades share one library state.
 */
package com.qualetra.sdk.appsflyerplugin;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Hands AppsFlyerPlugin's calls to the AppsFlyer SDK.
 */
public class AppsFlyerLibFacade {

    public void setDebugLog(boolean enabled) {
        AppsFlyerLib.getInstance().setDebugLog(enabled);
    }

    public void waitForCustomerUserId(boolean wait) {
        AppsFlyerLib.getInstance().waitForCustomerUserId(wait);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        AppsFlyerLib.getInstance().init(devKey, listener, context);
    }

    public void sendDeepLinkData(Activity activity) {
        AppsFlyerLib.getInstance().sendDeepLinkData(activity);
    }

    /**
     * Hands the library the customer user id; FlareSDKTest expects this only for the first
     * platform user set.
     */
    public void setCustomerIdAndTrack(String customerUserId, Context context) {
        AppsFlyerLib.getInstance().setCustomerIdAndTrack(customerUserId, context);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);
    }
}
