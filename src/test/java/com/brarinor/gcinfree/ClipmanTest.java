/*
 * Drives the clipboard recorder end to end under Robolectric: each test writes the settings first,
 * then starts the service or the screen, copies texts through the system clipboard and reads the
 * results back from the history and keep files. The helpers below hide the file reading, the
 * dialog confirmation and the menu clicks, and each one idles the main looper so that queued work
 * has finished before an assertion runs. The boot test checks that only the saved switch decides
 * whether the service is started.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The clipboard manager: the recording service, its screen and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ClipmanTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

	/** Copies each text, a few ms apart: history files are named by the wall-clock ms. */
	void clips(String... ss) throws InterruptedException {
		for (String s : ss) {
			Thread.sleep(3);
			cm.setPrimaryClip(ClipData.newPlainText("t", s));
			// Idling after every copy lets the clip-change work finish before the next text is
			// copied.
			Host.idle();
		}
	}

	/**
	 * Joins the history files in list order with one space between them, so the asserts below read
	 * newest first. No files gives "".
	 */
	String hist() {
		String r = "";
		for (File f : Clipman.get_history_flist(ctx))
			r += ClipmanActivity.file_to_string(ctx, f) + " ";
		return r.trim();
	}

	String keep(int i) {
		return ClipmanActivity.file_to_string(ctx, Clipman.get_keep_file_at(ctx, i));
	}

	/**
	 * The history count is a static field, so it has to be set before writeBack saves it. The
	 * write slot is saved on its own, under the key "write_slot".
	 */
	void setConf(int histN, int slot) {
		GSettings s = new GSettings(ctx);
		GSettings.clipboard_man_history_n = histN;
		s.writeBack();
		s.SaveConfInt("write_slot", slot);
	}

	void startSvc() {
		// Clears the static field that an earlier test may have left set, before a new service is
		// built and started with flags 0 and start id 1.
		Clipman.clipman = null;
		Robolectric.buildService(Clipman.class).create().startCommand(0, 1);
	}

	void menu(ClipmanActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		Host.idle();
	}

	/**
	 * Confirms the latest dialog through its positive button, then idles so the confirmed action
	 * has run before the caller asserts.
	 */
	void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void serviceRecordsClips() throws Exception {
		// With 2 as the history setting the asserts show three entries kept. Slot 1 receives each
		// new clip.
		setConf(2, 1);
		startSvc();
		Clipman.get_keep_file(ctx).mkdirs();
		// Keep cell 0 is seeded with "four", so that copying "four" later finds the text already
		// kept.
		Clipman.save_string_file(ctx, "four", Clipman.get_keep_file_at(ctx, 0));
		clips("one", "two", "three");
		assertEquals("three two one", hist());
		assertEquals("three", keep(1));
		// Past the limit the oldest goes; a text already kept is not written again.
		clips("four");
		assertEquals("four three two", hist());
		assertEquals("three", keep(1));
		// A repeated text moves to the front.
		clips("two");
		assertEquals("two four three", hist());
		assertEquals("two", keep(1));
		// A text of more than 1024 bytes reads back whole, characters across the 1024-byte reads too.
		String cjk = "長".repeat(400);
		clips(cjk);
		assertEquals(cjk, keep(1));
	}

	@Test
	public void pickTypesIntoField() throws Exception {
		setConf(10, 0);
		startSvc();
		clips("one", "two", "three");
		// Binds the input method to a plain text field, so that a pick can be seen typed in
		// h.text().
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		ClipmanActivity a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		ViewGroup hl = a.findViewById(R.id.llHistory);
		// The current clip (entry 0) is not listed.
		assertEquals("two", ((Button) hl.getChildAt(0)).getText().toString());
		assertEquals("three", a.keepBut[0].getText().toString());
		((Button) hl.getChildAt(1)).performClick();
		assertTrue(a.isFinishing());
		assertEquals("one", cm.getPrimaryClip().getItemAt(0).getText().toString());
		h.start();
		// The pick reaches the field only after the main looper has run for a while, here 600 ms.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("one", h.text());

		// Physical keys: a digit picks the history entry with that label, a letter a keep slot.
		a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		// History is now one, three, two. Entry 0 is not offered, so digit 2 picks the third
		// entry, "two".
		a.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		assertTrue(a.isFinishing());
		// The pick itself went to the front: one three two.
		assertEquals("two", cm.getPrimaryClip().getItemAt(0).getText().toString());
		String k0 = keep(0);
		a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		// Digit 0 would name the current clip, so it is not handled. Letter B is not handled here,
		// while A copies keep cell 0.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B)));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(k0, cm.getPrimaryClip().getItemAt(0).getText().toString());
		// The radio of a row chooses the write slot.
		a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		((View) a.keepBut[2].getParent()).findViewById(R.id.radioButton).performClick();
		assertEquals(2, new GSettings(ctx).GetConfInt("write_slot", 0));
		assertTrue(a.isFinishing());
		// Once slot 2 is chosen, the next copy is written into keep cell 2.
		clips("four");
		assertEquals("four", keep(2));
	}

	@Test
	public void previewAndEditor() {
		setConf(10, 0);
		Clipman.get_keep_file(ctx).mkdirs();
		Clipman.save_string_file(ctx, "cell", Clipman.get_keep_file_at(ctx, 0));
		ClipmanActivity a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		View editRow = a.findViewById(R.id.editRow);
		// No history yet: a digit picks nothing.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1)));
		// A long click shows the edit row, and it hides by itself within 3 seconds.
		a.keepBut[0].performLongClick();
		assertEquals(View.VISIBLE, editRow.getVisibility());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.GONE, editRow.getVisibility());
		a.keepBut[0].performLongClick();
		a.findViewById(R.id.imageButtonEdit).performClick();
		EditText et = a.findViewById(R.id.editText);
		assertEquals("cell", et.getText().toString());
		menu(a, R.id.ModTime);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		menu(a, R.id.Share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		// Leaving with a change asks first.
		et.setText("changed");
		// Cancel with unsaved text opens a dialog with the ContentModified message.
		a.findViewById(R.id.buttonCancel).performClick();
		assertEquals(a.getString(R.string.ContentModified), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Saving more than 50 characters keeps 50.
		String s60 = "0123456789".repeat(6);
		et.setText(s60);
		// A 60-character text is cut to 50 on save, with a toast that names the limit.
		a.findViewById(R.id.buttonOK).performClick();
		assertEquals(String.format(a.getString(R.string.ClipManCellLim), 50), ShadowToast.getTextOfLatestToast());
		assertEquals(s60.substring(0, 50), keep(0));
		assertNotNull(a.findViewById(R.id.llKeep));
		// Delete in the editor removes that cell.
		a.keepBut[0].performLongClick();
		a.findViewById(R.id.imageButtonEdit).performClick();
		// Delete needs the confirmation in yes(); after it, cell 0 reads "".
		menu(a, R.id.Delete);
		yes();
		assertEquals("", keep(0));
	}

	@Test
	public void deleteInsertFindSettings() {
		setConf(10, 1);
		Clipman.get_keep_file(ctx).mkdirs();
		for (int i = 0; i < 4; i++)
			Clipman.save_string_file(ctx, "Cell " + i, Clipman.get_keep_file_at(ctx, i));
		ClipmanActivity a = Robolectric.buildActivity(ClipmanActivity.class).setup().get();
		// Insert with slot 1 selected puts an empty cell at 1 and moves cells 1 to 3 down to 2 to
		// 4.
		menu(a, R.id.Insert);
		assertEquals("Cell 0||Cell 1|Cell 2|Cell 3", keep(0) + "|" + keep(1) + "|" + keep(2) + "|" + keep(3) + "|" + keep(4));
		assertEquals("", a.keepBut[1].getText().toString());
		// Delete at slot 1 moves them back up, so cell 4 is left empty.
		menu(a, R.id.Delete);
		yes();
		assertEquals("Cell 0|Cell 1|Cell 2|Cell 3|", keep(0) + "|" + keep(1) + "|" + keep(2) + "|" + keep(3) + "|" + keep(4));

		int def = a.keepBut[0].getCurrentTextColor();
		// Find turns matching buttons yellow: "cell 2" matches "Cell 2" regardless of case. A
		// search with no match puts the default colour back.
		find(a, "cell 2");
		assertEquals(Color.YELLOW, a.keepBut[2].getCurrentTextColor());
		assertEquals(def, a.keepBut[1].getCurrentTextColor());
		find(a, "nothing");
		assertEquals(def, a.keepBut[2].getCurrentTextColor());

		menu(a, R.id.Settings);
		assertEquals(ClipmanSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	void find(ClipmanActivity a, String s) {
		menu(a, R.id.Find);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText(s);
		yes();
	}

	@Test
	public void bootStartsServiceWhenOn() {
		Clipman.clipman = null;
		// Runs once with the switch on and once with it off, so both outcomes are checked.
		for (boolean on : new boolean[] {true, false}) {
			GSettings s = new GSettings(ctx);
			GSettings.clipboard_man = on;
			s.writeBack();
			// The static field is flipped after the save, so only the saved value can make the
			// receiver start the service.
			GSettings.clipboard_man = !on;
			new BootSvc().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(on, i != null && i.getComponent().getClassName().equals(Clipman.class.getName()));
		}
	}
}
