/*
 * Checks FlareAttManager's tracking authorization answer under Robolectric. Without Google Play
 * services it reports RESTRICTED. With a shadowed AdvertisingIdClient that returns an id with
 * tracking not limited, it reports AUTHORIZED, and FlareSDK's user attributes pick up that same
 * advertising id.
 */
package com.qualetra.attmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualetra.sdk.FlareSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlareAttManagerTest {

    /** A device with Google Play services and an advertising id, tracking not limited. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        /**
         * Replaces the static lookup, so no Play services connection is attempted.
         */
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("ad-id-1", false);
        }
    }

    /**
     * The listener puts the status into a one-slot queue. poll waits up to 30 seconds and returns
     * null on timeout, which then fails the assertEquals.
     */
    private static FlareAttAuthorizationStatus status(Context context) throws InterruptedException {
        BlockingQueue<FlareAttAuthorizationStatus> result = new ArrayBlockingQueue<>(1);
        FlareAttManager.getTrackingAuthorizationStatus(result::add, context);
        return result.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void restrictedWithoutGooglePlayServices() throws Exception {
        assertEquals(FlareAttAuthorizationStatus.RESTRICTED, status(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    public void authorizedWithAnAdvertisingIdThatUserAttributesCarry() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Gives the package a version name, which FlareSDK reports in its user attributes as
        // client_version.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "1.0";
        FlareSDK flareSDK = new FlareSDK(application, "{}");

        // Runs after the user attributes' own lookup, on the same serial executor.
        assertEquals(FlareAttAuthorizationStatus.AUTHORIZED, status(application));
        // Runs the tasks posted to the main looper, so results handed back there reach FlareSDK
        // before its attributes are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ad-id-1", flareSDK.getTrackingUserAttributes().get("advertising_identifier"));
    }
}
