/*
 * Stores SDK settings and user state in two private SharedPreferences files and reads
 * configuration from the host app's manifest meta-data. One file holds server-supplied values:
 * request frequencies, feature switches, the user name, request timestamps and the try-now URL.
 * The other file holds badge state and the first-launch record. A partner-key change clears the
 * user and the last launch time, so the next launch check starts fresh.
 */
package com.purplebrain.giftiz.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

public class GDKPreferencesUtil {

	/**
	 * Server-driven parameters, the user and timestamps live in this file.
	 */
	private static final String GIFTIZ_SDK_PARAMETERS = "GIFTIZ_SDK_PARAMETERS";
	/**
	 * Badge, click, mission and first-launch state live in this separate file, which
	 * resetPreferences does not touch.
	 */
	private static final String GIFTIZ_SDK_STATE = "GIFTIZ_SDK_STATE";

	private static final String GIFTIZ_PARTNER_KEY = "GIFTIZ_PARTNER_KEY";
	private static final String TEST_PARTNER_KEY = "TEST_PARTNER_KEY";
	private static final String HIDE_GIFTIZ_BADGE_AT_LAUNCH = "HIDE_GIFTIZ_BADGE_AT_LAUNCH";

	private static final String GIFTIZ_PKG = "com.purplebrain.giftiz";


		// exception message when gamer doesn't set in his AndroidManifest.xml his giftiz partnerkey
	private static final String NO_GIFTIZ_KEY_EXCEPTION_MESSAGE = "You must add your GIFTIZ_PARTNER_KEY in AndroidManifest.xml as meta-data";

