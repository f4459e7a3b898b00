/*
 * Robolectric tests of the button. They check that the status and its drawable follow pending
 * missions, badge rules and logo clicks, that each of the three click branches opens its page, and
 * that a mission reported through GiftizUnityBinding sends the new status name to Unity. The tests
 * that need the network start the server on the gdk.server.url port through TestHost and stop it
 * in finally.
 */
package com.purplebrain.giftiz.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.purplebrain.giftiz.sdk.GiftizSDK.Inner.GiftizButtonStatus;
import com.purplebrain.giftiz.sdk.util.GDKDeviceUuidHelper;
import com.purplebrain.giftiz.sdk.util.GDKId;
import com.purplebrain.giftiz.sdk.util.GDKOfflineHelper;
import com.purplebrain.giftiz.sdk.util.GDKPreferencesUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import rewardsserver.RewardsServer;

@RunWith(RobolectricTestRunner.class)
public class GiftizButtonTest {

	@Test
	public void theStatusIsWarningWhileAMissionIsPendingElseBadgeByItsRulesElsePlain() throws Exception {
		// With only a partner key in the meta-data, a fresh button shows BADGE.
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		GiftizButtonView button = new GiftizButtonView(activity);
		activity.setContentView(button);
		assertStatus(GiftizButtonStatus.BADGE, button);

		// This rewrites the meta-data of the same package and discards the new activity. The first
		// activity's status is then read with HIDE_GIFTIZ_BADGE_AT_LAUNCH set to false, and shows
		// PLAIN.
		TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1", "HIDE_GIFTIZ_BADGE_AT_LAUNCH", "false");
		assertStatus(GiftizButtonStatus.PLAIN, button);
		GDKPreferencesUtil.didFinishedMission(activity);
		assertStatus(GiftizButtonStatus.BADGE, button);
		GDKPreferencesUtil.hasClickedGiftizLogo(activity);
		assertStatus(GiftizButtonStatus.PLAIN, button);

		// A pending mission must make the status WARNING even after the logo click cleared the
		// badge.
		GDKOfflineHelper.saveMissionCompleteRequestAsk(activity);
		TestHost.drain();
		assertStatus(GiftizButtonStatus.WARNING, button);
	}

	@Test
	public void eachClickBranchOpensItsPage() throws Exception {
		RewardsServer server = TestHost.server();
		try {
			Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
			GiftizButtonView button = new GiftizButtonView(activity);
			activity.setContentView(button);
			String device = GDKDeviceUuidHelper.getDeviceUUID(activity);

			// No user is known and the rewards app is not installed, so the click opens the
			// default try-now URL and reports a download click. drain waits for that report before
			// the server's records are read.
			button.performClick();
			TestHost.drain();
			assertEquals("market://details?id=com.purplebrain.giftiz", openedPage(activity));
			assertEquals(Collections.singletonList("download click"), server.records.get(device));
			// The click itself recorded a logo click, so the badge the button started with is
			// gone.
			assertStatus(GiftizButtonStatus.PLAIN, button);

			PackageInfo installed = new PackageInfo();
			installed.packageName = "com.purplebrain.giftiz";
			// Once the package is installed, the same click takes the sign-up branch. Its URL
			// carries u as the device and pk encoded as key%201.
			shadowOf(activity.getPackageManager()).installPackage(installed);
			button.performClick();
			String url = System.getProperty("gdk.server.url");
			assertTrue(openedPage(activity).startsWith(url + "unknown_user_webpage?u=" + device + "&pk=key%201&t="));

			// A saved user name makes the user known, so the third click opens the user's own
			// page.
			GDKPreferencesUtil.saveUserInfos(activity, "Ann");
			button.performClick();
			assertTrue(openedPage(activity).startsWith(url + "known_user_webpage?t="));
		} finally {
			server.stop();
		}
	}

	@Test
	public void afterAMissionUnityReceivesTheNewStatusName() throws Exception {
		RewardsServer server = TestHost.server();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		GiftizUnityBinding binding = new GiftizUnityBinding();
		try {
			UnityPlayer.currentActivity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
			// The logo click clears the starting badge, so the BADGE that the mission brings is a
			// change that Unity must be told about.
			GDKPreferencesUtil.hasClickedGiftizLogo(UnityPlayer.currentActivity);
			binding.onResume();
			TestHost.drain();

			// Output is captured only around the mission, so messages sent during onResume are
			// left out. The finally block restores System.out before asserting.
			System.setOut(new PrintStream(printed, true));
			binding.missionComplete();
			TestHost.drain();
		} finally {
			System.setOut(out);
			binding.onPause();
			server.stop();
		}
		assertEquals("UnitySendMessage(GiftizListener, buttonNeedsUpdate, BADGE)", printed.toString().trim());
	}

	private static void assertStatus(GiftizButtonStatus status, GiftizButtonView button) {
		Activity activity = (Activity) button.getContext();
		// reload runs first so that the drawable reflects the current status. The comparison is
		// then made through Robolectric's record of the drawable's resource id.
		GiftizButtonView.reload(activity);
		assertEquals(status, GiftizSDK.Inner.getButtonStatus(activity));
		int drawable = GDKId.getDrawable("gdk_button_" + status.name().toLowerCase(), activity);
		assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	private static String openedPage(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
