/*
 * Tests the keyboard theme picker, starting from the last of 30 themes. Each Prev or Next press
 * must store the new index in GSettings.key_bg and start KbdThemeResetActivity. The picker must
 * also update the theme name and the "n/30" counter. After the host restarts input, the keyboard's
 * background color must equal the color of that theme's layout. Cancel must restore both the live
 * and the stored index. OK must store the new one.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** KbdThemeActivity steps the themes, rebuilds the keyboard through KbdThemeResetActivity, and OK or Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	/**
	 * press needs both fields: it clicks in the activity and restarts input on the host.
	 */
	Host h;
	KbdThemeActivity act;

	/**
	 * This cast works only for plain color backgrounds; any other drawable throws
	 * ClassCastException and fails the test.
	 */
	int bg(android.view.View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * want is the zero-based index, so the counter reads want+1: for example, want 28 must show
	 * "29/30".
	 */
	void press(int id, int want) {
		act.findViewById(id).performClick();
		assertEquals(want, GSettings.key_bg);
		assertEquals(KbdThemeResetActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Restarting input rebuilds the keyboard view, so the new theme shows there before its
		// color is compared.
		h.start();
		assertEquals(bg(LayoutInflater.from(h.app).inflate(Gcin.key_bgs[want], null)), bg(h.gcin.mInputView));
		assertEquals(act.getResources().getStringArray(R.array.key_bg_list)[want], ((TextView) act.findViewById(R.id.editText)).getText().toString());
		assertEquals((want + 1) + "/30", ((TextView) act.findViewById(R.id.textViewCur)).getText().toString());
	}

	@Test
	public void stepCancelOk() {
		h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		Settings.Secure.putString(h.app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.brarinor.gcinfree/.Gcin");
		act = Robolectric.buildActivity(KbdThemeActivity.class).setup().get();
		assertEquals(29, GSettings.key_bg);
		assertEquals("30/30", ((TextView) act.findViewById(R.id.textViewCur)).getText().toString());
		act.findViewById(R.id.buttonNext).performClick();
		assertEquals(act.getString(R.string.TheLast), ShadowToast.getTextOfLatestToast());
		press(R.id.buttonPrev, 28);
		press(R.id.buttonPrev, 27);
		press(R.id.buttonNext, 28);
		act.findViewById(R.id.buttonCancel).performClick();
		assertTrue(act.isFinishing());
		assertEquals(29, GSettings.key_bg);
		h.start();
		assertEquals(bg(LayoutInflater.from(h.app).inflate(Gcin.key_bgs[29], null)), bg(h.gcin.mInputView));
		// Building GSettings again reloads the stored values, so 29 here shows that Cancel put the
		// stored value back, not just the static field.
		new GSettings(act);
		assertEquals(29, GSettings.key_bg);

		act = Robolectric.buildActivity(KbdThemeActivity.class).setup().get();
		press(R.id.buttonPrev, 28);
		act.findViewById(R.id.buttonOK).performClick();
		// The static is zeroed first, so after the reload 28 can only have come from what OK
		// stored.
		GSettings.key_bg = 0;
		new GSettings(act);
		assertEquals(28, GSettings.key_bg);
	}

	@Test
	public void resetActivityFinishes() {
		ActivityController<KbdThemeResetActivity> c = Robolectric.buildActivity(KbdThemeResetActivity.class).setup();
		assertFalse(c.get().isFinishing());
		// The reset activity is still open right after setup and finishes only once 100 ms of
		// posted work has run.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(c.get().isFinishing());
	}
}
