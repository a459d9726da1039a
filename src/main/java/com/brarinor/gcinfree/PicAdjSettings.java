/*
 * Holds six integers read from the private GcinPhoto preferences file when constructed, each 0 if
 * absent, and writes all six back when save is called; callers change the fields between these two
 * steps.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.SharedPreferences;

public class PicAdjSettings {
    final String PREFS_NAME = "GcinPhoto";
    final String PL = "PL";
    final String PT = "PT";
    final String PW = "PW";
    final String WPL = "WPL";
    final String WPT = "WPT";
    final String WPW = "wPW";
    int pl, pt, pw;
    int wpl, wpt, wpw;

    Context context;

    PicAdjSettings(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        pl = settings.getInt(PL, 0);
        pt = settings.getInt(PT, 0);
        pw = settings.getInt(PW, 0);
        wpl = settings.getInt(WPL, 0);
        wpt = settings.getInt(WPT, 0);
        wpw = settings.getInt(WPW, 0);
    }

    void save(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing first means the file keeps only these six keys after the write, and commit
        // writes before returning, so save blocks the calling thread until the values are stored.
        editor.clear();
        editor.putInt(PL, pl);
        editor.putInt(PT, pt);
        editor.putInt(PW, pw);
        editor.putInt(WPL, wpl);
        editor.putInt(WPT, wpt);
        editor.putInt(WPW, wpw);
        editor.commit();
    }
}
