/*
 * Tests the user symbol editor, opened through the launcher's button. Each grid cell holds
 * tab-joined symbols and is edited in a four-field dialog. Save writes files/user_*.txt, one
 * "keycode<TAB>symbol..." line per key, and then ends the process. Host.trapExit makes that exit
 * show up as an IllegalStateException the tests catch. The tests also check that saved symbols
 * reach the keyboard, and that a file built for another size meanwhile does not leak into a save.
 * They also check the size menu's confirm-on-unsaved switch, .txt-only import, export through the
 * FileProvider, and the sponsor link.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** UserSymbolEdit: the grid over files/user_*.txt, the cell editor, Save/Quit and the menu. */
@RunWith(RobolectricTestRunner.class)
public class UserSymbolTest {
	/**
	 * The editor is built from the intent the launcher really starts, so it gets whatever extras
	 * that button puts in.
	 */
	static UserSymbolEdit open() {
		GcinTools t = Robolectric.buildActivity(GcinTools.class).create().get();
		t.findViewById(R.id.buttonEditUserSymbol).performClick();
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(UserSymbolEdit.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(UserSymbolEdit.class, i).setup().get();
	}

	/**
	 * Each row is a LinearLayout found by its id, and col is the child index of the button in it.
	 */
	static Button cell(Activity a, int row, int col) {
		return (Button) ((LinearLayout) a.findViewById(row)).getChildAt(col);
	}

	/**
	 * Only the first s.length fields are filled and the rest keep their text; more than four
	 * strings throws ArrayIndexOutOfBoundsException.
	 */
	static void edit(Activity a, Button b, String... s) {
		b.performClick();
		int[] ids = {R.id.editTextCell0, R.id.editTextCell1, R.id.editTextCell2, R.id.editTextCell3};
		for (int i = 0; i < s.length; i++)
			((EditText) a.findViewById(ids[i])).setText(s[i]);
		a.findViewById(R.id.buttonOK).performClick();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void editSaveShowsOnKeyboard() throws Exception {
		UserSymbolEdit e = open();
		Button b = cell(e, R.id.row0, 0);
		// In the small size, the first cell shows its two default symbols joined by a tab.
		assertEquals("，\t、", b.getText().toString());
		assertEquals(10, ((LinearLayout) e.findViewById(R.id.row0)).getChildCount());
		assertEquals(3, ((LinearLayout) e.findViewById(R.id.row6)).getChildCount());
		// Entering three symbols goes over the free version's limit of two, so the third is
		// dropped with a toast. The cell text is trimmed because the empty fourth field can leave
		// trailing whitespace.
		edit(e, b, "甲", "乙", "丙", "");
		assertEquals("The free version keeps at most 2 symbols in a cell", ShadowToast.getTextOfLatestToast());
		assertEquals("甲\t乙", b.getText().toString().trim());

		e.findViewById(R.id.buttonQuit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The negative button on the Quit dialog keeps the editor open with its edits.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(e.isFinishing());

		Host.trapExit();
		try {
			e.findViewById(R.id.buttonSave).performClick();
			fail("Save ends the process");
		} catch (IllegalStateException x) {
			// The exit comes through as a SecurityException two causes down, so any other failure
			// in Save is not taken for the exit.
			assertTrue(x.getCause().getCause() instanceof SecurityException);
		}
		assertTrue(e.isFinishing());
		// Cell 0 of row 0 is saved as key -101, its symbols following the key code, each ended by
		// a tab.
		assertTrue(read(e.getFileStreamPath("user_symbol.txt")).contains("-101\t甲\t乙\t"));

		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		// After key code -56 the keyboard holds key -101. That key shows the first symbol as its
		// label and the second in its popup, and pressing it commits the first.
		h.gcin.onKey(-56, null);
		MyKeyboard.MyKey k = (MyKeyboard.MyKey) ((MyKeyboard) h.gcin.mInputView.getKeyboard()).findKeyByCode(-101);
		assertEquals("甲", k.label.toString());
		assertEquals("乙", k.popupArr[1].toString());
		h.gcin.onKey(-101, null);
		assertEquals("甲", h.text());
	}

	@Test
	public void otherSizeLoadedMeanwhile() throws Exception {
		UserSymbolEdit e = open();
		// Building the big size's file while the editor is open must not change what Save writes
		// for the small size: -101 keeps its defaults, and -102 from cell 1 gets "x".
		new UserSymbolFile(e, 2, false); // e.g. the keyboard of the big size, built while the editor is open
		edit(e, cell(e, R.id.row0, 1), "x");
		Host.trapExit();
		try {
			e.findViewById(R.id.buttonSave).performClick();
		} catch (IllegalStateException x) {
		}
		assertTrue(read(e.getFileStreamPath("user_symbol.txt")).contains("\n-101\t，\t、\n-102\tx\t"));
	}

	@Test
	public void menuSizeImportExportSponsor() throws Exception {
		UserSymbolEdit e = open();
		// Medium sets GSettings.big to 1 and rebuilds the grid with 6 cells in row0, filled with
		// that size's own defaults.
		shadowOf(e).clickMenuItem(R.id.Medium);
		assertEquals("Medium user symbols", e.getTitle().toString());
		assertEquals(1, GSettings.big);
		assertEquals(6, ((LinearLayout) e.findViewById(R.id.row0)).getChildCount());
		assertEquals("😀\t😃", cell(e, R.id.row0, 0).getText().toString());

		// Because of this unsaved edit, choosing Big first asks in a dialog; big stays 1 until the
		// positive button.
		edit(e, cell(e, R.id.row0, 1), "x");
		shadowOf(e).clickMenuItem(R.id.Big);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(1, GSettings.big);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(2, GSettings.big);
		assertEquals(3, ((LinearLayout) e.findViewById(R.id.row0)).getChildCount());
		// The size choice is also written to files/config/big, so it outlasts the process.
		assertEquals("2", read(new File(e.getFilesDir(), "config/big")).trim());

		File my = new File(e.getFilesDir(), "my_files");
		my.mkdirs();
		// Both files sit under my_files so that uri() can make content URIs for them; the .dat one
		// tests the extension check.
		File in = new File(my, "in.txt"), bad = new File(my, "in.dat");
		Files.write(in.toPath(), "-101\tP\tQ\n".getBytes(StandardCharsets.UTF_8));
		Files.write(bad.toPath(), "-101\tR\n".getBytes(StandardCharsets.UTF_8));
		File big = e.getFileStreamPath("user_big.txt");
		String before = read(big);
		shadowOf(e).clickMenuItem(R.id.Import);
		Intent pick = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// A non-.txt pick only shows a toast and leaves user_big.txt byte for byte unchanged.
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri(e, bad)));
		assertEquals("in.dat select .txt only", ShadowToast.getTextOfLatestToast());
		assertEquals(before, read(big));
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri(e, in)));
		// Importing replaces the whole file with the picked text and refreshes the grid from it.
		assertEquals("-101\tP\tQ\n", read(big));
		assertEquals("P\tQ", cell(e, R.id.row0, 0).getText().toString().trim());

		shadowOf(e).clickMenuItem(R.id.Export);
		// Export starts a chooser wrapping the ACTION_SEND intent, so the send intent is read from
		// EXTRA_INTENT.
		Intent send = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.brarinor.fileprovidergcinfree", u.getAuthority());
		try (InputStream is = e.getContentResolver().openInputStream(u)) {
			assertEquals("-101\tP\tQ\n", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}

		shadowOf(e).clickMenuItem(R.id.menuSponsorGcin);
		Intent v = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.brarinor.gcin", v.getDataString());

		// Save writes the imported symbols alone (other keys empty), nothing of the other sizes
		Host.trapExit();
		try {
			e.findViewById(R.id.buttonSave).performClick();
		} catch (IllegalStateException x) {
		}
		// Removing the "key<TAB>" lines with no symbols must leave just the imported line, so Save
		// added no symbols from the other sizes.
		assertEquals("-101\tP\tQ\n", read(big).replaceAll("-\\d+\t\n", ""));
	}

	/**
	 * This uses the same authority the editor uses for export, so the result handler can open
	 * these URIs through its content resolver.
	 */
	static Uri uri(Activity a, File f) {
		return FileProvider.getUriForFile(a, UserSymbolEdit.FP_AUTH, f);
	}
}
