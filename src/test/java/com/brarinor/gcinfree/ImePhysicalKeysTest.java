/*
 * Sends hardware KeyEvents through the service's onKeyDown and onKeyUp, and calls swipeKey and
 * onLongPress directly. It checks the text, the current keyboard, started activities, toasts, the
 * vibrator shadow and the overlay windows. Swipe, long-press and vibration behaviour follows
 * static GSettings fields set in each test, and the helpers come from ImeKeyboardsTest.
 */
package com.brarinor.gcinfree;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.view.KeyEvent.*;
import static android.view.inputmethod.EditorInfo.IME_ACTION_NONE;
import static com.brarinor.gcinfree.ImeKeyboardsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The physical keyboard, swipes and long presses, and the rest of the keys and windows. */
@RunWith(RobolectricTestRunner.class)
public class ImePhysicalKeysTest {
	/**
	 * Builds the event with zero times, no repeat and the given meta state, and returns whether
	 * the service consumed it.
	 */
	static boolean down(Host h, int code, int meta) {
		return h.gcin.onKeyDown(code, new KeyEvent(0, 0, ACTION_DOWN, code, 0, meta));
	}

	static boolean up(Host h, int code, int meta) {
		return h.gcin.onKeyUp(code, new KeyEvent(0, 0, ACTION_UP, code, 0, meta));
	}

	/**
	 * Each call pops one intent from the application's started-activity queue, so calls must
	 * follow the order of the launches.
	 */
	static String started(Host h) {
		return Shadows.shadowOf(h.gcin.getApplication()).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void physicalKeysGoThroughTheEngine() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// Traced: S, U, 3 and space commit 你, and every press is consumed.
		for (int k : new int[] {KEYCODE_S, KEYCODE_U, KEYCODE_3, KEYCODE_SPACE})
			assertTrue(down(h, k, 0));
		assertEquals("你", h.text());
		// a Shift tap toggles English
		down(h, KEYCODE_SHIFT_LEFT, META_SHIFT_ON | META_SHIFT_LEFT_ON);
		up(h, KEYCODE_SHIFT_LEFT, 0);
		assertFalse(h.gcin.tsin_pho_mode);
		down(h, KEYCODE_A, 0);
		assertEquals("你a", h.text());
		// keypad keys the engine declines are left to the app
		assertFalse(down(h, KEYCODE_NUMPAD_ADD, 0));
	}

