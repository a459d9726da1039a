package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** PhraseEdit (the phrase tables' editor) and PhraseLearn (adding a phrase from text). */
@RunWith(RobolectricTestRunner.class)
public class PhraseTest {
	Context ctx = RuntimeEnvironment.getApplication();
	ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

	ActivityController<PhraseEdit> edit(int type) {
		ActivityController<PhraseEdit> c = Robolectric.buildActivity(PhraseEdit.class,
				new Intent(ctx, PhraseEdit.class).putExtra("ts_edit_type", type)).setup();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return c;
	}

	static String rows(PhraseEdit a) {
		String r = "";
		for (int i = 0; i < a.str_rowsN; i++)
			r += a.arr[i].tv.getText() + "|";
		return r;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static boolean find(PhraseEdit a, String s) {
		ShadowToast.reset();
		click(a, R.id.imageButtonFind);
		((EditText) a.findViewById(R.id.editTextFind)).setText(s);
		click(a, R.id.buttonFindOK);
		click(a, R.id.buttonClose);
		return ShadowToast.getLatestToast() == null;
	}

	static void fling(PhraseEdit a, int dy) {
		long t = SystemClock.uptimeMillis();
		a.disp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		a.disp.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200 + dy / 2, 0));
		a.disp.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(ctx.getFilesDir(), name).toPath()), "UTF-8");
	}

	@Test
	public void editChinesePhrases() throws Exception {
		ActivityController<PhraseEdit> c = edit(PhraseEdit.TS_EDIT);
		PhraseEdit a = c.get();
		assertTrue(a.arrN > 1 && a.arrN < 50);
		assertEquals(a.arrN, a.str_rowsN);
		assertTrue(rows(a).startsWith("你好 ㄋㄧˇ ㄏㄠˇ|"));
		fling(a, -300);
		assertEquals(a.arrN, a.page_ofs);
		assertTrue(find(a, "老師"));
		assertTrue(rows(a).startsWith("老師 ㄌㄠˇ ㄕ|朋友"));
		a.arr[0].cb.performClick();
		a.arr[1].cb.performClick();
		click(a, R.id.imageButtonDelete);
		assertTrue(rows(a).startsWith("喜歡"));
		click(a, R.id.imageButtonSave);
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		assertFalse(file("tsin32").contains("朋友"));
		a = edit(PhraseEdit.TS_EDIT).get();
		assertFalse(find(a, "老師"));
		assertEquals(a.getString(R.string.NotFound) + ": 老師", ShadowToast.getTextOfLatestToast());
		assertTrue(find(a, "學生"));
	}

	@Test
	public void pagingFindAndDeleteRules() throws Exception {
		PhraseEdit a = edit(PhraseEdit.TS_EDIT_EN).get();
		int n = a.arrN;
		fling(a, 300);
		assertEquals(0, a.page_ofs);
		click(a, R.id.buttonRowEnd);
		int last = a.page_ofs;
		assertEquals(n, a.str_rowsN);
		fling(a, -300);
		assertEquals(last, a.page_ofs);
		fling(a, 300);
		assertEquals(last - n, a.page_ofs);
		click(a, R.id.buttonRow1);
		assertEquals(0, a.page_ofs);
		// find starts after the current row and wraps around
		assertTrue(find(a, "good"));
		assertEquals("good morning", a.arr[0].tv.getText().toString());
		assertTrue(find(a, "good"));
		assertEquals("good night", a.arr[0].tv.getText().toString());
		assertTrue(find(a, "hello"));
		assertEquals(0, a.page_ofs);
		assertFalse(find(a, ""));
		// checked rows on two pages are deleted; an unchecked one stays
		a.arr[0].cb.performClick();
		a.arr[1].cb.performClick();
		a.arr[1].cb.performClick();
		String keep = a.arr[1].tv.getText().toString();
		fling(a, -300);
		String gone = a.arr[0].tv.getText().toString();
		a.arr[0].cb.performClick();
		click(a, R.id.imageButtonDelete);
		String en = file("en-american");
		assertFalse(en.contains("hello\n") || en.contains(gone + "\n"));
		assertTrue(en.contains(keep + "\n"));
		assertEquals(n, a.str_rowsN);
		for (int i = 0; i < n; i++)
			assertFalse(a.arr[i].cb.isChecked());
		// contributed phrases are saved into the user table
		Files.write(new File(ctx.getFilesDir(), "tsin-contrib.txt").toPath(), "綠茶\tㄌㄩˋ ㄔㄚˊ\n".getBytes("UTF-8"));
		a = edit(PhraseEdit.TS_CONTRIB).get();
		assertNotNull(a.findViewById(R.id.imageButtonDownload));
		assertEquals("綠茶 ㄌㄩˋ ㄔㄚˊ|", rows(a));
		click(a, R.id.imageButtonSave);
		assertTrue(file("tsin32").contains("綠茶\tㄌㄩˋ ㄔㄚˊ\n"));
	}

	ActivityController<PhraseLearn> learn(String clip) {
		cm.setPrimaryClip(ClipData.newPlainText("t", clip));
		ActivityController<PhraseLearn> c = Robolectric.buildActivity(PhraseLearn.class).setup();
		Host.idle();
		return c;
	}

	/** Marks the span from begin over len characters by taps on the text, then adds it. */
	static void mark(PhraseLearn a, int begin, int len) {
		click(a, R.id.buttonBegin);
		tapChar(a, begin);
		click(a, R.id.buttonEnd);
		tapChar(a, begin + len);
		click(a, R.id.buttonAdd);
	}

	static void tapChar(PhraseLearn a, int i) {
		Host.idle();
		Object[] labels = ReflectionHelpers.getField(a.ltext, "mylabels");
		Object l = labels[Math.min(i, labels.length - 1)];
		float x = (float) ReflectionHelpers.getField(l, "x") + (float) ReflectionHelpers.getField(l, "w") / 2;
		float y = (float) ReflectionHelpers.getField(l, "y") + 1;
		if (i >= labels.length)
			x = y = 10000;
		long t = SystemClock.uptimeMillis();
		a.ltext.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	static String ok(PhraseLearn a) {
		click(a, R.id.buttonOK);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void learnPhraseFromClipboard() throws Exception {
		PhraseLearn a = learn("這條路很長").get();
		mark(a, 3, 2);
		LinearLayout ll = a.findViewById(R.id.llPhraseDisp);
		assertEquals(2, ll.getChildCount());
		Spinner s = (Spinner) ll.getChildAt(1);
		assertEquals("ㄔㄤˊ", s.getItemAtPosition(0));
		assertEquals("ㄓㄤˇ", s.getItemAtPosition(1));
		assertEquals("Added", ok(a));
		assertTrue(file("tsin32").contains("很長\tㄏㄣˇ ㄔㄤˊ\n"));
		// End tapped at begin just after an add: nothing marked, no crash
		click(a, R.id.buttonEnd);
		tapChar(a, 3);
		mark(a, 3, 2);
		assertEquals("Already exists", ok(a));
		// text fetched again past 80 characters is laid out in rows of its smaller size
		cm.setPrimaryClip(ClipData.newPlainText("t", "很".repeat(100)));
		Shadows.shadowOf(a).clickMenuItem(R.id.Get);
		Host.idle();
		float y = 0;
		for (Object l : (Object[]) ReflectionHelpers.getField(a.ltext, "mylabels"))
			if ((y = ReflectionHelpers.getField(l, "y")) > 0)
				break;
		assertEquals(40 + (int) ReflectionHelpers.getField(a.ltext, "Y_GAP"), y, 0.01);
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		for (char k : "cp3".toCharArray())
			h.gcin.onKey(k, null);
		Host.idle();
		String[] cand = ReflectionHelpers.getField(h.gcin, "sele_strs");
		int n = ReflectionHelpers.getField(h.gcin, "sele_strsN");
		assertEquals("很長", cand[n - 1]);
		h.gcin.click_listener_cand.onClick(n - 1);
		Host.idle();
		assertEquals("很長", h.text());
	}

	@Test
	public void learnRules() throws Exception {
		PhraseLearn a = learn("你好\u0001ab Hello\uD83D\uDE00很a").get();
		assertEquals("你好 ab Hello很a", a.text);
		assertEquals(1, a.cN);
		assertEquals(0, a.cofs[0]);
		assertEquals(2, a.clen[0]);
		mark(a, 6, 5);
		assertTrue(a.findViewById(R.id.llCancelOK).isShown());
		assertEquals("Added", ok(a));
		assertTrue(file("en-american").contains("\nHello\n"));
		mark(a, 6, 5);
		((Spinner) ((LinearLayout) a.findViewById(R.id.llPhraseDisp)).getChildAt(0)).setSelection(1);
		assertEquals("Already exists", ok(a));
		mark(a, 11, 2);
		assertEquals(a.getString(R.string.ChineseOnly), ShadowToast.getTextOfLatestToast());
		mark(a, 3, 1);
		assertFalse(a.findViewById(R.id.llCancelOK).isShown());
		// the input method's resend (sb mode) hands on the text it committed
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		for (char k : "cp3 t;6 ".toCharArray())
			h.gcin.onKey(k, null);
		h.gcin.resendEdit();
		Intent in = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("很長", in.getStringExtra(PhraseLearn.ISTR));
		a = Robolectric.buildActivity(PhraseLearn.class, in).setup().get();
		Host.idle();
		assertTrue(a.userAdd);
		mark(a, 0, 2);
		assertEquals("Added", ok(a));
	}

	@Test
	public void exportAndImportPhraseTables() throws Exception {
		GcinTools t = Robolectric.buildActivity(GcinTools.class).setup().get();
		File src = new File(ctx.getCacheDir(), "t.src");
		t.Export(src.getPath(), false);
		assertEquals(file("tsin32"), new String(Files.readAllBytes(src.toPath()), "UTF-8"));
		Files.write(src.toPath(), "綠茶\tㄌㄩˋ ㄔㄚˊ\n你好\tㄋㄧˇ ㄏㄠˇ\nred tea\n".getBytes("UTF-8"));
		t.Import(src.getPath());
		String ts = file("tsin32");
		assertTrue(ts.endsWith("\n綠茶\tㄌㄩˋ ㄔㄚˊ\n"));
		assertEquals(ts.indexOf("你好"), ts.lastIndexOf("你好"));
		assertTrue(file("en-american").endsWith("\nred tea\n"));
	}
}
