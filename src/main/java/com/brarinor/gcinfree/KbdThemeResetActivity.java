/*
 * Shows a layout, asks the input method to show the soft keyboard for its text field after about
 * 50 ms, then finishes itself after about 100 ms. Both delayed tasks go to one Handler built
 * during construction on the main thread, so the show request runs before finish.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KbdThemeResetActivity extends Activity
{
    EditText et;
    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kbd_theme);

        et = findViewById(R.id.editText);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // onPause removes only the show runnable. If the activity pauses first, the keyboard
        // request is dropped, but the finish task still runs.
        handler.postDelayed(run_show, 50);
        handler.postDelayed(() -> finish(), 100);
    }

    Handler handler = new Handler();
    String ts_out;

    Runnable run_show = new Runnable() {
        public void run() {
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    @Override
    protected void onPause()
    {
        super.onPause();
        handler.removeCallbacks(run_show);
    }

    public void onClick(View v)
    {
        int id = v.getId();
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
