/*
 * Optional plugin whose initialize always succeeds, so it loads whenever the config enables it;
 * otherwise FlareSDK logs that it is skipped.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Application;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;

import java.util.Map;

/**
 * Optional plugin, loaded only when the config names it. It has no behaviour of its own yet.
 */
public class IncubationPlugin extends FlareSDKPlugin implements IFlareSDKOptionalPlugin {

    public IncubationPlugin(Application application) {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> configParams) {
        return true;
    }
}
