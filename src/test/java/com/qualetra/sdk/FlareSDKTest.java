/*
 * Drives a real FlareSDK under Robolectric with two configured plugins and checks the results from
 * outside. It covers plugin load order and load failures, when AppsFlyer starts tracking and sends
 * events, how game events and purchases are mapped, and log filtering. It also covers attribute
 * change reporting, unsupported calls and the AppsFlyer start that an activity triggers.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.appsflyer.AppsFlyerConversionListener;
import com.qualetra.sdk.appsflyerplugin.AppsFlyerLibFacade;
import com.qualetra.sdk.appsflyerplugin.AppsFlyerPlugin;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * FlareSDK's jobs as a host app runs them. AppsFlyer is watched through the AppsFlyerLibFacade
 * that AppsFlyerPlugin creates, Facebook through its debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class FlareSDKTest {

    /**
     * AppsFlyer maps four events and takes purchases. Facebook maps only ShopOpened and, with
     * debugLog set, writes its events to the log. IncubationPlugin has no entry, so it is skipped.
     */
    private static final String CONFIG = """
            {"logLevel": "debug",
             "plugins": {
               "AppsFlyerPlugin": {"devKey": "key", "purchaseTrackingEnabled": true,
                 "events": {"ShopOpened": "af_shop", "PlayerLevel": "af_level",
                            "TutorialStep": "af_step", "TutorialFinished": "af_done"}},
               "FacebookPlugin": {"appId": "123", "debugLog": true,
                 "events": {"ShopOpened": "fb_shop"}}}}""";

    private Application application;
    private MockedConstruction<AppsFlyerLibFacade> appsFlyerFacades;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // A fixed version name so that client_version can be asserted.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "2.3.4";
        // Every AppsFlyerLibFacade built on this thread until close becomes a Mockito mock, so no
        // real AppsFlyer calls run.
        appsFlyerFacades = mockConstruction(AppsFlyerLibFacade.class);
    }

    @After
    public void tearDown() {
        // The construction mock stays active on the thread until it is closed, so each test must
        // close it.
        appsFlyerFacades.close();
    }

    private AppsFlyerLibFacade appsFlyer() {
        List<AppsFlyerLibFacade> constructed = appsFlyerFacades.constructed();
        // Takes the newest facade, which belongs to the SDK this test created last; it throws if
        // no facade was built.
        return constructed.get(constructed.size() - 1);
    }

    /** Each line once: every FlareSDK created in this sandbox adds a printer to Logger. */
    private static List<String> logs(String tag) {
        // A line the SDK logs twice on purpose would also count only once here.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).distinct().collect(Collectors.toList());
    }

    private static boolean facebookLogged(String text) {
        return logs("FacebookSDK.AppEvents").stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void creatingLoadsPluginsInOrderAndPostsUserAttributes() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);

        assertEquals(List.of("Plugin loaded: UserAttributesPlugin", "Plugin loaded: FacebookPlugin", "Plugin loaded: AppsFlyerPlugin"),
                logs("FlareSDKInit"));
        // IncubationPlugin is optional and absent from CONFIG.
        assertTrue(logs("FlareSDK").contains("IncubationPlugin is skipped because it is not enabled in config"));
        Map<String, Object> attributes = flareSDK.getTrackingUserAttributes();
        assertEquals("2.3.4", attributes.get("client_version"));
        assertEquals("8.0.0", attributes.get("flaresdk_version"));
        // utc_offset depends on the host's time zone, so only its presence is checked.
        assertNotNull(attributes.get("utc_offset"));

        // Clears the first SDK's lines so the checks below see only the second SDK's.
        ShadowLog.clear();
        // Empty plugin entries: AppsFlyer lacks devKey and Facebook lacks appId, so both
        // initialize calls fail and only the user attributes plugin loads.
        new FlareSDK(application, "{\"logLevel\": \"debug\", \"plugins\": {\"AppsFlyerPlugin\": {}, \"FacebookPlugin\": {}}}");
        assertEquals(List.of("Plugin loaded: UserAttributesPlugin"), logs("FlareSDKInit"));
        assertTrue(logs("AppsFlyerPlugin").contains("devKey missing, aborting."));
        assertTrue(logs("FacebookPlugin").contains("appId missing, aborting."));
    }

    @Test
    public void setPlatformUserStartsAppsFlyerTrackingOnce() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);

        flareSDK.setPlatformUser("user1");
        assertEquals("user1", flareSDK.getDebugInformation().platformUserId);
        // A second id neither replaces the first in AppsFlyer nor repeats the login event.
        flareSDK.setPlatformUser("user2");

        verify(appsFlyer(), times(1)).setCustomerIdAndTrack(eq("user1"), any());
        verify(appsFlyer(), never()).setCustomerIdAndTrack(eq("user2"), any());
        // af_login goes out exactly once, with no values.
        verify(appsFlyer(), times(1)).trackEvent(any(), eq("af_login"), isNull());
    }

    @Test
    public void trackEventSendsMappedEventsAfterPlatformUser() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);
        Map<String, Object> properties = Collections.singletonMap("shop", "gems");

        // Before any platform user is set, AppsFlyer receives nothing, even for a mapped event.
        flareSDK.trackEvent("ShopOpened", properties);
        verify(appsFlyer(), never()).trackEvent(any(), eq("af_shop"), any());

        flareSDK.setPlatformUser("user1");
        flareSDK.trackEvent("ShopOpened", properties);
        // Uses the one-argument trackEvent with a name that neither plugin maps.
        flareSDK.trackEvent("Unmapped");

        verify(appsFlyer(), times(1)).trackEvent(any(), eq("af_shop"), eq(properties));
        verify(appsFlyer(), never()).trackEvent(any(), eq("Unmapped"), any());
        // Facebook's debug log shows the mapped name and the Bundle built from the properties.
        assertTrue(facebookLogged("\"_eventName\":\"fb_shop\""));
        assertTrue(facebookLogged("\"shop\":\"gems\""));
        assertFalse(facebookLogged("Unmapped"));
        // FacebookPlugin logs the unmapped name in a warning and does not send it.
        assertTrue(logs("FacebookPlugin").contains("Event Unmapped is not mapped in configuration."));
    }

    @Test
    public void gameEventsCarryTheirProperties() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);
        flareSDK.setPlatformUser("user1");

        flareSDK.trackPlayerLevel(7);
        flareSDK.trackTutorialStep("intro");
        flareSDK.trackTutorialCompleted();

        // PlayerLevel carries {level: 7} and TutorialStep {tutorial_id: intro}, while
        // TutorialFinished sends a null payload.
        verify(appsFlyer()).trackEvent(any(), eq("af_level"), eq(Collections.<String, Object>singletonMap("level", 7)));
        verify(appsFlyer()).trackEvent(any(), eq("af_step"), eq(Collections.<String, Object>singletonMap("tutorial_id", "intro")));
        verify(appsFlyer()).trackEvent(any(), eq("af_done"), isNull());
    }

    @Test
    public void trackPurchaseReachesOnlyPluginsWithPurchaseTracking() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);
        flareSDK.setPlatformUser("user1");

        flareSDK.trackPurchase(4.99, "EUR", "gems", 2);

        // The SDK turns the purchase into AppsFlyer's af_purchase event, with revenue, currency,
        // content id and quantity as its values.
        verify(appsFlyer()).trackEvent(any(), eq("af_purchase"),
                eq(Map.<String, Object>of("af_revenue", 4.99, "af_currency", "EUR", "af_content_id", "gems", "af_quantity", 2)));
        // Facebook's entry lacks purchaseTrackingEnabled, so Facebook gets no purchase.
        assertFalse(facebookLogged("fb_mobile_purchase"));
    }

    @Test
    public void logLevelSettingAndSetLogLevelFilterLines() {
        // A debuggable app counts as staging.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        // "Warn" is accepted whatever its case: the INFO line below is dropped and the WARN line
        // kept.
        FlareSDK flareSDK = new FlareSDK(application, "{\"logLevel\": \"Warn\"}");
        Logger.info("Test", "info at warn");
        Logger.warn("Test", "warn at warn");
        // setLogLevel lowers the threshold for every tag at once.
        flareSDK.setLogLevel(LogLevel.DEBUG);
        Logger.debug("Test", "debug at debug");
        assertEquals(List.of("warn at warn", "debug at debug"), logs("Test"));

        ShadowLog.clear();
        // An unrecognised level text still lets the staging start-up line through.
        new FlareSDK(application, "{\"logLevel\": \"verbose\"}");
        assertTrue(logs("FlareSDK").contains("FlareSDK 8.0.0 initializing for environment: staging"));
        // Without the flag the app runs as live, and the test expects INFO lines to be dropped
        // there.
        application.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        new FlareSDK(application, "{\"logLevel\": \"verbose\"}");
        Logger.info("Test", "info at release");
        assertFalse(logs("Test").contains("info at release"));
    }

    @Test
    public void userAttributesReportChanges() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);
        assertTrue(flareSDK.hasNewTrackingUserAttributes());
        flareSDK.getTrackingUserAttributes();
        // Reading the attributes clears the new-attributes flag.
        assertFalse(flareSDK.hasNewTrackingUserAttributes());

        // The provider that the plugins are handed.
        IFlareSDKUserAttributesProvider provider = null;
        // availablePlugins and the protected field are reachable because the test shares the
        // package.
        for (FlareSDKPlugin plugin : flareSDK.availablePlugins) {
            if (plugin instanceof AppsFlyerPlugin) {
                provider = plugin.userAttributesProvider;
            }
        }
        List<Map<String, Object>> changes = new ArrayList<>();
        // Replaces the provider's listener with one that records each change.
        provider.setListener(changes::add);
        provider.updateUserAttributes(Collections.singletonMap("player_rank", "gold"));

        // The listener receives only the changed entries, and the new-attributes flag is raised
        // again.
        assertEquals(List.of(Collections.singletonMap("player_rank", "gold")), changes);
        assertTrue(flareSDK.hasNewTrackingUserAttributes());
        assertEquals("gold", flareSDK.getTrackingUserAttributes().get("player_rank"));
    }

    @Test
    public void unsupportedCallsWarnAndSdkVersionIsReported() {
        FlareSDK flareSDK = new FlareSDK(application, CONFIG);

        flareSDK.setGameUserId("game1");
        flareSDK.validateReceipt("receipt", "product", "extra");

        // Both unsupported calls only log a warning.
        assertTrue(logs("FlareSDK").contains("This method (setGameUserId) has no effect in the current FlareSDK mode"));
        assertTrue(logs("FlareSDK").contains("This method (validateReceipt) has no effect in the current FlareSDK mode"));
        assertEquals("8.0.0", flareSDK.getSdkVersion());
    }

    @Test
    public void appsFlyerInitializesOnFirstActivityOnly() {
        new FlareSDK(application, CONFIG);
        // Creating the SDK on its own does not start AppsFlyer.
        verify(appsFlyer(), never()).init(anyString(), any(), any());

        Robolectric.buildActivity(Activity.class).create();
        Robolectric.buildActivity(Activity.class).create();

        // Two activities are created, yet each start call happens once, because only the first
        // activity triggers it.
        verify(appsFlyer(), times(1)).waitForCustomerUserId(true);
        verify(appsFlyer(), times(1)).init(eq("key"), any(), eq(application));
        verify(appsFlyer(), times(1)).sendDeepLinkData(any());
    }

    @Test
    public void appOpenAttributionSendsReEngage() {
        new FlareSDK(application, CONFIG);
        Robolectric.buildActivity(Activity.class).create();
        // Captures the conversion listener passed to init so the test can fire its callbacks.
        ArgumentCaptor<AppsFlyerConversionListener> listener = ArgumentCaptor.forClass(AppsFlyerConversionListener.class);
        verify(appsFlyer()).init(anyString(), listener.capture(), any());

        // An app-open attribution makes the SDK send af_re_engage with no values.
        listener.getValue().onAppOpenAttribution(Collections.singletonMap("campaign", "spring"));

        verify(appsFlyer()).trackEvent(any(), eq("af_re_engage"), isNull());
    }
}
