/*
 * A custom View that lays out the strings passed to set_strs as cells in one or more rows, with
 * optional left and right page arrows. One routine, view_draw, does both measuring (with a null
 * canvas, from onMeasure, get_WH and will_resize) and painting (from onDraw). Both passes refill
 * mylabels with each cell's hit rectangle. onTouchEvent uses those rectangles to turn taps, long
 * presses and swipes into string indices or sentinel values for the listeners. set_listener must
 * run before any measure or draw, because it creates the paints and label slots and derives the
 * layout flags from the type bits.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class RowsView extends View {
    /**
     * Indexed by cursor_color to give the background of the cursor cell in non-candidate views, so
     * cursor_color must be 0, 1 or 2.
     */
    final static int[] color_cursor_arr = {
        Color.rgb(0, 0, 180),
        Color.rgb(0, 180, 0),
        Color.rgb(180, 0, 0) };
    final static int color_normal_fg = Color.rgb(0, 0, 0);
    final static int color_normal_bg = Color.rgb(240, 240, 240);
    final static int color_cursor_fg = Color.rgb(255, 255, 255);
    final static int color_cursor_fg_cand = Color.rgb(0, 0, 255);
    static int color_arrow = Color.rgb(0, 127, 0);
    final static int COLOR_NORMAL = 0;
    final static int COLOR_EN = 1;
    final static int COLOR_SIMPLIFIED = 2;
    /**
     * Type bits combined by callers and decoded in set_listener. view_draw and onMeasure also
     * compare type with TypeEdit exactly, so TypeEdit combined with another bit, such as
     * TypeEditSmall, gets neither the edit background nor the content-fixed height.
     */
    final static int TypeEdit = 1;
    final static int TypeCandiate = 2;
    final static int TypeCandiateTD = 16;
    final static int TypeSingleChar = 4;
    final static int TypeOneRowCandidate = 8;
    final static int TypeEditSmall = 32;

    /**
     * Of these bits, this view reads only FLAG_PAGE_LEFT and FLAG_PAGE_RIGHT, which add the arrow
     * cells.
     */
    final static int FLAG_PAGE_LEFT = 1;
    final static int FLAG_PAGE_RIGHT = 2;
    final static int FLAG_CLOSE_WIN = 4;
    final static int FLAG_TSIN_PHO_MODE = 8;
    final static int FLAG_GTAB_BETTER = 8;
    final static int FLAG_WIN1_SB = 32;
    final static int FLAG_WIN1_GTAB = 64;

    /**
     * Sentinels passed to the listeners in place of a string index: PAGE_LEFT_IDX and
     * PAGE_RIGHT_IDX for the arrows, and BLANK_CLICK_IDX for touches outside every cell. set_label
     * does no bounds check, so the strings plus two arrows must fit in MAX_STR_N slots.
     */
    final static int PAGE_LEFT_IDX = -1000;
    final static int PAGE_RIGHT_IDX = 1000;
    final static int BLANK_CLICK_IDX = 1001;
    final static int MAX_STR_N = 256;

    /**
     * Hit rectangle of one laid-out cell: left x, top y and width w, with rowH as its height.
     * index is the sarr position or an arrow sentinel.
     */
    private class MyLabel {
        float x, y, w;
        int index;
    }

    public interface OnClickListener {
        void onClick(int index);
    }

    public interface OnSwipeListener {
        void onSwipe(int index, boolean is_y);
    }

    String id = "";
    OnClickListener listener, longclick_listener;
    OnSwipeListener swipe_listener;
    /**
     * Allocated once in set_listener and rewritten from slot 0 on every view_draw. mylabelsN
     * counts the valid slots.
     */
    private MyLabel mylabels[] = new MyLabel[MAX_STR_N];
    int mylabelsN;
    private Paint mPaint, mPaintCh;
    private int X_GAP = 4, Y_GAP = 3;
    private final int mColorVBar = Color.rgb(200, 200, 200);
    /**
     * Decides whether a string is drawn with the default paint (pure ASCII) or with the
     * Chinese-font paint.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
    String []sarr;
    int sarrN;
    int cursor_idx, flags, cursor_color;
    int type;
    Gcin gcin;
    String who;
    boolean sbm;
    boolean smallfont;
    int actualH;

    /**
     * Derived from the type bits in set_listener: candidate styling, clip instead of wrap, keep
     * one row when empty, and rows grow downward from the top.
     */
    boolean is_cand;
    boolean minh;
    boolean topbot;
    boolean b_clip;
    boolean is_clipped;
    Rect padding = new Rect();
    /**
     * Size from the last onDraw, compared by will_resize.
     */
    WH o_wh = new WH();

    final float small_font_r = 0.8f;

    /**
     * Touch state for one gesture. swiped limits swipe reports to one per gesture. runnable is the
     * pending long press. runnable_time is the down time of the gesture that armed it.
     */
    float down_x, down_y;
    boolean swiped;
    Runnable runnable;
    long runnable_time;

    public RowsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isPureAscii(String v) {
        return asciiEncoder.canEncode(v);
    }

    private int mColorNormal;

    /**
     * Left edge of the content. It is set only in single-hand mode and otherwise keeps its
     * previous value.
     */
    int XOfs;

    /**
     * When true, view_draw treats the first character of each string as a selection key and draws
     * it in green before the rest.
     */
    boolean dispCandidateKey()
    {
        if (!GSettings.phy_kbd_disp_cand_key || !is_cand)
            return false;

        return gcin.has_physical_kbd();
    }

    static int dp2px(Context context, int dp) {
        return Util.dp2px(context, dp);
    }

    static float sp2px(Context context, float sp) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Row height in pixels, rewritten by every get_font_size call. get_click_index also uses it as
     * the height of each cell.
     */
    float rowH;

    /**
     * Also stores the row height in rowH as a side effect. Example: row_height 40dp at
     * density 2 gives 80px, single_hand_shrinkH 80 gives 64, font_ratio 75 gives a 48px font, and
     * smallfont gives 38.4 with a row height of 51.2.
     */
    float get_font_size()
    {
        rowH = Util.dp2px(gcin, GSettings.row_height);
        if (GSettings.single_hand)
            rowH = (rowH * GSettings.single_hand_shrinkH) /100;

        float r = rowH * GSettings.font_ratio / 100;
        if (smallfont) {
            r *= small_font_r;
            rowH *= small_font_r;
        }
        return r;
    }

    void update_font_size()
    {
        mPaint.setTextSize(get_font_size());
        setPaintCh();
    }

    /**
     * Loads the Chinese font from GcinDef.chFontPath, trying createFromFile at most twice with a
     * 100 ms pause after a failure. When the font can't be loaded, mPaintCh becomes the same
     * object as mPaint; view_draw checks that identity to skip the separate Chinese-width shrink.
     */
    void setPaintCh()
    {
        mPaintCh = null;

        Typeface typeface = null;

        if (GcinDef.chFontPath != null && new File(GcinDef.chFontPath).exists()) {
            for (int i = 0; i < 2 && typeface == null; i++) {
                try {
                    typeface = Typeface.createFromFile(GcinDef.chFontPath);
                } catch (Exception e) {
                    SystemClock.sleep(100);
                }
            }

            if (typeface != null) {
                mPaintCh = new Paint();
                mPaintCh.setColor(mColorNormal);
                mPaintCh.setAntiAlias(true);
                mPaintCh.setStrokeWidth(0);
                mPaintCh.setTypeface(typeface);
            }
        }

        // no usable Chinese font, fall back to the default paint
        if (mPaintCh == null)
            mPaintCh = mPaint;
    }

    /**
     * Must be called before the first measure or draw, because it builds mPaint, mPaintCh and the
     * label slots that view_draw uses.
     */
    public void set_listener(Gcin gcin, OnClickListener listener,
                             OnClickListener longclick_listener, OnSwipeListener swipe_listener,
                             int _type, boolean sbm, String who)
    {
        this.gcin = gcin;
        this.who = who;
        this.sbm = sbm;
        this.listener = listener;
        this.longclick_listener = longclick_listener;
        this.swipe_listener = swipe_listener;
        LongR = dp2px(gcin, 12);

        type = _type;
        // For example, TypeOneRowCandidate (8) sets is_cand, b_clip and minh.
        // TypeEdit|TypeEditSmall (33) sets minh, topbot and smallfont.
        is_cand = ((type & (TypeOneRowCandidate|TypeCandiate|TypeCandiateTD)) != 0);
        b_clip = ((type & (TypeOneRowCandidate|TypeSingleChar)) != 0);
        minh = ((type & (TypeEdit|TypeOneRowCandidate)) != 0);
        topbot = ((type & (TypeEdit|TypeCandiateTD)) != 0);
        smallfont = ((TypeEditSmall & type) != 0);

        X_GAP = dp2px(gcin, 4);
        Y_GAP = dp2px(gcin, 3);

        mPaint = new Paint();
        mPaint.setColor(mColorNormal);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);

        setPaintCh();
        update_font_size();

        setWillNotDraw(false);

        for (int i = 0; i < mylabels.length; i++)
            mylabels[i] = new MyLabel();

        // Distance in pixels a finger must move before onTouchEvent reports a swipe or refuses a
        // click.
        minSwipeDist = dp2px(gcin, GSettings.swipe_key_dist);
    }

    public static int get_display_width(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int get_display_width() {
        return get_display_width(gcin);
    }

    /**
     * Measure-only pass: no painting, though mylabels and rowH are still rewritten.
     */
    public WH get_WH()
    {
        return view_draw(null);
    }

    public float stringWidth(Paint paint, String s) {
        return paint.measureText(s);
    }

    private void set_label(float x, float y, float w, int index)
    {
        mylabels[mylabelsN].x = x;
        mylabels[mylabelsN].y = y;
        mylabels[mylabelsN].w = w;
        mylabels[mylabelsN].index = index;
        mylabelsN++;
    }

    /**
     * diff looks only at height, so a change in width alone never counts as a resize.
     */
    static class WH {
        int h = 0, w = 0;
        boolean diff(WH o)
        {
            return (o.h != h);
        }
    }

    /**
     * Lays out every string left to right and wraps or clips at the right edge. Each cell is
     * recorded with set_label, and it is painted only when canvas is non-null. Returns the total
     * height and the needed width.
     */
    private WH view_draw(Canvas canvas)
    {
        WH wh = new WH();

        boolean real_draw = (canvas != null);

        // One row rounded plus 2 px; each wrapped row adds rowH + Y_GAP. With rowH 51.2, this
        // starts at 53.
        int ytot = (int)(rowH + 0.5) + 2;
        float tw;
        float maxWidth = 0;

        is_clipped = false;

        if (real_draw)
            canvas.drawColor((type == TypeEdit) ? color_normal_bg :
                             getResources().getColor(R.color.win_bg));

        mylabelsN = 0;
        // With nothing to show, the size is 0×0 unless the view keeps a minimum height and the
        // embedded editor is on. In that case it is one row high and 1 px wide.
        if (sarrN == 0 || sarr == null) {
            if (minh && gcin.embed_edit_enabled()) {
                wh.h = ytot;
                wh.w = 1;
            }
            return wh;
        }

        // When every string has at most one character, single-character candidates get no
        // separator bar.
        boolean has_all_single_char = true;

        for (int i = 0; i < sarrN; i++) {
            if (sarr[i] != null && sarr[i].length() > 1) {
                has_all_single_char = false;
                break;
            }
        }

        if (mBgPadding == null) {
            mBgPadding = new Rect(0, 0, 0, 0);
            if (getBackground() != null)
                getBackground().getPadding(mBgPadding);
        }

        float font_size = get_font_size();
        mPaint.setTextSize(font_size);
        mPaintCh.setTextSize(font_size);

        // The measure pass uses the full display width and the draw pass uses the view's own
        // width. Single-hand mode overrides both.
        int screen_w = get_display_width();
        int screenW;
        if (real_draw)
            screenW = getWidth();
        else
            screenW = screen_w;

        // Example: display 1080, shrinkW 80 gives 864. For right-hand use, XOfs is 216 and screenW
        // becomes 1080, so the content spans 216 to 1080.
        if (GSettings.single_hand) {
            screenW = screen_w * GSettings.single_hand_shrinkW / 100;
            XOfs = GSettings.single_hand_left ? 0 : screen_w - screenW;
            screenW += XOfs;
        }

        float x = XOfs;

        int viewH = getHeight();
        float y;

        // topbot rows start at the top and wrap downward. Other rows start at the bottom of the
        // current height and wrap upward.
        if (topbot) {
            y = 0;
        } else {
            y = (int) (viewH - rowH - 2);
        }

        if (real_draw) {
            mPaint.setColor(color_normal_bg);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        }

        // Left arrow: a filled triangle 0.83 rowH wide, pointing left, recorded as a PAGE_LEFT_IDX
        // cell.
        if ((flags & FLAG_PAGE_LEFT) > 0) {
            float w = (float)(rowH * 0.83);
            mPaint.setStyle(Paint.Style.FILL);
            if (real_draw) {
                mPaint.setColor(color_arrow);
                Path path = new Path();
                float my = y + rowH/2;

                path.moveTo(x, my);
                path.lineTo(x+w, y);
                path.lineTo(x+w, y+rowH);
                path.lineTo(x, my);
                canvas.drawPath(path, mPaint);
            }

            set_label(x, y, w, PAGE_LEFT_IDX);
            x += (w + X_GAP);
        }


        if (maxWidth < x)
            maxWidth = x;


        // Minimum candidate cell width; narrower candidates are padded and centered using mx.
        int td = (int)(rowH * 0.8);
        int b_dispCandidateKey = dispCandidateKey() ? 1:0;

        for (int i = 0; i < sarrN; i++) {
            String c;

            c = sarr[i];

            if (c == null)
                continue;
            int enc_len = c.length();
            if (enc_len == 0)
                continue;

            mPaint.setTextSize(font_size);
            mPaintCh.setTextSize(font_size);

            boolean pure_ascii = isPureAscii(c);

            // Long candidates get a smaller font. For example, with rowH 80, a 210 px string has a
            // ratio of 2.6, which is at least 2.5, so it uses 0.62 of the font size. The Chinese
            // paint uses its own limits: above 2 it gets 2/3, above 3 it gets 1/2.
            if (is_cand) {
                float wd = stringWidth(mPaint, c);
                if (wd/rowH >= 1.6) {
                    float ratio;
                    if (wd/rowH >= 2.5)
                        ratio = 0.62f;
                    else
                        ratio = 0.85f;

                    mPaint.setTextSize(get_font_size() * ratio);
                }
                if (!pure_ascii) {
                    if (mPaintCh != null && mPaint != mPaintCh) {
                        wd = stringWidth(mPaintCh, c);
                        if (wd/rowH > 2) {
                            float ratio;

                            if (wd/rowH > 3)
                                ratio = 0.5f;
                            else
                                ratio = 0.66667f;

                            mPaintCh.setTextSize(get_font_size() * ratio);
                        }
                    }
                }
            } else if (enc_len > 1 && !c.equals("__")) {
                int hlen;
                if (pure_ascii)
                    hlen = enc_len / 2;
                else
                    hlen = enc_len;

                if (hlen == 0)
                    hlen = 1;
                int maxlen = 2;
                if (sarrN >= 5)
                    maxlen ++;

                if (hlen > maxlen)
                    hlen = maxlen;

                float fs = font_size / hlen;
                mPaint.setTextSize(fs);
                mPaintCh.setTextSize(fs);
            }

            // Metrics come from mPaint even when the text is drawn with mPaintCh.
            float yoffset = -mPaint.ascent();
            float descent = mPaint.descent();
            float ta = mPaint.getTextSize();

            boolean has_cand_sep = false;
            if (is_cand && (c.length() > 1  || !has_all_single_char)) {
                if (i < sarrN - 1)
                    has_cand_sep = true;
            }

            Paint useP;

            if (pure_ascii)
                useP = mPaint;
            else
                useP = mPaintCh;

            float text_w = stringWidth(useP, c);
            tw = text_w;
            // A string wider than the usable width has its font scaled down so it fits on one row.
            // For example, usable width 864 with tw 1000 at size 48 gives about 41.5.
            if (tw > screenW - XOfs) {
                float fs = font_size;
                fs = fs * (screenW - XOfs) / tw;
                useP.setTextSize(fs);
                tw = stringWidth(useP, c);
                mPaint.setTextSize(fs);
                mPaintCh.setTextSize(fs);
            }

            if (is_cand && tw < td)
                tw = td;

            // When the cell doesn't fit, a clipping view stops here and sets is_clipped, leaving
            // the remaining strings without labels. Otherwise the cell starts a new row.
            if ((x + tw) > screenW) {
                if (b_clip) {
                    is_clipped = true;
                    break;
                }
                if (topbot) {
                    y += (rowH + Y_GAP);
                } else {
                    y -= (rowH + Y_GAP);
                }
                x = XOfs;
                ytot += rowH + Y_GAP;
            }

            // Recorded in the measure pass too, so touches can be mapped even before the first
            // draw.
            set_label(x, y, tw, i);

            float y2 = y + rowH;
            y2 += Y_GAP;

            float rx = x+tw;

            if (maxWidth < rx)
                maxWidth = rx;

            int g;

            // Trailing gap: X_GAP, painted as a bar, for separated candidates; the configured
            // candidate gap otherwise; none for non-candidates.
            if (has_cand_sep)
                g = X_GAP;
            else if (is_cand)
                g = GSettings.cand_x_gap;
            else
                g = 0;

            float mx;
            if (is_cand)
                mx = (tw - text_w)/2;
            else {
                mx = 0;
            }

            int fg, bg;
            // A candidate cursor only turns the text blue. Other views show white text on the
            // cursor_color background.
            if (i == cursor_idx) {
                if (is_cand) {
                    fg = color_cursor_fg_cand;
                    bg = color_normal_bg;
                } else {
                    fg = color_cursor_fg;
                    bg = color_cursor_arr[cursor_color];
                }
            } else {
                fg = color_normal_fg;
                bg = color_normal_bg;
            }

            float xm = x + mx;	// x margin

            if (real_draw) {
                mPaint.setColor(bg);
                canvas.drawRect(xm, y, x + tw + g, y2, mPaint);
            }

            // A one-character string leaves c empty after the key is removed, so only the key is
            // drawn.
            if (b_dispCandidateKey == 1) {
                String sk = c.substring(0, 1);
                c = c.substring(1);

                float dy = yoffset + (rowH - ta)/2;
                dy -= (isPureAscii(sk)) ? descent/2 : 0;

                if (real_draw) {
                    mPaint.setColor(Color.rgb(0, 128, 0));
                    canvas.drawText(sk, xm, y + dy, mPaint);
                }

                xm += stringWidth(mPaint, sk);
            }

            if (isPureAscii(c))
                useP = mPaint;
            else
                useP = mPaintCh;

            // Baseline is the top plus the ascent, plus half the slack between rowH and the text
            // size, raised by half the descent for ASCII text.
            float dy = yoffset + (rowH - ta)/2;
            dy -= (isPureAscii(c)) ? descent/2 : 0;

            if (real_draw) {
                useP.setColor(fg);
                canvas.drawText(c, xm, y + dy, useP);
            }


            xm += stringWidth(useP, c);

            xm += mx;	// x margin
            if (has_cand_sep) {
                if (real_draw) {
                    mPaint.setColor(mColorVBar);
                    canvas.drawRect(xm, y, xm + g, y2, mPaint);
                }
            }

            // The next cell starts after the text, the right margin and the gap, but never left of
            // the padded cell's right edge rx.
            x = xm + g;

            if (x < rx)
                x = rx;
        }

        // The right arrow wraps onto a new row if it doesn't fit, even in a clipping view.
        boolean arrow_r = (flags & FLAG_PAGE_RIGHT) > 0;
        if (arrow_r) {
            float w = (float)(rowH * 0.83);
            if ((x + w) > screenW) {
                if (topbot) {
                    y += (rowH + Y_GAP);
                } else {
                    y -= (rowH + Y_GAP);
                }
                x = XOfs;
                ytot += rowH + Y_GAP;
            }

            if (maxWidth < x + w)
                maxWidth = x + w;

            if (real_draw) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(color_arrow);
                Path path = new Path();
                path.moveTo(x, y);

                path.lineTo(x, y+rowH);
                path.lineTo(x+w, y+rowH/2);
                path.lineTo(x, y);

                canvas.drawPath(path, mPaint);
            }

            set_label(x, y, w, PAGE_RIGHT_IDX);
        }

        wh.h = ytot;

        // Clipping views, and the edit view whose cursor is not on the last string while the
        // embedded editor is on, claim the full display width. Everything else uses its content
        // width, rounded up.
        if ((type == TypeEdit && (cursor_idx < sarrN - 1)) && gcin.embed_edit_enabled() || b_clip) {
            wh.w = screen_w;
        } else {
            wh.w = (int)(maxWidth + 0.9999999);
        }

        return wh;
    }

    /**
     * Re-measures the current strings and reports whether the height would differ from the last
     * drawn one.
     */
    public boolean will_resize()
    {
        WH nWH = view_draw(null);
        return o_wh.diff(nWH);
    }


    /**
     * An exact TypeEdit view takes its content height regardless of hSpec and saves it in actualH.
     * Other views let hSpec constrain the height.
     */
    @Override @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int wSpec, int hSpec) {
        WH nWH = view_draw(null);

        int h = nWH.h;

        if  (type == TypeEdit) {
            actualH = h = nWH.h;
        } else {
            h = resolveSize(h, hSpec);
        }

        setMeasuredDimension(resolveSize(nWH.w, wSpec), h);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (c != null)
            super.onDraw(c);
        // The size is kept for will_resize.
        o_wh = view_draw(c);
    }

    /**
     * Keeps the caller's array reference and applies nothing until disp triggers a new layout and
     * draw.
     */
    public void set_strs(String[] sa, int n, int cursor_color, int cursor_idx, int flags) {
        sarr = sa;
        sarrN = n;
        this.cursor_color = cursor_color;
        this.cursor_idx = cursor_idx;
        this.flags = flags;
    }

    public void disp() {
        invalidate();
        requestLayout();
    }

    public void clear() {
        mylabelsN = 0;
        sarrN = 0;
        invalidate();
        requestLayout();
    }

    final int LongClickTime = 500;
    int LongR = 10;
    private static final int bottom_gap = 2;

    /**
     * Returns the label slot, not the string index, taking the first match. A result equal to
     * mylabelsN means a miss, which callers map to BLANK_CLICK_IDX or pass through unchanged.
     */
    int get_click_index(float ex, float ey)
    {
        float x,y,w;

        int k = 0;

        for (k = 0; k < mylabelsN; k++) {
            x = mylabels[k].x;
            y = mylabels[k].y;
            w = mylabels[k].w;
            if (ex >= x && ex < x+w && ey >= y && ey < y + rowH)
                break;
        }

        return k;
    }

    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    private Rect mBgPadding;
    private int minSwipeDist;

    /**
     * Removes a pending long press and clears runnable_time. It does nothing if none is pending,
     * so a long press that has already fired keeps its runnable_time.
     */
    void cancel_runnable()
    {
        if (runnable == null)
            return;
        removeCallbacks(runnable);

        runnable = null;
        runnable_time = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        performClick();

        int action = me.getAction();
        float x = me.getX();
        float y = me.getY();

        // Removes the keyboard's vertical touch correction, unless that would make y negative.
        if (y > MKeyboardView.mVerticalCorrection)
            y -= MKeyboardView.mVerticalCorrection;

        // Distance from the last down point. It is only meaningful for MOVE and UP.
        float xd = Math.abs(x - down_x);
        float yd = Math.abs(y - down_y);

        switch(action) {
            default:
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel_runnable();
                break;
            case MotionEvent.ACTION_DOWN:
                down_x = x;
                down_y = y;
                swiped = false;
                cancel_runnable();

                // Arms a long press for 500 ms at the down point. When it fires, the runnable
                // clears itself but runnable_time stays equal to the down time, so the following
                // UP skips the normal click.
                if (longclick_listener != null) {
                    runnable_time = me.getEventTime();

                    // y is reassigned above, so the lambda needs an effectively final copy.
                    float fy = y;
                    this.runnable = () -> {
                        this.runnable = null;
                        int idx = get_click_index(x, fy);
                        if (idx < mylabelsN)
                            longclick_listener.onClick(mylabels[idx].index);
                        else
                            longclick_listener.onClick(BLANK_CLICK_IDX);
                    };
                    postDelayed(runnable, LongClickTime);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (longclick_listener != null) {
                    // Moving beyond LongR (12dp) cancels the long press. The first MOVE past
                    // minSwipeDist reports one swipe on the dominant axis, indexed by the cell under
                    // the down point.
                    if (xd > LongR || yd > LongR) {
                        cancel_runnable();
                        if (swipe_listener != null && !swiped) {
                            if (xd > minSwipeDist && xd > yd) {
                                swiped = true;
                                int idx = get_click_index(down_x, down_y);
                                swipe_listener.onSwipe(idx < mylabelsN ? mylabels[idx].index : idx, false);
                            } else if (yd > minSwipeDist && yd > xd) {
                                swiped = true;
                                int idx = get_click_index(down_x, down_y);
                                swipe_listener.onSwipe(idx < mylabelsN ? mylabels[idx].index : idx, true);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release farther than minSwipeDist from the down point is treated as a swipe or
                // drag, so no click is sent.
                if (xd > minSwipeDist || yd > minSwipeDist)
                    return false;

                int i = get_click_index(x, y);
                if (longclick_listener != null) {
                    long dt = me.getEventTime() - me.getDownTime();
                    // A release under 500 ms cancels the pending long press, which resets
                    // runnable_time to 0 so the click below goes through.
                    if (dt < LongClickTime) {
                        cancel_runnable();
                    }
                }

                // a fired long click already handled this touch
                if (runnable_time != me.getDownTime()) {
                    if (i < mylabelsN)
                        listener.onClick(mylabels[i].index);
                    else
                        listener.onClick(BLANK_CLICK_IDX);
                }
                break;
        }

        return true;
    }
}
