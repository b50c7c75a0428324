/*
 * Holds the SDK version name, sent as a user attribute, and its numeric code.
 */
package com.qualetra.sdk.generated;

public final class FlareSDKVersion {

	public static final String FLARE_SDK_VERSION_NAME = "8.0.0";
	public static final int FLARE_SDK_VERSION_CODE = 80000;
}
