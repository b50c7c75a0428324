/*
 * The entry points a host app calls: user identity, game events, purchases, receipts, log level
 * and the tracking user attributes. FlareSDK implements them and passes events and purchases on to
 * its plugins.
 */
package com.qualetra.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualetra.sdk.util.LogLevel;

import java.util.Map;

/**
 * The calls a host app makes on FlareSDK.
 */
public interface IFlareSDK {

    void setLogLevel(@NonNull LogLevel logLevel);

    void setPlatformUser(String platformUserId);

    void setGameUserId(@NonNull String gameUserId);

    void trackEvent(@NonNull String eventName);

    void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> properties);

    void trackPlayerLevel(int level);

    void trackTutorialStep(@NonNull String tutorialId);

    void trackTutorialCompleted();

    void trackPurchase(double price, @NonNull String currency, @NonNull String itemId, int quantity);

    void validateReceipt(@NonNull String receiptData, @NonNull String productId, @NonNull String platformExtra);

    /**
     * Per FlareSDKTest this is true after creation and after any attribute change, and false once
     * getTrackingUserAttributes has been read.
     */
    boolean hasNewTrackingUserAttributes();

    @NonNull Map<String, Object> getTrackingUserAttributes();

    @NonNull String getSdkVersion();

    @NonNull FlareSDKDebug getDebugInformation();
}
