/*
 * Drives the preference screens as taps would, then checks three things: the text files under
 * files/config, the static GSettings after a reload, and the bound input method. Pausing the
 * activity is what saves, so each test changes preferences before c.pause() and reads the config
 * files afterwards. freeCaps skips the screens and calls LCheck.check on preset GSettings statics.
 * It checks the free version's limits on toolbar bits and clipboard cells and counts the toasts
 * shown.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The two settings screens as a user leaves them, then the free version's caps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Calls Preference's non-public onClick by reflection, which toggles a check box or opens a
	 * list dialog, then runs pending main-looper work so the change lands.
	 */
	static void tap(Preference p) {
		ReflectionHelpers.callInstanceMethod(p, "onClick");
		Host.idle();
	}

	/** Opens the list's dialog and taps the entry with the value. */
	static void pick(Activity a, String key, String value) {
		// The activity must be a PreferenceActivity, or the cast fails.
		ListPreference p = (ListPreference) ((android.preference.PreferenceActivity) a).findPreference(key);
		tap(p);
		// If the value is not among the list's values, the index is -1 and the item click below
		// cannot pick a row.
		int i = p.findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		Host.idle();
		// The summary matching the chosen entry's label shows the list accepted the pick before
		// any cap runs at pause.
		assertEquals(p.getEntries()[i], p.getSummary());
	}

	/**
	 * Reads one config file as text in the default charset; the tests compare only short numeric
	 * strings.
	 */
	static String conf(Context c, String key) throws Exception {
		return new String(Files.readAllBytes(new File(c.getFilesDir(), "config/" + key).toPath()));
	}

	/**
	 * Count of playSoundEffect calls made by the stub AudioManager; only one test uses it, so
	 * exactly one sound is expected.
	 */
	static int sounds;

	@Test
	public void imeSettingsReachTheInputMethod() throws Exception {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		// Kept so the test can show that h.start() builds a new keyboard view from the saved
		// settings.
		MyKeyboardView oldView = h.gcin.mInputView;
		ActivityController<GcinIMESettingsActivity> c = Robolectric.buildActivity(GcinIMESettingsActivity.class).setup();
		GcinIMESettingsActivity a = c.get();
		tap(a.findPreference(a.getString(R.string.sound_on)));
		tap(a.findPreference(a.getString(R.string.vibrate_on)));
		tap(a.findPreference("ini_tsin_pho_mode"));
		pick(a, "key_height", "12");
		pick(a, "key_bg", "3");
		pick(a, "en_kbd", "2");
		pick(a, "gtab-space-auto-first", "2");
		tap(a.findPreference("tb_123Kbd"));
		// Pausing writes every changed preference to its config file and shows any toolbar-limit
		// toast.
		c.pause();
		// 327 (4 counted buttons and Tools) plus 123: the last one past four goes, with the message.
		assertEquals(String.format(a.getString(R.string.ToolBarLim), 4), ShadowToast.getTextOfLatestToast());
		assertEquals("1 0 12 3 2 2 79", conf(a, "Sound") + " " + conf(a, "Vibrate") + " " + conf(a, "key-height") + " "
				+ conf(a, "key_bg") + " " + conf(a, "en-kbd") + " " + conf(a, "gtab-space-auto-first") + " " + conf(a, "edit_tool_bar"));
		// Zeroing the statics before building GSettings again proves the values come back from the
		// files.
		GSettings.key_height = GSettings.key_bg = GSettings.edit_tool_bar = 0;
		GSettings.mKeySound = false;
		new GSettings(a);
		assertTrue(GSettings.mKeySound && !GSettings.mVibrate && !GSettings.ini_tsin_pho_mode);
		assertEquals(12, GSettings.key_height);
		assertEquals(3, GSettings.key_bg);
		assertEquals(79, GSettings.edit_tool_bar);

		// The next field: English (Dvorak) keyboard with tall keys in the blue theme.
		h.start();
		MKeyboard kbd = h.gcin.mInputView.getKeyboard();
		assertNotSame(oldView, h.gcin.mInputView);
		assertEquals(3, h.gcin.key_bg);
		// Code 39 is the apostrophe, expected as the first key of the chosen English layout.
		assertEquals(39, kbd.getKeys().get(0).codes[0]);
		assertEquals((int) a.getResources().getDimension(R.dimen.key_height12), kbd.getKeys().get(0).height);
		// Sound on and vibration off change the key tap.
		ReflectionHelpers.setField(h.gcin, "mAudioManager", new AudioManager(a) {
			@Override public void playSoundEffect(int e, float v) { sounds++; }
		});
		h.gcin.onKey('a', null);
		assertEquals(1, sounds);
		assertFalse(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void toolbarBoxesAndPauseSideEffects() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		GSettings s = new GSettings(ctx);
		// The screen builds its toolbar check boxes from these bits; tb_ctrlO is expected to come
		// out checked.
		GSettings.edit_tool_bar = 0x1 | 0x1000000;
		GSettings.v_correction = 3;
		// writeBack stores these values so the screen, which reloads from disk, sees them.
		s.writeBack();
		// The clipboard service is started so that turning the manager off at pause has a running
		// service to stop.
		Robolectric.buildService(Clipman.class).create().startCommand(0, 1);
		File keep = Clipman.get_keep_file_at(ctx, 0);
		keep.getParentFile().mkdirs();
		// A keep file is created so its deletion by the clean-files option can be observed.
		Clipman.save_string_file(ctx, "x", keep);
		ActivityController<GcinIMESettingsActivity> c = Robolectric.buildActivity(GcinIMESettingsActivity.class).setup();
		GcinIMESettingsActivity a = c.get();
		assertTrue(((CheckBoxPreference) a.findPreference("tb_ctrlO")).isChecked());
		// The screen reloads the settings from disk.
		assertEquals(3, GSettings.v_correction);
		// Clipboard manager off with clean files on: files gone, service stopped; speech on with no voice files.
		tap(a.findPreference("clipboard_man"));
		tap(a.findPreference("clipmanCleanFiles"));
		tap(a.findPreference("phonetic_speak"));
		c.pause();
		assertFalse(keep.exists());
		assertEquals(Clipman.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith(".UnzipActivity"));
		assertEquals("0", conf(a, "clipboard-man"));
	}

	@Test
	public void clipmanSettingsCapped() throws Exception {
		ActivityController<ClipmanSettingsActivity> c = Robolectric.buildActivity(ClipmanSettingsActivity.class).setup();
		ClipmanSettingsActivity a = c.get();
		pick(a, "clipboard_man_history_n", "20");
		pick(a, "clipboard_man_keep_n", "3");
		// The pick left 20 shown; the cap to 10 and its toast happen only when the pause saves.
		c.pause();
		assertEquals(String.format(a.getString(R.string.HistCell20), 10), ShadowToast.getTextOfLatestToast());
		assertEquals("10 3", conf(a, "cm-hist") + " " + conf(a, "cm-keep"));
		GSettings.clipboard_man_history_n = 0;
		new GSettings(a);
		assertEquals(10, GSettings.clipboard_man_history_n);
	}

	@Test
	public void freeCaps() {
		Context ctx = RuntimeEnvironment.getApplication();
		// LCheck.check needs a GSettings instance, although the values it checks are statics.
		GSettings s = new GSettings(ctx);
		// Close goes first; Tools is not counted.
		GSettings.edit_tool_bar = 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x40 | 0x100;
		// Landscape: no Close, so the fifth counted one goes.
		GSettings.edit_tool_bar_land = 0x1 | 0x2 | 0x4 | 0x40 | 0x200 | 0x400;
		// Toolbar 2 keeps its two lowest buttons, the switch bit counted too.
		GSettings.edit_tool_bar2 = 0x1 | 0x400000 | 0x80000000;
		GSettings.clipboard_man_keep_n = 15;
		GSettings.clipboard_man_history_n = 10;
		ShadowToast.reset();
		LCheck.check(s, ctx);
		assertEquals(0x1 | 0x2 | 0x4 | 0x8 | 0x40, GSettings.edit_tool_bar);
		assertEquals(0x1 | 0x2 | 0x4 | 0x40 | 0x200, GSettings.edit_tool_bar_land);
		assertEquals(0x1 | 0x400000, GSettings.edit_tool_bar2);
		// The keep count of 15 is cut to 10; the history count of 10 is already within the limit.
		assertEquals(10, GSettings.clipboard_man_keep_n);
		assertEquals(10, GSettings.clipboard_man_history_n);
		// ShadowToast.reset above keeps earlier toasts out of this count of five, the last being
		// the keep-cell limit.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals(String.format(ctx.getString(R.string.KeepCellLim), 10), ShadowToast.getTextOfLatestToast());
	}
}
