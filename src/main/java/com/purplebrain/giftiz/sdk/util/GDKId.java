/*
 * Resolves resource IDs by name at run time with Resources.getIdentifier, always searching the
 * host app's own package, so the SDK code reaches its ids, strings, layouts, animations, raw files
 * and drawables without compile-time R references.
 */
package com.purplebrain.giftiz.sdk.util;

import android.content.Context;

public class GDKId {

	/**
	 * Each getter searches only its own resource type and returns 0 when the package has no
	 * resource of that name there.
	 */
	public static int getId(String id, Context context) {
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
	}

	public static int getString(String string, Context context) {
        return context.getResources().getIdentifier(string, "string", context.getPackageName());
	}

	public static int getLayout(String layout, Context context) {
        return context.getResources().getIdentifier(layout, "layout", context.getPackageName());
	}

	public static int getAnim(String anim, Context context) {
        return context.getResources().getIdentifier(anim, "anim", context.getPackageName());
	}

	public static int getRaw(String raw, Context context) {
        return context.getResources().getIdentifier(raw, "raw", context.getPackageName());
	}

	public static int getDrawable(String drawable, Context context) {
        return context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
	}

}