	@Test
	public void ctrlAltShortcutsAndSym() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// With Ctrl+Alt, S toggles simplified output, C opens the clipboard manager, and comma
		// shows the soft keyboard with the user row. Sym with W and B types 1 and ！, and Sym+Alt+S
		// turns simplified output off again.
		int ca = META_CTRL_ON | META_CTRL_LEFT_ON | META_ALT_ON | META_ALT_LEFT_ON;
		assertTrue(down(h, KEYCODE_S, ca));
		assertTrue(h.gcin.gb_output);
		assertTrue(down(h, KEYCODE_C, ca));
		assertEquals(".ClipmanActivity", started(h));
		assertTrue(down(h, KEYCODE_COMMA, ca));
		assertTrue(h.gcin.physical_kbd_show_soft_kbd && on(h, "mUserRow4Keyboard"));
		assertTrue(down(h, KEYCODE_W, META_SYM_ON));
		assertTrue(down(h, KEYCODE_B, META_SYM_ON));
		assertEquals("1！", h.text());
		assertTrue(down(h, KEYCODE_S, META_SYM_ON | META_ALT_ON));
		assertFalse(h.gcin.gb_output);
		// a short Sym tap hides the soft keyboard again
		down(h, KEYCODE_SYM, 0);
		assertTrue(up(h, KEYCODE_SYM, 0));
		assertFalse(h.gcin.physical_kbd_show_soft_kbd);
	}

	@Test
	public void swipesFollowSwipeFlags() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		h.focusApp();
		List<Integer> evs = new ArrayList<>();
		h.field.setOnKeyListener((v, c, e) -> evs.add(c) && false);
		keys(h, -51);
		MKeyboard kb = h.gcin.mInputView.getKeyboard();
		// With swipe_flags 256, a space swipe in direction 0 sends one DPAD_LEFT press (21 down
		// and up), and a comma swipe types nothing.
		GSettings.swipe_flags = 256;
		h.gcin.swipeKey(kb.findKeyByCode(' '), 0);
		Host.idle();
		assertEquals("[21, 21]", evs.toString());
		h.gcin.swipeKey(kb.findKeyByCode(','), 2);
		assertEquals("", h.text());
		// With 16, a in direction 3 gives A and comma in direction 2 gives <, hence A<.
		GSettings.swipe_flags = 16;
		h.gcin.swipeKey(kb.findKeyByCode('a'), 3);
		h.gcin.swipeKey(kb.findKeyByCode(','), 2);
		assertEquals("A<", h.text());
		// With 8|1, direction 2 on -51 opens the number keyboard, and on Enter opens the
		// input-method switch keyboard.
		GSettings.swipe_flags = 8 | 1;
		keys(h, -50);
		h.gcin.swipeKey(h.gcin.mInputView.getKeyboard().findKeyByCode(-51), 2);
		assertTrue(on(h, "mNumberKeyboard"));
		h.gcin.swipeKey(h.gcin.mInputView.getKeyboard().findKeyByCode(10), 2);
		assertTrue(on(h, "mIMSwitchKeyboard"));
	}

	@Test
	public void longPressesRemapKeys() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		MyKeyboardView v = h.gcin.mInputView;
		// onLongPress reports that it handled the key: -3 brings up the cursor keyboard, and Enter
		// (10) the input-method switch keyboard.
		assertTrue(v.onLongPress(v.getKeyboard().findKeyByCode(-3)));
		assertTrue(on(h, "mCursorKeyboard"));
		keys(h, -50);
		v.onLongPress(v.getKeyboard().findKeyByCode(10));
		assertTrue(on(h, "mIMSwitchKeyboard"));
		keys(h, -99, 'a', ' ');
		// long_press_space picks the space long-press action: 0 opens the clipboard manager, and 2
		// fills the edit row from the α just committed through the table.
		GSettings.long_press_space = 0;
		v.onLongPress(v.getKeyboard().findKeyByCode(' '));
		assertEquals(".ClipmanActivity", started(h));
		// 2: the key codes of the last character go to the edit row
		GSettings.long_press_space = 2;
		v.onLongPress(v.getKeyboard().findKeyByCode(' '));
		assertEquals("α", h.gcin.rv_edit.sarr[0]);
	}

	@Test
	public void launcherSupportAndVibration() {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		keys(h, -63);
		assertEquals(".GcinTools", started(h));
		// -62 starts an intent whose data string is the support thread.
		keys(h, -62);
		assertEquals("http://support.example/thread.php?tid=28692",
				Shadows.shadowOf(h.gcin.getApplication()).getNextStartedActivity().getDataString());
		GSettings.mVibrate = true;
		GSettings.vibrate_duration = 35;
		keys(h, -51, 'a');
		// After the change to 99, the recorded vibration is still the earlier 35 ms.
		GSettings.vibrate_duration = 99;
		keys(h, 'b');
		assertEquals(35, Shadows.shadowOf((Vibrator) h.gcin.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void floatingWindowsWhenNotEmbedded() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		// With embed_edit 0 and sb 0, start() adds four overlay windows to the shared Gcin.wm.
		// After s u 3 and 300 ms of looper time, the candidate window is visible and is one of
		// them.
		GSettings.embed_edit = 0;
		cfg(h, "sb", "0");
		h.start();
		List<View> wins = new ArrayList<>();
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(Gcin.wm)).getViews())
			if (((WindowManager.LayoutParams) w.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				wins.add(w);
		assertEquals(4, wins.size());
		keys(h, 's', 'u', '3');
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, h.gcin.mCand.top.getVisibility());
		assertTrue(wins.contains(h.gcin.mCand.top));
	}

	@Test
	public void singleHandAndPhotoAdjust() throws Exception {
		Host h = Host.bind(TYPE_CLASS_TEXT, IME_ACTION_NONE);
		keys(h, -74);
		assertTrue(GSettings.single_hand);
		keys(h, -75);
		assertEquals(h.gcin.getString(R.string.MustEnablePic), ShadowToast.getTextOfLatestToast());
		File png = h.gcin.getFileStreamPath("bg.png");
		try (FileOutputStream o = new FileOutputStream(png)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		GSettings.key_bg = 9;
		GSettings.keyboard_background = png.getPath();
		// The adjust screen opens only once key_bg and keyboard_background point at a picture.
		// Plus, right and OK then store values that a new PicAdjSettings reads back as pw 390 and
		// pl 7.
		keys(h, -51, -75);
		View top = h.gcin.ll_edit_view;
		assertTrue(PicAdj.visible(top));
		top.findViewById(R.id.imageButtonPlus).performClick();
		top.findViewById(R.id.buttonRight).performClick();
		top.findViewById(R.id.buttonOK).performClick();
		assertFalse(PicAdj.visible(top));
		PicAdjSettings ps = new PicAdjSettings(h.gcin);
		assertEquals(390, ps.pw);
		assertEquals(7, ps.pl);
	}
}
