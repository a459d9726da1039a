/*
 * Drives the gtab.list editor screen under Robolectric. open reaches it the way a user does, by
 * writing a default input method and clicking the launcher's list button. row and rows read the
 * editor's rows out of the llscroll layout, and save clicks Save with Host.trapExit armed, so the
 * process exit arrives as an exception. The first test adds a picked table, edits it, makes it the
 * default, deletes a row, and then checks the written list, the default file and that the new
 * table types and shows on a keyboard. The second deletes the current default table and checks the
 * fallbacks.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** InmdListEdit: the list of files/gtab.list, adding a picked table, delete, default and Save. */
@RunWith(RobolectricTestRunner.class)
public class InmdListTest {
	/**
	 * The editor's file-name colours are compared against these exact pure green and pure red
	 * values.
	 */
	static final int GREEN = Color.rgb(0, 255, 0), RED = Color.rgb(255, 0, 0);

	/** A table in the engine stand-in's format, padded past the 100000 bytes a default needs. */
	static File table(File f, String name) throws Exception {
		// Header lines, then one entry: "ab" gives 明, which the first test types as a, b and
		// selection key 1.
		StringBuilder b = new StringBuilder("%gtab " + name + "\n%selkey 123\nab\t明\n");
		// Each filler line is ten characters and at least ten UTF-8 bytes, so stopping past 110000
		// characters leaves the file above 100000 bytes.
		for (int i = 0; b.length() < 110000; i++)
			b.append(String.format("zq%05d\t一\n", i));
		// Callers pass folders such as my_files or table that may not exist yet.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * The default is written before the click, so the editor reads it when it is built; building
	 * from the launcher's own intent keeps its extras.
	 */
	static InmdListEdit open(String defaultIm) throws Exception {
		GcinTools t = Robolectric.buildActivity(GcinTools.class).create().get();
		Files.write(new File(t.getFilesDir(), "config/default-input-method").toPath(), defaultIm.getBytes());
		t.findViewById(R.id.ButtonInmdList).performClick();
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(InmdListEdit.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(InmdListEdit.class, i).setup().get();
	}

	/**
	 * MRow is an inner class, so it needs the activity as its enclosing instance.
	 */
	static InmdListEdit.MRow row(InmdListEdit a, int i) {
		return a.new MRow(((LinearLayout) a.findViewById(R.id.llscroll)).getChildAt(i));
	}

	static int rows(Activity a) {
		return ((LinearLayout) a.findViewById(R.id.llscroll)).getChildCount();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Save ends the process; with the exit trapped it surfaces as an IllegalStateException
	 * wrapping a SecurityException, and reaching fail means Save returned normally.
	 */
	static void save(Activity a) {
		Host.trapExit();
		try {
			a.findViewById(R.id.buttonSave).performClick();
			fail("Save ends the process");
		} catch (IllegalStateException x) {
			assertTrue(x.getCause().getCause() instanceof SecurityException);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void addDefaultDeleteSave() throws Exception {
		// The shipped list has five rows. The default !TSIN row is checked, and rows 0 and 1 have
		// no delete box. cj is red because no table/cj.gtab exists; the second test creates one
		// and sees it green.
		InmdListEdit a = open("!TSIN");
		assertEquals(5, rows(a));
		InmdListEdit.MRow tsin = row(a, 0), greek = row(a, 1), cj = row(a, 4);
		assertEquals("!TSIN", tsin.textViewFname.getText().toString());
		assertTrue(tsin.radioButton.isChecked());
		assertEquals(View.INVISIBLE, tsin.checkBox.getVisibility());
		assertEquals(View.INVISIBLE, greek.checkBox.getVisibility());
		assertEquals(GREEN, greek.textViewFname.getCurrentTextColor());
		assertEquals(View.INVISIBLE, greek.radioButton.getVisibility());
		assertEquals(View.VISIBLE, cj.checkBox.getVisibility());
		assertEquals(RED, cj.textViewFname.getCurrentTextColor());

		File src = table(new File(a.getFilesDir(), "my_files/my.gtab"), "測試");
		// A file without the .gtab extension is refused with a toast and is not copied into the
		// files folder.
		File bad = new File(a.getFilesDir(), "my_files/x.txt");
		Files.write(bad.toPath(), "%gtab x\n".getBytes());
		a.findViewById(R.id.buttonAdd).performClick();
		a.findViewById(R.id.buttonSelect).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(a, UserSymbolEdit.FP_AUTH, bad)));
		assertEquals(".gtab only", ShadowToast.getTextOfLatestToast());
		assertFalse(a.getFileStreamPath("x.txt").exists());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(a, UserSymbolEdit.FP_AUTH, src)));
		assertEquals("測試", ((TextView) a.findViewById(R.id.textViewAdd)).getText().toString());
		assertEquals(src.length(), a.getFileStreamPath("my.gtab").length());
		// While the add panel is open, Save appends the picked table as a new row with key 9 and
		// the header's name, instead of ending the process.
		a.findViewById(R.id.buttonSave).performClick();
		assertEquals(6, rows(a));
		InmdListEdit.MRow my = row(a, 5);
		assertEquals("測試 9 my.gtab", my.editTextName.getText() + " " + my.editTextKey.getText() + " " + my.textViewFname.getText());
		assertEquals(GREEN, my.textViewFname.getCurrentTextColor());
		assertEquals(View.VISIBLE, my.radioButton.getVisibility());

		// Only the key's first character is kept, as the written "7" shows. Choosing this radio
		// clears !TSIN's, and deleting the checked cj row leaves five rows.
		my.editTextName.setText("我的");
		my.editTextKey.setText("7x");
		my.radioButton.performClick();
		assertFalse(tsin.radioButton.isChecked());
		cj.checkBox.setChecked(true);
		a.findViewById(R.id.buttonDelete).performClick();
		assertEquals(5, rows(a));
		save(a);
		// Every written line ends in " a.png", and the deleted cj row is gone.
		assertEquals("詞音 1 !TSIN a.png\n希臘字母 2 greek.gtab a.png\n注音符號 3 pho-char.gtab a.png\n符號 4 symbols.gtab a.png\n我的 7 my.gtab a.png\n",
				read(a.getFileStreamPath("gtab.list")));
		assertEquals("my.gtab", read(new File(a.getFilesDir(), "config/default-input-method")));

		// With the saved list live, keys a, b, 1 give 明 from the added table, and after key code
		// -53 the shown keyboard has a key with code -96 labelled with the new name.
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		for (char c : "ab1".toCharArray())
			h.gcin.onKey(c, null);
		Host.idle();
		assertEquals("明", h.text());
		h.gcin.onKey(-53, null);
		String labels = "";
		for (MKeyboard.Key k : h.gcin.mInputView.getKeyboard().getKeys())
			labels += k.codes[0] + "=" + k.label + " ";
		assertTrue(labels, labels.contains("-96=我的 "));
	}

	@Test
	public void pickDeleteDefaultAndKeyRules() throws Exception {
		// Creating table/cj.gtab before opening makes row 4 green, and as the default its radio
		// starts checked.
		File cj = table(new File(RuntimeEnvironment.getApplication().getFilesDir(), "table/cj.gtab"), "倉頡");
		InmdListEdit a = open("cj.gtab");
		InmdListEdit.MRow r = row(a, 4);
		assertTrue(r.radioButton.isChecked());
		assertEquals(GREEN, r.textViewFname.getCurrentTextColor());

		r = row(a, 4);
		r.checkBox.setChecked(true);
		// Deleting a row also removes its table file.
		a.findViewById(R.id.buttonDelete).performClick();
		assertFalse(cj.exists());
		// An emptied key is written as 9.
		row(a, 1).editTextKey.setText("");
		save(a);
		assertEquals("詞音 1 !TSIN a.png\n希臘字母 9 greek.gtab a.png\n注音符號 3 pho-char.gtab a.png\n符號 4 symbols.gtab a.png\n",
				read(a.getFileStreamPath("gtab.list")));
		// Deleting the default table's row moves the default back to !TSIN.
		assertEquals("!TSIN", read(new File(a.getFilesDir(), "config/default-input-method")));
	}
}
