/*
 * Drives MainActivity under Robolectric the way a user and then a Unity game would, printing what
 * the SDK did after each step. A rewards app package is installed so that the first status tap
 * opens the sign-up page, which browse fetches and then posts a name to over real HTTP. The
 * activity is then paused and resumed, a mission and a purchase are tapped, and the status page is
 * opened again. Finally GiftizUnityBinding repeats a resume and a mission. Each step() prints only
 * the GDK log lines added since the previous step, tracked in logsPrinted.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.purplebrain.giftiz.sdk.GiftizSDK;
import com.purplebrain.giftiz.sdk.GiftizUnityBinding;
import com.purplebrain.giftiz.sdk.util.GDKStreamUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Runs the example host app on Robolectric against the server stand-in, playing the user's part
 * and then Unity's, and prints what the SDK did. Started by mvn -Pexample test -Dname=... -Dvalue=...
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	private MainActivity activity;
	private int logsPrinted = 0;

	@Test
	public void run() throws Exception {
		// With this default CookieManager, HttpURLConnection keeps the d and pk cookies that the
		// sign-up answer sets, so the status page opened by the second tap is sent with them and
		// the server can find the device.
		CookieHandler.setDefault(new CookieManager());
		// A package with this name makes buttonClicked take its installed-app branch, so the first
		// tap opens the sign-up page instead of the try-now URL.
		PackageInfo rewardsApp = new PackageInfo();
		rewardsApp.packageName = "com.purplebrain.giftiz";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rewardsApp);

		// A missing -Dvalue makes Float.parseFloat throw a NullPointerException. setup() runs
		// create, start and resume, so the first launch request is already queued when this
		// returns.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("value", Float.parseFloat(System.getProperty("value")))).setup();
		activity = controller.get();
		step("Launched");

		activity.findViewById(R.id.status).performClick();
		String signUpPage = openedPage();
		// The first visit GETs the page, and with no name the server answers with the form. The
		// second visit posts the name, which the server links to the device taken from the page's
		// u parameter.
		browse(signUpPage, null);
		// A missing -Dname makes URLEncoder.encode throw a NullPointerException.
		browse(signUpPage, "name=" + URLEncoder.encode(System.getProperty("name"), StandardCharsets.UTF_8));

		// The resume runs onResumeMainActivity again, and its launch request is how the SDK can
		// learn the name just signed up, if the launch delay has passed.
		controller.pause().resume();
		step("Resumed");
		activity.findViewById(R.id.mission).performClick();
		step("Mission complete tapped");
		activity.findViewById(R.id.purchase).performClick();
		step("Buy tapped");
		activity.findViewById(R.id.status).performClick();
		browse(openedPage(), null);
		controller.pause();
		step("Paused");

		System.out.println("== Unity's part");
		// The binding reads its activity from UnityPlayer.currentActivity, so this must be set
		// before any binding call.
		UnityPlayer.currentActivity = activity;
		GiftizUnityBinding binding = new GiftizUnityBinding();
		binding.onResume();
		binding.missionComplete();
		step("Unity reported a mission");
		binding.onPause();
	}

	/** Lets the SDK's requests and banners run their course, then prints its log and the button's status. */
	private void step(String what) throws InterruptedException {
		// Each round sleeps 50 ms of real time for the request thread and then advances the main
		// looper by 500 ms. Twenty rounds give 10 s of looper time, which is room for two 4 s
		// banners in a row.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		System.out.println("== " + what + "; the button shows " + GiftizSDK.Inner.getButtonStatus(activity));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GDK");
		// The sublist starts at logsPrinted, so log lines printed by an earlier step are not
		// printed again.
		for (ShadowLog.LogItem item : logs.subList(logsPrinted, logs.size())) {
			System.out.println("   SDK log: " + item.msg);
		}
		logsPrinted = logs.size();
	}

	private String openedPage() {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call reads
		// the next page that was opened. It gives null when nothing was opened, and then
		// getDataString throws.
		String page = shadowOf(activity).getNextStartedActivity().getDataString();
		System.out.println("== The button opened " + page);
		return page;
	}

	/** What a browser does: gets the page, or posts a form to it, and shows the answer. */
	private static void browse(String page, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		if (form != null) {
			System.out.println("   The browser sends " + form);
			// Once output is enabled, HttpURLConnection sends a POST with the form as its body.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		System.out.println("   The browser shows " + GDKStreamUtil.convertStreamToString(connection.getInputStream()));
	}
}
