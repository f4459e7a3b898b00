package com.purplebrain.giftiz.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GDKDeviceUuidHelper {

	private static final String GIFTIZ_SDK_DEVICE = "GIFTIZ_SDK_DEVICE";

	/**
	 * Made on the first call and kept, so the id lasts as long as the install. Synchronized so
	 * that the UI thread and the request thread never make two.
	 */
	public static synchronized String getDeviceUUID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_DEVICE, Context.MODE_PRIVATE);
		String uuid = prefs.getString("deviceUUID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("deviceUUID", uuid);
			editor.commit();
		}
		return uuid;
	}
}
