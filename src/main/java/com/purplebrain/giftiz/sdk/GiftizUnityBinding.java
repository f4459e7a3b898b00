/*
 * Bridges Unity's Android player to the Giftiz SDK, passing lifecycle, mission and purchase calls
 * along with Unity's current activity. Button status goes back to the Unity object named by
 * TAG_LISTENER through UnitySendMessage.
 */
package com.purplebrain.giftiz.sdk;

import com.unity3d.player.UnityPlayer;

public class GiftizUnityBinding implements GiftizSDK.Inner.ButtonNeedsUpdateDelegate {
    private static final boolean SHOULD_LOG = false;
    private static final String TAG_LISTENER = "GiftizListener";
    private static final String TAG_BINDING = "GiftizBinding";

    public void onResume() {
        GiftizSDK.onResumeMainActivity(UnityPlayer.currentActivity);
        // Registering on each resume lets the SDK call buttonNeedsUpdate, which pushes fresh
        // status to Unity.
        GiftizSDK.Inner.setButtonNeedsUpdateDelegate(this);
    }

    public void onPause() {
        GiftizSDK.onPauseMainActivity(UnityPlayer.currentActivity);
    }

    public void buttonNeedsUpdate() {
        getButtonStatus();
    }

    public void missionComplete() {
        GiftizSDK.missionComplete(UnityPlayer.currentActivity);
    }

    public void inAppPurchase(float value) {
        GiftizSDK.inAppPurchase(UnityPlayer.currentActivity, value);
    }

    public void getButtonStatus() {
        // The status constant's name() is sent as the string argument of Unity's buttonNeedsUpdate
        // method.
        UnityPlayer.UnitySendMessage(TAG_LISTENER, "buttonNeedsUpdate", GiftizSDK.Inner.getButtonStatus(UnityPlayer.currentActivity).name());
    }

    public void buttonClicked() {
        GiftizSDK.Inner.buttonClicked(UnityPlayer.currentActivity);
    }
}
