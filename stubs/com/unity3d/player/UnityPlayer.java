package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class, which Unity hands to a game's Android plug-ins and which is
 * not served. It holds the game's activity and prints each message that would reach the scene.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
