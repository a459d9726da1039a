/*
 * Drives the table-append editor from the tools screen's menu. When the default input method is
 * not a .gtab table, the editor toasts, finishes and writes nothing. When a registered table is
 * the default, it shows a header and saves the edited text to that table's .append file, and a
 * service bound afterwards already knows the appended key.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** GtabAppendEdit: edits <default table>.append, only when the default input method is a table. */
@RunWith(RobolectricTestRunner.class)
public class GtabAppendTest {
	/**
	 * Writes the default input method before the menu click so the editor sees it, then builds the
	 * editor from the very intent the tools screen started; each call makes a fresh tools
	 * activity.
	 */
	static GtabAppendEdit open(String defaultIm) throws Exception {
		GcinTools t = Robolectric.buildActivity(GcinTools.class).create().get();
		Files.write(new File(t.getFilesDir(), "config/default-input-method").toPath(), defaultIm.getBytes());
		shadowOf(t).clickMenuItem(R.id.gtabAppendEdit);
		Intent i = shadowOf(t).getNextStartedActivity();
		return Robolectric.buildActivity(GtabAppendEdit.class, i).setup().get();
	}

	@Test
	public void editAppendOfDefaultTable() throws Exception {
		GtabAppendEdit a = open("!TSIN");
		assertEquals("Only for a table input method (.gtab) as the default", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertFalse(a.getFileStreamPath("!TSIN.append").exists());

		// Registers my.gtab by appending a line to gtab.list; its %selkey 123 makes 1 the first
		// selection key, used at the end of the test.
		Files.write(new File(a.getFilesDir(), "my.gtab").toPath(),
				"%gtab 測試\n%selkey 123\nab\t明\n".getBytes(StandardCharsets.UTF_8));
		Files.write(a.getFileStreamPath("gtab.list").toPath(), "測試 7 my.gtab a.png\n".getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		a = open("my.gtab");
		EditText et = a.findViewById(R.id.editText);
		assertTrue(et.getText().toString().startsWith("# Lines \"keys<TAB>text\""));
		et.setText("cd\t好\n");
		a.findViewById(R.id.buttonOK).performClick();
		assertTrue(a.isFinishing());
		assertEquals("cd\t好\n", new String(Files.readAllBytes(a.getFileStreamPath("my.gtab.append").toPath()), StandardCharsets.UTF_8));

		// Traced: c and d form the appended key "cd", and 1, the first key of selkey 123, commits
		// 好.
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		for (char c : "cd1".toCharArray())
			h.gcin.onKey(c, null);
		Host.idle();
		assertEquals("好", h.text());
	}
}
