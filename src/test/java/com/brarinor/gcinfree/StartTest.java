/*
 * Tests startup in two parts. The launcher activity is set up, and the test checks the data it
 * unpacks and its first screen. It then grants the overlay permission and makes Gcin the default
 * input method. A pause and resume makes the activity see that new state, and the screen is
 * captured. Separately, the input method is bound to a plain text field, and the test checks that
 * its keyboard view shows.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The start: the launcher activity through its life cycle, then the input method bound to a field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherStarts() throws Exception {
		ActivityController<GcinTools> ctl = Robolectric.buildActivity(GcinTools.class).setup();
		GcinTools act = ctl.get();
		// A missing file has length 0, so this checks that setup wrote tsin32 into the app's files
		// directory with real content.
		assertTrue(act.getFileStreamPath("tsin32").length() > 1);
		assertNotNull(act.findViewById(R.id.buttonOK));
		// The user grants the overlay permission and enables Gcin as the default input method.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(act.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(
				new InputMethodInfo(act.getPackageName(), Gcin.class.getName(), "Gcin", null)));
		Settings.Secure.putString(act.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, act.getPackageName() + "/.Gcin");
		// These settings are changed after setup, so the activity only picks them up in a later
		// resume; the pause is needed before that resume.
		ctl.pause().resume();
		// Work the activity posts on resume runs only while the main looper is idled, so the view
		// lookup below comes after it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(act.findViewById(R.id.buttonSettings));
		View root = act.getWindow().getDecorView();
		Host.screenshot(root, 720, "target/start-launcher.png");
	}

	@Test
	public void inputViewShows() throws Exception {
		// This is a plain text class with no editor action, so the field puts no special mode on
		// the keyboard.
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertTrue(h.gcin.isInputViewShown());
		assertNotNull(h.gcin.mInputView.getKeyboard());
		Host.screenshot(h.gcin.scr_kbd_top, 720, "target/start-keyboard.png");
	}
}
