/*
 * Robolectric tests of GDKToastHelper banners without and with a delegate. Without one, banners
 * are views shown one after another; with one, only the text is passed on.
 */
package com.purplebrain.giftiz.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.purplebrain.giftiz.sdk.GiftizSDK;
import com.purplebrain.giftiz.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDKToastHelperTest {

	@Test
	public void aBannerSlidesInAndOutAndTheNextWaitsButNoWelcome() {
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		// Three banners are asked for at once, and the mission banner shows first.
		GDKToastHelper.displayMissionComplete(activity);
		GDKToastHelper.displayInAppPurchase(activity);
		GDKToastHelper.displayLogin(activity, "Ann");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(GDKId.getString("gdk_mission_complete", activity)), bannerText(activity));

		// After 4 s of looper time the purchase banner has replaced it. After 4 s more no banner
		// view is left, so the welcome shows no view in this sequence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(activity.getString(GDKId.getString("gdk_in_app_purchase", activity)), bannerText(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(activity.findViewById(GDKId.getId("gdk_toast", activity)));
	}

	@Test
	public void withADelegateTheBannerTextGoesToItAndNoViewIsAdded() {
		Activity activity = TestHost.activity("GIFTIZ_PARTNER_KEY", "key 1");
		final List<String> texts = new ArrayList<>();
		GDKToastHelper.setDelegate(new GiftizSDK.Inner.ShouldDisplayGiftizBannerDelegate() {
			@Override
			public void shouldDisplayGiftizBanner(String text) {
				texts.add(text);
			}
		});
		try {
			GDKToastHelper.displayLogin(activity, "Ann");
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The delegate is static, so it is cleared in finally even if the display fails.
			GDKToastHelper.setDelegate(null);
		}
		assertEquals(Collections.singletonList("Welcome Ann !"), texts);
		assertNull(activity.findViewById(GDKId.getId("gdk_toast", activity)));
	}

	private static String bannerText(Activity activity) {
		View banner = activity.findViewById(GDKId.getId("gdk_toast", activity));
		return ((TextView) banner.findViewById(GDKId.getId("gdk_toast_text", activity))).getText().toString();
	}
}
