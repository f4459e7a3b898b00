/*
 * Keeps one pending mission-complete flag in a private SharedPreferences file. Saving or clearing
 * it refreshes the button view on the UI thread. Only the key's presence is tested; the stored
 * true is never read back.
 */
package com.purplebrain.giftiz.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.giftiz.sdk.GiftizButtonView;

public class GDKOfflineHelper {

	private static final String GIFTIZ_SDK_OFFLINE = "GIFTIZ_SDK_OFFLINE";

	public static void saveMissionCompleteRequestAsk(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(GIFTIZ_SDK_OFFLINE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("missionComplete", true);
		// commit writes synchronously, so the flag is already stored when the reload is posted.
		editor.commit();
		reloadGiftizLogo(activity);
	}

	public static boolean hasAMissionCompleteRequestPending(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_OFFLINE, Context.MODE_PRIVATE);
		return prefs.contains("missionComplete");
	}

	public static void saveMissionCompleteRequestDone(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(GIFTIZ_SDK_OFFLINE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("missionComplete");
		editor.commit();
		reloadGiftizLogo(activity);
	}

	private static void reloadGiftizLogo(final Activity activity) {
		// runOnUiThread makes the view reload run on the main thread, whatever thread saved or
		// cleared the flag.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GiftizButtonView.reload(activity);
			}
		});
	}


}
