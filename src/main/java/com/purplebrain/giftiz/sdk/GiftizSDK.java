/*
 * The host activity's entry points into the SDK. Each entry builds its form body, the device id d
 * and the partner key pk, on the calling thread, so a missing partner key throws there before
 * anything is queued. The network work then runs on REQUESTS, whose single thread sends requests
 * in the order they were queued. onResumeMainActivity sets resumedActivity and onPauseMainActivity
 * clears it, and every banner checks that the answered activity is still the resumed one. A
 * mission that got no answer is saved as pending; the button then shows WARNING until a later
 * resume resends it.
 */
package com.purplebrain.giftiz.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.purplebrain.giftiz.sdk.util.GDKDeviceUuidHelper;
import com.purplebrain.giftiz.sdk.util.GDKInstallHelper;
import com.purplebrain.giftiz.sdk.util.GDKLog;
import com.purplebrain.giftiz.sdk.util.GDKOfflineHelper;
import com.purplebrain.giftiz.sdk.util.GDKPreferencesUtil;
import com.purplebrain.giftiz.sdk.util.GDKSoundMgr;
import com.purplebrain.giftiz.sdk.util.GDKStreamUtil;
import com.purplebrain.giftiz.sdk.util.GDKToastHelper;
import com.purplebrain.giftiz.sdk.util.GDKURLUtil;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the host app calls from its main activity. Requests run one after another on a thread of
 * their own; an answer that arrives once the activity is paused shows no banner.
 */
public class GiftizSDK {

	/**
	 * A single thread means the requests never overlap. TestHost.drain relies on this when it
	 * queues an empty task and waits for it.
	 */
	static final ExecutorService REQUESTS = Executors.newSingleThreadExecutor();
	/**
	 * volatile because the UI thread writes this field while the request thread reads it.
	 */
	private static volatile Activity resumedActivity = null;

	/**
	 * Throws the IllegalStateException of getPartnerKey, as do the other entries that send the
	 * partner key, when the manifest has no meta-data.
	 */
	public static void onResumeMainActivity(final Activity activity) {
		// The preference steps run before the body is built, and the body includes
		// alreadyHadGiftizAtFirstLaunch.
		GDKPreferencesUtil.handleFirstLaunch(activity);
		GDKPreferencesUtil.handlePartnerKeyChange(activity);
		GDKSoundMgr.init(activity);
		// Set before the task is queued, so the launch answer can already show its welcome banner.
		resumedActivity = activity;
		final String launchBody = form(activity)
				.appendQueryParameter("installed", String.valueOf(GDKInstallHelper.isGiftizInstalled(activity)))
				.appendQueryParameter("alreadyHad", String.valueOf(GDKPreferencesUtil.alreadyHadGiftizAtFirstLaunch(activity)))
				.build().getEncodedQuery();
		REQUESTS.execute(new Runnable() {
			@Override
			public void run() {
				launch(activity, launchBody);
				// A mission left pending by a failed request is resent after the launch, with a
				// body that holds only d and pk.
				if (GDKOfflineHelper.hasAMissionCompleteRequestPending(activity)) {
					sendMissionComplete(activity, form(activity).build().getEncodedQuery());
				}
				// The try-now URL is refreshed at most once per delay. With the server's 86400 s,
				// a refresh succeeding at time t means the next one is sent only from t + 24 h
				// onward.
				if (delayHasPassed(GDKPreferencesUtil.getLastTryNowUrlRequestTime(activity),
						GDKPreferencesUtil.getDelayBetween2tryNowUrlRequest(activity))) {
					JSONObject answer = request(activity, GDKURLUtil.getTryNowUrlRessource(activity), null);
					if (answer != null) {
						// No URL in the answer brings the default one back.
						GDKPreferencesUtil.saveTryNowUrlAndFreq(activity, answer.optString("tryNowUrl", null), answer.optInt("tryNowUrlFreq"));
						GDKPreferencesUtil.saveLastSuccessfullTryNowUrlRequestTime(activity);
					}
				}
			}
		});
		// This runs at once on the calling thread, before any queued answer arrives, so the button
		// first shows the status from stored preferences.
		GiftizButtonView.reload(activity);
	}

