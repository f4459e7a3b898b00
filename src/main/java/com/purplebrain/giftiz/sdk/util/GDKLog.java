/*
 * Writes info-level messages under the GDK tag only when a boolean meta-data flag in the host
 * app's manifest turns logging on. The manifest is read once and the answer is cached in a static
 * for the life of the process.
 */
package com.purplebrain.giftiz.sdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GDKLog {


	private static final String GDK_TAG      = "GDK";
	private static final String SHOW_GIFTIZ_LOG = "SHOW_GIFTIZ_LOG";
	// NULL = undefined yet if we should show log or not
	private static Boolean shouldShowLog = null;

    public static void log(Context context, String message){
		if (shouldShowLog(context)) {
			Log.i(GDK_TAG, message);
		}
	}

	private static boolean shouldShowLog(Context context) {
		// Later edits to the manifest flag have no effect until the process restarts, because the
		// cached value is never cleared.
		if (shouldShowLog == null) {
			// check once if SHOW_GIFTIZ_LOG flag is true in AndroidManifest
			shouldShowLog = manifestHasGiftizLogFlag(context);
		}
		return shouldShowLog;

	}

	private static boolean manifestHasGiftizLogFlag(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// getBoolean falls back to false when the key is missing or holds a non-boolean value,
			// so logging stays off by default.
			return ai.metaData.getBoolean(SHOW_GIFTIZ_LOG, false);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
