/*
 * Robolectric tests of GiftizSDK's requests against the server started through TestHost. A
 * delegate collects banner texts instead of views, and the static welcome flag is reset before
 * each test. The tests cover the launch answer's settings and one-time welcome, the launch delay
 * and the test partner key, resending a mission that failed while the server was down, a
 * purchase's value, silence after pause, and the error that each entry point gives without
 * meta-data. The server is stopped after each test that started one.
 */
package com.purplebrain.giftiz.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.purplebrain.giftiz.sdk.util.GDKDeviceUuidHelper;
import com.purplebrain.giftiz.sdk.util.GDKId;
import com.purplebrain.giftiz.sdk.util.GDKPreferencesUtil;
import com.purplebrain.giftiz.sdk.util.GDKToastHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rewardsserver.RewardsServer;

@RunWith(RobolectricTestRunner.class)
public class GiftizSDKTest {

	private final List<String> banners = new ArrayList<>();
	private RewardsServer server;

	@Before
	public void collectBanners() {
		// The welcome flag is static, so without this reset only the first test to log a user in
		// would see its banner.
		GDKToastHelper.resetLaunchToastHasBeenDisplayed();
		GDKToastHelper.setDelegate(new GiftizSDK.Inner.ShouldDisplayGiftizBannerDelegate() {
			@Override
			public void shouldDisplayGiftizBanner(String text) {
				banners.add(text);
			}
		});
	}