	/**
	 * Returns null when the meta-data bundle exists but lacks the key.
	 */
	public static String getPartnerKey(Context context) {
		String partnerKey = null;

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			partnerKey = ai.metaData.getString(GIFTIZ_PARTNER_KEY);
		} catch (Exception e) {
			Log.e("GDK", "Failed to load meta-data, GIFTIZ_PARTNER_KEY not found in AndroidManifest.xml");
			throw new IllegalStateException(NO_GIFTIZ_KEY_EXCEPTION_MESSAGE);
		}
		return partnerKey;
	}

	/**
	 * Stores both delays together; getDelayBetween2launchRequest picks one of them depending on
	 * whether a user is saved.
	 */
	public static void saveSDKPreferences(Context context, int userKnownLaunchFreq, int userUnknownLaunchFreq) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("userKnownLaunchFreq", userKnownLaunchFreq);
		editor.putInt("userUnknownLaunchFreq", userUnknownLaunchFreq);
		editor.commit();

	}

	public static void saveAppPreferences(Context context, boolean launchActive, boolean missionCompleteActive, boolean inAppPurchaseActive) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("launchRequestActive", launchActive);
		editor.putBoolean("missionCompleteRequestActive", missionCompleteActive);
		editor.putBoolean("inAppPurchaseRequestActive", inAppPurchaseActive);
		editor.commit();

	}

	/**
	 * Saving any non-null user makes isUserKnown true and switches the launch delay to the
	 * known-user value.
	 */
	public static void saveUserInfos(Context context, String user) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", user);
		editor.commit();
	}

	public static void saveLastSuccessfullLaunchRequest(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Epoch milliseconds from the device clock.
		editor.putLong("launchRequest", new Date().getTime());
		editor.commit();
	}

	public static long getLastLaunchRequestTime(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		// A result of 0 means no successful launch request was recorded, or the record was cleared
		// by resetPreferences.
		return prefs.getLong("launchRequest", 0l);
	}

	/**
	 * Example: after saveSDKPreferences(ctx, 60, 10), this returns 10 until saveUserInfos stores a
	 * user and 60 afterwards. It returns 0 if nothing was ever saved.
	 */
	public static int getDelayBetween2launchRequest(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		String user = prefs.getString("user", null);
		if (user == null) {
			return prefs.getInt("userUnknownLaunchFreq", 0);
		} else {
			return prefs.getInt("userKnownLaunchFreq", 0);
		}
	}

	public static boolean isLaunchRequestActive(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		// All three switches default to true, so each request type is allowed until
		// saveAppPreferences stores a value.
		return prefs.getBoolean("launchRequestActive", true);
	}

	public static boolean isMissionCompleteRequestActive(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getBoolean("missionCompleteRequestActive", true);
	}

	public static boolean isInAppPurchaseRequestActive(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getBoolean("inAppPurchaseRequestActive", true);
	}

	public static boolean isUserKnown(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		// Tests presence only, so this agrees with getDelayBetween2launchRequest whenever a
		// non-null user was saved.
		return prefs.contains("user");
	}

	public static String getUsername(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getString("user", null);
	}

	/**
	 * Compares the manifest key with the last one stored. On a mismatch it stores the new key and
	 * then clears the user and launch time, returning true. getPartnerKey's IllegalStateException
	 * propagates out of this method.
	 */
	public static boolean handlePartnerKeyChange(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		String savedPartnerKey = prefs.getString("partnerKey", "");
		String partnerKey = getPartnerKey(context);
		if (!savedPartnerKey.equals(partnerKey)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("partnerKey", partnerKey);
			editor.commit();
			// The reset runs after the new key is committed, so a second call with the same
			// manifest key returns false.
			resetPreferences(context);
			return true;
		}
		return false;
	}

	/**
	 * Only the launch timestamp and the user are removed; the frequencies, the switches and the
	 * try-now values stay.
	 */
	public static void resetPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("launchRequest");
		editor.remove("user");
		editor.commit();
	}

	public static void hasClickedGiftizLogo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hasClickedGiftizLogoOnce", true);
		editor.commit();
	}

	/**
	 * Clearing the click flag while recording the mission makes shouldShowGiftizBadge return true
	 * again, even if the logo had been clicked before.
	 */
	public static void didFinishedMission(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("hasClickedGiftizLogoOnce");
		editor.putBoolean("hasFinishedMission", true);
		editor.commit();
	}

	public static boolean hasFinishedMission(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		// Presence alone counts; nothing in the code removes this key, so it stays true once set.
		return prefs.contains("hasFinishedMission");
	}

	public static boolean manifestHasTestPartnerKey(Context context) {
		String partnerKey = getPartnerKey(context);
		return TEST_PARTNER_KEY.equals(partnerKey);
	}

	/**
	 * The first call to getApplicationInfo throws NameNotFoundException only if the host package
	 * itself is not found, which leads to false.
	 */
	private static boolean manifestHasNoBadgeFlag(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// containsKey means any value under the key, even false, counts as asking to hide the
			// badge.
			return ai.metaData.containsKey(HIDE_GIFTIZ_BADGE_AT_LAUNCH);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The method returns true in two cases. First, the hide flag is absent and the user has
	 * neither clicked nor finished a mission. Second, the user has not clicked but has finished a
	 * mission. Examples: with no flag and nothing recorded it returns true; with the flag and
	 * nothing recorded it returns false; with the flag and a finished mission it returns true;
	 * after a click it returns false until didFinishedMission clears the click.
	 */
	public static boolean shouldShowGiftizBadge(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		boolean userClickedLogo = prefs.contains("hasClickedGiftizLogoOnce");
		boolean userFinishedMission = prefs.contains("hasFinishedMission");
		// if no HIDE_GIFTIZ_BADGE_AT_LAUNCH flag
		// AND user hasn't clicked and hasn't finished mission => display on every start

		// if user has not clicked but finished mission => display on every start

		// otherwise => dont display
		if ((!manifestHasNoBadgeFlag(context) && (!userClickedLogo && !userFinishedMission)) ||
		(!userClickedLogo && userFinishedMission)) {
			return true;
		}

		return false;
	}

	public static void handleFirstLaunch(Context context) {
		// need to know if the user had Giftiz or not at first Launch
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		// Only the first call records the value, so it reflects install state at the first launch
		// and not now.
		boolean needSaveFirstLaunch = !prefs.contains("alreadyHadGiftizAtFirstLaunch");
		if (needSaveFirstLaunch) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("alreadyHadGiftizAtFirstLaunch", GDKInstallHelper.isGiftizInstalled(context));
			editor.commit();
		}
	}

	public static boolean alreadyHadGiftizAtFirstLaunch(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_STATE, Context.MODE_PRIVATE);
		// Defaults to true when handleFirstLaunch has never run.
		return prefs.getBoolean("alreadyHadGiftizAtFirstLaunch", true);
	}

	public static int getDelayBetween2tryNowUrlRequest(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		// Defaults to 0 until saveTryNowUrlAndFreq stores a frequency.
		return prefs.getInt("tryNowUrlFreq", 0);
	}

	public static String getTryNowUrl(Context ctx) {
		// Default try url
		String defaultTryUrl = "market://details?id=com.purplebrain.giftiz";
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		// A built-in store URL is returned until the server value is saved.
		return prefs.getString("tryNowUrl", defaultTryUrl);
	}

	public static void saveTryNowUrlAndFreq(Context context, String tryNowUrl, int tryNowUrlFreq) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tryNowUrl", tryNowUrl);
		editor.putInt("tryNowUrlFreq", tryNowUrlFreq);
		editor.commit();
	}

	public static void saveLastSuccessfullTryNowUrlRequestTime(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Epoch milliseconds, read back by getLastTryNowUrlRequestTime, which returns 0 if nothing
		// was stored.
		editor.putLong("tryNowUrlRequestTime", new Date().getTime());
		editor.commit();
	}

	public static long getLastTryNowUrlRequestTime(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(GIFTIZ_SDK_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getLong("tryNowUrlRequestTime", 0l);
	}
}
