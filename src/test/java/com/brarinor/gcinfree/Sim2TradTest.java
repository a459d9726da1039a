/*
 * Opens Sim2TradActivity in each mode with a clipboard already set, reading the result from its
 * edit box. open copies the app's data files first, then sets the clip unless it is null. A null
 * clip keeps whatever the clipboard already holds, which lets Trad2Sim convert the text that
 * buttonToClipboard copied back. Further checks cover an empty clipboard, cutting to 200
 * characters with a toast, and rereading through Update.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sim2TradActivity converting the clipboard, with only the ts_edit library loaded. */
@RunWith(RobolectricTestRunner.class)
public class Sim2TradTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

	Sim2TradActivity open(int mode, String clip) {
		// The data files must be in place before setup, since the activity converts during setup.
		new CopyFiles(ctx).copy_files();
		if (clip != null)
			cm.setPrimaryClip(ClipData.newPlainText("t", clip));
		return Robolectric.buildActivity(Sim2TradActivity.class,
				new Intent(ctx, Sim2TradActivity.class).putExtra("sim2trad", mode)).setup().get();
	}

	static String shown(Sim2TradActivity a) {
		return ((EditText) a.findViewById(R.id.editText_s2t)).getText().toString();
	}

	@Test
	public void convertClipboardBothWaysAndToReadings() {
		Sim2TradActivity a = open(Sim2TradActivity.Sim2Trad, "这个电脑很好，头发太长");
		assertEquals("這個電腦很好，頭髮太長", shown(a));
		a.findViewById(R.id.buttonToClipboard).performClick();
		assertEquals("這個電腦很好，頭髮太長", cm.getText().toString());
		// The clipboard still holds the traditional text copied by the button, so converting back
		// must give the original simplified text.
		a = open(Sim2TradActivity.Trad2Sim, null);
		assertEquals("这个电脑很好，头发太长", shown(a));
		a = open(Sim2TradActivity.Juyin, "電腦很長");
		assertEquals("電(ㄉㄧㄢˋ)腦(ㄋㄠˇ)很(ㄏㄣˇ)長(ㄔㄤˊ)", shown(a));
	}

	@Test
	public void emptyLongAndUpdatedClipboard() {
		// No clip is set in this test, so the activity shows a dialog titled 沒有內容 and leaves the
		// box empty.
		Sim2TradActivity a = open(Sim2TradActivity.Sim2Trad, null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("沒有內容", Shadows.shadowOf(d).getTitle().toString());
		assertEquals("", shown(a));
		String s = "们";
		// One character plus 200 'a' makes 201, one over the limit, so the shown text is cut to
		// 200 and begins 們a.
		while (s.length() < 201)
			s += "a";
		a = open(Sim2TradActivity.Sim2Trad, s);
		assertEquals(200, shown(a).length());
		assertTrue(shown(a).startsWith("們a"));
		assertEquals(String.format(ctx.getString(R.string.S2Tlimit), 200), ShadowToast.getTextOfLatestToast());
		cm.setPrimaryClip(ClipData.newPlainText("t", "这里"));
		// Update reads the clipboard again and replaces the box with the new conversion.
		a.findViewById(R.id.buttonUpdate).performClick();
		assertEquals("這裡", shown(a));
	}
}
