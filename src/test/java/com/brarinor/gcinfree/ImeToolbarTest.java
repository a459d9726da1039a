/*
 * Shows the toolbar with every button through an all-bits edit_tool_bar, clicks buttons through
 * their views, and checks keyboards, settings, config files, text, key events and started
 * activities. The bar's content follows edit_tool_bar, or edit_tool_bar2 once the switch button
 * sets tb_switch. show_llTools rebuilds the bar after the bits change.
 */
package com.brarinor.gcinfree;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.view.inputmethod.EditorInfo.IME_ACTION_NONE;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The toolbar above the keyboard: each of its buttons on a bound field. */
@RunWith(RobolectricTestRunner.class)
public class ImeToolbarTest {
	/**
	 * -1 sets every bit of edit_tool_bar, so the rebuilt bar holds all the buttons.
	 */
	static Host bindAll() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		GSettings.edit_tool_bar = -1;
		h.gcin.mTB.show_llTools();
		return h;
	}

	/**
	 * Returns the clicked view so toggle tests can read its new text or colour; idling runs the
	 * work the click posts.
	 */
	static View click(Host h, int id) {
		View v = h.gcin.mTB.top.findViewById(id);
		v.performClick();
		Host.idle();
		return v;
	}

	/**
	 * Config files hold the bare value, which the exact comparisons with "2" and "1" rely on.
	 */
	static String conf(Host h, String key) throws Exception {
		return Files.readString(new File(h.gcin.getFilesDir(), "config/" + key).toPath());
	}

	@Test
	public void barHoldsTheButtonsOfItsBits() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// Each edit_icon entry pairs a view id with its bit, and the button exists exactly when
		// that bit is set.
		for (int[] e : h.gcin.mTB.edit_icon)
			assertEquals((GSettings.edit_tool_bar & e[1]) != 0, h.gcin.mTB.top.findViewById(e[0]) != null);
		GSettings.edit_tool_bar = -1;
		h.gcin.mTB.show_llTools();
		assertEquals(30, h.gcin.mTB.llTools.getChildCount());
		click(h, R.id.buttonTBswitch);
		assertTrue(GSettings.tb_switch);
		for (int[] e : h.gcin.mTB.edit_icon)
			assertEquals((GSettings.edit_tool_bar2 & e[1]) != 0, h.gcin.mTB.top.findViewById(e[0]) != null);
		h.gcin.mTB.top.findViewById(R.id.buttonTBswitch).performLongClick();
		assertEquals(h.gcin.getString(R.string.TBswitch), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keyboardButtons() throws Exception {
		Host h = bindAll();
		Object[][] pairs = {
			{R.id.imageButtonCursorKbd, "mCursorKeyboard"}, {R.id.buttonEmoji, "mEmojiKeyboard"},
			{R.id.button123, "mNumberKeyboard"}, {R.id.imageButtonIM_switch, "mIMSwitchKeyboard"},
			{R.id.buttonFemoji, "mfemojiKeyboard"}, {R.id.imageButtonUserSymbols, "mUserRow4Keyboard"},
		};
		for (Object[] p : pairs) {
			click(h, (Integer) p[0]);
			assertTrue((String) p[1], ImeKeyboardsTest.on(h, (String) p[1]));
			h.gcin.onKey(-50, null);
		}
		// The big button sets big to 2, saves it in config/big and opens the user-row keyboard.
		click(h, R.id.imageButtonBig);
		assertEquals(2, GSettings.big);
		assertEquals("2", conf(h, "big"));
		assertTrue(ImeKeyboardsTest.on(h, "mUserRow4Keyboard"));
		h.gcin.onKey(-50, null);
		// the F-key pad sends the function keys
		h.focusApp();
		List<Integer> evs = new ArrayList<>();
		h.field.setOnKeyListener((v, c, e) -> evs.add(c) && false);
		click(h, R.id.buttonFunc);
		assertTrue(ImeKeyboardsTest.on(h, "mFuncKeyboard"));
		// Traced: on the F-key pad, = sends F1 (131) and A sends F5 (135). The listener logs only
		// codes, so each appears once for down and once for up.
		ImeKeyboardsTest.keys(h, '=', 'A');
		assertEquals("[131, 131, 135, 135]", evs.toString());
	}

	@Test
	public void textAndCtrlKeyButtons() {
		Host h = bindAll();
		h.focusApp();
		List<String> evs = new ArrayList<>();
		h.field.setOnKeyListener((v, c, e) -> evs.add((e.getAction() == 0 ? "d" : "u") + c + (e.isCtrlPressed() ? "c" : "")) && false);
		((ClipboardManager) h.gcin.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "貼"));
		// Paste inserts the clip, the three symbol buttons add @, # and ★, and Today appends a
		// date as four digits, slash, two digits, slash, two digits.
		click(h, R.id.buttonPaste);
		click(h, R.id.buttonSymbol1);
		click(h, R.id.buttonSymbol2);
		click(h, R.id.buttonSymbol3);
		assertEquals("貼@#★", h.text());
		click(h, R.id.buttonToday);
		assertTrue(h.text(), h.text().matches("貼@#★\\d{4}/\\d\\d/\\d\\d"));
		// Each Ctrl button wraps its key in Ctrl-left (113): Ctrl+F, Ctrl+O and Ctrl+S are 34, 43
		// and 47.
		click(h, R.id.buttonCtrlF);
		click(h, R.id.buttonCtrlO);
		click(h, R.id.buttonCtrlS);
		assertEquals("[d113c, d34c, u34c, u113, d113c, d43c, u43c, u113, d113c, d47c, u47c, u113]", evs.toString());
		// a key's output text leaves the cursor after it
		String t = h.text();
		// Traced: ab then c ends in abc, not cab.
		h.gcin.onText("ab");
		h.gcin.onText("c");
		assertEquals(t + "abc", h.text());
		// a fourth symbol in the setting has no button
		GSettings.tbsymbol += "\t!";
		// The switch still works with the extra entry in tbsymbol.
		click(h, R.id.buttonTBswitch);
		assertTrue(GSettings.tb_switch);
	}

	@Test
	public void toggleButtons() throws Exception {
		Host h = bindAll();
		// Simplified turns gb_output on and paints its text red; half/full shows 全 and then 半,
		// staying on QWERTY.
		Button b = (Button) click(h, R.id.buttonSimplified);
		assertTrue(h.gcin.gb_output);
		assertEquals(Color.RED, b.getCurrentTextColor());
		b = (Button) click(h, R.id.buttonHalfFull);
		assertEquals("全", b.getText().toString());
		assertTrue(ImeKeyboardsTest.on(h, "mQwertyKeyboard"));
		click(h, R.id.buttonHalfFull);
		assertEquals("半", b.getText().toString());
		// The huge-table button writes 1 to phonetic_huge_tab, after which c, j, 8, space offers 花
		// first.
		b = (Button) click(h, R.id.buttonPhoHuge);
		assertEquals("大", b.getText().toString());
		assertEquals("1", conf(h, "phonetic_huge_tab"));
		ImeKeyboardsTest.keys(h, -50, 'c', 'j', '8', ' ');
		assertEquals("花", ((String[]) ImeRowsTest.f(h, "sele_strs"))[0]);
		click(h, R.id.imageButtonSingleHand);
		assertTrue(GSettings.single_hand);
		// the speak toggle fetches the missing voice files
		GSettings.edit_tool_bar = -1;
		h.gcin.mTB.show_llTools();
		b = (Button) click(h, R.id.buttonSpeak);
		assertEquals("\uD83D\uDD0A", b.getText().toString());
		Intent in = Shadows.shadowOf(h.gcin.getApplication()).getNextStartedActivity();
		assertTrue(in.getComponent().getClassName().endsWith(".UnzipActivity"));
		// the default-phonetic button leaves a table input method for the phonetic one
		h.gcin.onKey(-53, null);
		h.gcin.onKey(-99, null);
		assertTrue(ImeKeyboardsTest.on(h, "mRow3_gtab_Keyboard"));
		// After -53 and -99 select the table input method, the default-phonetic button brings back
		// Row4.
		click(h, R.id.buttonDefPho);
		assertTrue(ImeKeyboardsTest.on(h, "mRow4Keyboard"));
	}

	@Test
	public void buttonsThatOpenScreensOrClose() {
		Host h = bindAll();
		ShadowApplication app = Shadows.shadowOf(h.gcin.getApplication());
		click(h, R.id.imageButtonTools);
		assertTrue(app.getNextStartedActivity().getComponent().getClassName().endsWith(".GcinTools"));
		click(h, R.id.buttonCM);
		assertTrue(app.getNextStartedActivity().getComponent().getClassName().endsWith(".ClipmanActivity"));
		// Resend edit starts PhraseLearn with the last committed text, 你, as istr; close then
		// commits the edit buffer's 好 after it.
		ImeKeyboardsTest.keys(h, 's', 'u', '3', ' ');
		click(h, R.id.buttonResendEdit);
		Intent in = app.getNextStartedActivity();
		assertTrue(in.getComponent().getClassName().endsWith(".PhraseLearn"));
		assertEquals("你", in.getStringExtra("istr"));
		h.gcin.gcinIMClientAddStrEditBuffer("好");
		click(h, R.id.imageButtonClose);
		assertEquals("你好", h.text());
	}
}
