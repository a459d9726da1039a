/*
 * Lets the user step through keyboard background themes, showing the theme name and its 1-based
 * position, for example "3/7" for key_bg 2 of seven. Each step changes settings.key_bg in memory,
 * clears the running keyboard's cached layouts and starts KbdThemeResetActivity. OK writes the
 * setting back, while Cancel restores the value saved at creation. The text field is focused so
 * the keyboard shows over it, after a delay.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class KbdThemeActivity extends Activity {
	EditText et;
	InputMethodManager imm;
	GSettings settings;
	String key_bg_list[];
	String ts_out;
	Handler  handler = new Handler();
	/**
	 * Theme index at creation, restored by Cancel.
	 */
	int old;
	TextView textViewCur;

	void theme_name() {
		et.setText(key_bg_list[settings.key_bg]);
		textViewCur.setText(""+(settings.key_bg+1)+"/"+key_bg_list.length);
	}

	void reload() {
		if (Gcin.gcin != null)
			Gcin.gcin.clear_all_kbd();
		theme_name();
		startActivity(new Intent(this, KbdThemeResetActivity.class));
	}

	Runnable run_show =new Runnable() {
		public void run() 
		{ 
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		}     
	};

	void show() {
		// The 200 ms delay lets the window take focus before showSoftInput; onPause removes a
		// pending show.
		handler.postDelayed(run_show, 200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new GSettings(this);
		old = settings.key_bg;

		setContentView(R.layout.kbd_theme);
		et = findViewById(R.id.editText);
		textViewCur = findViewById(R.id.textViewCur);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		key_bg_list = getResources().getStringArray(R.array.key_bg_list);

		show();
		theme_name();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(run_show);
	}

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonCancel:
				settings.key_bg = old;
				finish();
				break;				
			case R.id.buttonPrev:
				// Prev and Next keep key_bg within 0 to the list length minus 1.
				if (settings.key_bg>0) {
					settings.key_bg--;
					reload();
				} else
					Util.msg(this, R.string.TheLast);
				break;
			case R.id.buttonNext:
				if (settings.key_bg<key_bg_list.length-1) {
					settings.key_bg++;
					reload();
				} else
					Util.msg(this, R.string.TheLast);
				break;
			case R.id.buttonOK:
				settings.writeBack();
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		show();
		// The theme preview needs this app's keyboard, so the picker opens when it is not the
		// default.
		if (!GcinTools.isDefaultInputMethod(this))
			imm.showInputMethodPicker();
	}

}
