/*
 * Types through the emoji keyboard of a bound input method and checks that each emoji sent is
 * recorded as a favourite. It also covers paging and the picking of a variant of a key. Keyboards
 * are read from the input view after each key code, so the asserts see which keyboard is showing.
 * Key code -73 opens the emoji keyboard. The test clears the static emoji state to force a rebuild
 * from the saved favourites.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The emoji keyboard and the favourite-emoji keyboard, in the bound input method. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
	MyKeyboard kbd(Host h) {
		return (MyKeyboard) h.gcin.mInputView.getKeyboard();
	}

	@Test
	public void emojiTypesAndBecomesFavourite() {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		MyKeyboard before = kbd(h);
		h.gcin.onKey(-73, null);
		MyKeyboard k = kbd(h);
		assertSame(EmojiKbd.emoji.kbd, k);
		assertEquals("\uD83D\uDE00", k.get_key_label(-101).toString());
		// Typing an emoji key sends its label and brings back the keyboard that was showing
		// before.
		h.gcin.onKey(-101, null);
		assertEquals("\uD83D\uDE00", h.text());
		assertSame(before, kbd(h));

		h.gcin.onKey(-73, null);
		// Key 1 on the emoji keyboard shows another page, so key -101 has a new label.
		h.gcin.onKey(1, null);
		String p2 = k.get_key_label(-101).toString();
		assertNotEquals("\uD83D\uDE00", p2);
		h.gcin.onKey(-101, null);
		assertEquals("\uD83D\uDE00" + p2, h.text());

		// The favourite keyboard lists the newest first: p2 on -101 and the first emoji on -102.
		h.gcin.switch_to_femoji();
		MyKeyboard f = kbd(h);
		assertEquals(p2, f.get_key_label(-101).toString());
		assertEquals("\uD83D\uDE00", f.get_key_label(-102).toString());
	}

	@Test
	public void pagingAndSkinTone() {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		h.gcin.onKey(-73, null);
		MyKeyboard k = kbd(h);
		String p1 = k.get_key_label(-101).toString();
		// Scrolling with false goes forward a page, and scrolling with true comes back.
		h.gcin.onMouseScroll(false);
		String p2 = k.get_key_label(-101).toString();
		h.gcin.onMouseScroll(true);
		assertEquals(p1, k.get_key_label(-101).toString());
		// From the first page, key 2 reaches the last page. Key 1 then wraps to the first page,
		// and key 1 again goes to the second.
		h.gcin.onKey(2, null);
		String last = k.get_key_label(-101).toString();
		assertNotEquals(p1, last);
		h.gcin.onKey(1, null);
		assertEquals(p1, k.get_key_label(-101).toString());
		h.gcin.onKey(1, null);
		assertEquals(p2, k.get_key_label(-101).toString());

		// a key with variants: the picked one is typed and becomes the key's label, also after a rebuild
		MKeyboard.Key thumb = null;
		// Picks an emoji key, with a code of -101 or lower, that has a variant list.
		for (MKeyboard.Key key : k.getKeys())
			if (key.popupArr != null && key.codes[0] <= -101)
				thumb = key;
		assertNotNull(thumb);
		String v = thumb.popupArr[thumb.popupArr.length - 1].toString();
		h.gcin.onKeyMini(thumb.codes[0], v);
		assertEquals(v, h.text());
		// The chosen variant is saved first in the favourites, followed by a tab.
		assertTrue(GSettings.femoji.startsWith(v + "\t"));
		// Clearing the cached keyboard, the list and the chosen map makes the next open rebuild
		// from saved settings. The variant must still be the key's label after that rebuild.
		EmojiKbd.clear_kbd();
		EmojiKbd.emoji.list = null;
		EmojiKbd.emoji.chosen.clear();
		h.gcin.onKey(-73, null);
		assertEquals(v, kbd(h).get_key_label(thumb.codes[0]).toString());
		h.gcin.onKey(-170, null);
		assertEquals(v, h.text());
	}
}
