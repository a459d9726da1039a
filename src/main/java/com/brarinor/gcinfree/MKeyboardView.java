/*
 * Draws an MKeyboard scaled horizontally to the view width and turns pointer events into listener
 * calls. One key at a time is held in mCurKey: press schedules either auto-repeat or a long-press
 * check on the main-thread handler, a move past the swipe distance ends it as a swipe, and release
 * cancels both callbacks and reports a tap only if nothing else used the gesture. Once onLongPress
 * opens a popup, every touch goes to the popup until a cell is picked or a touch lands outside it.
 * mouse scrolling and the secondary button go straight to the listener.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws an MKeyboard and turns touches into listener calls: a tap gives onKey on release, a swipe
 * that starts on a key gives swipeKey instead, a long press gives onLongPress, whose default opens
 * a popup drawn over the keys (popupArr or popupCharacters) where a pick gives onKeyMini.
 */
public class MKeyboardView extends View {
    public interface OnKeyboardActionListener {
        void onPress(int primaryCode);
        void onRelease(int primaryCode);
        void onKey(int primaryCode, CharSequence label);
        /**
         * dir: 0 left, 1 right, 2 down, 3 up
         */
        void swipeKey(MKeyboard.Key key, int dir);
        void onKeyMini(int primaryCode, CharSequence text);
        void onMouseScroll(boolean up);
        void onRightButtonDown();
    }

    /**
     * Milliseconds: the first repeat comes 400 after the press and later ones every 50.
     */
    static final int REPEAT_START = 400, REPEAT_INTERVAL = 50;

    // touch y is moved up by this many pixels, as in RowsView
    static int mVerticalCorrection;
    // with it, a second finger going down ends the first key as a tap (fast typing on dense layouts)
    boolean concurrent;

    MKeyboard mKeyboard;
    OnKeyboardActionListener mListener;
    /**
     * When set, an enlarged copy of the held key's label is drawn just above it.
     */
    boolean mPreview;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF mRect = new RectF();
    int mTextColor, mKeyColor, mPressedColor, mPopupColor;
    /**
     * Runs the long-press and repeat callbacks; closing removes everything queued on it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The single held key; mPointerId is the finger holding it, and mDownX/mDownY is where that
     * finger went down, the origin for swipe distance.
     */
    MKeyboard.Key mCurKey;
    int mPointerId, mDownX, mDownY;
    boolean mDone;	// the gesture was used by a swipe, long press, repeat or popup
    /**
     * Set once auto-repeat has sent a key, so the release adds no extra onKey.
     */
    boolean mRepeated;

    /**
     * Non-null while a popup is open; mPopupKey is the key it belongs to.
     */
    List<CharSequence> mPopup;
    MKeyboard.Key mPopupKey;
    /**
     * mPopupSel is the cell under the last down touch in the popup, or -1 for none.
     */
    int mPopupLeft, mPopupTop, mPopupCellW, mPopupCellH, mPopupCols, mPopupSel = -1;

    public MKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        boolean light = Gcin.is_key_bgs_light();
        // Colours are fixed when the view is made, from the user text colour setting and whether
        // key backgrounds are light; the key fills are translucent.
        mTextColor = GSettings.useUserTextColor ? GSettings.userTextColor : light ? 0xff202020 : 0xffffffff;
        mKeyColor = light ? 0x30000000 : 0x30ffffff;
        mPressedColor = light ? 0x70000000 : 0x70ffffff;
        mPopupColor = light ? 0xfff0f0f0 : 0xff303030;
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    OnKeyboardActionListener getOnKeyboardActionListener() {
        return mListener;
    }

    public void setKeyboard(MKeyboard keyboard) {
        // Pending callbacks, the held key and any popup belong to the old keyboard, so they are
        // dropped first; a new layout is requested because the height comes from the keyboard.
        closing();
        mKeyboard = keyboard;
        requestLayout();
        invalidate();
    }

