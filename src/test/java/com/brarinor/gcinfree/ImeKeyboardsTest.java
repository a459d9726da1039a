/*
 * Binds the Gcin service to a real EditText through Host, feeds soft-key codes to onKey, and
 * checks by reflection which keyboard object is current and what reached the field. The static
 * helpers are shared with the other IME tests through a static import. cfg writes a config file
 * and reloads the settings, after which callers run start() so the field picks the change up.
 * GSettings fields are set directly before the keys they affect.
 */
package com.brarinor.gcinfree;

import static android.text.InputType.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The input method's keyboards, each used on a real field as its keys fire. */
@RunWith(RobolectricTestRunner.class)
public class ImeKeyboardsTest {
	/**
	 * Compares by identity with the service's field of that name, so keyboards built from the same
	 * layout still count as different, as the phonetic layouts at the end show.
	 */
	static boolean on(Host h, String kbd) {
		return h.gcin.mInputView.getKeyboard() == ReflectionHelpers.getField(h.gcin, kbd);
	}

	/**
	 * Each code goes through onKey with a null code array, as a soft-key press. Idling the main
	 * looper afterwards runs posted work, so text and keyboard switches are in place before
	 * asserting.
	 */
	static void keys(Host h, int... codes) {
		for (int c : codes)
			h.gcin.onKey(c, null);
		Host.idle();
	}

	static String label(Host h, int code) {
		CharSequence s = ((MyKeyboard) h.gcin.mInputView.getKeyboard()).get_key_label(code);
		return s == null ? null : s.toString();
	}

	/**
	 * Clearing first makes text assertions see only this session's input; start() then reruns
	 * startInput with the new type and options.
	 */
	static void restart(Host h, int type, int options) {
		h.field.setText("");
		h.field.setInputType(type);
		h.field.setImeOptions(options);
		h.start();
	}

	/**
	 * Settings are reread only on reload(); callers then call start() so the field is restarted
	 * with them.
	 */
	static void cfg(Host h, String key, String value) throws Exception {
		Files.writeString(new File(h.gcin.getFilesDir(), "config/" + key).toPath(), value);
		GcinIMESettingsActivity.reload();
	}

	@Test
	public void startPicksKeyboardAndEnterLabelByField() {
		// Enter's key (code 10) is relabelled from the IME action. NEXT gives Next and SEND gives
		// Send. Number, phone and date fields all get the number keyboard, and the last two also
		// set bypass_server.
		Host h = Host.bind(TYPE_CLASS_NUMBER, IME_ACTION_NEXT);
		assertTrue(on(h, "mNumberKeyboard"));
		assertEquals("Next", h.gcin.mInputView.getKeyboard().findKeyByCode(10).label.toString());
		keys(h, '7');
		assertEquals("7", h.text());
		for (int t : new int[] {TYPE_CLASS_PHONE, TYPE_CLASS_DATETIME}) {
			restart(h, t, IME_ACTION_NONE);
			assertTrue(on(h, "mNumberKeyboard") && h.gcin.bypass_server);
		}
		// a password goes past the engine: the letters land as typed
		restart(h, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, IME_ACTION_GO);
		assertTrue(on(h, "mQwertyKeyboard"));
		assertEquals("\uD83C\uDF0F", h.gcin.mInputView.getKeyboard().findKeyByCode(10).label.toString());
		keys(h, 's', 'u', '3');
		assertEquals("su3", h.text());
		restart(h, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_CHARACTERS, IME_ACTION_DONE);
		// CAP_CHARACTERS gets the case-keeping keyboard and starts in English mode.
		assertTrue(on(h, "mKeepCaseKeyboard_u"));
		assertFalse(h.gcin.tsin_pho_mode);
		assertEquals("✅", h.gcin.mInputView.getKeyboard().findKeyByCode(10).label.toString());
		restart(h, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS, IME_ACTION_SEARCH);
		assertTrue(on(h, "mQwertyKeyboard"));
		keys(h, 's', 'u');
		assertEquals("su", h.text());
		restart(h, TYPE_CLASS_TEXT, IME_ACTION_SEND);
		assertTrue(on(h, "mRow4Keyboard"));
		assertEquals("Send", h.gcin.mInputView.getKeyboard().findKeyByCode(10).label.toString());
		// The same keys that a password field typed as su3 are composed in a plain text field:
		// nothing is committed yet, and the candidate list is filled.
		keys(h, 's', 'u', '3');
		assertEquals("", h.text());
		assertTrue((int) ReflectionHelpers.getField(h.gcin, "sele_strsN") > 0);
	}

