/*
 * Loads a first-use timestamp and a shown flag from the private SettingsRate preferences file,
 * defaulting to 0 and false.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.SharedPreferences;

public class SettingsRate {
    String PREFS_NAME = "SettingsRate";
    SharedPreferences pref;

    String _first_time      = "first_time";
    String _showed          = "showed";

    long first_time;
    boolean showed;

    SettingsRate(Activity act)
    {
        pref = act.getSharedPreferences(PREFS_NAME, 0);

        first_time = pref.getLong(_first_time, 0);
        showed = pref.getBoolean(_showed, false);
    }

    void save()
    {
        // Clears the file first, so only these two keys remain after the commit.
        SharedPreferences.Editor editor = pref.edit().clear();

        editor.putLong(_first_time, first_time);
        editor.putBoolean(_showed, showed);
        editor.commit();
    }

}
