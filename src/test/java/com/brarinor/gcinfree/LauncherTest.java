/*
 * Drives the GcinTools launcher under Robolectric. open builds it and lets posted work run, enable
 * fakes the enabled input-method list and the secure default input method, and resume replays
 * pause and resume so onResume reads those settings again. next takes the next started intent from
 * the shadow's queue. The tests check which screen onResume shows for each permission and
 * input-method state, the intent each button and menu item starts, the reset dialogs restoring raw
 * resources, and that colour, font and toolbar-symbol results persist to where GSettings and
 * GcinDef reload them.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The launcher GcinTools: the onResume screens, its buttons, its menu and the results it takes back. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * The controller is kept so resume can cycle the same activity instance.
	 */
	ActivityController<GcinTools> ctl;
	GcinTools act;

	void open() {
		ctl = Robolectric.buildActivity(GcinTools.class).setup();
		act = ctl.get();
		// Idling a second lets work posted during setup run before any assertion.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	void resume() {
		ctl.pause().resume();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	void launcher() {
		// Overlays allowed, the input method enabled and set as default, then a resume: the state
		// in which onResume shows the full launcher.
		ShadowSettings.setCanDrawOverlays(true);
		open();
		enable(true, true);
		resume();
	}

	Intent next() {
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * enabled chooses between one InputMethodInfo for Gcin and an empty list; isDefault writes
	 * this package's Gcin id or another id.
	 */
	void enable(boolean enabled, boolean isDefault) {
		InputMethodManager imm = act.getSystemService(InputMethodManager.class);
		shadowOf(imm).setEnabledInputMethodInfoList(enabled ? Collections.singletonList(
				new InputMethodInfo(act.getPackageName(), Gcin.class.getName(), "Gcin", null)) : Collections.emptyList());
		Settings.Secure.putString(act.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				isDefault ? act.getPackageName() + "/.Gcin" : "other/.Ime");
	}

	@Test
	public void resumeStates() {
		// Without overlay permission, OK opens the overlay settings for this package, and nine
		// more resumes do not change that.
		ShadowSettings.setCanDrawOverlays(false);
		open();
		act.findViewById(R.id.buttonOK).performClick();
		Intent i = next();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
		assertEquals("package:" + act.getPackageName(), i.getDataString());
		for (int n = 1; n < 10; n++)
			resume();
		act.findViewById(R.id.buttonOK).performClick();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
		// With overlays still refused, an input method that is not enabled makes OK open the
		// input-method settings instead.
		enable(false, false);
		resume();
		act.findViewById(R.id.buttonOK).performClick();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, next().getAction());

		// Enabled but not the default, the launcher shows the settings button without textView;
		// once it is also the default, textView appears and opens the store page.
		ShadowSettings.setCanDrawOverlays(true);
		enable(true, false);
		resume();
		assertNotNull(act.findViewById(R.id.buttonSettings));
		assertNull(act.findViewById(R.id.textView));
		enable(true, true);
		resume();
		act.findViewById(R.id.textView).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.brarinor.gcin", next().getDataString());
	}

	@Test
	public void buttons() {
		launcher();
		// Each row holds a button id, the activity it must start, the int extra to check (or null)
		// and that extra's expected value.
		Object[][] tab = {
			{R.id.buttonSettings, GcinIMESettingsActivity.class, null, 0},
			{R.id.buttonTheme, KbdThemeActivity.class, null, 0},
			{R.id.ButtonInmdList, InmdListEdit.class, null, 0},
			{R.id.buttonEditUserSymbol, UserSymbolEdit.class, null, 0},
			{R.id.ButtonSim2Trad, Sim2TradActivity.class, "sim2trad", 1},
			{R.id.ButtonTrad2Sim, Sim2TradActivity.class, "sim2trad", 2},
			{R.id.ButtonJuyinLearn, Sim2TradActivity.class, "sim2trad", 4},
			{R.id.buttonEdit, PhraseEdit.class, "ts_edit_type", 0},
			{R.id.buttonEditEn, PhraseEdit.class, "ts_edit_type", 2}};
		for (Object[] t : tab) {
			act.findViewById((Integer) t[0]).performClick();
			Intent i = next();
			assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
			if (t[2] != null)
				assertEquals(t[3], i.getIntExtra((String) t[2], -1));
		}
		act.findViewById(R.id.buttonManual).performClick();
		assertEquals("https://docs.example/gcin-android-manual.pdf", next().getDataString());
		act.findViewById(R.id.buttonChanges).performClick();
		String store = "https://play.google.com/store/apps/details?id=com.brarinor.gcinfree";
		assertEquals(store, next().getDataString());
		// Share starts an intent that wraps an ACTION_SEND carrying the store link as its text.
		act.findViewById(R.id.buttonShare).performClick();
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(store, send.getStringExtra(Intent.EXTRA_TEXT));
		act.findViewById(R.id.buttonBgPic).performClick();
		Intent pick = next();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	/**
	 * The handler is called directly with a fake item, and the latest dialog is returned; that can
	 * be one shown earlier, which is why the reset tests clear it after each row.
	 */
	AlertDialog menu(int id) {
		act.onOptionsItemSelected(new RoboMenuItem(id));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void menuResetsData() throws Exception {
		open();
		// Each row holds a menu id, the file it resets and the raw resource the file must equal
		// afterwards.
		Object[][] tab = {{R.id.initEn, "en-american", R.raw.en_american}, {R.id.initTsin, "tsin32", R.raw.tsin32},
				{R.id.initGtabList, "gtab.list", R.raw.gtab_list}, {R.id.initPhoTab, "pho.tab2", R.raw.pho}};
		for (Object[] t : tab) {
			File f = act.getFileStreamPath((String) t[1]);
			Files.write(f.toPath(), "changed".getBytes());
			AlertDialog d = menu((Integer) t[0]);
			// The pho.tab2 reset shows no dialog. The others must leave the file untouched on
			// Cancel and restore it only after a second open answered with OK.
			if (t[0].equals(R.id.initPhoTab))
				assertFalse(d != null && d.isShowing());
			else {
				d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				assertEquals("changed", new String(Files.readAllBytes(f.toPath())));
				menu((Integer) t[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// The restore is posted, so the looper must run before the bytes are compared.
			ShadowLooper.idleMainLooper();
			assertArrayEquals(act.getResources().openRawResource((Integer) t[2]).readAllBytes(), Files.readAllBytes(f.toPath()));
			// Clears the dialog so the next row cannot pick up this one.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void menuStartsScreens() {
		open();
		// Each row holds a menu id, the activity it starts and its expected ts_edit_type, or -1
		// where the extra is absent.
		Object[][] tab = {{R.id.menuPhraseLearn, PhraseLearn.class, -1}, {R.id.menuContrib, PhraseEdit.class, 1},
				{R.id.menuContribEN, PhraseEdit.class, 3}, {R.id.gtabAppendEdit, GtabAppendEdit.class, -1},
				{R.id.menuImportAll, ImportAllActivity.class, -1}};
		for (Object[] t : tab) {
			menu((Integer) t[0]);
			Intent i = next();
			assertEquals(((Class<?>) t[1]).getName(), i.getComponent().getClassName());
			assertEquals(t[2], i.getIntExtra("ts_edit_type", -1));
		}
		menu(R.id.menuExportAll);
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	@Test
	public void colours() {
		open();
		// Text colour must ask the RGB screen for alpha and background colour must not. A
		// cancelled result comes first and must not disturb the OK result that follows.
		int[][] tab = {{R.id.keyTextColor, 0x80123456}, {R.id.keybgColor, 0xff654321}};
		for (int[] t : tab) {
			menu(t[0]);
			Intent i = next();
			assertEquals(RGBColorActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(t[0] == R.id.keyTextColor, i.getBooleanExtra(RGBColorActivity.ALPHA, false));
			shadowOf(act).receiveResult(i, Activity.RESULT_CANCELED, null);
			shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra(RGBColorActivity.COLOR, t[1]));
		}
		// Zeroing the statics and building a new GSettings shows the colours were stored, not only
		// set in memory.
		GSettings.userTextColor = GSettings.userbgColor = 0;
		GSettings.useUserTextColor = GSettings.useUserbgColor = false;
		new GSettings(act);
		assertEquals(0x80123456, GSettings.userTextColor);
		assertEquals(0xff654321, GSettings.userbgColor);
		assertTrue(GSettings.useUserTextColor && GSettings.useUserbgColor);
	}

	@Test
	public void font() throws Exception {
		open();
		File dir = new File(act.getFilesDir(), "my_files");
		dir.mkdirs();
		File ttf = new File(dir, "my.ttf");
		Files.write(ttf.toPath(), "font".getBytes());
		// FileProvider keeps the files folder of an earlier test of this JVM.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Uri u = FileProvider.getUriForFile(act, "com.brarinor.fileprovidergcinfree", ttf);
		// The resolver serves "font" for this uri, so the copy reads known bytes.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(u, () -> new java.io.ByteArrayInputStream("font".getBytes()));
		// Picking twice checks that copying over an existing my.ttf still leaves the same content.
		for (int n = 0; n < 2; n++) {
			menu(R.id.chFontPath);
			Intent i = next();
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
			shadowOf(act).receiveResult(i, Activity.RESULT_OK, new Intent().setData(u));
		}
		File out = act.getFileStreamPath("my.ttf");
		assertEquals("font", new String(Files.readAllBytes(out.toPath())));
		// Clearing the static and building a new GcinDef reloads the path from storage. Choosing
		// the default font then deletes the copy, and a reload gives null.
		GcinDef.chFontPath = null;
		new GcinDef(act);
		assertEquals(out.getAbsolutePath(), GcinDef.chFontPath);
		menu(R.id.chFontPathDef);
		assertFalse(out.exists());
		new GcinDef(act);
		assertNull(GcinDef.chFontPath);
	}

	@Test
	public void toolbarSymbols() throws Exception {
		open();
		// The second value has two empty fields; splitting with limit -1 keeps them, so all three
		// edit texts get a value.
		for (String v : new String[] {"a\tb\tc", "x\t\t"}) {
			AlertDialog d = menu(R.id.TBsymbol);
			String[] p = v.split("\t", -1);
			int[] ids = {R.id.editText1, R.id.editText2, R.id.editText3};
			for (int k = 0; k < 3; k++)
				((EditText) d.findViewById(ids[k])).setText(p[k]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(v, GSettings.tbsymbol);
			// The file holds the fields joined by tabs, possibly with newlines, which are removed
			// before comparing.
			assertEquals(v, new String(Files.readAllBytes(new File(act.getFilesDir(), "config/tbsymbol").toPath())).replace("\n", ""));
		}
		// Reopening the dialog fills the first field from the last saved value.
		assertEquals("x", ((EditText) menu(R.id.TBsymbol).findViewById(R.id.editText1)).getText().toString());
	}
}
