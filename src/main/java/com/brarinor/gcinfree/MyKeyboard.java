/*
 * Builds keyboard layouts whose keys can have their icons and labels changed at runtime, with the
 * layout and key height chosen from settings. Every key the layout parser creates goes through
 * createKeyFromXml and becomes a MyKey, which is what makes the MyKey casts in the lookup methods
 * hold. Callers find a key by code, set its label, full_str, popup entries or icon, then call
 * invalidateKey so the view repaints only that key. Labels of negative codes are shortened by
 * trim_by_max, while the full text stays in full_str for get_key_label.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.inputmethod.EditorInfo;

public class MyKeyboard extends MKeyboard {
    /**
     * Set only in createKeyFromXml for code 10; if several keys carry that code the last one wins,
     * and if none does setImeOptions does nothing.
     */
    private Key mEnterKey;
    Gcin context;
    public boolean wide;

    /**
     * Each row is key code, dark drawable, light drawable; set_light takes column 2 on light key
     * backgrounds and column 1 otherwise.
     */
    int[][] icon_map = { {-5, R.drawable.sym_keyboard_delete, R.drawable.sym_keyboard_delete_light},
             		       {-1, R.drawable.sym_keyboard_shift, R.drawable.sym_keyboard_shift_light},
             		       {-3, R.drawable.sym_keyboard_done, R.drawable.sym_keyboard_done_light},
             		       {10, R.drawable.sym_keyboard_return, R.drawable.sym_keyboard_return_light},
             		       {-54, R.drawable.punctuation, R.drawable.punctuation_light}
    	                    };

     /**
      * Indexed by GSettings.key_height, so that setting must stay in 0..19 or the lookup throws
      * ArrayIndexOutOfBoundsException.
      */
     static int key_dim[] = { 
     	R.dimen.key_height, R.dimen.key_height1, R.dimen.key_height2, R.dimen.key_height3, 
     	R.dimen.key_height4, R.dimen.key_height5, R.dimen.key_height6, R.dimen.key_height7, 
     	R.dimen.key_height8, R.dimen.key_height9, R.dimen.key_height10, R.dimen.key_height11, 
     	R.dimen.key_height12, R.dimen.key_height13, R.dimen.key_height14, R.dimen.key_height15, 
     	R.dimen.key_height16, R.dimen.key_height17, R.dimen.key_height18, R.dimen.key_height19
};
     /**
      * Wide counterpart of key_dim, indexed by GSettings.key_heightw with the same 0..19 range.
      */
     static int key_dimw[] = { 
     	R.dimen.key_heightw, R.dimen.key_heightw1, R.dimen.key_heightw2, R.dimen.key_heightw3, 
     	R.dimen.key_heightw4, R.dimen.key_heightw5, R.dimen.key_heightw6, R.dimen.key_heightw7, 
     	R.dimen.key_heightw8, R.dimen.key_heightw9, R.dimen.key_heightw10, R.dimen.key_heightw11, 
     	R.dimen.key_heightw12, R.dimen.key_heightw13, R.dimen.key_heightw14, R.dimen.key_heightw15,
     	R.dimen.key_heightw16, R.dimen.key_heightw17, R.dimen.key_heightw18, R.dimen.key_heightw19
};

    private void my_init(boolean _wide) {
        wide = _wide;
    }


    /**
     * Takes the key height from the caller and always marks the keyboard as not wide.
     */
    public MyKeyboard(Gcin context, int xmlLayoutResId, int keyHeight) {
        super(context, xmlLayoutResId, keyHeight);
        this.context = context;
        my_init(false);
    }
    
    /**
     * getDimension returns pixels as a float, and the cast drops the fraction.
     */
    static int get_key_height(Context ctx, boolean _wide) {
        return (int)(ctx.getResources().getDimension(_wide?key_dimw[GSettings.key_heightw]:key_dim[GSettings.key_height]));
    }
    
    /**
     * The key height still comes from the wide table when _wide is true, even if
     * always_portrait_kbd makes the regular layout be used.
     */
    public MyKeyboard(Gcin context, boolean _wide, int wideXmlLayoutResId, int xmlLayoutResId) {
    	// The wide layout is used only for a wide keyboard that is not forced into portrait.
    	// Otherwise the other layout is used.
    	super(context, _wide&&!GSettings.always_portrait_kbd?wideXmlLayoutResId:xmlLayoutResId, get_key_height(context, _wide));
        this.context = context;
        my_init(_wide);
    }

    int key_bg;

    /**
     * Codes in icon_map that have no key in this layout are skipped; only icon is replaced, never
     * iconPreview.
     */
    void set_light(boolean pressed) {
          boolean light = Gcin.is_key_bgs_light();    	    
          for(int i=0; i < icon_map.length; i++) {
              int code = icon_map[i][0];
              MyKey myk = (MyKey) findKeyByCode(code);
              if (myk==null) continue;
              
              int resId;
              
              // Only the shift key (-1) has a pressed image; pressed has no effect on the other
              // codes.
              if (pressed && code==-1) {
	                if (light)
	            	        resId = R.drawable.sym_keyboard_shift_pressed_light;
	      	          else
	      	      	        resId = R.drawable.sym_keyboard_shift_pressed;

               } else 
            	      resId = icon_map[i][light?2:1];

                myk.icon = context.getResources().getDrawable(resId);
            }
    }

    void set_light() {
    	    set_light(false);
    }
    
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        Key key = new MyKey(res, parent, x, y, parser);
         int code = key.codes[0];
        // The enter key is remembered here so setImeOptions can relabel it without a search.
        if (code == 10) {
            mEnterKey = key;
        }

        if (code == -5) {
            // The repeat flag is copied when the layout is built, so a later change to
            // GSettings.auto_repeat reaches only keyboards built after it.
            key.repeatable = GSettings.auto_repeat;
        }

        return key;
    }
    
    static class MyKey extends Key {
        /**
         * Holds the untrimmed text, which get_key_label prefers to the possibly shortened label.
         */
        CharSequence full_str;
    	    public MyKey(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
    	    	    super(res, parent, x, y, parser);
        }
    }

    
    void set_key_label(int code, CharSequence full_str) {
    	    set_key_label(code, full_str, false);
    }

    /**
     * Sets label and full_str to the same untrimmed text and keeps strs as the popup list; strs
     * must not be null, because its length is read.
     */
    void set_key_label_popup(int code, CharSequence full_str, CharSequence[] strs) {
        MyKey myk = (MyKey) findKeyByCode(code);
        if (myk==null) return;

    	    myk.label = full_str;
        myk.full_str = full_str;

        myk.popupArr = strs;

        // the first popup entry that differs from the label
        int i;
        // For full_str "a" and strs {"a","á"}, labelRB becomes "á". If every entry equals full_str
        // or strs is empty, with_labelRB is cleared.
        myk.with_labelRB = false;
        for(i=0; i<strs.length; i++) {
    	    	    if (!strs[i].equals(full_str)) break;
    	    }
        if (i<strs.length) {
            myk.labelRB = strs[i];
    	        myk.with_labelRB = true;
        }
    }
    
    /**
     * Codes 1..255 get the label as given along with the red flag, and their full_str and popup
     * fields are left alone; codes 0 and 256 or more change nothing.
     */
    void set_key_label(int code, CharSequence full_str, boolean _red) {
        MyKey myk = (MyKey) findKeyByCode(code);    
        if (myk==null) return;
        
        if ((code>0 && code<256)) {
    	        myk.label = full_str;
            myk.red = _red;
        } else if (code<0) {
            myk.full_str = full_str;

            // Columns are counted (non-ASCII as two): a label of up to 40 columns is kept whole.
            if (trim_by_max(full_str, 41).length() == full_str.length())
                myk.label = full_str;
            else
    	            myk.label = trim_by_max(full_str, 40);

            // Drops popup entries and labelRB that set_key_label_popup may have stored earlier.
            myk.popupArr = null;
            myk.labelRB = null;
        }
    }
    
    /**
     * Returns null when no key has the code; otherwise the full text if one was stored, else the
     * shown label.
     */
    public CharSequence get_key_label(int code) {
        MyKey myk = (MyKey) findKeyByCode(code);
        if (myk==null) return null;
    
        if (myk.full_str!=null)    
             return myk.full_str;
        else
             return myk.label;
      }
    
    /**
     * Code 127 and everything above it count as two columns in trim_by_max.
     */
    private static boolean isascii(int c) {
    	    return (c < 127);
    }

    // non-ascii characters count as two columns
    static CharSequence trim_by_max(CharSequence str, int max) {
        // The character that brings max to zero or below is excluded, so the result takes fewer
        // than max columns. For "abc" with max 2, i=0 leaves 1 and i=1 leaves 0, so it returns
        // "a". For "a中" with max 3, the kept "a" leaves 2 and "中" leaves 0, so it returns "a".
        int i, len = str.length();
        for(i=0; i<len; i++) {
            char a = str.charAt(i);

    	        if (isascii(a))
    	            max--;
    	        else
    	            max -= 2;

            if (max<=0)
                break;
    	    }
    	    return str.subSequence(0, i);
    }
    
    /**
     * Does nothing if the layout has no space key; a null or empty string becomes a single space,
     * so the key never ends up without a label.
     */
    public void set_space_label(CharSequence str, boolean _red) {
    	    MKeyboard.Key spacek = findKeyByCode(' ');
    	    if (spacek == null) return;
    	    	    	    
    	    if (str==null || str.length()==0) 
    	    	    str=" ";
    	    
    	    // Space is code 32, so set_key_label applies no further trimming, and this cut to at
    	    // most 17 columns is the only one.
    	    str = trim_by_max(str, 18);
    	    
    	    spacek.iconPreview=null;
		// Both icons are cleared so that the text label is shown in their place.
		spacek.icon=null;
		set_key_label(32, str, _red);
    }
    
    void setImeOptions(Resources res, int options) {
        if (mEnterKey == null) {
            return;
        }

        // IME_FLAG_NO_ENTER_ACTION is kept in the mask, so for example IME_ACTION_SEARCH combined
        // with that flag matches no case and gets the plain return icon.
        switch (options&(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                mEnterKey.iconPreview = null;
    	        mEnterKey.icon = null;
                mEnterKey.label = "\uD83C\uDF0F";
                break;
            case EditorInfo.IME_ACTION_NEXT:
                mEnterKey.iconPreview = null;
    	        mEnterKey.icon = null;
                mEnterKey.label = res.getText(R.string.label_next_key);
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                mEnterKey.icon = null;
    	        mEnterKey.label = "\uD83D\uDD0D";
                break;
            case EditorInfo.IME_ACTION_SEND:
                mEnterKey.iconPreview = null;
    	        mEnterKey.icon = null;
                mEnterKey.label = res.getText(R.string.label_send_key);
                break;
             case EditorInfo.IME_ACTION_DONE:
                mEnterKey.iconPreview = null;
    	        mEnterKey.icon = null;
                mEnterKey.label = "✅";
                break;
            default:
			// Restores the return icon and clears the label, undoing any action label set by an
			// earlier call.
			int drawableid;
    	    
			if (Gcin.is_key_bgs_light()) 
    	    	    	drawableid = R.drawable.sym_keyboard_return_light;
    	        else
    	    	    	drawableid = R.drawable.sym_keyboard_return;
    	        
    	        mEnterKey.icon = res.getDrawable(drawableid);
            	mEnterKey.label = null;
                
                break;
        }
    }
    
    /**
     * Repaints only the one changed key, and does nothing if no key has the code.
     */
    void invalidateKey(MKeyboardView v, int code) {
        MyKey changed_key = (MyKey) findKeyByCode(code);
        if (changed_key==null) return;
        v.invalidateKey(changed_key);
    	}
}

/* vim: set ts=8 sw=8 sts=8 noet: */
