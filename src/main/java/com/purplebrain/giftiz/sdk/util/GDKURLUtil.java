/*
 * Builds the SDK's server request and web-page URLs on top of a base URL read once from a system
 * property. Most URLs end with a millisecond timestamp, so each call gives a different URL.
 */
package com.purplebrain.giftiz.sdk.util;

import android.app.Activity;
import android.net.Uri;

public class GDKURLUtil {

	// The system property gdk.server.url points the SDK at another server, such as the stand-in
	// in stubs/.
	private static final String SERVER_URL = System.getProperty("gdk.server.url", "https://sdk.rewards.example/resources/sdk/");

	public static String getAppLaunchRessource() {
		// Example: a call at 1000 ms yields the base URL followed by app_launch_v1?t=1000.
		return SERVER_URL + "app_launch_v1?t=" + System.currentTimeMillis();
	}

	public static String getMissionCompleteResource() {
		return SERVER_URL + "mission_complete_v1?t=" + System.currentTimeMillis();
	}

	public static String getInAppPurchaseResource() {
		return SERVER_URL + "in_app_purchase_v1?t=" + System.currentTimeMillis();
	}

	public static String getDownloadGiftizClicRessource() {
		return SERVER_URL + "download_giftiz_clic_v1?t=" + System.currentTimeMillis();
	}
	
	public static String getTryNowUrlRessource(Activity activity) {
		// Uri.encode percent-escapes the device id and partner key. getPartnerKey throws
		// IllegalStateException when the manifest meta-data can't be read.
		String uuid = Uri.encode(GDKDeviceUuidHelper.getDeviceUUID(activity));
		String pk = Uri.encode(GDKPreferencesUtil.getPartnerKey(activity));
		// Carries no timestamp, so the URL is the same for a given device and partner key.
		return SERVER_URL + "try_now_url_v1?d=" + uuid + "&pk=" + pk;
	}
	
	public static String getUserKnownWebPage(Activity activity) {
		return SERVER_URL + "known_user_webpage?t=" + System.currentTimeMillis();
	}

	public static String getUserUnknownWebPage(Activity activity) {
		String uuid = Uri.encode(GDKDeviceUuidHelper.getDeviceUUID(activity));
		String pk = Uri.encode(GDKPreferencesUtil.getPartnerKey(activity));
		return SERVER_URL + "unknown_user_webpage?u=" + uuid + "&pk=" + pk + "&t=" + System.currentTimeMillis();
	}
}
