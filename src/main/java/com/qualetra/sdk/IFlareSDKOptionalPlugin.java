package com.qualetra.sdk;

/**
 * Marks a plugin that loads only when the config names it.
 */
public interface IFlareSDKOptionalPlugin {
}