    public MKeyboard getKeyboard() {
        return mKeyboard;
    }

    public boolean setShifted(boolean shifted) {
        if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
            invalidate();
            return true;
        }
        return false;
    }

    public boolean isShifted() {
        return mKeyboard != null && mKeyboard.isShifted();
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        mPreview = previewEnabled;
    }

    public void invalidateAllKeys() {
        invalidate();
    }

    /**
     * The whole view is redrawn; the key is not used to limit the area.
     */
    public void invalidateKey(MKeyboard.Key key) {
        invalidate();
    }

    public void closing() {
        mHandler.removeCallbacksAndMessages(null);
        if (mCurKey != null)
            mCurKey.pressed = false;
        mCurKey = null;
        mPopup = null;
        invalidate();
    }

    /**
     * Returns true only when it closed an open popup, so the caller handles back otherwise.
     */
    public boolean handleBack() {
        if (mPopup == null)
            return false;
        mPopup = null;
        invalidate();
        return true;
    }

    float scale() {
        // Horizontal factor from keyboard pixels to view pixels, e.g. 540/1080 = 0.5; it is 1
        // before layout. Only x is scaled, y never.
        return mKeyboard == null || getWidth() == 0 ? 1f : getWidth() / (float) mKeyboard.mDisplayWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            w = mKeyboard == null ? 0 : mKeyboard.mDisplayWidth;
        int h = mKeyboard == null ? 0 : mKeyboard.getHeight();
        setMeasuredDimension(w, h + getPaddingTop() + getPaddingBottom());
    }

    void keyRect(MKeyboard.Key key) {
        float sx = scale();
        // Key y positions are only shifted by the top padding, so rows keep their unscaled
        // heights.
        mRect.set(key.x * sx, key.y + getPaddingTop(), (key.x + key.width) * sx, key.y + key.height + getPaddingTop());
    }

    /**
     * Draws text centred at (cx, cy), shrunk to fit width w.
     */
    void drawText(Canvas canvas, CharSequence s, float cx, float cy, float size, float w) {
        String str = s.toString();
        mPaint.setTextSize(size);
        float tw = mPaint.measureText(str);
        // The text size shrinks in proportion: size 40 with text 200 wide and w 100 becomes 20.
        // The tw > 0 test keeps an empty string from dividing by zero.
        if (tw > w && tw > 0)
            mPaint.setTextSize(size * w / tw);
        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline and
        // centres the glyph box on cy.
        canvas.drawText(str, cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }

    void setTextPaint(int color, boolean bold) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        if (GSettings.shadowText)
            mPaint.setShadowLayer(3, 0, 0, (color & 0xffffff) < 0x808080 ? 0xffffffff : 0xff000000);
        else
            mPaint.clearShadowLayer();
    }

    // Not opaque: MyKeyboardView paints its photo or colour first.
    @Override
    public void onDraw(Canvas canvas) {
        if (mKeyboard == null)
            return;
        // Corner radius 4 dp and a 1.5 dp inset on each side, so neighbouring keys show a gap.
        float round = 4 * getResources().getDisplayMetrics().density;
        float inset = 1.5f * getResources().getDisplayMetrics().density;
        for (MKeyboard.Key key : mKeyboard.getKeys()) {
            keyRect(key);
            mRect.inset(inset, inset);
            // A shadow left by the previous key's text must not fall on this key's background.
            mPaint.clearShadowLayer();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(key.pressed ? mPressedColor : mKeyColor);
            canvas.drawRoundRect(mRect, round, round, mPaint);

            float cx = mRect.centerX(), cy = mRect.centerY(), w = mRect.width() * 0.9f;
            CharSequence label = key.label;
            if (label != null) {
                // Shift upper-cases only labels shorter than three chars, so word labels keep
                // their case.
                if (mKeyboard.isShifted() && label.length() < 3)
                    label = label.toString().toUpperCase();
                // Half the key height scaled by the percent setting: height 120 at 100 gives 60,
                // and a multi-char label gets 42 unless the keyboard asks for full font size.
                float size = key.height * 0.5f * GSettings.kbd_key_font_size / 100;
                if (label.length() > 1 && !mKeyboard.full_font_size)
                    size *= 0.7f;
                setTextPaint(key.red ? 0xffff3030 : mTextColor, key.red);
                drawText(canvas, label, cx, cy, size, w);
            } else if (key.icon != null) {
                Drawable d = key.icon;
                int s = (int) (Math.min(mRect.width(), mRect.height()) * 0.6f);
                d.setBounds((int) cx - s / 2, (int) cy - s / 2, (int) cx + s / 2, (int) cy + s / 2);
                d.draw(canvas);
            }

            if (GSettings.keyRBLabel && key.with_labelRB && key.labelRB != null && key.labelRB.length() > 0) {
                // The secondary label keeps the text colour at alpha 0xa0 and is right-aligned in
                // the bottom right corner inside the inset.
                setTextPaint((mTextColor & 0xffffff) | 0xa0000000, false);
                mPaint.setTextSize(key.height * GSettings.kbd_key_font_size_rb / 100f);
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(key.labelRB.toString(), mRect.right - inset, mRect.bottom - mPaint.descent() - inset, mPaint);
            }
        }

        // The preview is one key height above the held key, clamped to the top edge, and is hidden
        // while a popup is open.
        if (mPreview && mCurKey != null && mCurKey.label != null && mPopup == null) {
            keyRect(mCurKey);
            float h = mRect.height(), top = Math.max(0, mRect.top - h);
            mRect.set(mRect.left, top, mRect.right, top + h);
            mPaint.clearShadowLayer();
            mPaint.setColor(mPopupColor);
            canvas.drawRoundRect(mRect, round, round, mPaint);
            setTextPaint(mTextColor, false);
            drawText(canvas, mCurKey.label, mRect.centerX(), mRect.centerY(), h * 0.6f, mRect.width() * 0.9f);
        }

        if (mPopup != null) {
            // Rows round up: 12 items in 10 columns make 2 rows.
            int rows = (mPopup.size() + mPopupCols - 1) / mPopupCols;
            mRect.set(mPopupLeft, mPopupTop, mPopupLeft + mPopupCols * mPopupCellW, mPopupTop + rows * mPopupCellH);
            mPaint.clearShadowLayer();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mPopupColor);
            canvas.drawRect(mRect, mPaint);
            for (int i = 0; i < mPopup.size(); i++) {
                // Cells run row by row, left to right.
                float l = mPopupLeft + (i % mPopupCols) * mPopupCellW, t = mPopupTop + (i / mPopupCols) * mPopupCellH;
                if (i == mPopupSel) {
                    mRect.set(l, t, l + mPopupCellW, t + mPopupCellH);
                    mPaint.clearShadowLayer();
                    mPaint.setColor(mPressedColor);
                    canvas.drawRect(mRect, mPaint);
                }
                setTextPaint(mTextColor, false);
                drawText(canvas, mPopup.get(i), l + mPopupCellW / 2f, t + mPopupCellH / 2f, mPopupCellH * 0.5f, mPopupCellW * 0.9f);
            }
        }
    }

    MKeyboard.Key keyAt(int x, int y) {
        if (mKeyboard == null)
            return null;
        // Touches at or above the correction are not shifted, so y never goes negative.
        if (y > mVerticalCorrection)
            y -= mVerticalCorrection;
        MKeyboard.Key best = null;
        float bestD = Float.MAX_VALUE;
        // the key under the point, or else the nearest one
        for (MKeyboard.Key key : mKeyboard.getKeys()) {
            keyRect(key);
            float dx = Math.max(0, Math.max(mRect.left - x, x - mRect.right));
            float dy = Math.max(0, Math.max(mRect.top - y, y - mRect.bottom));
            float d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = key;
            }
        }
        return best;
    }

    int popupAt(int x, int y) {
        // Integer division truncates toward zero, so a point just left of or above the popup would
        // give cell 0; the explicit bounds checks catch that. With 5 items in 3 columns, row 1
        // column 2 gives index 5, which is past the list and returns -1.
        int col = (x - mPopupLeft) / mPopupCellW, row = (y - mPopupTop) / mPopupCellH;
        if (x < mPopupLeft || y < mPopupTop || col >= mPopupCols)
            return -1;
        int i = row * mPopupCols + col;
        return i < mPopup.size() ? i : -1;
    }

    /**
     * Called after the long-press timeout on a key that is still held. The default opens the popup
     * of key.popupArr, else of key.popupCharacters (one entry per character); returns whether one
     * was opened.
     */
    protected boolean onLongPress(MKeyboard.Key key) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        if (key.popupArr != null) {
            for (CharSequence s : key.popupArr)
                if (s != null && s.length() > 0)
                    items.add(s);
        } else if (key.popupCharacters != null) {
            String s = key.popupCharacters.toString();
            for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1))
                items.add(s.substring(i, s.offsetByCodePoints(i, 1)));
        }
        if (items.isEmpty())
            return false;

        keyRect(key);
        // Before layout the popup area is bounded by the key's right edge.
        int w = getWidth() > 0 ? getWidth() : (int) mRect.right;
        mPopupCellW = Math.max(1, (int) mRect.width());
        mPopupCellH = Math.max(1, (int) mRect.height());
        // As many columns as items fit across the width, at least one: width 1080 and 108-wide
        // cells allow 10 columns, so 12 items take 10 columns.
        mPopupCols = Math.max(1, Math.min(items.size(), w / mPopupCellW));
        int rows = (items.size() + mPopupCols - 1) / mPopupCols;
        // Centred over the key and then clamped so the right edge stays inside the view; if the
        // popup is wider than the view, the left clamp to 0 wins.
        mPopupLeft = Math.max(0, Math.min((int) mRect.centerX() - mPopupCols * mPopupCellW / 2, w - mPopupCols * mPopupCellW));
        // Placed above the key; near the top it is clamped to 0 and can cover the key.
        mPopupTop = Math.max(0, (int) mRect.top - rows * mPopupCellH);
        mPopup = items;
        mPopupKey = key;
        mPopupSel = -1;
        invalidate();
        return true;
    }

    /**
     * mDone is set before the hook and reset if it opens nothing, so a later release still counts
     * as a tap. When a popup opens, the key is ended without onKey, and the finger's own up then
     * selects nothing, because mPopupSel is -1; a pick needs a new down and up on the same cell.
     */
    final Runnable mLongPress = new Runnable() {
        public void run() {
            MKeyboard.Key key = mCurKey;
            if (key == null || mDone)
                return;
            mDone = true;
            if (!onLongPress(key))
                mDone = false;
            else if (mPopup != null)
                release(false);
        }
    };

    /**
     * Each run sends the held key's first code and label, then queues itself again until release,
     * closing or a swipe removes it.
     */
    final Runnable mRepeat = new Runnable() {
        public void run() {
            if (mCurKey == null)
                return;
            mRepeated = true;
            if (mListener != null)
                mListener.onKey(mCurKey.codes[0], mCurKey.label);
            mHandler.postDelayed(this, REPEAT_INTERVAL);
        }
    };

    /**
     * Repeatable keys get auto-repeat instead of the long-press check, never both.
     */
    void press(MKeyboard.Key key, int id, int x, int y) {
        mCurKey = key;
        mPointerId = id;
        mDownX = x;
        mDownY = y;
        mDone = mRepeated = false;
        key.pressed = true;
        if (mListener != null)
            mListener.onPress(key.codes[0]);
        if (key.repeatable)
            mHandler.postDelayed(mRepeat, REPEAT_START);
        else
            mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
        invalidate();
    }

    /**
     * Ends the held key; a tap gives onKey when tap is set and the gesture was not used otherwise.
     */
    void release(boolean tap) {
        MKeyboard.Key key = mCurKey;
        // Callbacks are cancelled before the null test, so nothing stays queued even when no key
        // is held.
        mHandler.removeCallbacks(mLongPress);
        mHandler.removeCallbacks(mRepeat);
        if (key == null)
            return;
        mCurKey = null;
        key.pressed = false;
        if (mListener != null) {
            // onKey is sent only for a plain tap; onRelease always follows the press, whatever
            // ended the key.
            if (tap && !mDone && !mRepeated)
                mListener.onKey(key.codes[0], key.label);
            mListener.onRelease(key.codes[0]);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int i = ev.getActionIndex();
        int x = (int) ev.getX(i), y = (int) ev.getY(i), id = ev.getPointerId(i);

        // A secondary-button press is passed to the listener and consumed without touching any
        // key.
        if (action == MotionEvent.ACTION_DOWN && (ev.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
            if (mListener != null)
                mListener.onRightButtonDown();
            return true;
        }

        // While a popup is open, every event is consumed: a down outside any cell closes it, and
        // an up on the same cell as its down picks that entry.
        if (mPopup != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                mPopupSel = popupAt(x, y);
                if (mPopupSel < 0)
                    mPopup = null;
                invalidate();
            } else if (action == MotionEvent.ACTION_UP) {
                int sel = popupAt(x, y);
                if (sel >= 0 && sel == mPopupSel) {
                    CharSequence text = mPopup.get(sel);
                    mPopup = null;
                    if (mListener != null)
                        mListener.onKeyMini(mPopupKey.codes[0], text);
                }
                mPopupSel = -1;
                invalidate();
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Deliberately falls through, so a new first finger is handled like any other
                // finger going down.
                release(false);	// a key left over from a lost gesture
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger is ignored while a key is held, unless concurrent is set, in
                // which case the held key first ends as a tap.
                if (mCurKey != null) {
                    if (!concurrent)
                        break;
                    release(true);
                }
                MKeyboard.Key key = keyAt(x, y);
                if (key != null)
                    press(key, id, x, y);
                break;

            case MotionEvent.ACTION_MOVE: {
                int pi = ev.findPointerIndex(mPointerId);
                // A gesture gives at most one swipe, and none once repeat has begun; the held
                // finger's own index is used because the action index may belong to another
                // finger.
                if (mCurKey == null || mDone || mRepeated || pi < 0)
                    break;
                int dx = (int) ev.getX(pi) - mDownX, dy = (int) ev.getY(pi) - mDownY;
                // The swipe distance setting is in dp. Reaching it on either axis starts a swipe,
                // and the larger axis sets the direction, ties going vertical: dx -40 and dy 10
                // give left (0). y grows downward, so dy > 0 is down.
                int dist = RowsView.dp2px(getContext(), GSettings.swipe_key_dist);
                if (Math.abs(dx) < dist && Math.abs(dy) < dist)
                    break;
                mDone = true;
                mHandler.removeCallbacks(mLongPress);
                mHandler.removeCallbacks(mRepeat);
                if (mListener != null)
                    mListener.swipeKey(mCurKey, Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 1) : (dy > 0 ? 2 : 3));
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the finger that holds the key can end it; other fingers going up are
                // ignored.
                if (mCurKey != null && id == mPointerId)
                    release(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture never sends a tap.
                mDone = true;
                release(false);
                break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        // A positive vertical scroll from a mouse-like device is reported as up; other events go
        // to the View's default handling.
        if (ev.getActionMasked() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            float v = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (v != 0 && mListener != null) {
                mListener.onMouseScroll(v > 0);
                return true;
            }
        }
        return super.onGenericMotionEvent(ev);
    }
}
