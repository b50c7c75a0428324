/*
 * Gathers app and device facts as user attributes in one shared map and passes each update to a
 * listener. initialize must find the app version name, otherwise it returns false.
 * postInitialization then builds the first attribute set and starts a background task that later
 * adds the advertising id through updateUserAttributes. getTrackingUserAttributes records a hash
 * of the map it returns, and hasNewTrackingUserAttributes compares the current hash with that
 * snapshot to tell whether anything changed since the last read.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.generated.FlareSDKVersion;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * FlareSDKPlugin which gathers User Attributes.
 */
public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider {
    private static final String LOG_TAG = "UserAttributesPlugin";

    /**
     * Hash of the map at the last getTrackingUserAttributes call; it stays 0 until the first call.
     */
    private int userAttributesHash;
    private String appVersion;

    // Synchronized, because the advertising id arrives on a background thread.
    private final Map<String,Object> userAttributes = Collections.synchronizedMap(new HashMap<String, Object>());
    private IFlareSDKUserAttributesProvider.UserAttributesListener listener;

    private AsyncTask<Void, Void, String> adIdTask;

    public UserAttributesPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> configParams) {
        try {
            this.appVersion = getApplication().getPackageManager().getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
        }

        // Returns false when no version name was found, because it would be needed for the
        // client_version attribute.
        if (this.appVersion == null || "".equals(this.appVersion)) {
            Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
            return false;
        }

        return true;
    }

    public void postInitialization() {
        final Map<String, Object> initialUserAttributes = new HashMap<String, Object>();
        initialUserAttributes.put(Attributes.CLIENT_VERSION, this.appVersion);
        // The installer package name can be null, for example when the app was not installed
        // through a store.
        initialUserAttributes.put(Attributes.INSTALL_SOURCE, getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName()));
        initialUserAttributes.put(Attributes.DEVICE_MODEL, Build.MODEL);
        initialUserAttributes.put(Attributes.DEVICE_PLATFORM, "Android");
        initialUserAttributes.put(Attributes.DEVICE_ARCHITECTURE, Build.CPU_ABI);
        initialUserAttributes.put(Attributes.DEVICE_PLATFORM_VERSION, Build.VERSION.RELEASE);
        initialUserAttributes.put(Attributes.UTC_OFFSET, getUtcOffsetInMinutes());
        initialUserAttributes.put(Attributes.FLARESDK_VERSION, FlareSDKVersion.FLARE_SDK_VERSION_NAME);
        // Hardware values are added only when they can be read; a failure is logged and that key
        // is left out.
        enrichHardwareInfo(initialUserAttributes);

        // The advertising id arrives on a background thread, so it may reach the listener before
        // or after the initial set below.
        requestAdvertisingId();

        updateUserAttributes(initialUserAttributes);
    }

    private void enrichHardwareInfo(Map<String, Object> userAttributes) {
        try {
            userAttributes.put(Attributes.DEVICE_CPU_CORES, getDeviceCpuCores());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining cpu cores", e);
        }
        try {
            userAttributes.put(Attributes.DEVICE_MEMORY_KB, getDeviceMemory());
        } catch (Exception e) {
            Logger.warn(LOG_TAG, "exception while determining memory", e);
        }
    }

    @Override
    public void setListener(IFlareSDKUserAttributesProvider.UserAttributesListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateUserAttributes(Map<String, Object> attributesToUpdate) {
        // The listener gets only the entries passed in this call, not the whole accumulated map.
        userAttributes.putAll(attributesToUpdate);
        if (this.listener != null) {
            listener.callback(attributesToUpdate);
        }
    }

    public boolean hasNewTrackingUserAttributes() {
        final int newHash = FlareSDKUtil.getHashFromMap(userAttributes);
        return newHash != userAttributesHash;
    }

    public Map<String, Object> getTrackingUserAttributes() {
        this.userAttributesHash = FlareSDKUtil.getHashFromMap(userAttributes);
        // Returns the shared synchronized map itself, not a copy, so later updates show through
        // the returned reference.
        return userAttributes;
    }

    private long getUtcOffsetInMinutes() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the current instant, so daylight saving time is included, and the
        // conversion truncates toward zero. For example, 19,800,000 ms gives 330 minutes, and
        // -18,000,000 ms gives -300.
        return TimeUnit.MINUTES.convert(tz.getOffset(CalendarProvider.now().getTime()), TimeUnit.MILLISECONDS);
    }

    /**
     * Number of device cores, Only implemented for linux based devices.
     *
     * @return number of device cores
     */
    private int getDeviceCpuCores() {
        //Filter to list only CPU entries in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        // Only entries named cpu followed by digits count, such as cpu0 or cpu7, so entries like
        // cpufreq and cpuidle are excluded. If the directory cannot be listed, listFiles returns
        // null, and the resulting exception is caught in enrichHardwareInfo.
        File dir = new File("/sys/devices/system/cpu/");
        File[] files = dir.listFiles(new CpuFilter());
        return files.length;
    }

    /**
     * Get the device memory in KB. Only implemented for linux based devices.
     *
     * @return Device memory in kB
     * @throws IOException
     */
    private int getDeviceMemory() throws IOException {
        // Reads lines until it finds MemTotal. For example, "MemTotal:    3891272 kB" loses its
        // label, spaces and unit to become "3891272", which gives 3891272.
        Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
        DataInputStream memInfoStream = new DataInputStream(process.getInputStream());
        try {
            // read until memory info is contained
            String strLine;
            do {
                strLine = memInfoStream.readLine();
                if (strLine == null) {
                    // Thrown when the MemTotal line is missing; enrichHardwareInfo catches it and
                    // leaves the memory attribute out.
                    throw new UnsupportedOperationException("/proc/meminfo did not contain the necessary information");
                }
            } while (!strLine.startsWith("MemTotal:"));
            // get quantity and unit
            String memString = strLine.replace("MemTotal:", "").replaceAll(" ", "").replace("kB", "");
            return Integer.valueOf(memString);
        } finally {
            // Runs whether parsing succeeds or throws, so the stream is closed and the child
            // process ended in both cases.
            memInfoStream.close();
            process.destroy();
        }
    }

    private interface IAdvertisingIdListener {
        void onResult(String val);
    }

    private void requestAdvertisingId() {
        createAdvertisingIdTask();
    }

    private void createAdvertisingIdTask() {
        final IAdvertisingIdListener adIdListener = new IAdvertisingIdListener() {
            @Override
            public void onResult(final String value) {
                // Wraps the id in a one-entry map so that it goes through the same
                // store-and-notify path as the other attributes.
                updateUserAttributes(Collections.<String, Object>singletonMap(Attributes.ADVERTISING_IDENTIFER, value));
            }
        };

        GetAdvertisingIdTaskParams params = new GetAdvertisingIdTaskParams(adIdListener, this.application);
        // execute runs doInBackground off the main thread, which the blocking advertising id
        // lookup requires.
        new GetAdvertisingIdTask().execute(params);
    }

    private static class GetAdvertisingIdTaskParams {
        GetAdvertisingIdTaskParams(IAdvertisingIdListener listener, Context context) {
            this.context = context;
            this.listener = listener;
        }

        Context context;
        IAdvertisingIdListener listener;
    }

    private static class GetAdvertisingIdTask extends AsyncTask<GetAdvertisingIdTaskParams, Void, Void> {

        @Override
        protected Void doInBackground(GetAdvertisingIdTaskParams... params)
        {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0].context);
                // When the user has limited ad tracking, no id is reported and the attribute stays
                // unset.
                if (adInfo.isLimitAdTrackingEnabled()) {
                    return null;
                }
                String adId = adInfo.getId();
                // The callback runs on the background thread, which is why the attribute map is
                // synchronized.
                params[0].listener.onResult(adId);
            } catch (Exception e) {
                // ignore exception
            }
            return null;
        }
    }

    /**
     * Key names under which the attributes are stored in the shared map.
     */
    public static class Attributes {

        public static final String DEVICE_CPU_CORES = "device_cpu_cores";
        public static final String DEVICE_MEMORY_KB = "device_memory_kb";
        public static final String FLARESDK_VERSION = "flaresdk_version";
        public static final String CLIENT_VERSION = "client_version";
        public static final String INSTALL_SOURCE = "install_source";
        public static final String DEVICE_PLATFORM = "device_platform";
        public static final String DEVICE_MODEL = "device_model";
        public static final String DEVICE_ARCHITECTURE = "device_architecture";
        public static final String DEVICE_PLATFORM_VERSION = "device_platform_version";
        public static final String ADVERTISING_IDENTIFER = "advertising_identifier";
        public static final String UTC_OFFSET = "utc_offset";
    }
}
