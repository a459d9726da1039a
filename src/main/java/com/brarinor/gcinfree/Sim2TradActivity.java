/*
 * Reads up to 200 characters of clipboard text and converts it with the native s2t in the mode
 * taken from the "sim2trad" intent extra. The result is shown in an editable field. The source
 * string s is kept in the saved instance state, so a recreated activity converts the same text
 * again instead of re-reading the clipboard. The Update button re-reads the clipboard and converts
 * again, and the other button copies the field's current text back to the clipboard.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Sim2TradActivity extends Activity {
	ClipboardManager clipboard;
	String ts_out;
	EditText et;
	String s;
	final String S = "s";
	/**
	 * Passed unchanged to s2t; it also picks the title, where any value other than Sim2Trad or
	 * Trad2Sim gets the JuyinLearn title.
	 */
	int sim2trad; // Sim2Trad, Trad2Sim or Juyin
	final static int Sim2Trad=1, Trad2Sim=2, Juyin=4;

	/**
	 * An empty clipboard leaves s as it was. Longer text is cut to its first 200 characters and
	 * LCheck.llim is told the limit.
	 */
	void get_s() {
		CharSequence cs = clipboard.getText();
		if (cs == null)
			return;
		s = cs.toString();
		if (s.length() > 200) {
			s = s.substring(0, 200);
			LCheck.llim(this, R.string.S2Tlimit, 200);
		}
	}

	/**
	 * If s2t returns null the field keeps its previous text.
	 */
	void disp() {
		ts_out = s2t(s, sim2trad);
		if (ts_out==null)
			return;
		et.setText(ts_out);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		GcinTools.ll_ts_edit(this);

		Intent intent  = getIntent();
		Bundle extras = intent.getExtras();
		// getInt gives 0 for a missing key, and 0 falls to the JuyinLearn title.
		sim2trad = extras.getInt("sim2trad");
		setTitle( sim2trad == Sim2Trad  ? R.string.Sim2Trad :
			  sim2trad == Trad2Sim  ? R.string.Trad2Sim :
			  R.string.JuyinLearn );

		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.sim2trad, null);
		setContentView(ll);
		ll.addView(MyAd.get(this), 0);


		et = findViewById(R.id.editText_s2t);


		// On recreation the saved text wins, so a clipboard changed in the meantime is not picked
		// up until Update.
		if (savedInstanceState != null)
			s = savedInstanceState.getString(S);
		else
			get_s();

		ll.addView(MyAd.get(this));

		GcinTools.ll_ts_edit(this);

		// With no text, only a notice dialog is shown and no conversion runs.
		if (s == null || s.length() <= 0)
			new AlertDialog.Builder(this)
				.setTitle("沒有內容")
				.setMessage("請先複製要處理的文字到剪貼區")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						return;
					} })
				.show();
		else
			disp();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(S, s);
	}

	public void onClick(View view) {
		switch (view.getId()) {
			// If the clipboard is now empty, get_s keeps the old s, so the same text is converted
			// again.
			case R.id.buttonUpdate:
				get_s();
				disp();
				break;
			case R.id.buttonToClipboard:
				if (et == null)
					return;
				String vs = et.getText().toString();
				Util.msg(this, vs + " " + Util.Rstr(this, R.string.ToClipboard));
				clipboard.setText(vs);
				break;
		}
	}

	public static native String s2t(String str, int mode);
}
