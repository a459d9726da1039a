/*
 * Types through the input method bound to a text field and reads its private preedit and candidate
 * arrays by reflection. keys() sends characters and key codes with an idle after each, and tap()
 * clicks a candidate by index. The asserts cover phonetic and table input, English mode with word
 * completion, candidate paging and output conversion. JUnit makes a new instance for each test, so
 * every test binds a fresh field.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import java.io.File;
import java.io.FileWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The engine stand-in typing through the input method bound to a field. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);

	/** Taps keys: a String is its characters, an Integer a key code. */
	void keys(Object... ks) {
		for (Object k : ks)
			if (k instanceof String)
				for (char c : ((String) k).toCharArray()) {
					h.gcin.onKey(c, null);
					Host.idle();
				}
			else {
				h.gcin.onKey((Integer) k, null);
				Host.idle();
			}
	}

	/**
	 * Reads the named array and its count field by reflection and joins only the first count
	 * entries, so stale entries past the count are ignored.
	 */
	String row(String arr, String n) {
		String[] a = ReflectionHelpers.getField(h.gcin, arr);
		int an = ReflectionHelpers.getField(h.gcin, n);
		String r = "";
		for (int i = 0; i < an; i++)
			r += " " + a[i];
		return r.trim();
	}

	String edit() { return row("preedit_strs", "preedit_strsN"); }
	String cands() { return row("sele_strs", "sele_strsN"); }
	/**
	 * Keeps only the low two bits of sele_win_flags. The asserts below read 2 on the first page
	 * and 1 on a later page.
	 */
	int pages() { return (int) ReflectionHelpers.getField(h.gcin, "sele_win_flags") & 3; }

	void tap(int idx) {
		h.gcin.click_listener_cand.onClick(idx);
		Host.idle();
	}

	@Test
	public void phoneticReadingToCharacter() {
		keys("su3");
		assertEquals("ㄋㄧˇ", edit());
		assertEquals("你 妳 擬 你好", cands());
		// Taps index 1, the second candidate, which commits it and clears the preedit.
		tap(1);
		assertEquals("妳", h.text());
		assertEquals("", edit());
		keys("cl3", "1");
		assertEquals("妳好", h.text());
	}

	@Test
	public void wrongKeysShowNoCandidateAndBackspaceTakesThemBack() {
		keys("1m6");
		assertEquals("ㄅㄩˊ", edit());
		assertEquals("", cands());
		// Key code -5 takes back one phonetic symbol per press.
		keys(-5);
		assertEquals("ㄅㄩ", edit());
		keys(-5, -5);
		assertEquals("", edit());
		assertEquals("", h.text());
	}

	@Test
	public void tableInputMethodChosenOnImSwitch() {
		// -53 and then -99 switch to the table method, where "a" shows α with Α as its second
		// candidate.
		keys(-53, -99, "a");
		assertEquals("α", edit());
		assertEquals("α Α", cands());
		// "2" picks Α. "b" followed by a space commits β.
		keys("2", "b ");
		assertEquals("Αβ", h.text());
		// a tap past the end of the edit row shows the keys of the last character
		h.gcin.click_listener_edit.onClick(RowsView.BLANK_CLICK_IDX);
		assertEquals("β", edit());
		// -100 goes back to phonetic input, where "su3 " commits 你.
		keys(-53, -100, "su3 ");
		assertEquals("Αβ你", h.text());
	}

	@Test
	public void englishModeTypesLetters() {
		// After -51, letters go straight into the field and no candidates are shown.
		keys(-51, "abc");
		assertEquals("abc", h.text());
		assertEquals("", cands());
		assertFalse(ReflectionHelpers.getField(h.gcin, "tsin_pho_mode"));
		// the words of en-american, a learned one too, complete the word being typed
		assertTrue(Robolectric.buildActivity(PhraseLearn.class).get().saveEn("goose"));
		keys(" Goo");
		// "Goo" is completed from the word list, including the word that was just learned.
		assertEquals("good morning good night goose", cands());
		// The third candidate is typed with the capital of what was typed, so "Goose".
		tap(2);
		assertEquals("abc Goose", h.text());
		assertEquals("", cands());
		keys(-50, "su3 ");
		assertEquals("abc Goose你", h.text());
	}

	@Test
	public void candidatePages() throws Exception {
		// Sets three candidates per page, and reload() makes the setting take effect before
		// typing.
		File f = new File(h.gcin.getFileStreamPath("config"), "gcin-screen-seln");
		try (FileWriter w = new FileWriter(f)) {
			w.write("3\n");
		}
		GcinIMESettingsActivity.reload();
		keys("g4");
		assertEquals("是 事 市", cands());
		assertEquals(2, pages());
		// Index 1000 moves to the next page and -1000 to the previous one. Asking for the next
		// page on the last page leaves it unchanged.
		tap(1000);
		assertEquals("試 室 世", cands());
		assertEquals(1, pages());
		tap(1000);
		assertEquals("試 室 世", cands());
		tap(-1000);
		assertEquals("是 事 市", cands());
		tap(1000);
		// On the second page, "2" picks the second candidate there, 室.
		keys("2");
		assertEquals("室", h.text());
	}

	@Test
	public void flushHalfFullAndSimplified() {
		keys("su3");
		h.start();
		// -54 flushes the pending 你 into the field, and then -101 adds the full-width comma.
		keys(-54, -101);
		assertEquals("你，", h.text());
		// -61 turns on gb_output, so the next phrase is committed in its converted form.
		keys(-61, "ap7 ");
		assertTrue(ReflectionHelpers.getField(h.gcin, "gb_output"));
		assertEquals("你，们", h.text());
		// -61 again ends the conversion. -65 switches letters to full width, and a second -65
		// switches back.
		keys(-61, -65, "ab");
		assertEquals("你，们ａｂ", h.text());
		keys(-65, "c");
		assertEquals("你，们ａｂc", h.text());
	}
}