	public static void onPauseMainActivity(Activity activity) {
		// Requests already queued are still sent after this, but none of their answers shows a
		// banner.
		resumedActivity = null;
		// A delegate is forgotten on every pause, so the host must set it again after each resume.
		Inner.buttonNeedsUpdateDelegate = null;
	}

	public static void missionComplete(final Activity activity) {
		// Built here rather than in the task, so a missing partner key throws to the caller.
		final String body = form(activity).build().getEncodedQuery();
		REQUESTS.execute(new Runnable() {
			@Override
			public void run() {
				sendMissionComplete(activity, body);
			}
		});
	}

	public static void inAppPurchase(final Activity activity, float value) {
		final String body = form(activity).appendQueryParameter("value", String.valueOf(value)).build().getEncodedQuery();
		REQUESTS.execute(new Runnable() {
			@Override
			public void run() {
				// The checks run left to right: with the flag off nothing is sent, and a null
				// answer or a paused activity shows no banner.
				if (GDKPreferencesUtil.isInAppPurchaseRequestActive(activity)
						&& request(activity, GDKURLUtil.getInAppPurchaseResource(), body) != null
						&& activity == resumedActivity) {
					GDKToastHelper.displayInAppPurchase(activity);
				}
			}
		});
	}

	private static void launch(Activity activity, String body) {
		// A test partner key sends the launch on every resume. Any other key waits for the stored
		// delay; in the tests, an unknown-user delay of 3600 s skips a second resume within the
		// hour.
		if (GDKPreferencesUtil.isLaunchRequestActive(activity) && (GDKPreferencesUtil.manifestHasTestPartnerKey(activity)
				|| delayHasPassed(GDKPreferencesUtil.getLastLaunchRequestTime(activity), GDKPreferencesUtil.getDelayBetween2launchRequest(activity)))) {
			JSONObject answer = request(activity, GDKURLUtil.getAppLaunchRessource(), body);
			if (answer != null) {
				// Missing frequencies are saved as optInt's 0, and missing flags as optBoolean's
				// true.
				GDKPreferencesUtil.saveSDKPreferences(activity, answer.optInt("userKnownLaunchFreq"), answer.optInt("userUnknownLaunchFreq"));
				GDKPreferencesUtil.saveAppPreferences(activity, answer.optBoolean("launchActive", true),
						answer.optBoolean("missionCompleteActive", true), answer.optBoolean("inAppPurchaseActive", true));
				// An answer without a user saves null through optString.
				GDKPreferencesUtil.saveUserInfos(activity, answer.optString("user", null));
				GDKPreferencesUtil.saveLastSuccessfullLaunchRequest(activity);
			}
		}
		// This runs even when the launch request was skipped. hasLaunchToastAlreadyBeenDisplayed
		// limits the welcome to one showing, so two resumes in the tests give only one banner.
		if (GDKPreferencesUtil.isUserKnown(activity) && !GDKToastHelper.hasLaunchToastAlreadyBeenDisplayed()
				&& activity == resumedActivity) {
			GDKToastHelper.displayLogin(activity, GDKPreferencesUtil.getUsername(activity));
		}
	}

	/**
	 * Unanswered, the mission stays pending: the button warns and the next launch sends it again.
	 */
	private static void sendMissionComplete(Activity activity, String body) {
		// With the flag off, the mission is neither sent nor saved as pending.
		if (!GDKPreferencesUtil.isMissionCompleteRequestActive(activity)) {
			return;
		}
		if (request(activity, GDKURLUtil.getMissionCompleteResource(), body) == null) {
			// A failed or refused request lands here, so the button shows WARNING and the next
			// onResumeMainActivity resends the mission.
			GDKOfflineHelper.saveMissionCompleteRequestAsk(activity);
			return;
		}
		// In the tests, this is what turns the badge back on.
		GDKPreferencesUtil.didFinishedMission(activity);
		if (activity == resumedActivity) {
			GDKToastHelper.displayMissionComplete(activity);
			GDKSoundMgr.plip();
		}
		// The pending mark is cleared only after a successful answer, whether or not a banner was
		// shown.
		GDKOfflineHelper.saveMissionCompleteRequestDone(activity);
	}

