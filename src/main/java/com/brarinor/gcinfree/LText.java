/*
 * A view that lays text out one character per cell, left to right, wrapping when a cell would run
 * past the width, and maps touches back to character indexes. view_draw serves both measuring
 * (null canvas, display width) and drawing (view width), and records each cell's position in
 * mylabels for hit-testing. Cells in [phBegin, phEnd) get a mark background; other cells inside a
 * cofs/clen range get phrase colors. set_listener must run before layout because it creates the
 * Paint objects, and setText must run before it because layout reads txt.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class LText extends View {
	final int XOfs = 0;
	private int X_GAP = 0, Y_GAP = 3;
	private final int mColorVBar = Color.rgb(200,200,200);
	static final int color_normal_fg = Color.rgb(0,0,0), color_normal_bg = Color.rgb(240, 240, 240);
	static final int color_phrase_fg = Color.rgb(255,255,255), color_phrase_bg = Color.rgb(0,64,0);
	static final int color_mark_bg = Color.rgb(255,255, 0);
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder(); // or "ISO-8859-1" for ISO Latin 1
	WH o_wh = new WH();

	private Rect mBgPadding;

	int cN;
	byte[] clen; 
	int[] cofs;

	private MyLabel[] mylabels;
 
	int type;

	// range of characters drawn with the mark background
	int phBegin, phEnd;

	/**
	 * diff reports a change only when the heights differ; widths are ignored.
	 */
	static class WH {
		int h = 0;
		int w = 0;
		boolean diff(WH wh) {
			return (wh.h != h);
		}
	}

	/**
	 * Holds one laid-out cell in view pixels. Hit-testing takes the cell height from getTextSize.
	 */
	class MyLabel {
		float x, y, w;
		int index;
	}

	boolean is_clipped;

	String txt;

	Context context;

	public interface OnClickListener {
		void onClick(short i);
	}

	OnClickListener listener;

	public LText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * True when idx lies in any range [cofs[i], cofs[i] + clen[i]). clen is a signed byte, so a
	 * length above 127 reads as negative and gives an empty range.
	 */
	boolean isPhrase(int idx) {
		for (int i=0; i < cN; i++) {
			int begin = cofs[i];
			int end = begin + clen[i];
			if (idx >= begin && idx < end)
				return true;
		}
		return false;
	}

	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	static int dp2px(Context context, int dp) {
		return Util.dp2px(context, dp);
	}

	static float sp2px(Context context, float sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

	float get_font_size() {
		// Text of 80 or more characters gets 40 px, shorter text gets 80 px, since
		// Paint.setTextSize takes pixels.
		return (txt.length() >= 80) ? 40:80;
	}

	void update_font_size() {
		mPaint.setTextSize(get_font_size());
		getTextSize = mPaint.getTextSize();
		setPaintCh();
	}


	boolean b_clip;

	void setPaintCh() {
		mPaintCh = null;
		if (GcinDef.chFontPath != null && (new File(GcinDef.chFontPath)).exists()) {
			Typeface t = null;

			// Loading is tried twice, with a 100 ms sleep after each failure. If it still fails,
			// the last line makes mPaintCh share mPaint, so color changes then hit both.
			for (int i=0; i<2 && t==null; i++) { try {
				t = Typeface.createFromFile(GcinDef.chFontPath);
			} catch (Exception e) { SystemClock.sleep(100); } }
			if (t != null) {
				mPaintCh = new Paint();
				mPaintCh.setColor(mColorNormal);
				mPaintCh.setAntiAlias(true);
				mPaintCh.setStrokeWidth(0);
				mPaintCh.setTypeface(t);
			}
		}

		if (mPaintCh == null) mPaintCh = mPaint;
	}

	public void set_listener(OnClickListener listener) { 
		this.listener = listener;

	// The gaps become density-scaled only here. Before set_listener runs, X_GAP is 0 and Y_GAP is
	// 3 raw pixels.
	LongR = dp2px(context, 12);

	X_GAP = dp2px(context, 4);
	Y_GAP = dp2px(context, 3);

    // mPaint must exist before setPaintCh, because setPaintCh's fallback makes mPaintCh share it.
    mPaint = new Paint();
    mPaint.setColor(mColorNormal);
    mPaint.setAntiAlias(true);
    mPaint.setStrokeWidth(0);
	setPaintCh();
	update_font_size();

    // A View subclass may skip onDraw unless this flag is cleared.
    setWillNotDraw(false);
	}

	public static int get_display_width(Context context) {
		DisplayMetrics displayMetrics =
		       context.getResources().getDisplayMetrics();

		return displayMetrics.widthPixels;
	}

	public int get_display_width() { return get_display_width(context);
	}

    private int mColorNormal;
    private Paint mPaint, mPaintCh;


    float getTextSize;

	public WH get_WH() {
		return view_draw(null);
	}

    public float stringWidth(Paint paint, String str) {
        return paint.measureText(str);
    }

    private void set_label(float x, float y, float w, int i) {
		if (mylabels[i] == null)
			mylabels[i] = new MyLabel();
    	mylabels[i].x = x;
    	mylabels[i].y = y;
    	mylabels[i].w = w;
    }

	int actualH;
	final int LongClickTime = 500;
	int LongR = 10;

    // lays out the text one character per cell, wrapping at the view width; draws only when canvas is given
    private WH view_draw(Canvas canvas) {
    	WH wh = new WH();

    	boolean draw = (canvas != null);
    	// y0 is the text size rounded, plus 2 px: the height of a single row.
    	int y0 = (int)(getTextSize+0.5) + 2;

		is_clipped = false;

		if (draw)
			canvas.drawColor(color_normal_bg);

        if (mBgPadding == null) {
            mBgPadding = new Rect(0, 0, 0, 0);
            if (getBackground() != null) {
                getBackground().getPadding(mBgPadding);
            }
        }

		float font_size = get_font_size();
		mPaint.setTextSize(font_size);
		mPaintCh.setTextSize(font_size);
		getTextSize = font_size;

        final int width = get_display_width();

		float X = 0, Y=0;
		// Measuring uses the display width because the view may not be laid out yet. Drawing uses
		// the actual width, so wrap points differ when the view is narrower.
		int xw = (canvas == null) ? width : getWidth();

		int len = txt.length();
		int h = y0;
		float gxw = xw;

		float max_taken = 0;

		for (int p_index=0; p_index < len; p_index++) {

			// Each cell holds one UTF-16 char of txt.
			String s = txt.substring(p_index, p_index + 1);
			// The size is reset on every pass, so a shrink applied to the previous cell does not
			// carry over.
			mPaint.setTextSize(font_size);
			mPaintCh.setTextSize(font_size);

			final boolean ischar = isPureAscii(s);

			// These metrics are read at the full font size, before any shrink below.
			float asc = mPaint.ascent();
			float des = mPaint.descent();
			float gts = mPaint.getTextSize();

			float cw;
			if (ischar)
				cw = stringWidth(mPaint,s);
			else
				cw = stringWidth(mPaintCh,s);


			if (cw > gxw) {
					// shrink a character wider than the view so it fits
					float fs = font_size * gxw / cw;
					Paint useP = (ischar) ? mPaint : mPaintCh;
					useP.setTextSize(fs);
					cw = stringWidth(useP,s);
					mPaint.setTextSize(fs);
					mPaintCh.setTextSize(fs);
			}

			// Each wrap adds getTextSize + Y_GAP to both Y and the total height. At size 80 with
			// Y_GAP 3, every new row adds 83.
			if (cw + X > gxw) {
				Y += getTextSize + Y_GAP;
				h += getTextSize + Y_GAP;
				X=0;
			}

			set_label(X, Y, cw, p_index);

			{

				float bottom = Y + getTextSize + Y_GAP;
				float right = X + cw;
				if (max_taken < right) max_taken = right - XOfs;

				int color_bg;
				int color_fg;

				color_fg = LText.color_normal_fg;
				color_bg = LText.color_normal_bg;
				// The mark range takes priority over phrase ranges and changes only the
				// background.
				if (p_index >= phBegin && p_index < phEnd) {
					color_bg = LText.color_mark_bg;
				}
				else if (isPhrase(p_index)) {
					color_fg = color_phrase_fg;
					color_bg = color_phrase_bg;
				}


				if (draw) {
					mPaint.setColor(color_bg);
					// The background extends X_GAP to the right and Y_GAP below, so neighbouring
					// cells join without gaps.
					canvas.drawRect(X,Y, right+ X_GAP, bottom, mPaint);
				}

				Paint useP = ischar ? mPaint : mPaintCh;
				if (draw) {
					useP.setColor(color_fg);
					float up_ofs = 0;
					if (isPureAscii(s)) {
						up_ofs = des / 2f;
					}
					// The ascent is negative, so subtracting it puts the glyph top at Y. ASCII
					// characters are lifted by half the descent.
					canvas.drawText(s, X, Y + (getTextSize - gts) / 2f - asc - up_ofs, useP);
				}
			}

			X = X + cw + X_GAP;
		}

		wh.h = h;
		// The reported width is always the display width, whatever the content.
		wh.w = width;
		return wh;
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize fits the display width and the computed height to the parent's constraints.
        WH wh = view_draw(null);

        final int height = wh.h;
        final int width = wh.w;

		{
    	setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
		}
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (canvas != null)
            super.onDraw(canvas);

        o_wh = view_draw(canvas);
    }

    public void setText(String txt, int[] cofs, byte[] clen, int cN) {
    	this.txt = txt;
		// Labels are created lazily in set_label. setText only invalidates, so a height change
		// from new text also needs disp, which requests layout.
		this.mylabels = new MyLabel[txt.length()];
		this.cofs = cofs;
		this.clen = clen;
        this.cN = cN;
    	invalidate();
    }

	public void disp() {
    	invalidate();
		this.requestLayout();
	}

    short get_click_index(float x2, float y2) { 
    	// Returns -1 before any layout, or when it reaches a cell not yet placed. A cell counts
    	// only within getTextSize of its top, so the Y_GAP strip misses.
    	if (mylabels == null) return -1;
    	for (int i=0; i < mylabels.length; i++) {
    		MyLabel mylab = mylabels[i];
    		if (mylab == null) return -1;
    		float x1 = mylab.x;
    		float y1 = mylab.y;
    		if (x2 >= x1 && x2 < x1 + mylab.w && y2 >= y1 && y2 < y1 + this.getTextSize)
    			return (short) i;
    	}

    	// A miss returns the text length, which is not negative, so onTouchEvent still passes it
    	// to the listener.
    	return (short) mylabels.length;
    }

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	float down_x, down_y;

	@Override 
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		super.onTouchEvent(ev);

		performClick();

		int action = ev.getAction();
		float sx = ev.getX();
		float sy = ev.getY();

		// Y is shifted by the keyboard view's vertical correction only when the result stays
		// positive.
		if (sy > MKeyboardView.mVerticalCorrection)
			sy -= MKeyboardView.mVerticalCorrection;

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			down_x = sx;
			down_y = sy;
			short index = get_click_index(sx, sy);
			if (index < 0) break;
			// listener must have been set. Every event returns true, so the view consumes all
			// touches.
			listener.onClick(index);
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}

		return true;
	}
}
