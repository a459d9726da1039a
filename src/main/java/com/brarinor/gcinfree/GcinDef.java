/*
 * Keeps the chosen Chinese font path in the gcinDef preferences: the constructor loads it into a
 * static field that all instances share, and save writes it back.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class GcinDef {
	String PREFS_NAME = "gcinDef";
	static String chFontPath;

	final String _chFontPath = "chFontPath";

	GcinDef(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		chFontPath = prefs.getString(_chFontPath , null);

		// A stored path whose file no longer exists is dropped, so later code sees null.
		if (chFontPath!= null) {
			File fp = new File(chFontPath);
			if (!fp.exists())
				chFontPath = null;
		}
	}

	void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);


		SharedPreferences.Editor editor = prefs.edit();
		// clear removes every other key, so only the font path remains after a save; commit writes
		// synchronously.
		editor.clear();

		editor.putString(_chFontPath, chFontPath);

		editor.commit();
	}
}