	private static boolean delayHasPassed(long lastRequestTime, int delayInSeconds) {
		// 1000L makes the product a long, so a large delay can't overflow int. For example, 3600 s
		// gives 3,600,000 ms. A last time of 0 passes whenever the clock is at least the delay.
		return System.currentTimeMillis() - lastRequestTime >= delayInSeconds * 1000L;
	}

	private static Uri.Builder form(Activity activity) {
		// getPartnerKey throws IllegalStateException when the manifest has no meta-data. Every
		// entry point goes through here first.
		return new Uri.Builder()
				.appendQueryParameter("d", GDKDeviceUuidHelper.getDeviceUUID(activity))
				.appendQueryParameter("pk", GDKPreferencesUtil.getPartnerKey(activity));
	}

	/**
	 * POSTs the form-encoded body, or GETs when there is none. Returns the JSON answer, or null
	 * when the server gives none.
	 */
	private static JSONObject request(Activity activity, String url, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				// The body is sent as UTF-8 bytes, matching the form-urlencoded Content-Type set
				// above.
				GDKStreamUtil.copyStream(new ByteArrayInputStream(body.getBytes("UTF-8")), out);
				out.close();
			}
			// Any status other than 200, a redirect included, counts as no answer.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				GDKLog.log(activity, "Request refused (" + connection.getResponseCode() + ") : " + url);
				return null;
			}
			// A 200 answer that is not a JSON object makes JSONObject throw, which the catch below
			// turns into null.
			return new JSONObject(GDKStreamUtil.convertStreamToString(connection.getInputStream()));
		} catch (Exception e) {
			GDKLog.log(activity, "Request failed : " + url + " " + e);
			return null;
		}
	}

	public static class Inner {

		public interface ButtonNeedsUpdateDelegate {
			void buttonNeedsUpdate();
		}

		public interface ShouldDisplayGiftizBannerDelegate {
			void shouldDisplayGiftizBanner(String text);
		}

		/** Unity receives these names. */
		public enum GiftizButtonStatus { PLAIN, BADGE, WARNING }

		static ButtonNeedsUpdateDelegate buttonNeedsUpdateDelegate = null;

		public static void setButtonNeedsUpdateDelegate(ButtonNeedsUpdateDelegate delegate) {
			buttonNeedsUpdateDelegate = delegate;
		}

		/**
		 * A pending mission wins over the badge, so WARNING shows even when a badge is due.
		 */
		public static GiftizButtonStatus getButtonStatus(Activity activity) {
			if (GDKOfflineHelper.hasAMissionCompleteRequestPending(activity)) {
				return GiftizButtonStatus.WARNING;
			}
			if (GDKPreferencesUtil.shouldShowGiftizBadge(activity)) {
				return GiftizButtonStatus.BADGE;
			}
			return GiftizButtonStatus.PLAIN;
		}

		/**
		 * A known user gets their page, an unknown user with the app installed the sign-up page;
		 * else the click is reported and the try-now URL opens.
		 */
		public static void buttonClicked(final Activity activity) {
			// Built first, so that no meta-data gives the error of getPartnerKey here as well.
			final String clickBody = form(activity).build().getEncodedQuery();
			// The click is recorded before the reload, so the redrawn button loses its badge at
			// once.
			GDKPreferencesUtil.hasClickedGiftizLogo(activity);
			GiftizButtonView.reload(activity);
			String url;
			if (GDKPreferencesUtil.isUserKnown(activity)) {
				url = GDKURLUtil.getUserKnownWebPage(activity);
			} else if (GDKInstallHelper.isGiftizInstalled(activity)) {
				url = GDKURLUtil.getUserUnknownWebPage(activity);
			} else {
				// The download click is reported on the request thread, while the page opens right
				// away without waiting for the answer.
				REQUESTS.execute(new Runnable() {
					@Override
					public void run() {
						request(activity, GDKURLUtil.getDownloadGiftizClicRessource(), clickBody);
					}
				});
				url = GDKPreferencesUtil.getTryNowUrl(activity);
			}
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
