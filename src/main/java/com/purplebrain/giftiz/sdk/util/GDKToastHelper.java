/*
 * Shows short banner messages (welcome, mission complete, in-app purchase) as a view inflated into
 * the activity's content. The view slides in from the top, stays for a fixed time, slides out and
 * is removed. If a delegate is set, only the banner text is handed to it and no view is shown.
 * While a banner view is present, new banners are either dropped or retried every 200 ms,
 * depending on their kind. A static flag records that the welcome banner was shown, so it isn't
 * repeated.
 */
package com.purplebrain.giftiz.sdk.util;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.purplebrain.giftiz.sdk.GiftizSDK;

public class GDKToastHelper {

    /**
     * In milliseconds, counted from the end of the slide-in until the slide-out starts.
     */
    private static final int TOAST_DISPLAY_TIME = 2500;

    public static boolean launchToastHasBeenDisplayed = false;
	/**
	 * When non-null, showToast passes the banner text here instead of adding any view.
	 */
	private static GiftizSDK.Inner.ShouldDisplayGiftizBannerDelegate delegate = null;

	//////////////////////////////
    // PUBLIC LAUNCH METHODS
    //////////////////////////////
	public static void displayLogin(final Activity activity, String userName) {
        String welcomeStr = activity.getString(GDKId.getString("gdk_welcome", activity));
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		final View toast = layoutInflater.inflate(GDKId.getLayout("gdk_toast", activity), null);
		TextView text = toast.findViewById(GDKId.getId("gdk_toast_text", activity));
		text.setText(welcomeStr + " " + userName + " !");
        // The flag is set before queueing, so it stays true even when queueToast drops this banner
        // because another is on screen.
        launchToastHasBeenDisplayed = true;
        queueToast(activity, toast, false);
    }

    public static void displayMissionComplete(Activity activity) {
        String missionCompleteStr = activity.getString(GDKId.getString("gdk_mission_complete", activity));
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View toast = layoutInflater.inflate(GDKId.getLayout("gdk_toast", activity), null);
		TextView text = toast.findViewById(GDKId.getId("gdk_toast_text", activity));
		text.setText(missionCompleteStr);
        // true makes queueToast keep retrying until the current banner is gone, rather than
        // dropping this one.
        queueToast(activity, toast, true);

    }

    public static void displayInAppPurchase(Activity activity) {
        String inAppPurchaseStr = activity.getString(GDKId.getString("gdk_in_app_purchase", activity));
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View toast = layoutInflater.inflate(GDKId.getLayout("gdk_toast", activity), null);
		TextView text = toast.findViewById(GDKId.getId("gdk_toast_text", activity));
		text.setText(inAppPurchaseStr);
        queueToast(activity, toast, true);
    }

    ///////////////////////////////////////////////////////////////////
    // FOR LAUNCH and MISSION COMPLETE QUEUE THE TOAST IF IT OVERLAPS
    ///////////////////////////////////////////////////////////////////

    private static void queueToast(final Activity activity, final View toast, final boolean shouldDisplayEvenAfter) {
        // A banner counts as showing while a view with the gdk_toast id exists in the activity. It
        // disappears only when the slide-out ends and the view is removed.
        if (!isCurrentlyShowingDialog(activity)) {
            showToast(activity, toast);
        } else {
            // The Handler is created inside runOnUiThread so it binds to the main looper, even if
            // queueToast was called from a thread without one.
            if (shouldDisplayEvenAfter) {
                // If we are currently displaying a toast and this toast should be displayed even after the current one
                // re-call my self in 200 ms
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Re-checks every 200 ms. Example: during a 2500 ms display plus
                                // the animations, a mission-complete banner retries about a dozen
                                // times before it shows.
                                queueToast(activity, toast, shouldDisplayEvenAfter);
                            }

                        }, 200);
                    }
                });
            } else {
                // ELSE if current toast shown and I don't need to be re-called..just return, you're over
            }
        }
    }
    // For launch, we want to be sure the toast is not displayed over and over again
    public static boolean hasLaunchToastAlreadyBeenDisplayed() {
        return launchToastHasBeenDisplayed;
    }

    public static void resetLaunchToastHasBeenDisplayed() {
        // Lets the welcome banner be shown again by displayLogin callers that check
        // hasLaunchToastAlreadyBeenDisplayed.
        launchToastHasBeenDisplayed = false;
    }

    /////////////////////
    // UTIL Methods
    /////////////////////

    private static boolean isCurrentlyShowingDialog(Activity activity) {
        View v = activity.findViewById(GDKId.getId("gdk_toast", activity));
        return v != null;
    }

    private static void showToast(final Activity activity, final View toast) {
		TextView text = toast.findViewById(GDKId.getId("gdk_toast_text", activity));
		String giftizText = text.getText().toString();
		GDKLog.log(activity, "Giftiz Banner displayed : " + giftizText);
		// With a delegate set, the inflated view is never added, so isCurrentlyShowingDialog never
		// sees it and queueing does not wait.
		if (delegate != null) {
			delegate.shouldDisplayGiftizBanner(giftizText);
		} else {
			showGiftizToast( activity, toast);
		}
	}

	private static void showGiftizToast(final Activity activity, final View toast) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                               ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				// Top-centred, wrap-content layout params place the banner over the existing
				// content rather than replacing it.
				activity.addContentView(toast, params);
				// load anim gdk_slide_in_down from resources
				Animation slideIn = AnimationUtils.loadAnimation(activity, GDKId.getAnim("gdk_slide_in_down", activity));
				// fillAfter keeps the banner at its slid-in position once the animation ends,
				// instead of snapping back.
				slideIn.setFillAfter(true);
				slideIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The countdown starts only after the slide-in ends, so the banner stays
						// fully visible for the full display time.
						toast.postDelayed( new Runnable() {
							@Override
							public void run() {
								// create slide out from buttom top anim
								Animation slideOut = AnimationUtils.loadAnimation(activity, GDKId.getAnim("gdk_slide_out_up", activity));
								// Keeps the banner hidden at its end position until the view is
								// removed.
								slideOut.setFillAfter(true);
								slideOut.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// The removal runs in a later message, after this
										// animation callback has returned.
										new Handler().post(new Runnable() {
											@Override
											public void run() {
												// remove the toast view from its parent
												try {
													((ViewGroup) toast.getParent()).removeView(toast);
												} catch (Throwable t) {
													// the activity might have died meanwhile
												}
											}
										});
									}
								});
								// Starting the slide-out is the only path that leads to removal,
								// so a banner stays on screen until this timer fires.
								toast.startAnimation(slideOut);
							}
						}, TOAST_DISPLAY_TIME);
					}
				});
				// apply the anim to the layout
				toast.startAnimation(slideIn);
			}
		});
	}

	//////////////////////
	// ACCESSORS
	/////////////////////

	public static void setDelegate(GiftizSDK.Inner.ShouldDisplayGiftizBannerDelegate delegate) {
		// Static and shared by every activity; passing null restores the built-in view banners.
		GDKToastHelper.delegate = delegate;
	}
}
