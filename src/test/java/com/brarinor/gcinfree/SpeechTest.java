/*
 * setUp registers a fake recognition service, grants RECORD_AUDIO, resets the speech statics and
 * binds Gcin to a text field. Tests start recognition with key -69 (or the toolbar mic,
 * Ctrl+Alt+M, Sym+0). They then feed results or errors through the shadow recognizer and read the
 * key labels where results appear. GSettings.speechRecog picks the mode. In 0 results land on keys
 * -500 and -501. In 1 SpeechRecActivity keeps the result until the next start commits it. In 2 a
 * separate voice-typing input method is looked for.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Speech input: in the keyboard (mode 0), through SpeechRecActivity (mode 1), and the microphone permission. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
	Application app;
	Host h;
	ComponentName cn;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A service that declares the RecognitionService interface makes the package manager
		// report a recogniser; once it is removed, -69 only toasts NoSpeechRecog.
		cn = new ComponentName("x.rec", "x.rec.S");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// These statics outlive a test, so each test begins from mode 0 with the language left
		// unset.
		GSettings.speechRecog = 0;
		GSettings.speech_recog_set_lang = false;
		h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
	}

	MyKeyboard kbd() {
		return (MyKeyboard) h.gcin.mInputView.getKeyboard();
	}

	String label(int code) {
		return kbd().get_key_label(code).toString();
	}

	static Bundle results(String... r) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(r)));
		return b;
	}

	/**
	 * Each new session creates a recogniser, so the latest one is the session under test.
	 */
	static ShadowSpeechRecognizer recognizer() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	/**
	 * Null when the recogniser intent carries no language extra.
	 */
	static String lang() {
		return recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
	}

	@Test
	public void keyboardSpeechTypesAndEdits() {
		h.gcin.onKey(-69, null);
		assertEquals("...", label(-500));
		// The first result loses its trailing 。 on key -500, and the second result gets its own
		// key, -501.
		recognizer().triggerOnResults(results("你們好。", "說話"));
		assertEquals("你們好", label(-500));
		assertEquals("說話", label(-501));
		h.gcin.onKey(-500, null);
		assertEquals("你們好", h.text());
		// The long press removes the -501 key, yet key 10 still commits 說話 after the first result.
		h.gcin.mInputView.onLongPress(kbd().findKeyByCode(-501));
		assertNull(kbd().findKeyByCode(-501));
		h.gcin.onKey(10, null);
		assertEquals("你們好說話", h.text());
	}

	@Test
	public void toolbarAndPhysicalKeys() {
		KeyEvent ctrlAltM = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
		h.gcin.mTB.top.findViewById(R.id.imageButtonMic).performClick();
		assertEquals("...", label(-500));
		// -50 ends the session; languageAndSimplified shows it destroying the recogniser.
		h.gcin.onKey(-50, null);
		h.gcin.onKeyDown(KeyEvent.KEYCODE_M, ctrlAltM);
		assertEquals("...", label(-500));
		h.gcin.onKey(-50, null);
		// the same keys again hide the keyboard that they showed
		h.gcin.onKeyDown(KeyEvent.KEYCODE_M, ctrlAltM);
		assertNull(kbd().findKeyByCode(-500));
		// Sym+0 is a further physical shortcut that starts recognition.
		h.gcin.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0, 0, KeyEvent.META_SYM_ON));
		assertEquals("...", label(-500));
	}

	@Test
	public void errorsAndBusy() {
		h.gcin.onKey(-69, null);
		// A second start while a session runs is refused with the busy toast.
		h.gcin.onKey(-69, null);
		assertEquals(app.getString(R.string.SpeechRecogBusy), ShadowToast.getTextOfLatestToast());
		// Each error code paired with its expected toast; busy and server errors give literal
		// text, the server one carrying its code.
		Object[][] errs = {
			{SpeechRecognizer.ERROR_NETWORK, app.getString(R.string.NetworkError)},
			{SpeechRecognizer.ERROR_SPEECH_TIMEOUT, app.getString(R.string.NoMatch)},
			{SpeechRecognizer.ERROR_CLIENT, app.getString(R.string.ClientErr)},
			{SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "Busy !"},
			{SpeechRecognizer.ERROR_SERVER, "無法辨識： error code:" + SpeechRecognizer.ERROR_SERVER}};
		for (Object[] e : errs) {
			recognizer().triggerOnError((Integer) e[0]);
			assertEquals(e[1], ShadowToast.getTextOfLatestToast());
			assertEquals("??", label(-500));
			// -99 restarts recognition, putting the placeholder back on -500 before the next
			// error.
			h.gcin.onKey(-99, null);
			assertEquals("...", label(-500));
		}
		// A permission error hands over to SpeechRecActivity instead of showing a toast.
		recognizer().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		assertEquals(SpeechRecActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void languageAndSimplified() {
		h.gcin.onKey(-69, null);
		assertNull(lang());
		// Each -205 changes the recognition language and -99 restarts with it. The first gives
		// en_US with an ASCII comma on key -105; the second, with speech_recog_set_lang set, gives
		// zh_TW with a fullwidth comma.
		h.gcin.onKey(-205, null);
		h.gcin.onKey(-99, null);
		assertEquals("en_US", lang());
		assertEquals(",", label(-105));
		GSettings.speech_recog_set_lang = true;
		h.gcin.onKey(-205, null);
		h.gcin.onKey(-99, null);
		assertEquals("zh_TW", lang());
		assertEquals("\uFF0C", label(-105));
		h.gcin.onKey(-50, null);
		assertTrue(recognizer().isDestroyed());

		// After -61 the committed result comes out in simplified characters, 說話 becoming 说话.
		h.gcin.onKey(-61, null);
		h.gcin.onKey(-69, null);
		recognizer().triggerOnResults(results("說話"));
		h.gcin.onKey(-500, null);
		assertEquals("说话", h.text());
	}

	@Test
	public void withoutPermissionAsks() {
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		h.gcin.onKey(-69, null);
		// Without the permission no recogniser is made; AudioPermissionActivity is started
		// instead.
		assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(AudioPermissionActivity.class.getName(), i.getComponent().getClassName());
		AudioPermissionActivity a = Robolectric.buildActivity(AudioPermissionActivity.class, i).setup().get();
		int req = shadowOf(a).getLastRequestedPermission().requestCode;
		// -1 is PERMISSION_DENIED, so the screen toasts and stays open; 0 is PERMISSION_GRANTED
		// below, which finishes it.
		a.onRequestPermissionsResult(req, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
		assertEquals(app.getString(R.string.NeedAudioRec), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a.onRequestPermissionsResult(req, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
		assertTrue(a.isFinishing());
		// granted, but no recogniser on the device
		shadowOf(app.getPackageManager()).removeService(cn);
		h.gcin.onKey(-69, null);
		assertEquals(app.getString(R.string.NoSpeechRecog), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityModeCommitsOnNextStart() {
		GSettings.speechRecog = 1;
		h.gcin.onKey(-69, null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SpeechRecActivity.class.getName(), i.getComponent().getClassName());
		SpeechRecActivity a = Robolectric.buildActivity(SpeechRecActivity.class, i).setup().get();
		// Results finish the activity and keep the text for the input method.
		recognizer().triggerOnResults(results("hello world"));
		assertTrue(a.isFinishing());
		h.start();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("hello world", h.text());
		// A second start commits nothing more, so the stored result is used once.
		h.start();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("hello world", h.text());

		a = Robolectric.buildActivity(SpeechRecActivity.class, i).setup().get();
		recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals(app.getString(R.string.NoMatch), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// After a no-match error no result is left to commit.
		assertNull(SpeechRecActivity.getSpeechResult(app));
	}

	@Test
	public void voiceTypingMode() {
		GSettings.speechRecog = 2;
		h.gcin.onKey(-69, null);
		// With no voice-typing input method listed, the key only toasts.
		assertEquals(app.getString(R.string.VoiceTypingNotFond), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setInputMethodInfoList(Arrays.asList(
				new InputMethodInfo("com.brarinor.gcinfree", "com.brarinor.gcinfree.Gcin", "gcin", null),
				new InputMethodInfo("com.google.android.googlequicksearchbox", "x.Voice", "voice", null)));
		// Once an input method from that package is listed, no toast is shown.
		h.gcin.onKey(-69, null);
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
