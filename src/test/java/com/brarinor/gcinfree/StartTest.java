package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity through its life cycle, then the input method bound to a field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void launcherStarts() throws Exception {
		GcinTools act = Robolectric.buildActivity(GcinTools.class).setup().get();
		assertTrue(act.getFileStreamPath("tsin32").length() > 1);
		View root = act.getWindow().getDecorView();
		Host.screenshot(root, 720, "target/start-launcher.png");
	}

	@Test
	public void inputViewShows() throws Exception {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertTrue(h.gcin.isInputViewShown());
		assertNotNull(h.gcin.mInputView.getKeyboard());
		Host.screenshot(h.gcin.scr_kbd_top, 720, "target/start-keyboard.png");
	}
}
