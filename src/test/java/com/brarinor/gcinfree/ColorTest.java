/*
 * Tests the colour picker screen. open() starts it with a colour and an alpha flag, the tests
 * change the colour through the plane, a slider and the fields, and ok() reads the colour sent
 * back. Touches go to the views as raw motion events. plane() waits for the colour view's worker
 * thread, so that the plane exists before it is tapped.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** RGBColorActivity: colour by slider, by field with Enter, by a tap on the plane; OK and Cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTest {
	RGBColorActivity act;

	void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	void plane() throws Exception {
		// A null thread means there is nothing to wait for.
		Thread t = act.rgbColorView.thread;
		if (t != null)
			t.join();
	}

	int ok() {
		act.findViewById(R.id.buttonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		return shadowOf(act).getResultIntent().getIntExtra(RGBColorActivity.COLOR, 0);
	}

	void open(int color, boolean alpha) {
		act = Robolectric.buildActivity(RGBColorActivity.class, new Intent()
				.putExtra(RGBColorActivity.COLOR, color).putExtra(RGBColorActivity.ALPHA, alpha)).setup().get();
	}

	int preview() {
		return ((ColorDrawable) act.viewColorCurrent.getBackground()).getColor();
	}

	void enter(EditText e, String v) {
		e.setText(v);
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void tapSliderField() throws Exception {
		// 0x80102030 is split into alpha 0x80 = 128, red 0x10 = 16, green 0x20 and blue 0x30. The
		// alpha field shows 128.
		open(0x80102030, true);
		assertEquals("128", act.editTextA.getText().toString());
		assertEquals(0x80102030, preview());
		plane();
		View p = act.rgbColorView;
		// red fixed at 16; x gives green, the height from the bottom gives blue
		touch(p, MotionEvent.ACTION_DOWN, p.getWidth() / 2, p.getHeight() / 4);
		touch(p, MotionEvent.ACTION_UP, p.getWidth() / 2, p.getHeight() / 4);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(Color.argb(128, 16, 128, 191), preview());

		SeekBar r = act.seekBarR;
		int y = r.getHeight() / 2;
		touch(r, MotionEvent.ACTION_DOWN, r.getWidth() / 4, y);
		// Dragging the slider thumb from a quarter to three quarters of its width sets red above
		// 150. The red field and the preview follow.
		touch(r, MotionEvent.ACTION_MOVE, r.getWidth() * 3 / 4, y);
		touch(r, MotionEvent.ACTION_UP, r.getWidth() * 3 / 4, y);
		int red = r.getProgress();
		assertTrue(red > 150);
		assertEquals("" + red, act.editTextR.getText().toString());
		assertEquals(Color.argb(128, red, 128, 191), preview());

		enter(act.editTextG, "100");
		assertEquals(100, act.seekBarG.getProgress());
		// Entering an empty alpha field makes the returned colour's alpha 0.
		enter(act.editTextA, "");
		assertEquals(Color.argb(0, red, 100, 191), ok());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cancel() {
		open(0xff112233, false);
		act.findViewById(R.id.buttonCancel).performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
		// Cancel returns no intent, only RESULT_CANCELED.
		assertNull(shadowOf(act).getResultIntent());
	}
}
