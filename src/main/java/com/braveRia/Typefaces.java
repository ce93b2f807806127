/*
 * Loads a typeface from the app's assets on the first request for each path and returns that same
 * cached instance after that; the lock makes the check-then-create step atomic.
 */
package com.braveRia;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class  Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<>();

	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {

				Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
				cache.put(assetPath, t);
			}
			return cache.get(assetPath);
		}
	}
}