	@After
	public void stopServer() {
		// The delegate is static too. Clearing it lets other test classes see real banner views.
		GDKToastHelper.setDelegate(null);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void launchWelcomesAKnownUserOnceAndKeepsTheServersSettings() throws Exception {
		// userKnownLaunchFreq=0 makes the second resume send the launch again, yet only one
		// welcome may appear. inAppPurchaseActive=false must end up in the preferences.
		server = TestHost.server("userKnownLaunchFreq=0", "inAppPurchaseActive=false");
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		server.users.put(GDKDeviceUuidHelper.getDeviceUUID(activity), "Ann");

		GiftizSDK.onResumeMainActivity(activity);
		TestHost.drain();
		GiftizSDK.onResumeMainActivity(activity);
		TestHost.drain();

		assertEquals(Collections.singletonList("Welcome Ann !"), banners);
		assertEquals("Ann", GDKPreferencesUtil.getUsername(activity));
		assertFalse(GDKPreferencesUtil.isInAppPurchaseRequestActive(activity));
		// The try-now URL comes from the server's answer, where the partner key is form-encoded as
		// key+1.
		assertEquals("market://details?id=com.purplebrain.giftiz&referrer=key+1", GDKPreferencesUtil.getTryNowUrl(activity));
		// An inactive request is not sent.
		GiftizSDK.inAppPurchase(activity, 1f);
		TestHost.drain();
		// Launch and try-now requests are not recorded, so an empty list proves that the inactive
		// purchase was never sent.
		assertTrue(server.records.get(GDKDeviceUuidHelper.getDeviceUUID(activity)).isEmpty());
	}

	@Test
	public void aSecondLaunchWithinTheDelaySendsNothing() throws Exception {
		// With userUnknownLaunchFreq=3600, the second resume within the hour sends no launch, so
		// Ann stays unknown and no welcome shows.
		assertNull(userAfterASignUpBetweenTwoResumes("key 1"));
		assertTrue(banners.isEmpty());
	}

	@Test
	public void theTestPartnerKeyLaunchesOnEveryResume() throws Exception {
		// The test partner key skips the delay, so the second resume learns Ann's name.
		assertEquals("Ann", userAfterASignUpBetweenTwoResumes("TEST_PARTNER_KEY"));
	}

	/** Resumes, signs Ann up on the server, resumes again within the delay: which user is known? */
	private String userAfterASignUpBetweenTwoResumes(String partnerKey) throws Exception {
		server = TestHost.server("userUnknownLaunchFreq=3600");
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", partnerKey);
		GiftizSDK.onResumeMainActivity(activity);
		TestHost.drain();

		server.users.put(GDKDeviceUuidHelper.getDeviceUUID(activity), "Ann");
		GiftizSDK.onResumeMainActivity(activity);
		TestHost.drain();
		return GDKPreferencesUtil.getUsername(activity);
	}

	@Test
	public void aMissionWithTheServerDownStaysPendingAndGoesOutAtTheNextLaunch() throws Exception {
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		// No server is running yet, so both the launch and the mission fail, and the mission is
		// saved as pending.
		GiftizSDK.onResumeMainActivity(activity);
		GiftizSDK.missionComplete(activity);
		TestHost.drain();
		assertEquals(GiftizSDK.Inner.GiftizButtonStatus.WARNING, GiftizSDK.Inner.getButtonStatus(activity));

		// The server starts on the same port, and the next resume resends the pending mission
		// after its launch.
		server = TestHost.server();
		GiftizSDK.onResumeMainActivity(activity);
		TestHost.drain();

		assertEquals(Collections.singletonList("mission complete"), server.records.get(GDKDeviceUuidHelper.getDeviceUUID(activity)));
		assertEquals(Collections.singletonList(activity.getString(GDKId.getString("gdk_mission_complete", activity))), banners);
		assertEquals(GiftizSDK.Inner.GiftizButtonStatus.BADGE, GiftizSDK.Inner.getButtonStatus(activity));
	}

	@Test
	public void aPurchaseReachesTheServerWithItsValue() throws Exception {
		server = TestHost.server();
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		GiftizSDK.onResumeMainActivity(activity);
		GiftizSDK.inAppPurchase(activity, 4.99f);
		TestHost.drain();

		// String.valueOf(4.99f) gives 4.99, which the server records as sent.
		assertEquals(Collections.singletonList("purchase of 4.99"), server.records.get(GDKDeviceUuidHelper.getDeviceUUID(activity)));
		assertEquals(Collections.singletonList(activity.getString(GDKId.getString("gdk_in_app_purchase", activity))), banners);
	}

	@Test
	public void afterPauseAnswersShowNothingAndTheButtonDelegateIsForgotten() throws Exception {
		server = TestHost.server();
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		final int[] updates = {0};
		GiftizSDK.onResumeMainActivity(activity);
		GiftizSDK.Inner.setButtonNeedsUpdateDelegate(new GiftizSDK.Inner.ButtonNeedsUpdateDelegate() {
			@Override
			public void buttonNeedsUpdate() {
				updates[0]++;
			}
		});
		TestHost.drain();

		// Pausing before queuing means the requests still reach the server, but their answers show
		// no banner. The delegate, set after the resume's reload, was cleared here and is never
		// called.
		GiftizSDK.onPauseMainActivity(activity);
		GiftizSDK.missionComplete(activity);
		GiftizSDK.inAppPurchase(activity, 2f);
		TestHost.drain();

		// String.valueOf(2f) gives 2.0, hence the recorded text.
		assertEquals(Arrays.asList("mission complete", "purchase of 2.0"), server.records.get(GDKDeviceUuidHelper.getDeviceUUID(activity)));
		assertTrue(banners.isEmpty());
		assertEquals(0, updates[0]);
	}

	@Test
	public void withoutMetaDataEachEntryGivesTheMissingPartnerKeyError() {
		// With no arguments, TestHost sets the meta-data to null.
		final Activity activity = TestHost.activity();
		List<IllegalStateException> errors = Arrays.asList(
				assertThrows(IllegalStateException.class, () -> GiftizSDK.onResumeMainActivity(activity)),
				assertThrows(IllegalStateException.class, () -> GiftizSDK.missionComplete(activity)),
				assertThrows(IllegalStateException.class, () -> GiftizSDK.inAppPurchase(activity, 1f)),
				assertThrows(IllegalStateException.class, () -> GiftizSDK.Inner.buttonClicked(activity)));
		for (IllegalStateException error : errors) {
			assertEquals("You must add your GIFTIZ_PARTNER_KEY in AndroidManifest.xml as meta-data", error.getMessage());
		}
	}
}
