package com.brarinor.gcinfree;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: an app with an EditText that the system binds the input method Gcin to. */
class Host {
	Activity app;
	EditText field;
	Gcin gcin;
	InputMethodService.InputMethodImpl ime;

	/** Creates the service and binds it to a new field of the given input type and IME options. */
	static Host bind(int inputType, int imeOptions) {
		Host h = new Host();
		h.app = Robolectric.buildActivity(Activity.class).setup().get();
		h.field = new EditText(h.app);
		h.field.setInputType(inputType);
		h.field.setImeOptions(imeOptions);
		h.app.setContentView(h.field);
		h.field.requestFocus();
		h.gcin = Robolectric.buildService(Gcin.class).create().get();
		h.ime = (InputMethodService.InputMethodImpl) h.gcin.onCreateInputMethodInterface();
		// attachToken, less the window-context attach that Robolectric has no display area for.
		Binder token = new Binder();
		ReflectionHelpers.setField(h.gcin, "mToken", token);
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(h.gcin, "mWindow"), "setToken",
				ReflectionHelpers.ClassParameter.from(IBinder.class, token));
		h.start();
		return h;
	}

	/** Starts input on the field and shows the soft keyboard, as the system does on focus. */
	void start() {
		EditorInfo ei = new EditorInfo();
		ime.startInput(field.onCreateInputConnection(ei), ei);
		ime.showSoftInputWithToken(0, null, new Binder(), null);
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** From now on System.exit called from the app's code (screens that end the process) throws SecurityException. */
	@SuppressWarnings("removal")
	static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace())
					if (e.getClassName().startsWith("com.brarinor.gcinfree.") && !e.getClassName().startsWith("com.brarinor.gcinfree.Host"))
						throw new SecurityException("exit " + status);
			}
		});
	}

	/** Gives the app's window the focus back from the keyboard's window, so key events sent to the field reach it. */
	void focusApp() {
		ReflectionHelpers.callInstanceMethod(field.getViewRootImpl(), "windowFocusChanged",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		idle();
	}

	String text() {
		return field.getText().toString();
	}

	/** Lays the view out at the given width and saves it as a PNG. */
	static void screenshot(View v, int width, String file) throws Exception {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
