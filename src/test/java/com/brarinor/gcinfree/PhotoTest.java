/*
 * Runs the background-photo flow as one ordered scenario, relying on static GSettings and
 * MyKeyboardView state carried from step to step. A 400x300 red PNG is served under a FileProvider
 * URI and picked through the launcher's picture button. The test then checks the stored
 * background, the decoded bitmap and that the setting survives a reload. It binds the keyboard,
 * renders it to a PNG and checks that the red shows under the keys. Key -75 is then tried with
 * cropping off, with cropping on (adjusting and saving), and with an empty background.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import androidx.core.content.FileProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The background photo: picked in the launcher, drawn under the keys, its crop adjusted by key -75 and saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	@Test
	public void pickDrawAdjust() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		GcinTools act = Robolectric.buildActivity(GcinTools.class).setup().get();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The file is never written; the supplier registered next is what answers reads of this
		// URI.
		Uri u = FileProvider.getUriForFile(act, "com.brarinor.fileprovidergcinfree", new File(act.getFilesDir(), "my_files/p.png"));
		// Each open gets a fresh stream over the same bytes, so the photo can be decoded more than
		// once: at the pick and again in the limited decode below.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(png.toByteArray()));
		GSettings.key_bg = 9;
		act.findViewById(R.id.buttonBgPic).performClick();
		// Delivers the picker result, with the URI as data, to the activity the button started.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
		assertEquals(u.toString(), GSettings.keyboard_background);
		// 400 x 300 is 120000 pixels, over the 100000 limit passed in the next call, so that
		// decode halves the width to 200.
		assertEquals(400, MyKeyboardView.bmp.getWidth());
		// past the pixel limit the photo is decoded at half size
		assertEquals(200, MyKeyboardView.get_uri_bitmap(act, u.toString(), 100000).getWidth());
		// Clearing the static and building GSettings again reloads from storage, so the check
		// shows the pick was written back and not only held in memory.
		GSettings.keyboard_background = null;
		new GSettings(act);
		assertEquals(u.toString(), GSettings.keyboard_background);

		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		Host.screenshot(h.gcin.mInputView, 720, "target/photo-keyboard.png");
		Bitmap shot = BitmapFactory.decodeStream(new java.io.FileInputStream("target/photo-keyboard.png"));
		// OR-ing in full alpha compares only the RGB channels of the drawn pixel.
		assertEquals(Color.RED, shot.getPixel(1, 1) | 0xff000000);

		GSettings.photoCrop = false;
		h.gcin.onKey(-75, null);
		assertEquals(act.getString(R.string.MustEnablePic), ShadowToast.getTextOfLatestToast());
		GSettings.photoCrop = true;
		h.gcin.onKey(-75, null);
		assertNotNull(h.gcin.ll_edit_view.findViewById(R.id.photo_adj));
		h.gcin.ll_edit_view.findViewById(R.id.imageButtonPlus).performClick();
		h.gcin.ll_edit_view.findViewById(R.id.buttonRight).performClick();
		h.gcin.ll_edit_view.findViewById(R.id.buttonDown).performClick();
		// OK closes the panel; a fresh PicAdjSettings then reads the stored crop rather than the
		// panel's in-memory state.
		h.gcin.ll_edit_view.findViewById(R.id.buttonOK).performClick();
		assertNull(h.gcin.ll_edit_view.findViewById(R.id.photo_adj));
		PicAdjSettings s = new PicAdjSettings(act);
		assertEquals(390, s.pw);
		assertEquals(7, s.pl);
		assertEquals(7, s.pt);

		// A picture theme with no photo chosen has nothing to adjust.
		GSettings.keyboard_background = "";
		h.gcin.onKey(-75, null);
		assertEquals(act.getString(R.string.MustEnablePic), ShadowToast.getTextOfLatestToast());
		assertNull(h.gcin.ll_edit_view.findViewById(R.id.photo_adj));
	}
}
