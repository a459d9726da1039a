/*
 * Checks the rating screen. Setup alone sets the showed flag in the SettingsRate preferences. Yes
 * starts a VIEW intent for the app's store page and finishes. On a second instance, No finishes
 * without starting anything.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rating screen: opening records it was shown; Yes opens the store page, No just closes. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
	@Test
	public void yesOpensStoreNoCloses() {
		RatingActivity a = Robolectric.buildActivity(RatingActivity.class).setup().get();
		assertTrue(a.getSharedPreferences("SettingsRate", 0).getBoolean("showed", false));
		a.findViewById(R.id.buttonYes).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.brarinor.gcinfree", i.getDataString());
		assertTrue(a.isFinishing());

		a = Robolectric.buildActivity(RatingActivity.class).setup().get();
		a.findViewById(R.id.buttonNo).performClick();
		// The new instance's shadow records only its own starts, so null means No started nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}
}
