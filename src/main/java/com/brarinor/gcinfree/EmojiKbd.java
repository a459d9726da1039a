/*
 * Fills the 32 emoji keys of a keyboard layout with one page of emoji rows read from a raw
 * resource. It also keeps a saved map of the variant last picked for each emoji. One shared
 * instance holds the rows, the map, the current page and the built keyboard. get_kbd loads the
 * data once and rebuilds the keyboard when the display width or wide mode changes; turn,
 * kbd_handler and updateLabelFile change the page or labels and redraw through disp_page.
 * disp_page needs kbd and gcin, which get_kbd sets before its first call.
 */
package com.brarinor.gcinfree;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// The emoji keyboard: pages of R.raw.emoji on the keys -101.. of R.xml.emoji, paged by keys 1 and 2.
public class EmojiKbd {
    /**
     * The one shared instance; clear_kbd drops only its keyboard, so the next get_kbd rebuilds the
     * keys but keeps the loaded rows, the chosen map and the page.
     */
    static EmojiKbd emoji = new EmojiKbd();
    static final int keyN = 32; // keys -101..-132 in R.xml.emoji
    static final String label_fname = "emoji_label";

    // each line of R.raw.emoji: the emoji, then its variants, tab-separated
    ArrayList<String[]> list;
    // emoji -> the variant last picked from its popup, kept in files/emoji_label
    Map<String, String> chosen = new LinkedHashMap<>();
    MyKeyboard kbd;
    Gcin gcin;
    /**
     * Index of the shown page, starting at 0; it survives keyboard rebuilds, and turn wraps it
     * within the page count.
     */
    int page;

    static void clear_kbd() {
        emoji.kbd = null;
    }

    static MyKeyboard get_kbd(boolean wide, Gcin gcin) {
        emoji.gcin = gcin;
        int width = gcin.getResources().getDisplayMetrics().widthPixels;
        // A rebuild happens when there is no keyboard yet, when wide mode differs from the last
        // build, or when the current display width differs from the one the keyboard was built
        // for.
        if (emoji.kbd == null || emoji.kbd.wide != wide || emoji.kbd.mDisplayWidth != width) {
            if (emoji.list == null)
                emoji.load(gcin);
            emoji.kbd = new MyKeyboard(gcin, R.xml.emoji, MyKeyboard.get_key_height(gcin, wide));
            emoji.kbd.wide = wide;
            emoji.kbd.set_light();
            emoji.kbd.full_font_size = true;
            // The rebuilt keyboard starts on the saved page, not on page 0.
            emoji.disp_page();
        }
        return emoji.kbd;
    }

    /**
     * Read errors are swallowed, so a missing label file leaves chosen empty and a failed read
     * keeps the rows read so far; empty lines of the resource are skipped.
     */
    void load(Context ctx) {
        list = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.emoji), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null)
                if (line.length() > 0)
                    list.add(line.split("\t"));
            br.close();
        } catch (IOException e) {
        }

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(ctx.getFileStreamPath(label_fname)), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] a = line.split("\t");
                // Label lines with any other number of tab-separated fields are ignored.
                if (a.length == 2)
                    chosen.put(a[0], a[1]);
            }
            br.close();
        } catch (IOException e) {
        }
    }

    void disp_page() {
        if (kbd == null)
            return;
        for (int i = 0; i < keyN; i++) {
            int code = -101 - i;
            int idx = page * keyN + i;
            // Slots past the end of the list get an empty label; with 70 rows, page 2 covers
            // indexes 64..95, so rows 64..69 fill six keys and the other 26 are blank.
            String[] e = idx < list.size() ? list.get(idx) : new String[]{""};
            // A saved variant replaces the base emoji as the label, while the popup still offers
            // the whole row, base included.
            String label = chosen.containsKey(e[0]) ? chosen.get(e[0]) : e[0];
            if (e.length > 1)
                kbd.set_key_label_popup(code, label, e);
            else
                kbd.set_key_label(code, label);
        }
        gcin.invAll();
    }

    void turn(int d) {
        if (kbd == null)
            return;
        // Pages are rounded up: 70 rows give (70+31)/32 = 3 pages, and turning back from page 0
        // gives (0-1+3)%3 = 2, because adding pageN keeps the dividend non-negative.
        int pageN = (list.size() + keyN - 1) / keyN;
        page = (page + d + pageN) % pageN;
        disp_page();
    }

    void next_page() {
        turn(1);
    }

    void prev_page() {
        turn(-1);
    }

    // true for the keys handled here; false lets Gcin send the key's label
    boolean kbd_handler(int code) {
        if (code == 1) {
            next_page();
            return true;
        }
        if (code == 2) {
            prev_page();
            return true;
        }
        // a key left empty on the last page sends nothing
        if (code <= -101 && code > -101 - keyN && kbd != null) {
            CharSequence s = kbd.get_key_label(code);
            return s == null || s.length() == 0;
        }
        return false;
    }

    // A variant picked from an emoji's popup becomes that key's label and goes into the recent list.
    void updateLabelFile(GSettings settings, String label) {
        // The label goes to the settings first, even when the rows are not loaded or the label
        // matches no row.
        settings.raise_femoji(label);
        if (list == null)
            return;
        // The first row that contains the label, as its base or as a variant, takes it. The whole
        // file is rewritten in the map's insertion order, and re-putting an existing emoji keeps
        // its position.
        for (String[] e : list) {
            for (String v : e) {
                if (!v.equals(label))
                    continue;
                chosen.put(e[0], label);
                try {
                    OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(gcin.getFileStreamPath(label_fname)), "UTF-8");
                    for (Map.Entry<String, String> c : chosen.entrySet())
                        fw.write(c.getKey() + "\t" + c.getValue() + "\n");
                    fw.close();
                } catch (IOException ex) {
                }
                // The page is redrawn so the picked variant shows on its key at once.
                disp_page();
                return;
            }
        }
    }
}
