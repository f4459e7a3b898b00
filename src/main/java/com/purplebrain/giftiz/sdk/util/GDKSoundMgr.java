/*
 * Plays one short sound effect through a static SoundPool. init loads it at most once; plip plays
 * it only if a load was started.
 */
package com.purplebrain.giftiz.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

public class GDKSoundMgr {

	private static SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	private static Integer plip;

	public static void init(Context context) {
		try {
			if (plip == null) {
				// An unknown resource name gives id 0, which fails with NotFoundException and
				// leaves plip null.
				plip = soundPool.load(context, GDKId.getRaw("gdk_plip",  context), 1);
			}
		} catch (Resources.NotFoundException e) {
			// sound resource missing, nothing will be played
		}
	}

	public static void plip() {
		if(plip != null) {
			// Plays at full volume on both channels, priority 1, with no loop and at normal rate.
			soundPool.play(plip, 1, 1, 1, 0, 1f);
		}
	}

}
