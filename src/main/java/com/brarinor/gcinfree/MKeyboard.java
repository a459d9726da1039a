/*
 * Turns a keyboard XML resource into a flat list of keys with absolute pixel positions. The
 * constructor walks the parser events: the Keyboard element becomes a root Row holding default
 * sizes, each Row inherits from that root, and each Key is placed at a running x within its row.
 * The end of a row moves y down by the row height plus its vertical gap, and the final y becomes
 * the total height. All sizes are in the display width's pixels at construction, and percentage
 * fractions are taken of that width. The shift state is only a flag that views read.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A keyboard read from an XML resource: <Keyboard> holds <Row>s, which hold <Key>s, with the
 * framework's android: attributes (keyWidth, horizontalGap, verticalGap, codes, keyLabel, keyIcon,
 * iconPreview, isRepeatable, popupCharacters). Every row is keyHeight pixels high.
 */
public class MKeyboard {
    // obtainAttributes needs the attribute ids in ascending order
    static final int[] ATTRS = {android.R.attr.codes, android.R.attr.keyLabel, android.R.attr.keyIcon,
            android.R.attr.iconPreview, android.R.attr.isRepeatable, android.R.attr.popupCharacters,
            android.R.attr.keyWidth, android.R.attr.horizontalGap, android.R.attr.verticalGap};
    static {
        // After sorting, a member's position in ATTRS is also its index in any TypedArray obtained
        // with ATTRS, which is what ix looks up.
        Arrays.sort(ATTRS);
    }

