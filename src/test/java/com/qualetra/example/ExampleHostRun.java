/*
 * Runs FlareSDK the way a game would, end to end. The application creates the SDK from a JSON
 * resource, and the test then drives an activity, sets the platform user, sends game events and a
 * purchase, and asks FlareAttManager for the authorization status. It also round-trips an object
 * through FlareSDKCacheStorage and prints what the SDK reports. Nothing is asserted; the console
 * output is the result.
 */
package com.qualetra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.qualetra.attmanager.FlareAttAuthorizationStatus;
import com.qualetra.attmanager.FlareAttManager;
import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.FlareSDKCacheStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An example host app for FlareSDK, run under Robolectric:
 * mvn -q test -Dtest=ExampleHostRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostRun.HostApp.class)
public class ExampleHostRun {

    /** The game's Application: it creates FlareSDK with the text of its flareSDK.json. */
    public static class HostApp extends Application {
        /**
         * Set in onCreate before any test method runs, and read by run().
         */
        FlareSDK flareSDK;

        @Override
        public void onCreate() {
            super.onCreate();
            // Sends Logcat output, including the SDK's own log lines, to the console.
            ShadowLog.stream = System.out;
            // The host app's own version, which a real app has from its manifest.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionName = "1.4.2";
            // A missing resource leaves config null and makes readAllBytes throw. That, like any
            // failure in building the SDK, becomes an IllegalStateException and stops the app's
            // creation.
            try (InputStream config = getClass().getResourceAsStream("/example/flareSDK.json")) {
                flareSDK = new FlareSDK(this, new String(config.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // The cast holds because @Config makes HostApp the application.
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        FlareSDK flareSDK = app.flareSDK;
        // setup() creates, starts and resumes an activity, so the lifecycle callbacks fire as they
        // would in a running app.
        Robolectric.buildActivity(Activity.class).setup();

        // The platform user is set first, because FlareSDKTest shows AppsFlyer sends mapped events
        // only after a platform user is known.
        flareSDK.setPlatformUser("player-42");
        flareSDK.trackTutorialStep("intro");
        flareSDK.trackPlayerLevel(3);
        flareSDK.trackTutorialCompleted();
        flareSDK.trackEvent("ShopOpened", Collections.<String, Object>singletonMap("shop", "gems"));
        // Exercises the unmapped path, where plugins log a warning instead of sending anything.
        flareSDK.trackEvent("UnknownEvent");
        flareSDK.trackPurchase(4.99, "EUR", "gem_pack_small", 2);

        BlockingQueue<FlareAttAuthorizationStatus> status = new ArrayBlockingQueue<>(1);
        FlareAttManager.getTrackingAuthorizationStatus(status::add, app);
        System.out.println("Example: tracking authorization status: " + status.poll(30, TimeUnit.SECONDS));

        FlareSDKCacheStorage cache = new FlareSDKCacheStorage(app, "example");
        cache.setCacheObjectForKey("inventory", List.of("sword", "shield"));
        // The TypeToken carries the generic List<String> type, which erasure would otherwise lose
        // when reading back.
        List<String> inventory = cache.getCacheObjectForKey("inventory", new TypeToken<List<String>>() {}.getType());
        System.out.println("Example: cached object read back: " + inventory);

        // Runs posted main-looper work so the user attributes are complete before they are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Example: SDK version: " + flareSDK.getSdkVersion());
        System.out.println("Example: platform user: " + flareSDK.getDebugInformation().platformUserId);
        // Asked before getTrackingUserAttributes, because reading the attributes clears this flag.
        System.out.println("Example: new user attributes: " + flareSDK.hasNewTrackingUserAttributes());
        Map<String, Object> attributes = flareSDK.getTrackingUserAttributes();
        System.out.println("Example: user attributes: " + attributes);
    }
}
