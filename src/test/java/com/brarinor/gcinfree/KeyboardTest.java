package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The soft keyboard: MKeyboard and MKeyboardView bound to Gcin, driven by touch events. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	Host h;
	MyKeyboardView v;

	@Before
	public void bind() {
		h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		v = h.gcin.mInputView;
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	float[] center(int code) {
		MKeyboard.Key k = v.getKeyboard().findKeyByCode(code);
		assertNotNull("no key " + code, k);
		float sx = v.getWidth() / (float) v.getKeyboard().mDisplayWidth;
		return new float[] {(k.x + k.width / 2f) * sx, k.y + k.height / 2f};
	}

	void tap(int... codes) {
		for (int c : codes) {
			float[] p = center(c);
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
			Host.idle();
		}
	}

	/** Holds the key past the long-press timeout, then lifts. */
	void longPress(int code) {
		float[] p = center(code);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		Host.idle();
	}

	void swipe(int code, float dx, float dy) {
		float[] p = center(code);
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy);
		touch(MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
		Host.idle();
	}

	/** Taps the popup entry i. */
	void pick(int i) {
		float x = v.mPopupLeft + i * v.mPopupCellW + 2, y = v.mPopupTop + 2;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		Host.idle();
	}

	/** The Gcin field holding the shown keyboard, e.g. "mNumberKeyboard". */
	String shown() throws Exception {
		for (Field f : Gcin.class.getDeclaredFields()) {
			f.setAccessible(true);
			if (MKeyboard.class.isAssignableFrom(f.getType()) && f.get(h.gcin) == v.getKeyboard()
					&& !f.getName().matches("mCurKeyboard|mSavedKeyboard|mCurKeyboard_ch"))
				return f.getName();
		}
		return null;
	}

	/** Puts a recorder between the view and Gcin; calls still reach Gcin. */
	List<String> record() {
		List<String> calls = new ArrayList<>();
		MKeyboardView.OnKeyboardActionListener gcin = v.getOnKeyboardActionListener();
		v.setOnKeyboardActionListener((MKeyboardView.OnKeyboardActionListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {MKeyboardView.OnKeyboardActionListener.class},
				(o, m, a) -> {
					if (!m.getName().startsWith("onPress") && !m.getName().startsWith("onRelease"))
						calls.add(m.getName() + (a == null ? "" : " " + (a[0] instanceof MKeyboard.Key
								? ((MKeyboard.Key) a[0]).codes[0] + " " + a[1] : a[0] + (a.length > 1 ? " " + a[1] : ""))));
					return m.invoke(gcin, a);
				}));
		return calls;
	}

	@Test
	public void tapTypesIntoField() throws Exception {
		assertEquals("mRow4Keyboard", shown());
		tap(-51, 'h', 'i', ' ', 'o', 'k');
		assertEquals("mQwertyKeyboard", shown());
		assertEquals("hi ok", h.text());
	}

	@Test
	public void themePicksInputLayout() throws Exception {
		int dark = ((ColorDrawable) v.getBackground()).getColor();
		GSettings.key_bg = 5;	// input_light, a light theme
		h.start();
		MyKeyboardView light = h.gcin.mInputView;
		assertNotSame(v, light);
		assertSame(light, ((android.view.ViewGroup) light.getParent()).getChildAt(((android.view.ViewGroup) light.getParent()).getChildCount() - 1));
		assertNotEquals(dark, ((ColorDrawable) light.getBackground()).getColor());
		assertEquals(0xff202020, light.mTextColor);
		assertNotNull(light.getKeyboard().findKeyByCode('q'));
		assertTrue(light.getMeasuredHeight() >= light.getKeyboard().getHeight());
	}

	@Test
	public void hitTesting() {
		tap(-51);
		MKeyboard kbd = v.getKeyboard();
		int corr = MKeyboardView.mVerticalCorrection;
		assertTrue(corr > 0);
		for (MKeyboard.Key k : kbd.getKeys())
			assertSame(k, v.keyAt(k.x + k.width / 2, k.y + k.height / 2));
		MKeyboard.Key q = kbd.findKeyByCode('q'), a = kbd.findKeyByCode('a');
		// a touch just below the row line still hits the row above; above the correction it is kept
		assertSame(q, v.keyAt(a.x + 2, a.y + corr - 1));
		assertSame(a, v.keyAt(a.x + 2, a.y + corr + 1));
		assertSame(q, v.keyAt(q.x + 2, corr - 1));
		MKeyboardView.mVerticalCorrection = 0;
		assertSame(a, v.keyAt(a.x + 2, a.y + 1));
		MKeyboardView.mVerticalCorrection = corr;
		// outside every key: the nearest one
		MKeyboard.Key last = kbd.getKeys().get(kbd.getKeys().size() - 1);
		assertSame(last, v.keyAt(v.getWidth() + 50, kbd.getHeight() + 50));
		// a view wider than the display the keyboard was built for scales x
		v.layout(0, 0, 2 * kbd.mDisplayWidth, v.getHeight());
		assertSame(a, v.keyAt(2 * a.x + a.width, a.y + a.height / 2));
	}

	@Test
	public void shiftOnceThenCapsLock() throws Exception {
		tap(-51, -1);
		assertEquals("mQwertyKeyboard_u", shown());
		tap('H', 'i');	// one upper-case key, then back to lower case
		assertEquals("mQwertyKeyboard", shown());
		assertFalse(v.isShifted());
		tap(-1, -1);	// upper case, then caps lock
		assertEquals("mQwertyKeyboard", shown());
		assertTrue(v.isShifted());
		tap('a', 'b');
		assertTrue(v.isShifted());
		tap(-1, 'c');
		assertFalse(v.isShifted());
		assertEquals("HiABc", h.text());
	}

	@Test
	public void longPress() throws Exception {
		tap(-51);
		List<String> calls = record();
		// popup characters: the popup opens, lifting picks nothing, a tap on the entry types it
		longPress('q');
		assertEquals(Arrays.asList("1"), v.mPopup);
		assertEquals("", h.text());
		pick(0);
		assertNull(v.mPopup);
		assertEquals("1", h.text());
		assertEquals(Arrays.asList("onKeyMini 113 1"), calls);
		// Back closes an open popup only
		longPress('w');
		assertTrue(v.handleBack());
		assertFalse(v.handleBack());
		// no popup: the long press ends as a tap
		longPress('a');
		assertEquals("1a", h.text());
		// MyKeyboardView's remaps replace the key: shift -> number keyboard, close -> cursor keyboard
		calls.clear();
		longPress(-1);
		assertEquals("mNumberKeyboard", shown());
		longPress(-3);
		assertEquals("mCursorKeyboard", shown());
		assertEquals(Arrays.asList("onKey -64 null", "onKey -71 null"), calls);
		// a popup of strings (user symbols): the pick is typed and the keyboard goes back
		tap(-51);
		h.gcin.onKey(-56, null);
		Host.idle();
		assertEquals("mUserRow4Keyboard", shown());
		longPress(-101);
		assertEquals(Arrays.asList("，", "、"), v.mPopup);
		pick(1);
		assertEquals("1a、", h.text());
		assertEquals("mQwertyKeyboard", shown());
	}

	@Test
	public void swipeReplacesTap() throws Exception {
		tap(-51);
		List<String> calls = record();
		int d = 3 * RowsView.dp2px(v.getContext(), GSettings.swipe_key_dist);
		swipe(' ', -d, 0);
		swipe(' ', d, 0);
		swipe(' ', 0, d);
		swipe(' ', 0, -d);
		assertEquals(Arrays.asList("swipeKey 32 0", "swipeKey 32 1", "swipeKey 32 2", "swipeKey 32 3"), calls);
		// a move shorter than the swipe distance stays a tap
		calls.clear();
		swipe('a', d / 6, d / 6);
		assertEquals(Arrays.asList("onKey 97 a"), calls);
		// up on a letter types its upper case, on a key with popup characters the first one
		swipe('s', 0, -d);
		swipe('w', 0, -d);
		assertEquals("aS2", h.text());
		// up on Enter opens the input-method switch keyboard
		swipe(10, 0, -d);
		assertEquals("mIMSwitchKeyboard", shown());
	}

	@Test
	public void keyboardsSwitch() throws Exception {
		tap(-51, -2);
		assertEquals("mSymbolsKeyboard", shown());
		tap(-1);
		assertEquals("mSymbolsShiftedKeyboard", shown());
		tap(-2);
		assertEquals("mQwertyKeyboard", shown());
		h.gcin.onKey(-64, null);
		Host.idle();
		assertEquals("mNumberKeyboard", shown());
		tap('4', '2');
		assertEquals("42", h.text());
		tap(-71);
		assertEquals("mCursorKeyboard", shown());
		h.gcin.open_FuncKbd();
		Host.idle();
		assertEquals("mFuncKeyboard", shown());
		tap(53);	// the latched Shift shows on its key
		assertEquals("Shift Pr", v.getKeyboard().findKeyByCode(53).label.toString());
		tap(-50);
		assertEquals("mRow4Keyboard", shown());
	}
	static final String AZ = "abcdefghijklmnopqrstuvwxyz", SP = "|32,-5,10,-51,-54,-3";
	/** name pattern -> characters | codes that every keyboard XML of that kind must carry */
	static final String[][] NEEDS = {
		{"(qwerty|colemak|dvorak|workman)w?(_[0-2])?(_tilt)?", AZ + ",.|-1,-2,-5,10,32,-50"},
		{"(qwerty|colemak|dvorak|workman)w?(_[0-2])?_u(_tilt)?", AZ.toUpperCase() + "|-1,-2,-5,10,32,-50"},
		{"row4(_usbe|_sube|_sbue|_sbeu|_bseu|w_nc|et_nc|etw)", "1234567890-qwertyuiopasdfghjkl;zxcvbnm,./" + SP},
		{"row3(_nc|_hsu|_tilt_nc|_tilt_hsu_nc|w|w_tilt|w_tilt_hsu)", AZ + SP},
		{"pho21.*", "qwertyuasdfghjzxcvbnm" + SP},
		{"row[34]_gtab.*", AZ + ",./;" + SP},
		{"row4_gtab.*", "1234567890|"},
		{"row2_gtab.*", AZ + SP + ",-73"},
		{".*_bq", "`|"},
		{"keepcase.*", "|-1," + SP.substring(1)},
		{"keepcasew?_tilt", AZ + "|"},
		{"keepcasew?_u_tilt.*", AZ.toUpperCase() + "|"},
		{".*_123", "1234567890|"},
		{"symbols.*", "|-1,-2,-5,10,32,-50"},
		{"symbols", "|-73"},
		{"numberw?", "0123456789|-5,10,32,-50,-51"},
		{"cursorw?", "7894612305.|10,1,2,3,4,5,-50,-51,-5,-3"},
		{"funcw?", "=>?@ABCDEFGHIJ5|5,-50,-51,-5,-3"},
		{"imswitch", "|-100,-90,-77,-68,-73,-61,-62,-63,-64,-65,-67,-69,-70,-71,-72,-74,-75,-56,-51,-50,-3"},
		{"user_.*", "|-101,-73,-50,-51,-5,10,32"},
		{"user_row4w?", "|-163"}, {"user_medium", "|-142"}, {"user_mediumw", "|-148"},
		{"user_big", "|-121"}, {"user_bigw", "|-124"},
		{"femoji", "|-101,-122,-73,-50,-5"},
		{"ch_punc_gtabw?", "|-101,-73,-5,-50"},
		{"speech_recog", "|-99,-500,-501,-502,-503,-504,-205,-105,-106,-107,-108,-53,-51,-50,-5,10"},
		{"single_candw?", "|100,119,1,200,201"},
	};

	@Test
	public void everyKeyboardXmlHasItsCodes() throws Exception {
		int n = 0;
		for (Field f : R.xml.class.getFields()) {
			String name = f.getName();
			if (name.matches("prefs.*|emoji|method|file_paths"))
				continue;
			n++;
			MyKeyboard k = new MyKeyboard(h.gcin, f.getInt(null), 40);
			List<Integer> codes = new ArrayList<>();
			for (MKeyboard.Key key : k.getKeys())
				codes.add(key.codes[0]);
			int rules = 0;
			for (String[] r : NEEDS) {
				if (!name.matches(r[0]))
					continue;
				rules++;
				String[] need = r[1].split("\\|", -1);
				for (char c : need[0].toCharArray())
					assertTrue(name + " lacks '" + c + "'", codes.contains((int) c));
				if (!need[1].isEmpty())
					for (String c : need[1].split(","))
						assertTrue(name + " lacks " + c, codes.contains(Integer.parseInt(c)));
			}
			assertTrue(name + ": no rule", rules > 0);
			if (name.startsWith("single_cand")) {
				// every other code is taken for a candidate index; page keys show icons
				for (int c : codes)
					assertTrue(name + " has " + c, c >= 100 && c <= 119 || c == 1 || c == 200 || c == 201);
				assertNotNull(k.findKeyByCode(200).icon);
			}
		}
		assertEquals(90, n);
	}
}