    /**
     * Binary search over the sorted array; every caller passes a member of ATTRS, so the result is
     * a valid index.
     */
    static int ix(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    /**
     * A dimension, or a fraction of the display width ("10%p").
     */
    static int dim(TypedArray a, int attr, int base, int def) {
        // Null when the element does not set the attribute, which selects the inherited default.
        TypedValue v = a.peekValue(ix(attr));
        if (v == null)
            return def;
        if (v.type == TypedValue.TYPE_DIMENSION)
            return a.getDimensionPixelOffset(ix(attr), def);
        if (v.type == TypedValue.TYPE_FRACTION)
            return (int) a.getFraction(ix(attr), base, base, def);
        // Other value types, such as a bare integer, also fall back to the default.
        return def;
    }

    /**
     * Display width when built; it is the coordinate space of key x positions and the base for
     * fractional sizes.
     */
    int mDisplayWidth;
    boolean full_font_size;
    boolean mShifted;
    int mTotalHeight;
    List<Key> mKeys = new ArrayList<Key>();

    public MKeyboard(Context context, int xmlLayoutResId, int keyHeight) {
        Resources res = context.getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        XmlResourceParser parser = res.getXml(xmlLayoutResId);
        try {
            // Without a Keyboard element, kbd stays null, and each Row then uses the built-in
            // defaults of one tenth of the display width and zero gaps.
            Row kbd = null, row = null;
            int x = 0, y = 0, ev;
            while ((ev = parser.next()) != XmlPullParser.END_DOCUMENT) {
                String tag = parser.getName();
                if (ev == XmlPullParser.START_TAG) {
                    if ("Keyboard".equals(tag)) {
                        kbd = new Row(res, this, null, keyHeight, parser);
                    } else if ("Row".equals(tag)) {
                        row = new Row(res, this, kbd, keyHeight, parser);
                        // Each row starts at the left edge.
                        x = 0;
                    } else if ("Key".equals(tag) && row != null) {
                        Key key = createKeyFromXml(res, row, x, y, parser);
                        mKeys.add(key);
                        // The running x advances by gap plus width, while the key itself starts
                        // after its gap: a 108-wide key at 0, then one with gap 10, puts the
                        // second key at x 118 and the running x at 226.
                        x += key.gap + key.width;
                    }
                } else if (ev == XmlPullParser.END_TAG && "Row".equals(tag) && row != null) {
                    // Rows advance y only when they end, and every row uses the same keyHeight.
                    y += row.defaultHeight + row.verticalGap;
                    row = null;
                }
            }
            mTotalHeight = y;
        } catch (Exception e) {
            // Any parse or attribute error, including a malformed code list, surfaces as one
            // exception that carries the resource id.
            throw new IllegalArgumentException("bad keyboard xml " + xmlLayoutResId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * Hook that lets subclasses build their own Key type for each Key element.
     */
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        return new Key(res, parent, x, y, parser);
    }

    List<Key> getKeys() {
        return mKeys;
    }

    int getHeight() {
        return mTotalHeight;
    }

    Key findKeyByCode(int code) {
        // Only each key's first code is compared; the first match in layout order wins, and null
        // means no key has that code.
        for (Key k : mKeys)
            if (k.codes[0] == code)
                return k;
        return null;
    }

    boolean setShifted(boolean shifted) {
        // Returns whether the state changed, so callers redraw only then.
        boolean changed = mShifted != shifted;
        mShifted = shifted;
        return changed;
    }

    boolean isShifted() {
        return mShifted;
    }

    /**
     * Defaults for the keys of a row; the <Keyboard> element gives the defaults of its rows.
     */
    public static class Row {
        MKeyboard parent;
        int defaultWidth, defaultHorizontalGap, defaultHeight, verticalGap;

        /**
         * With up null the values come from the Keyboard element and built-in defaults; otherwise
         * any attribute this Row omits is inherited from up.
         */
        Row(Resources res, MKeyboard kbd, Row up, int height, XmlResourceParser parser) {
            parent = kbd;
            defaultHeight = height;
            int dw = kbd.mDisplayWidth;
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            defaultWidth = dim(a, android.R.attr.keyWidth, dw, up == null ? dw / 10 : up.defaultWidth);
            defaultHorizontalGap = dim(a, android.R.attr.horizontalGap, dw, up == null ? 0 : up.defaultHorizontalGap);
            verticalGap = dim(a, android.R.attr.verticalGap, dw, up == null ? 0 : up.verticalGap);
            a.recycle();
        }
    }

    public static class Key {
        int[] codes;
        CharSequence label;
        Drawable icon, iconPreview;
        boolean repeatable;
        CharSequence popupCharacters;
        CharSequence[] popupArr;
        // the secondary text drawn small at the right bottom and sent by a swipe up
        CharSequence labelRB;
        boolean with_labelRB;
        boolean red;
        int x, y, width, height, gap;
        boolean pressed;

        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            int dw = parent.parent.mDisplayWidth;
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), ATTRS);
            width = dim(a, android.R.attr.keyWidth, dw, parent.defaultWidth);
            gap = dim(a, android.R.attr.horizontalGap, dw, parent.defaultHorizontalGap);
            // Key height is never read from the key element; it is always the row's keyHeight.
            height = parent.defaultHeight;
            // x is the left edge after the gap, in unscaled display pixels.
            this.x = x + gap;
            this.y = y;
            label = a.getText(ix(android.R.attr.keyLabel));
            icon = a.getDrawable(ix(android.R.attr.keyIcon));
            iconPreview = a.getDrawable(ix(android.R.attr.iconPreview));
            repeatable = a.getBoolean(ix(android.R.attr.isRepeatable), false);
            popupCharacters = a.getText(ix(android.R.attr.popupCharacters));

            TypedValue v = a.peekValue(ix(android.R.attr.codes));
            // A single integer code becomes a one-element array; a string such as "-5,-6" is split
            // on commas and parsed, and a bad number throws.
            if (v != null && v.type >= TypedValue.TYPE_FIRST_INT && v.type <= TypedValue.TYPE_LAST_INT) {
                codes = new int[] {v.data};
            } else if (v != null && v.type == TypedValue.TYPE_STRING) {
                String[] s = v.string.toString().split(",");
                codes = new int[s.length];
                for (int i = 0; i < s.length; i++)
                    codes[i] = Integer.parseInt(s[i].trim());
            }
            // Keys with no codes use the first char of the label, or 0 without a label.
            if (codes == null || codes.length == 0)
                codes = new int[] {label != null && label.length() > 0 ? label.charAt(0) : 0};

            if (popupCharacters != null && popupCharacters.length() > 0) {
                // the first popup character that differs from the label
                int i = 0;
                // The loop skips popup chars equal to the whole label but never passes the last
                // char. With label "a" and popup "aá", labelRB is "á"; if every char equals the
                // label, the last one is used.
                while (i < popupCharacters.length() - 1 && label != null &&
                        label.toString().equals(popupCharacters.subSequence(i, i + 1).toString()))
                    i++;
                labelRB = popupCharacters.subSequence(i, i + 1);
                with_labelRB = true;
            }
            a.recycle();
        }
    }
}
