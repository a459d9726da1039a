package com.brarinor.gcinfree;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.view.inputmethod.EditorInfo.IME_ACTION_NONE;
import static com.brarinor.gcinfree.ImeKeyboardsTest.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rows above the keyboard: edit row, cursor row, single-character row and candidates. */
@RunWith(RobolectricTestRunner.class)
public class ImeRowsTest {
	/** A field with the edit row of the non-sb form holding text. */
	static Host withEdit(String text) throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		cfg(h, "sb", "0");
		h.start();
		h.gcin.gcinIMClientAddStrEditBuffer(text);
		h.gcin.display_edit_candidate();
		return h;
	}

	static Object f(Host h, String name) {
		return ReflectionHelpers.getField(h.gcin, name);
	}

	static String edit(Host h, int i) {
		return ((String[]) f(h, "preedit_strs"))[i];
	}

	@Test
	public void editRowTapsLongPressesAndSwipes() throws Exception {
		Host h = withEdit("你好");
		RowsView rv = h.gcin.mTB.rowsView;
		rv.listener.onClick(0);
		assertEquals(0, f(h, "cursor_pos"));
		assertEquals(2, ((SingleRow) f(h, "mSingle")).rv_single_char.sarrN);
		rv.longclick_listener.onClick(1);
		assertEquals(1, f(h, "cursor_pos"));
		rv.swipe_listener.onSwipe(0, true);
		assertEquals(0, f(h, "cursor_pos"));
		rv.listener.onClick(RowsView.BLANK_CLICK_IDX);
		assertEquals(2, f(h, "cursor_pos"));
		// a swipe on the last slot turns the character before it back into its reading
		rv.swipe_listener.onSwipe(2, false);
		assertEquals("ㄏㄠˇ", edit(h, 1));
		assertEquals("好", ((String[]) f(h, "sele_strs"))[0]);
		h.gcin.click_listener_cand.onClick(0);
		assertEquals("你好", h.text());
		// not a Chinese character: only a message
		h.gcin.onKey(-3, null);
		h.gcin.gcinIMClientAddStrEditBuffer("a");
		h.gcin.display_edit_candidate();
		rv.swipe_listener.onSwipe(1, false);
		assertEquals(h.gcin.getString(R.string.NotAChineseCh), ShadowToast.getTextOfLatestToast());
		assertEquals("a", edit(h, 0));
		// a finger's swipe on the last slot is several moves, the row redrawn between them: one conversion
		h = withEdit("你好嗎");
		rv = h.gcin.mTB.rowsView;
		rv.get_WH();
		Object end = ((Object[]) ReflectionHelpers.getField(rv, "mylabels"))[3];
		float x = (float) ReflectionHelpers.getField(end, "x") + 0.5f, y = (float) ReflectionHelpers.getField(end, "y") + 0.5f;
		for (int i = 0; i < 3; i++) {
			rv.onTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x + 40 * i, y, 0));
			rv.get_WH();
		}
		assertEquals("好", edit(h, 1));
		assertEquals("ㄇㄚ˙", edit(h, 2));
		// a swipe reports the entry under the finger, an empty entry before it
		rv.set_strs(new String[] {"你", "", "好"}, 3, 0, 0, 0);
		rv.get_WH();
		end = ((Object[]) ReflectionHelpers.getField(rv, "mylabels"))[1];
		x = (float) ReflectionHelpers.getField(end, "x") + 0.5f;
		int[] got = {-1};
		rv.swipe_listener = (i, right) -> got[0] = i;
		rv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		rv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 80, y, 0));
		assertEquals(2, got[0]);
		// a full last row of a top-anchored row puts the page arrow below it
		rv.set_strs(new String[] {"x".repeat(2000)}, 1, 0, 0, RowsView.FLAG_PAGE_RIGHT);
		rv.get_WH();
		Object[] ls = (Object[]) ReflectionHelpers.getField(rv, "mylabels");
		assertEquals(RowsView.PAGE_RIGHT_IDX, (int) ReflectionHelpers.getField(ls[1], "index"));
		assertTrue((float) ReflectionHelpers.getField(ls[1], "y") > (float) ReflectionHelpers.getField(ls[0], "y"));
	}

	@Test
	public void cursorRowEditsAndAddsPhrase() throws Exception {
		Host h = withEdit("你好嗎");
		h.gcin.click_listener_edit.onClick(1);
		View row = ((CursorRow) f(h, "mCursor")).top;
		row.findViewById(R.id.buttonDel).performClick();
		assertEquals("嗎", edit(h, 1));
		row.findViewById(R.id.buttonLeft).performClick();
		assertEquals(0, f(h, "cursor_pos"));
		row.findViewById(R.id.buttonRight).performClick();
		row.findViewById(R.id.imageButtonBS).performClick();
		assertEquals("嗎", edit(h, 0));
		row.findViewById(R.id.buttonAddPhrase).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("嗎"));
		assertTrue(Files.readString(h.gcin.getFileStreamPath("tsin32").toPath()).contains("嗎\t"));
		// an empty edit buffer adds nothing
		h.gcin.onKey(-3, null);
		ShadowToast.reset();
		row.findViewById(R.id.buttonAddPhrase).performClick();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void singleCharacterKeyboardPicksAndPages() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		StringBuilder more = new StringBuilder("\nㄋㄧˇ\t");
		for (int i = 0; i < 25; i++)
			more.appendCodePoint(0x4e00 + i);
		File pho = h.gcin.getFileStreamPath("pho.tab2");
		Files.writeString(pho.toPath(), Files.readString(pho.toPath()) + more);
		h = withEdit("你");
		h.gcin.click_listener_edit.onClick(0);
		((SingleRow) f(h, "mSingle")).imageViewMore.performClick();
		assertTrue(on(h, "mSingleCandKeyboard"));
		assertEquals("妳", label(h, 100));
		keys(h, 201);
		assertEquals(new String(Character.toChars(0x4e00 + 18)), label(h, 100));
		assertEquals("", label(h, 107));
		keys(h, 201);
		assertEquals("妳", label(h, 100));
		keys(h, 201, 200, 201, 101);
		assertEquals(new String(Character.toChars(0x4e00 + 19)), edit(h, 0));
		assertTrue(on(h, "mRow4Keyboard"));
	}

	@Test
	public void candidatePagesInRowAndPanel() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		cfg(h, "gcin-screen-seln", "2");
		h.start();
		keys(h, 's', 'u');
		// the candidate bar keeps its size while the edit row grows: the edit row's window is hidden
		h.gcin.mCand.rowsView.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
		keys(h, '3');
		String[] cands = (String[]) f(h, "sele_strs");
		assertEquals("你", cands[0]);
		h.gcin.click_listener_cand.onClick(1000);
		assertEquals("擬", cands[0]);
		// the candidate bar's own button opens the panel with the candidates
		h.gcin.mCand.top.findViewById(R.id.imageViewClose).performClick();
		CandRow panel = h.gcin.mCandF;
		assertEquals(View.VISIBLE, panel.top.getVisibility());
		assertEquals(2, panel.rowsView.sarrN);
		panel.imageViewPrev.performClick();
		assertEquals("你", cands[0]);
		panel.imageViewNext.performClick();
		panel.rowsView.listener.onClick(0);
		assertEquals("擬", h.text());
		assertEquals(View.GONE, panel.top.getVisibility());
	}
}
