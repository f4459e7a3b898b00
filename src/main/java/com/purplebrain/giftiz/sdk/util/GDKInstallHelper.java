/*
 * Reports whether the companion app package is installed on the device.
 */
package com.purplebrain.giftiz.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class GDKInstallHelper {

	public static boolean isGiftizInstalled(Context ctx) {
		try {
			// With flags 0 no extra data is requested; the call throws NameNotFoundException when
			// the package is absent.
			ctx.getPackageManager().getApplicationInfo("com.purplebrain.giftiz", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
