/*
 * Edits two numeric settings, how many history entries and how many keep slots the clipboard
 * manager shows, as list preferences. Values are copied from the static GSettings fields into the
 * widgets on create and resume, then parsed back on pause and written to storage, with ad views
 * added above and below the list.
 */
package com.brarinor.gcinfree;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

public class ClipmanSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private ListPreference clipboard_man_history_n;
    private ListPreference clipboard_man_keep_n;
    private View adView;
	GSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_clipboard_man);
        PreferenceScreen prefSet = getPreferenceScreen();
        clipboard_man_history_n = (ListPreference) prefSet.findPreference("clipboard_man_history_n");
        GcinIMESettingsActivity.set_auto_update(clipboard_man_history_n);
        clipboard_man_keep_n = (ListPreference) prefSet.findPreference("clipboard_man_keep_n");
        GcinIMESettingsActivity.set_auto_update(clipboard_man_keep_n);

		settings = new GSettings(this);
        updateWidgets();

        ListView lv = getListView();
        adView = ClipmanActivity.newAdView(this);
        lv.addFooterView(adView);

        View adHeadView = MyAd.get(this);
        lv.addHeaderView(adHeadView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every change is accepted; values are only applied in onPause.
        return true;
    }

    /**
     * List values are stored as strings and parsed to int here.
     */
    int get_list_int(ListPreference lp) {
        String sn = lp.getValue();
        return Integer.parseInt(sn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Static settings are updated on pause so the clipboard screen sees the new counts when it
        // rebuilds its lists.
        GSettings.clipboard_man_history_n = get_list_int(clipboard_man_history_n);
        GSettings.clipboard_man_keep_n = get_list_int(clipboard_man_keep_n);
		LCheck.check(settings, this);
		// Persists the settings after they pass LCheck.check.
		settings.writeBack();
    }

    private void updateWidgets() {
        clipboard_man_history_n.setValue(String.valueOf(GSettings.clipboard_man_history_n));
        clipboard_man_keep_n.setValue(String.valueOf(GSettings.clipboard_man_keep_n));
    }

}