	@Test
	public void nextFieldStartsInLastModeOnlyWithKeepEnCh() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// Without keep_en_ch, the next start() brings back phonetic mode and Row4 after the
		// toggle; with it, English mode and QWERTY carry over.
		keys(h, -51);
		h.start();
		assertTrue(h.gcin.tsin_pho_mode && on(h, "mRow4Keyboard"));
		GSettings.keep_en_ch = true;
		keys(h, -51);
		h.start();
		assertFalse(h.gcin.tsin_pho_mode);
		assertTrue(on(h, "mQwertyKeyboard"));
	}

	@Test
	public void closeAndBackCommitTheEditBuffer() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		h.gcin.gcinIMClientAddStrEditBuffer("你好");
		// The two codes flush the edit buffer as committed text, leaving no composing span, hence
		// -1.
		keys(h, -51, -3);
		assertEquals("你好", h.text());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(h.field.getText()));
		assertTrue(h.gcin.tsin_pho_mode);
		// Back closes the full candidate panel and flushes
		h.gcin.gcinIMClientAddStrEditBuffer("好");
		keys(h, 's', 'u', '3');
		h.gcin.mTB.imageViewMor.performClick();
		assertEquals(View.VISIBLE, h.gcin.mCandF.top.getVisibility());
		// Only the edit buffer's 好 is committed by Back; the pending s u 3 reading adds nothing to
		// the field.
		h.gcin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, h.gcin.mCandF.top.getVisibility());
		assertEquals("你好好", h.text());
	}

	@Test
	public void numberAndSymbolKeyboards() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		GSettings.en_sym_auto_close = false;
		// Traced: 5 comes from the number keyboard, -1 flips between the plain and shifted symbol
		// keyboards, and -2 returns to QWERTY. With en_sym_auto_close on, the single symbol @
		// brings QWERTY back by itself, giving 5~#@.
		keys(h, -64, '5');
		assertEquals("5", h.text());
		assertFalse(h.gcin.tsin_pho_mode);
		keys(h, -2);
		assertTrue(on(h, "mSymbolsKeyboard"));
		keys(h, -1);
		assertTrue(on(h, "mSymbolsShiftedKeyboard"));
		keys(h, '~', -1);
		assertTrue(on(h, "mSymbolsKeyboard"));
		keys(h, '#', -2);
		assertTrue(on(h, "mQwertyKeyboard"));
		GSettings.en_sym_auto_close = true;
		keys(h, -2, '@');
		assertTrue(on(h, "mQwertyKeyboard"));
		assertEquals("5~#@", h.text());
	}

	@Test
	public void chinesePunctuationFollowsTheComposition() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		keys(h, 's', 'u', '3', -54);
		assertTrue(on(h, "mChinesePuncGtabKeyboard"));
		// The label is read before the press because the press switches back to Row4; the press
		// commits the composed 你 ahead of the punctuation.
		String p = label(h, -101);
		keys(h, -101);
		assertEquals("你" + p, h.text());
		assertTrue(on(h, "mRow4Keyboard"));
	}

	@Test
	public void cursorKeyboardSendsKeyEvents() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		h.focusApp();
		List<String> evs = new ArrayList<>();
		// Logs each event as d or u, the Android key code, c for Ctrl and s for Shift. The &&
		// false makes the listener return false, so the field still handles the key.
		h.field.setOnKeyListener((v, c, e) -> evs.add((e.getAction() == 0 ? "d" : "u") + c + (e.isCtrlPressed() ? "c" : "") + (e.isShiftPressed() ? "s" : "")) && false);
		keys(h, -71);
		assertTrue(on(h, "mCursorKeyboard"));
		keys(h, '4');
		assertEquals("[d21, u21]", evs.toString());
		evs.clear();
		// Traced: 4 sent KEYCODE_DPAD_LEFT (21) down and up. Then 1 and 4 send Ctrl+C (31) and
		// Ctrl+A (29), each wrapped in Ctrl-left (113) down and up.
		keys(h, 1, 4);
		assertEquals("[d113c, d31c, u31c, u113, d113c, d29c, u29c, u113]", evs.toString());
		evs.clear();
		// Shift stays latched over moves and lets go after Ins
		keys(h, 53);
		assertEquals("Shift Pr", label(h, 53));
		keys(h, '6', '0');
		assertEquals("[d59s, d22s, u22s, d124s, u124s, u59]", evs.toString());
		assertEquals("Shift", label(h, 53));
	}

	@Test
	public void userRowsFromTheirFiles() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// Each line is key code, TAB, label, with an optional second label shown as labelRB. With
		// big set to 2, the user-row keyboard takes these labels, and a press types XY and returns
		// to Row4.
		Files.writeString(h.gcin.getFileStreamPath("user_big.txt").toPath(), "-101\tXY\n-102\tP\tQ\n");
		GSettings.big = 2;
		keys(h, -56);
		assertTrue(on(h, "mUserRow4Keyboard"));
		assertEquals("XY", label(h, -101));
		assertEquals("Q", h.gcin.mInputView.getKeyboard().findKeyByCode(-102).labelRB.toString());
		keys(h, -101);
		assertEquals("XY", h.text());
		assertTrue(on(h, "mRow4Keyboard"));
	}

	@Test
	public void imSwitchShowsGtabListAndSwitches() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		keys(h, -53);
		assertEquals("詞音", label(h, -100));
		assertEquals("希臘字母", label(h, -99));
		// Choosing the list's second entry swaps to the table keyboard, where a then space commits
		// α.
		keys(h, -99);
		assertTrue(on(h, "mRow3_gtab_Keyboard"));
		keys(h, 'a', ' ');
		assertEquals("α", h.text());
		// in a password field the choice reaches the engine too and types nothing
		keys(h, -53, -100);
		restart(h, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, IME_ACTION_NONE);
		keys(h, -53, -99);
		assertEquals("", h.text());
		assertTrue(on(h, "mRow3_gtab_Keyboard"));
	}

	@Test
	public void modeTogglesAndPaste() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// EN and 全/半 on the input-method switch keyboard keep the English keyboard
		keys(h, -53, -51, 'a');
		assertFalse(h.gcin.tsin_pho_mode);
		assertTrue(on(h, "mQwertyKeyboard"));
		keys(h, -50, -53, -65, 'b');
		assertTrue(on(h, "mQwertyKeyboard"));
		keys(h, -65, 'c');
		assertEquals("aｂc", h.text());
		keys(h, -61);
		assertTrue(h.gcin.gb_output);
		keys(h, -61);
		assertFalse(h.gcin.gb_output);
		((ClipboardManager) h.gcin.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "剪貼"));
		keys(h, -70);
		assertEquals("aｂc剪貼", h.text());
	}

	@Test
	public void favouriteEmojiRaisedAndBlankKeysIgnored() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// femoji is tab-separated. Pressing B moves it to the front; the blank key -110 types
		// nothing and leaves the order alone.
		GSettings.femoji = "A\tB\tC";
		h.gcin.switch_to_femoji();
		assertEquals("B", label(h, -102));
		keys(h, -102);
		assertEquals("B", h.text());
		assertEquals("B\tA\tC", GSettings.femoji);
		h.gcin.switch_to_femoji();
		keys(h, -110);
		assertEquals("B", h.text());
		assertEquals("B\tA\tC", GSettings.femoji);
	}

	@Test
	public void phoneticKeyboardsKeptApart() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		cfg(h, "phonetic-keyboard", "hsu");
		h.start();
		// The keyboard object is kept per layout: returning to hsu yields the same instance.
		Object hsu = h.gcin.mInputView.getKeyboard();
		cfg(h, "phonetic-keyboard", "et26");
		h.start();
		assertNotSame(hsu, h.gcin.mInputView.getKeyboard());
		cfg(h, "phonetic-keyboard", "hsu");
		h.start();
		assertSame(hsu, h.gcin.mInputView.getKeyboard());
	}
}
