package com.purplebrain.giftiz.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import rewardsserver.RewardsServer;

/** The host app's part in the tests: its activity and manifest meta-data, and the server stand-in. */
public class TestHost {

	/** A resumed activity of an app whose manifest meta-data holds the given name and value pairs. */
	public static Activity activity(String... metaData) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < metaData.length; i += 2) {
			bundle.putString(metaData[i], metaData[i + 1]);
		}
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(packageName).applicationInfo.metaData = metaData.length == 0 ? null : bundle;
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Starts the stand-in on the port of gdk.server.url, which the build points the SDK at. */
	public static RewardsServer server(String... settings) throws Exception {
		RewardsServer server = new RewardsServer(settings);
		server.start(URI.create(System.getProperty("gdk.server.url")).getPort());
		return server;
	}

	/** Waits for the SDK's requests, then runs what they handed to the UI thread. */
	public static void drain() throws Exception {
		GiftizSDK.REQUESTS.submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
