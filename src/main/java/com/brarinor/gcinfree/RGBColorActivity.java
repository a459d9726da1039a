/*
 * Lets the user choose a colour in three ways: four 0–255 seekbars, four number fields confirmed
 * with Enter, or a tap on the RGBColorView plane. The starting colour comes from the COLOR extra,
 * or black if there are no extras. set_current_color pushes one colour out to every field, seekbar
 * and the preview, while editTextARGB_to_color reads the fields back into the colour and the
 * seekbars. The R, G and B seekbars also redraw the plane with their channel fixed. OK returns
 * current_color in the launching intent; Cancel returns no data.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public class RGBColorActivity extends Activity {
    SeekBar seekBarA, seekBarR, seekBarG, seekBarB;
    View viewColorCurrent;
    RGBColorView rgbColorView;
    /**
     * old_color is the colour passed in by the caller; current_color is what OK returns and what
     * survives activity recreation.
     */
    int old_color, current_color;
    GestureDetector mDetector;
    EditText editTextA, editTextR, editTextG, editTextB;
    /**
     * When false, the alpha shown in the A field and seekbar is 255 whatever the colour's own
     * alpha is.
     */
    boolean alpha = false;
    /**
     * Key for current_color in the saved instance state; COLOR and ALPHA below are intent extra
     * keys, and COLOR also names the returned colour.
     */
    static final String CCOLOR = "ccolor";
    static String COLOR = "COLOR";
    static String ALPHA = "ALPHA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.color_sel_rgb);

        if (extras!=null) {
            // Extras without COLOR give getInt's default 0, which is transparent black.
            old_color = extras.getInt(COLOR);
            alpha = extras.getBoolean(ALPHA);
        } else {
            old_color = Color.BLACK;
        }

        mDetector = new GestureDetector(this, new MyGestureListener());

        rgbColorView = findViewById(R.id.rgbColorView);
        seekBarA = findViewById(R.id.seekBarA);
        Util.set_vi(seekBarA, alpha);
        seekBarR = findViewById(R.id.seekBarR);
        seekBarG = findViewById(R.id.seekBarG);
        seekBarB = findViewById(R.id.seekBarB);
        editTextA = findViewById(R.id.editTextA);
        Util.set_vi(editTextA, alpha);
        editTextR = findViewById(R.id.editTextR);
        editTextG = findViewById(R.id.editTextG);
        editTextB = findViewById(R.id.editTextB);
        View.OnKeyListener on_enter = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of an Enter press acts, so one press is handled once;
                // returning false lets the EditText still handle the key itself.
                if (keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                    if (keyCode==KeyEvent.KEYCODE_ENTER) {
                        // All four fields are read first, so the colour and seekbars agree before
                        // the plane is redrawn; Enter in the A field changes only the colour, not
                        // the plane.
                        editTextARGB_to_color();
                        // Redraws the plane with the typed component as its fixed channel.
                        int p = getv((EditText) view);
                        if (view == editTextR) {
                            rgbColorView.set_color(RGBColorView.mR, p);
                        } else if (view == editTextG) {
                            rgbColorView.set_color(RGBColorView.mG, p);
                        } else if (view == editTextB) {
                            rgbColorView.set_color(RGBColorView.mB, p);
                        }
                    }
                }
                return false;
            }
        };
        editTextA.setOnKeyListener(on_enter);
        editTextR.setOnKeyListener(on_enter);
        editTextG.setOnKeyListener(on_enter);
        editTextB.setOnKeyListener(on_enter);
        viewColorCurrent = findViewById(R.id.viewColorCurrent);

        rgbColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event goes to the gesture detector.
                return mDetector.onTouchEvent(motionEvent);
            }
        });

        // A maximum of 255 lets progress stand directly for a channel byte.
        seekBarA.setMax(255);
        seekBarA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied only when the thumb is released, not while dragging. The colour is built
                // from the other three seekbars rather than from the text fields, then
                // set_current_color rewrites every field to match.
                int v = seekBar.getProgress();
                editTextA.setText(Integer.toString(v));
                int color = Color.argb(v, seekBarR.getProgress(), seekBarG.getProgress(),
                        seekBarB.getProgress());
                set_current_color(color);
            }
        });

        seekBarR.setMax(255);
        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The plane, the R field and the colour change here.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mR, v);
                editTextR.setText(Integer.toString(v));
                // G and B come from their text fields here, not their seekbars, so any unconfirmed
                // typed value in those fields is taken in too.
                editTextARGB_to_color();
            }
        });

        seekBarG.setMax(255);
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mG, v);
                editTextG.setText(Integer.toString(v));
                editTextARGB_to_color();
            }
        });

        seekBarB.setMax(255);
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int v = seekBar.getProgress();
                rgbColorView.set_color(RGBColorView.mB, v);
                editTextB.setText(Integer.toString(v));
                editTextARGB_to_color();
            }
        });

        // The plane starts with red fixed at the starting colour's red value, replacing the render
        // of red 127 that the view began in its own init.
        rgbColorView.set_color(RGBColorView.mR, Color.red(old_color));
        set_current_color(old_color);

        if (savedInstanceState!=null) {
            int saved_ccolor = savedInstanceState.getInt(CCOLOR);
            // A saved value of 0 is treated as nothing saved, so a transparent-black choice falls
            // back to old_color after recreation.
            if (saved_ccolor !=0)
                set_current_color(saved_ccolor);
        }
    }

    /**
     * Returns the field's integer, or 0 when the text is empty or not a number; for example "" and
     * "12a" both give 0.
     */
    int getv(EditText et) {
        String s = et.getText().toString();
        int i;
        try {
            i = Integer.parseInt(s);
        } catch(Exception e) {
            i = 0;
        }
        return i;
    }

    void editTextARGB_to_color() {
        int a = getv(editTextA);
        // With alpha off the colour is always opaque, even if the A field holds another number.
        if (!alpha) a = 255;
        int c = Color.argb(a, getv(editTextR), getv(editTextG), getv(editTextB));
        current_color = c;
        viewColorCurrent.setBackgroundColor(c);
        // setProgress from code only reaches the empty onProgressChanged handlers, not
        // onStopTrackingTouch, so updating the seekbars here does not call back into this method.
        seekBarA.setProgress(a);
        seekBarR.setProgress(getv(editTextR));
        seekBarG.setProgress(getv(editTextG));
        seekBarB.setProgress(getv(editTextB));
    }

    /**
     * Turns touches on the plane into colour picks; the other overrides only pass through to the
     * default behaviour.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true claims the gesture, so the detector goes on to receive the rest of it and
         * can report the tap.
         */
        public boolean onDown(MotionEvent event) {
            return true;
        }


        public boolean onSingleTapUp(MotionEvent event) {
            return super.onSingleTapUp(event);
        }

        // picks the tapped pixel's color, keeping the current alpha
        public boolean onSingleTapConfirmed(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // getPix scales the view coordinates down to the 256×256 bitmap before reading the
            // pixel.
            int pix = rgbColorView.getPix((int) x, (int) y);
            // Alpha is taken from the seekbar because plane pixels are always opaque.
            int cur_alpha = seekBarA.getProgress();
            set_current_color(Color.argb(cur_alpha, Color.red(pix), Color.green(pix), Color.blue(pix)));
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Dispatches on the clicked view's id; any id other than the two buttons does nothing.
     */
    public void onClick(View v) {
        Intent intent;
        switch(v.getId()) {
            case R.id.buttonOK:
                // The launching intent is reused as the result, with COLOR overwritten by the
                // chosen colour.
                intent = getIntent();
                intent.putExtra(COLOR, current_color);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.buttonCancel:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle ins) {
        super.onSaveInstanceState(ins);
        // Read back in onCreate, where it overrides the caller's starting colour.
        ins.putInt(CCOLOR, current_color);
    }

    /**
     * Copies one colour into the preview, all four fields and all four seekbars without redrawing
     * the plane. current_color keeps the colour's own alpha even when alpha is off; only the
     * displayed A value becomes 255.
     */
    void set_current_color(int color) {
        int a = Color.alpha(color);
        if (!alpha) a = 255;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        current_color = color;
        editTextA.setText(Integer.toString(a));
        seekBarA.setProgress(a);
        editTextR.setText(Integer.toString(r));
        seekBarR.setProgress(r);
        editTextG.setText(Integer.toString(g));
        seekBarG.setProgress(g);
        editTextB.setText(Integer.toString(b));
        seekBarB.setProgress(b);
        viewColorCurrent.setBackgroundColor(color);
    }
}
