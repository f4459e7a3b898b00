package com.purplebrain.giftiz.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.purplebrain.giftiz.sdk.util.GDKId;

import java.util.Locale;

/**
 * The status button that host layouts hold, from XML or from code, in an activity. It shows the
 * drawable gdk_button_ followed by the status name in lower case, and a tap calls buttonClicked.
 */
public class GiftizButtonView extends ImageView {

	public GiftizButtonView(Context context) {
		this(context, null);
	}

	public GiftizButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				GiftizSDK.Inner.buttonClicked((Activity) getContext());
			}
		});
		refresh();
	}

	private void refresh() {
		String status = GiftizSDK.Inner.getButtonStatus((Activity) getContext()).name().toLowerCase(Locale.US);
		setImageResource(GDKId.getDrawable("gdk_button_" + status, getContext()));
	}

	/**
	 * Refreshes the buttons in the activity's views, then calls the ButtonNeedsUpdateDelegate.
	 */
	public static void reload(Activity activity) {
		refreshAll(activity.getWindow().getDecorView());
		if (GiftizSDK.Inner.buttonNeedsUpdateDelegate != null) {
			GiftizSDK.Inner.buttonNeedsUpdateDelegate.buttonNeedsUpdate();
		}
	}

	private static void refreshAll(View view) {
		if (view instanceof GiftizButtonView) {
			((GiftizButtonView) view).refresh();
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				refreshAll(group.getChildAt(i));
			}
		}
	}
}
