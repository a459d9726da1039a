/*
 * Finds the ogg sound directory inside the app's external files directory and reports whether it
 * exists.
 */
package com.brarinor.gcinfree;

import android.content.Context;

import java.io.File;

public class GcinSound {
	Context context;
	String ogg_dir;

	String res;

	final String OGG= "/ogg";

	GcinSound(Context _context) {
		context = _context;

		File dir=null;

		try {
			dir= context.getExternalFilesDir(null);
		} catch (Exception e) {
			Util.msg(context, e);
		}

		// Without external storage ogg_dir stays null, and ogg_ogg then returns "null/ogg" through
		// string concatenation.
		if (dir == null)
			return;

		ogg_dir = dir.getAbsolutePath();

		if (ogg_dir==null)
			Util.msg(context, "ogg_dir==null");
	}

	String ogg_ogg() {
		return ogg_dir + OGG;
	}

	File ogg_ogg_f() {
		return new File(ogg_ogg());
	}

	boolean dir_exist() {
		return ogg_ogg_f().exists();
	}

}
