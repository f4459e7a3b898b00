package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.purplebrain.giftiz.sdk.GiftizSDK;

/** The example host app's one activity: it hands its resume and pause, a mission and a purchase to the SDK. */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.mission).setOnClickListener(view -> GiftizSDK.missionComplete(this));
		findViewById(R.id.purchase).setOnClickListener(view -> GiftizSDK.inAppPurchase(this, getIntent().getFloatExtra("value", 0.99f)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		GiftizSDK.onResumeMainActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GiftizSDK.onPauseMainActivity(this);
	}
}
