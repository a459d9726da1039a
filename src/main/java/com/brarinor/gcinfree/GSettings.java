/*
 * Loads and stores the input method's user settings, keeping each one as a small text file under a
 * "config" directory in the app's private files area and its live value in a public static field
 * that other code reads directly. The constructor resolves that directory into the shared static
 * confdir and then calls initConfs. initConfs reads every key through GetConfString, GetConfInt or
 * GetConfBool, and each of these writes the default back when no usable value is on disk.
 * writeBack later saves the current static values in one pass, while tb_switch_next,
 * toggle_single_hand, toggle_phonetic_speak, raise_femoji and save_tbsymbol save their own key at
 * once. Because the fields are static, constructing a new instance reloads them all.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Creating an instance is what loads the settings. The instance keeps the Context, but confdir is
 * static, so the most recently constructed instance decides where every later read and write goes.
 */
public class GSettings {
    /**
     * Values for soft_kbd. When no file exists, initConfs uses SoftKBD_auto as the default.
     */
    public final static int SoftKBD_off = 0;
    public final static int SoftKBD_on = 1;
    public final static int SoftKBD_auto = 2;

    /**
     * Shift_Space is not final and is used as the default for im_toggle_keys, so changing it
     * before initConfs changes what a fresh install stores. Control_Space is never assigned here
     * and stays 0.
     */
    public static int Shift_Space = 1;
    public static int Control_Space;

    /**
     * Values for en_kbd. The default is KBD_QUERTY.
     */
    public static final int KBD_QUERTY = 0;
    public static final int KBD_COLEMAK = 1;
    public static final int KBD_DVORAK = 2;
    public static final int KBD_WORKMAN = 3;

    public static final int GTAB_OPTION_AUTO = 0;
    public static final int GTAB_OPTION_YES = 1;

    public static boolean photoCrop;
    public static boolean hide_close = true;
    public static boolean sb = true;
    /**
     * Colors are ARGB ints and are stored as signed decimal text. For example, opaque white
     * 0xffffffff is saved as "-1", and Integer.valueOf reads it back unchanged.
     */
    public static int userTextColor;
    public static int userbgColor;
    public static boolean sbClosedForPhy;
    public static boolean useUserTextColor;
    public static boolean useUserbgColor;
    public static int soft_kbd;

    public static boolean clipboard_man;
    public static boolean spaceDispClipboard;
    public static int clipboard_man_keep_n;
    public static int clipboard_man_history_n;

    public static int im_toggle_keys;
    public static int tsin_space_opt;
    public static int gcin_screen_selN;
    public static int long_press_space;
    /**
     * Values for long_press_space. initConfs defaults it to LONG_PRESS_SPACE_CLIPBOARD_MAN.
     */
    public static final int LONG_PRESS_SPACE_CLIPBOARD_MAN = 0;
    public static final int LONG_PRESS_SPACE_SWITCH_KBD = 1;
    public static final int LONG_PRESS_SPACE_DISP_KEY_CODE = 2;

    /**
     * Default value for tsin_chinese_english_toggle_key when its file is absent.
     */
    public static final int TSIN_CHINESE_ENGLISH_TOGGLE_KEY_Shift = 4;

    public static int en_kbd;

    /**
     * Tab-separated list that raise_femoji keeps with the most recently raised entry first. It is
     * package-private and saved only by raise_femoji.
     */
    static String femoji;
    public static String mpho_kb;
    public static String mdefault_input_method;
    public static String mphonetic_sel_key;
    public static String keyboard_background;
    public static String keyboard_backgroundW;
    public static String tbsymbol;
    public static int wide_screen_min_width;
    /**
     * Field initializers such as font_size = 24 only hold until initConfs runs. With no stored
     * file, font_size becomes 34 and single_hand_left becomes false, even though that field starts
     * as true.
     */
    public static int font_size = 24;
    public static int font_ratio = 90;
    public static int gtab_pre_select;
    public static int swipe_pho_key;
    public static int gtab_disp_partial_match;
    public static int tsin_chinese_english_toggle_key;
    public static int gtab_auto_select_by_phrase;
    public static int edit_tool_bar;
    public static int edit_tool_bar2;
    public static int edit_tool_bar_land;
    public static int speechRecog;
    public static int cand_x_gap = 2;
    public static int key_height;
    public static int key_heightw;
    public static boolean phonetic_huge_tab;

    public static boolean keyRBLabel;
    public static int kbd_key_font_size;
    public static int kbd_key_font_size_rb;
    public static boolean pho_no_tone, pho_no_tone_phy_off;

    public static int pho41_layout;
    public static int qw_layout;

    /**
     * Values for place, with a default of placeAppBelow. The usSmall to usBig values are used for
     * big, with a default of usSmall.
     */
    static final int placeBottom=0;
    static final int placeTop=1;
    static final int placeAppBelow=2;
    static final int placeAppAbove=3;
    static final int usSmall=0;
    static final int usMedium=1;
    static final int usBig=2;
    /**
     * The default row_height is 50 on screens that count as large in initConfs and 44 otherwise.
     */
    public static int row_height;
    public static int displayUpwardShift;
    public static int keySpacing;
    public static int key_bg;
    static int place;
    public static int big;

    public static boolean speech_recog_set_lang;
    /**
     * Values for speechRecog. The default is SpeechRecogOld.
     */
    static final int SpeechRecogOld = 0;
    static final int SpeechRecogNew = 1;
    static final int SpeechRecogVoiceTyping = 2;
    /**
     * Every key string in this class is used directly as a file name under confdir. Renaming a key
     * therefore leaves the old value behind, and the next load writes the default under the new
     * name.
     */
    public static final String EDIT_TOOL_BAR = "edit_tool_bar";
    public static final String EDIT_TOOL_BAR_LAND = "edit_tool_bar_land";
    public static final String EDIT_TOOL_BAR2 = "edit_tool_bar2";
    /**
     * Bits of edit_tool_bar, edit_tool_bar2 and edit_tool_bar_land, one bit per entry.
     * EDIT_TOOL_BAR_TB_SWITCH is 1<<31, the sign bit, so any mask that contains it is a negative
     * int and is saved as negative decimal text.
     */
    static final int EDIT_TOOL_BAR_BIG = 1<<18;
    static final int EDIT_TOOL_BAR_MEDIUM = 1<<17;
    static final int EDIT_TOOL_BAR_PHO_HUGE = 1<<16;
    static final int EDIT_TOOL_BAR_RESEND_EDIT = 1<<15;
    static final int EDIT_TOOL_BAR_DEF_PHO = 1<<14;
    static final int EDIT_TOOL_BAR_HALF_FULL = 1<<13;
    static final int EDIT_TOOL_BAR_MIC = 1<<8;
    static final int EDIT_TOOL_BAR_PASTE = 1<<9;
    static final int EDIT_TOOL_BAR_CM = 1<<7;
    static final int EDIT_TOOL_BAR_Tools = 1<<6;
    static final int EDIT_TOOL_BAR_IM_switch = 1<<5;
    static final int EDIT_TOOL_BAR_SINGLE_HAND = 1<<12;
    static final int EDIT_TOOL_BAR_SIMPLIFIED = 1<<10;
    static final int EDIT_TOOL_BAR_ANDROID_KBD = 1<<11;
    static final int EDIT_TOOL_BAR_Close = 1<<4;
    static final int EDIT_TOOL_BAR_123 = 1<<3;
    static final int EDIT_TOOL_BAR_Emoji = 1<<2;
    static final int EDIT_TOOL_BAR_UserSymbols = 1<<1;
    static final int EDIT_TOOL_BAR_CursorKbd = 1;

    static final int EDIT_TOOL_BAR_Speak = 1<<28;
    static final int EDIT_TOOL_BAR_Symbol1 = 1<<25;
    static final int EDIT_TOOL_BAR_Symbol2 = 1<<26;
    static final int EDIT_TOOL_BAR_Symbol3 = 1<<27;
    static final int EDIT_TOOL_BAR_CtrlS = 1<<23;
    static final int EDIT_TOOL_BAR_CtrlO = 1<<24;
    static final int EDIT_TOOL_BAR_FUNC = 1<<21;
    static final int EDIT_TOOL_BAR_CtrlF = 1<<22;
    static final int EDIT_TOOL_BAR_TODAY = 1<<19;
    static final int EDIT_TOOL_BAR_FEMOJI = 1<<20;
    static final int EDIT_TOOL_BAR_TB_SWITCH = 1<<31;

    public static final String _swipe_flags = "swipe_flags";
    static final String _swipe_key_dist = "swipe_key_dist";
    public static int swipe_key_dist;

    /**
     * Bits of swipe_flags. The default set in initConfs is 1|2|4|8|16|64 = 95, which leaves
     * SWIPE_CLIPBOARD, SWIPE_SPACE_LR, SWIPE_NUMBER_SYMBOL, SWIPE_EN_CHINESE_CLOSE and
     * SWIPE_ANY_LR off.
     */
    static final int SWIPE_IM_SWITCH = 1;
    static final int SWIPE_USER_ROW4 = 2;
    static final int SWIPE_CURSOR_KBD = 4;
    static final int SWIPE_NUMBER_KBD = 8;
    static final int SWIPE_QWERTY_BOTTOM = 16;
    static final int SWIPE_UPPERCASE = 64;
    static final int SWIPE_CLIPBOARD = 128;
    static final int SWIPE_NUMBER_SYMBOL = 512;
    static final int SWIPE_SPACE_LR = 256;
    static final int SWIPE_EN_CHINESE_CLOSE = 1024;
    static final int SWIPE_ANY_LR = 2048;
    public static int swipe_flags;

    static final String _single_hand_left = "single_hand_left";
    public static boolean single_hand_left = true;

    public static final String EMBED_EDIT = "embed_edit";
    public static int embed_edit;
    /**
     * Values for embed_edit. initConfs defaults it to EMBED_EDIT_YES.
     */
    static final int EMBED_EDIT_NO = 0;
    static final int EMBED_EDIT_YES = 1;
    static final int EMBED_EDIT_PORTRAIT = 2;

    public static final String _speechRecog = "speechRecog";
    static final String _speech_recog_set_lang = "speech_recog_set_lang";
    static final String _single_hand = "single_hand";
    public static boolean single_hand;
    public static boolean single_hand_startup;
    static final String _sbClosedForPhy = "sbClosedForPhy";
    static final String _sb = "sb";

    static final String _v_correction = "v_correction";
    public static int v_correction;
    static final String _vibrate_duration = "vibrate_duration";
    public static int vibrate_duration;
    static final String _tb_switch = "tb_switch";
    public static boolean tb_switch;

    static final String _spaceDispClipboard = "spaceDispClipboard";
    static final String _clipmanCleanFiles = "clipmanCleanFiles";
    static final String _phy_kbd_disp_cand_key = "phy_kbd_disp_cand_key";
    public static boolean phy_kbd_disp_cand_key;

    static final String _swipe_pho_key = "swipe_pho_key";
    /**
     * Values for swipe_pho_key. The default is Swipe_pho_key_en.
     */
    static final byte Swipe_pho_key_none = 0;
    static final byte Swipe_pho_key_pho = 1;
    static final byte Swipe_pho_key_en = 2;

    static final String _userbgColor = "userbgColor";
    static final String _useUserbgColor = "useUserbgColor";
    static final String _userTextColor = "userTextColor";
    static final String _useUserTextColor = "useUserTextColor";

    static final String _displayUpwardShift = "displayUpwardShift";
    static final String _keySpacing = "keySpacing";
    static final String _place = "place";
    static final String _row_height = "row_height";
    static final String _big = "big";

    static final String _font_ratio = "font_ratio";
    static final String _qw_layout = "qw_layout";
    static final String _pho41_layout = "pho41_layout";
    static final String _gtab_bq = "gtab_bq";
    /**
     * Hyphens in these keys are simply part of the file names.
     */
    static final String _gtab_press_full_auto_send = "gtab-press-full-auto-send";
    static final String _gtab_unique_auto_send = "gtab-unique-auto-send";
    static final String _gtab_space_auto_first = "gtab-space-auto-first";
    static final String _keep_en_ch = "keep_en_ch";
    public static int gtab_space_auto_first;
    public static int gtab_press_full_auto_send;
    public static boolean gtab_unique_auto_send;
    public static int gtab_bq;

    public static int pho21_dur;
    public static boolean keep_en_ch;
    static final String PHO21_DUR = "pho21_dur";
    static final String _single_hand_shrinkW = "single_hand_shrinkW";
    static final String _single_hand_shrinkH = "single_hand_shrinkH";
    /**
     * Both fields start at 80 and 70, but initConfs loads each with a default of 80. A fresh
     * install therefore stores 80 for both.
     */
    public static int single_hand_shrinkW = 80, single_hand_shrinkH = 70;

    static final String _gtab_screen_digit_sel = "gtab_screen_digit_sel";
    public static boolean gtab_screen_digit_sel;
    static final String _speechCandidate = "speechCandidate";
    static final String _gcin_punc_auto_send = "gcin_punc_auto_send";
    public static boolean gcin_punc_auto_send;
    public static boolean speechCandidate;
    private static final String CONFS_VIBRATE = "Vibrate";
    private static final String CONFS_KEYSOUND = "Sound";
    public static boolean mVibrate;
    public static boolean mKeySound;
    private static final String CONFS_MAX_CANDIDATE_LEN = "max-candidate-len";
    public static int mCandidateLen;
    static final String SINGLE_CHAR_CAND = "single-char-cand";
    static final String GCIN_BUFFER_SELECT_CHAR_AUTO_RIGHT = "gcin-buffer-select-char-auto-right";
    static final String PHONETIC_CHAR_DYNAMIC_SEQUENCE = "phonetic-char-dynamic-sequence";
    public static final String PHONETIC_SPEAK = "phonetic-speak";
    private static final String CLIPBOARD_MANAGER = "clipboard-man";
    private static final String GTAB_DISP_KEY_CODES = "gtab-disp-key-codes";
    static final String AutoRepeat = "AutoRepeat";
    static final String SOFT_KBD = "soft-kbd";
    public static boolean single_char_cand;
    public static boolean gcin_buffer_select_char_auto_right;
    public static boolean phonetic_char_dynamic_sequence;
    public static boolean gtab_disp_key_codes;
    public static boolean auto_repeat;

    static final String _toolbar_light = "toolbar_light";
    static final String _gtab_embed_cand = "gtab_embed_cand";
    public static boolean toolbar_light, gtab_embed_cand;

    static final String _picBGgrid = "picBGgrid";
    static final String _photoCrop = "photoCrop";
    static final String _keyRBLabel = "keyRBLabel";
    static final String PHRASE_SEL_COMPACT = "phrase_sel_compact";
    static final String _pho_no_tone_phy_off = "pho_no_tone_phy_off";
    static final String _en_sym_auto_close = "en_sym_auto_close";
    static final String _shadowText = "shadowText";
    static final String _dispComposing = "dispComposing";
    public static boolean picBGgrid;
    public static boolean phrase_sel_compact;
    public static boolean en_sym_auto_close;
    public static boolean shadowText;
    public static boolean dispComposing;

    static final String _always_portrait_kbd = "always_portrait_kbd";
    public static boolean always_portrait_kbd;

    static final String _femoji = "femoji";
    static final String _tbSymbol = "tbsymbol";
    static final String _write_slot = "write_slot";

    private static final String GCIN_PHO_KB = "phonetic-keyboard";
    private static final String DEFAULT_INPUT_METHOD = "default-input-method";
    static final String EN_KBD = "en-kbd";
    private static final String PHONETIC_SEL_KEY = "phonetic-sel-key";
    private static final String KEY_BG = "key_bg";
    static final String KEYBOARD_BACKGROUND = "keyboard-background";
    static final String KEYBOARD_BACKGROUNDW = "keyboard-backgroundW";
    static final String KEY_HEIGHT = "key-height";
    static final String KEY_HEIGHTW = "key-heightw";
    static final String CAND_X_GAP = "cand-x-gap";
    static final String KBD_KEY_FONT_SIZE = "kbd_key_font_size";
    static final String KBD_KEY_FONT_SIZE_RB = "kbd_key_font_size_rb";
    private static final String TSIN_SPACE_OPT = "tsin-space-opt";
    private static final String GCIN_IM_TOGGLE_KEYS = "gcin-im-toggle-keys";
    private static final String WIDE_SCREEN_MIN_WIDTH = "wide-screen-min-width";
    private static final String FONT_SIZE = "font-size";
    static final String TSIN_CHINESE_ENGLISH_TOGGLE_KEY = "tsin-chinese-english-toggle_key";
    static final String GCIN_SCREEN_SEL_N = "gcin-screen-seln";
    static final String LONG_PRESS_SPACE = "long-press-space";
    static final String CLIPBOARD_MAN_KEEP_N = "cm-keep";
    static final String CLIPBOARD_MAN_HISTORY_N = "cm-hist";

    static final String _phonetic_huge_tab = "phonetic_huge_tab";
    static final String PHO_NO_TONE = "pho_no_tone";
    static final String _hide_close = "hide_close";

    static final String CH_KBD_REMAP_EN="ch-kbd-remap-en";
    static final String GCIN_ESCAPE_CLEAR_EDIT_BUFFER="gcin-escape_clear-edit-buffer";
    static final String TILT_KEYBOARD= "tilt-keyboard";
    static final String PREVIEW_ENABLED = "preview-enabled";
    public static boolean ch_kbd_remap_en;
    public static boolean gcin_escape_clear_edit_buffer;
    public static boolean tilt_keyboard;

    /**
     * tsin_pho_mode is the mode in effect at runtime. initConfs and writeBack both reset it from
     * ini_tsin_pho_mode, the saved startup value.
     */
    static final String INI_TSIN_PHO_MODE = "tsin-pho-mode";
    static boolean tsin_pho_mode;

    private static final String CH_KEY_EN_KBD = "ch-key-en-kbd";

    private static final String SHORTCUT_INSTALLED = "shortcut-installed";
    public static boolean shortcut_installed;

    static final String _en_pre_select = "en_pre_select";
    public static boolean en_pre_select, phonetic_speak;
    public static boolean ini_tsin_pho_mode;
    public static boolean preview_enabled;
    public static boolean ch_key_en_kbd;

    private static final String GTAB_AUTO_SELECT_BY_PHRASE = "gtab-auto-select-by_phrase";
    private static final String GTAB_PHRASE_PRE_SELECT = "gtab-phrase-pre-select";
    private static final String TSIN_PHRASE_PRE_SELECT = "tsin-phrase-pre-select";
    private static final String GTAB_PRE_SELECT = "gtab-pre-select";
    private static final String GTAB_DISP_PARTIAL_MATCH = "gtab-disp-partial-match";
    static final String GTAB_SHOW_NUM_KEYS = "gtab-show-num-keys";
    public static boolean gtab_phrase_pre_select;
    public static boolean tsin_phrase_pre_select;
    public static boolean gtab_show_num_keys;

    /**
     * Returns the first non-empty line of the key's file. If the file is missing, cannot be read,
     * or holds only blank lines, it writes defaultString to the file and returns that, so the next
     * read finds a stored value.
     */
    private String GetConfString(String key, String defaultString)
    {
        // confdir already ends with "/", so plain concatenation yields the file path. This depends
        // on the constructor having run first.
        String fname = confdir + key;
        try {
            FileInputStream fstream = new FileInputStream(fname);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            // Leading blank lines are skipped. Only one line is ever used, so text after the first
            // non-empty line is ignored.
            while ((line = br.readLine()) != null)   {
                if (line.length() > 0) {
                    br.close();
                    return line;
                }
            }
            br.close();
        } catch (IOException e) {
        }
        // Reached after an IOException or after reading only empty lines. Writing the default here
        // is what creates files on first run.
        SaveConfString(key, defaultString);

        return defaultString;
    }

    /**
     * Parses the stored text as an int. If the file holds "abc", GetConfString returns "abc",
     * Integer.valueOf throws, and def is returned. The file is not rewritten, because
     * GetConfString saw a non-empty line.
     */
    int GetConfInt(String key, int def)
    {
        try {
            String val = GetConfString(key, Integer.toString(def));
            return Integer.valueOf(val);
        } catch (Exception ex) {
        }
        return def;
    }

    private boolean GetConfBool(String key, boolean def)
    {
        // Booleans are stored as 1 or 0 and read as "greater than zero". A hand-edited "5"
        // therefore reads as true, while "-1" reads as false.
        return GetConfInt(key, def ? 1 : 0) > 0;
    }

    /**
     * Replaces the whole file with val and adds no newline. On failure the error is only printed,
     * so the in-memory value stays while the disk keeps whatever it had before.
     */
    private void SaveConfString(String fname, String val)
    {
        fname = confdir + fname;
        try {
            FileWriter fos = new FileWriter(fname);
            BufferedWriter bos = new BufferedWriter(fos);
            bos.write(val);
            bos.close();
        }
        catch (Exception e)
        {
            System.err.println("Error: " + e.getMessage());
        }
    }

    void SaveConfInt(String key, int i)
    {
        SaveConfString(key, Integer.toString(i));
    }

    private void SaveConfBool(String key, boolean b)
    {
        SaveConfInt(key, b ? 1 : 0);
    }

    /**
     * Turns phonetic_huge_tab off, and shows the pho26huge message, when the phonetic keyboard is
     * "hsu" or "et26", then saves the flag. Outside that case the flag is saved unchanged. mpho_kb
     * must already be loaded.
     */
    void writePhoHuge() {
        String pho_kb = mpho_kb;
        if (phonetic_huge_tab && (pho_kb.equals("hsu") || pho_kb.equals("et26"))) {
            phonetic_huge_tab = false;
            Util.msg(ctx, R.string.pho26huge);
        }
        SaveConfBool(_phonetic_huge_tab, phonetic_huge_tab);
    }

    /**
     * Saves every static setting the settings screen can change. single_hand, femoji and tbsymbol
     * are not written here, because their own methods save them when they change.
     */
    public void writeBack()
    {
        SaveConfBool(CONFS_VIBRATE, mVibrate);
        SaveConfBool(CONFS_KEYSOUND, mKeySound);
        SaveConfBool(GTAB_DISP_KEY_CODES, gtab_disp_key_codes);
        SaveConfBool(CH_KEY_EN_KBD, ch_key_en_kbd);
        SaveConfBool(GTAB_PHRASE_PRE_SELECT, gtab_phrase_pre_select);
        SaveConfBool(TSIN_PHRASE_PRE_SELECT, tsin_phrase_pre_select);
        SaveConfBool(TILT_KEYBOARD, tilt_keyboard);
        SaveConfBool(INI_TSIN_PHO_MODE, ini_tsin_pho_mode);
        SaveConfBool(_en_pre_select, en_pre_select);
        SaveConfBool(PREVIEW_ENABLED, preview_enabled);
        SaveConfBool(PHONETIC_SPEAK, phonetic_speak);

        SaveConfBool(CH_KBD_REMAP_EN, ch_kbd_remap_en);
        SaveConfBool(GTAB_SHOW_NUM_KEYS, gtab_show_num_keys);
        SaveConfBool(SHORTCUT_INSTALLED, shortcut_installed);
        SaveConfBool(GCIN_BUFFER_SELECT_CHAR_AUTO_RIGHT, gcin_buffer_select_char_auto_right);
        SaveConfBool(PHONETIC_CHAR_DYNAMIC_SEQUENCE, phonetic_char_dynamic_sequence);
        SaveConfBool(SINGLE_CHAR_CAND, single_char_cand);
        SaveConfBool(AutoRepeat, auto_repeat);
        SaveConfBool(CLIPBOARD_MANAGER, clipboard_man);
        SaveConfBool(GCIN_ESCAPE_CLEAR_EDIT_BUFFER, gcin_escape_clear_edit_buffer);
        SaveConfBool(_hide_close, hide_close);
        SaveConfBool(_single_hand_left, single_hand_left);
        SaveConfBool(_phy_kbd_disp_cand_key, phy_kbd_disp_cand_key);
        SaveConfBool(_gtab_unique_auto_send, gtab_unique_auto_send);
        SaveConfBool(_speechCandidate, speechCandidate);
        SaveConfBool(_keyRBLabel, keyRBLabel);
        SaveConfBool(_picBGgrid, picBGgrid);
        SaveConfBool(_photoCrop, photoCrop);
        SaveConfBool(PHRASE_SEL_COMPACT, phrase_sel_compact);
        SaveConfBool(PHO_NO_TONE, pho_no_tone);
        SaveConfBool(_pho_no_tone_phy_off, pho_no_tone_phy_off);
        SaveConfBool(_en_sym_auto_close, en_sym_auto_close);
        SaveConfBool(_always_portrait_kbd, always_portrait_kbd);
        SaveConfBool(_spaceDispClipboard, spaceDispClipboard);
        SaveConfBool(_shadowText, shadowText);
        SaveConfBool(_dispComposing, dispComposing);
        SaveConfBool(_gcin_punc_auto_send, gcin_punc_auto_send);
        SaveConfBool(_useUserTextColor, useUserTextColor);
        SaveConfBool(_useUserbgColor, useUserbgColor);
        SaveConfBool(_gtab_screen_digit_sel, gtab_screen_digit_sel);
        SaveConfBool(_speech_recog_set_lang, speech_recog_set_lang);
        SaveConfBool(_toolbar_light, toolbar_light);
        SaveConfBool(_sb, sb);
        SaveConfBool(_sbClosedForPhy, sbClosedForPhy);
        SaveConfBool(_tb_switch, tb_switch);
        SaveConfBool(_gtab_embed_cand, gtab_embed_cand);
        SaveConfBool(_keep_en_ch, keep_en_ch);

        // writePhoHuge runs inside writeBack, so the huge-tab flag is checked against the current
        // mpho_kb each time settings are saved.
        writePhoHuge();
        SaveConfString(GCIN_PHO_KB, mpho_kb);
        SaveConfString(DEFAULT_INPUT_METHOD, mdefault_input_method);
        SaveConfString(PHONETIC_SEL_KEY, mphonetic_sel_key);
        SaveConfString(KEYBOARD_BACKGROUND, keyboard_background);
        SaveConfString(KEYBOARD_BACKGROUNDW, keyboard_backgroundW);
        SaveConfInt(CONFS_MAX_CANDIDATE_LEN, mCandidateLen);
        SaveConfInt(TSIN_SPACE_OPT, tsin_space_opt);
        SaveConfInt(GCIN_IM_TOGGLE_KEYS, im_toggle_keys);
        SaveConfInt(WIDE_SCREEN_MIN_WIDTH, wide_screen_min_width);
        SaveConfInt(FONT_SIZE, font_size);
        SaveConfInt(GTAB_PRE_SELECT, gtab_pre_select);
        SaveConfInt(GTAB_DISP_PARTIAL_MATCH, gtab_disp_partial_match);
        SaveConfInt(TSIN_CHINESE_ENGLISH_TOGGLE_KEY, tsin_chinese_english_toggle_key);
        SaveConfInt(SOFT_KBD, soft_kbd);

        SaveConfInt(KEY_HEIGHT, key_height);
        SaveConfInt(KEY_HEIGHTW, key_heightw);
        SaveConfInt(CAND_X_GAP, cand_x_gap);
        SaveConfInt(GTAB_AUTO_SELECT_BY_PHRASE, gtab_auto_select_by_phrase);
        SaveConfInt(KEY_BG, key_bg);
        SaveConfInt(EN_KBD, en_kbd);
        SaveConfInt(GCIN_SCREEN_SEL_N, gcin_screen_selN);
        SaveConfInt(LONG_PRESS_SPACE, long_press_space);
        SaveConfInt(CLIPBOARD_MAN_KEEP_N, clipboard_man_keep_n);
        SaveConfInt(CLIPBOARD_MAN_HISTORY_N, clipboard_man_history_n);

        SaveConfInt(KBD_KEY_FONT_SIZE, kbd_key_font_size);
        SaveConfInt(EDIT_TOOL_BAR, edit_tool_bar);
        SaveConfInt(EDIT_TOOL_BAR2, edit_tool_bar2);
        SaveConfInt(EDIT_TOOL_BAR_LAND, edit_tool_bar_land);
        SaveConfInt(PHO21_DUR, pho21_dur);
        SaveConfInt(_single_hand_shrinkW, single_hand_shrinkW);
        SaveConfInt(_single_hand_shrinkH, single_hand_shrinkH);
        SaveConfInt(_swipe_flags, swipe_flags);
        SaveConfInt(_swipe_key_dist, swipe_key_dist);
        SaveConfInt(EMBED_EDIT, embed_edit);
        SaveConfInt(_v_correction, v_correction);
        SaveConfInt(_vibrate_duration, vibrate_duration);
        SaveConfInt(_speechRecog, speechRecog);
        SaveConfInt(_swipe_pho_key, swipe_pho_key);
        SaveConfInt(_gtab_space_auto_first, gtab_space_auto_first);
        SaveConfInt(_gtab_press_full_auto_send, gtab_press_full_auto_send);
        SaveConfInt(_displayUpwardShift, displayUpwardShift);
        SaveConfInt(_userTextColor, userTextColor);
        SaveConfInt(_userbgColor, userbgColor);
        SaveConfInt(_keySpacing, keySpacing);
        SaveConfInt(_place, place);
        SaveConfInt(_row_height, row_height);

        SaveConfInt(_font_ratio, font_ratio);
        SaveConfInt(_big, big);
        SaveConfInt(_gtab_bq, gtab_bq);
        SaveConfInt(_pho41_layout, pho41_layout);
        SaveConfInt(_qw_layout, qw_layout);

        SaveConfInt(KBD_KEY_FONT_SIZE_RB, kbd_key_font_size_rb);

        // Brings the runtime mode in line with the newly saved startup mode, the same way
        // initConfs does.
        tsin_pho_mode = ini_tsin_pho_mode;
    }

    /**
     * Saves only tbsymbol, so the string can be changed without rewriting every other setting.
     */
    void save_tbsymbol()
    {
        SaveConfString(_tbSymbol, tbsymbol);
    }

    /**
     * Shared by all instances and static callers. It ends with "/" once the constructor finishes.
     */
    static String confdir;

    Context ctx;
    /**
     * Set only when the config directory had to be created, which marks a first run for this
     * install.
     */
    boolean first_time;
    /**
     * Order matters here: confdir must be set before initConfs reads any key. The ctx field is
     * assigned only after initConfs returns, so during initConfs only the Context passed as a
     * parameter is available.
     */
    public GSettings(Context ctx)
    {
        // getFileStreamPath resolves "config" inside the app's private files directory. If that
        // directory is missing it is created, and first_time is set.
        File dir = ctx.getFileStreamPath("config");
        confdir = dir.getPath();
        if (!dir.exists()) {
            dir.mkdirs();
            first_time = true;
        }
        confdir = confdir + "/";
        initConfs(ctx);
        this.ctx = ctx;
    }

    /**
     * Loads every setting in turn, and each missing key is written with its default as a side
     * effect. It can also be called again later to reload everything from disk.
     */
    public void initConfs(Context ctx)
    {
        // Only the extra-large screen size passes this test, because the masked size must exceed
        // SCREENLAYOUT_SIZE_LARGE. On a normal or large phone is_large is false, and key_height
        // defaults to 6.
        int lr = ctx.getResources().getConfiguration().screenLayout;
        boolean is_large = (lr & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
        mKeySound = GetConfBool(CONFS_KEYSOUND, false);
        mVibrate = GetConfBool(CONFS_VIBRATE, true);
        gtab_disp_key_codes = GetConfBool(GTAB_DISP_KEY_CODES, true);
        mpho_kb = GetConfString(GCIN_PHO_KB, "zo");
        mdefault_input_method = GetConfString(DEFAULT_INPUT_METHOD, "!TSIN");
        mphonetic_sel_key = GetConfString(PHONETIC_SEL_KEY, "123456789");
        keyboard_background = GetConfString(KEYBOARD_BACKGROUND, "");
        keyboard_backgroundW = GetConfString(KEYBOARD_BACKGROUNDW, "");
        femoji = GetConfString(_femoji, "\ud83e\udd23\t\ud83d\ude0d\t\ud83d\ude02\t\ud83e\udd11\t\ud83d\ude4f");
        tbsymbol = GetConfString(_tbSymbol, "@\t#\t\u2605");
        mCandidateLen = GetConfInt(CONFS_MAX_CANDIDATE_LEN, 100);
        tsin_space_opt = GetConfInt(TSIN_SPACE_OPT, 8);
        im_toggle_keys = GetConfInt(GCIN_IM_TOGGLE_KEYS, Shift_Space);
        wide_screen_min_width = GetConfInt(WIDE_SCREEN_MIN_WIDTH, 0);
        font_size = GetConfInt(FONT_SIZE, 34);
        soft_kbd = GetConfInt(SOFT_KBD, SoftKBD_auto);
        key_height = GetConfInt(KEY_HEIGHT, is_large ? 8 : 6);
        // The wide key-height default comes from an integer resource rather than a constant, so it
        // can vary by resource configuration.
        key_heightw = GetConfInt(KEY_HEIGHTW, ctx.getResources().getInteger(R.integer.WideKeyHeight));
        cand_x_gap = GetConfInt(CAND_X_GAP, 2);
        key_bg = GetConfInt(KEY_BG, 29);
        en_kbd = GetConfInt(EN_KBD, KBD_QUERTY);
        gtab_pre_select = GetConfInt(GTAB_PRE_SELECT, 1);
        gtab_disp_partial_match = GetConfInt(GTAB_DISP_PARTIAL_MATCH, 1);
        tsin_chinese_english_toggle_key = GetConfInt(TSIN_CHINESE_ENGLISH_TOGGLE_KEY, TSIN_CHINESE_ENGLISH_TOGGLE_KEY_Shift);
        gtab_auto_select_by_phrase = GetConfInt(GTAB_AUTO_SELECT_BY_PHRASE, 1);
        gcin_screen_selN = GetConfInt(GCIN_SCREEN_SEL_N, 10);
        long_press_space = GetConfInt(LONG_PRESS_SPACE, LONG_PRESS_SPACE_CLIPBOARD_MAN);
        clipboard_man_keep_n = GetConfInt(CLIPBOARD_MAN_KEEP_N, 5);
        clipboard_man_history_n = GetConfInt(CLIPBOARD_MAN_HISTORY_N, 10);
        kbd_key_font_size = GetConfInt(KBD_KEY_FONT_SIZE, 80);
        // Toolbar defaults depend on LCheck.isFree. For example, the free edit_tool_bar default is
        // 1|2|4|64|256 = 327, while the other branch adds SINGLE_HAND (4096) and the sign-bit
        // TB_SWITCH.
        if (LCheck.isFree) {
            edit_tool_bar = GetConfInt(EDIT_TOOL_BAR, EDIT_TOOL_BAR_CursorKbd | EDIT_TOOL_BAR_UserSymbols | EDIT_TOOL_BAR_Emoji | EDIT_TOOL_BAR_Tools | EDIT_TOOL_BAR_MIC);
            edit_tool_bar2 = GetConfInt(EDIT_TOOL_BAR2, EDIT_TOOL_BAR_CtrlF | EDIT_TOOL_BAR_TB_SWITCH);
            edit_tool_bar_land = GetConfInt(EDIT_TOOL_BAR_LAND, EDIT_TOOL_BAR_CursorKbd | EDIT_TOOL_BAR_UserSymbols | EDIT_TOOL_BAR_Emoji | EDIT_TOOL_BAR_Tools | EDIT_TOOL_BAR_MIC);
        } else {
            edit_tool_bar = GetConfInt(EDIT_TOOL_BAR, EDIT_TOOL_BAR_CursorKbd | EDIT_TOOL_BAR_UserSymbols | EDIT_TOOL_BAR_Emoji | EDIT_TOOL_BAR_Tools | EDIT_TOOL_BAR_MIC | EDIT_TOOL_BAR_SINGLE_HAND | EDIT_TOOL_BAR_TB_SWITCH);
            edit_tool_bar2 = GetConfInt(EDIT_TOOL_BAR2, EDIT_TOOL_BAR_SIMPLIFIED | EDIT_TOOL_BAR_CtrlF | EDIT_TOOL_BAR_TB_SWITCH);
            // SIMPLIFIED is ORed in after loading, so in this branch the landscape mask always has
            // it even when the stored mask does not. The stored file keeps the value without it
            // until writeBack runs.
            edit_tool_bar_land = GetConfInt(EDIT_TOOL_BAR_LAND, EDIT_TOOL_BAR_CursorKbd | EDIT_TOOL_BAR_UserSymbols | EDIT_TOOL_BAR_Emoji | EDIT_TOOL_BAR_123 | EDIT_TOOL_BAR_Tools | EDIT_TOOL_BAR_MIC | EDIT_TOOL_BAR_TB_SWITCH) | EDIT_TOOL_BAR_SIMPLIFIED;
        }
        // Forces TB_SWITCH into edit_tool_bar2 after every load, whatever was stored. The free
        // default therefore stays CtrlF|TB_SWITCH = -2143289344.
        edit_tool_bar2 |= EDIT_TOOL_BAR_TB_SWITCH;
        pho21_dur = GetConfInt(PHO21_DUR, 450);
        single_hand_shrinkW = GetConfInt(_single_hand_shrinkW, 80);
        single_hand_shrinkH = GetConfInt(_single_hand_shrinkH, 80);
        swipe_flags = GetConfInt(_swipe_flags, SWIPE_IM_SWITCH | SWIPE_USER_ROW4 | SWIPE_CURSOR_KBD | SWIPE_NUMBER_KBD | SWIPE_QWERTY_BOTTOM |
            SWIPE_UPPERCASE);
        swipe_key_dist = GetConfInt(_swipe_key_dist, is_large ? 16 : 12);
        embed_edit = GetConfInt(EMBED_EDIT, EMBED_EDIT_YES);
        v_correction = GetConfInt(_v_correction, 7);
        vibrate_duration = GetConfInt(_vibrate_duration, 35);
        speechRecog = GetConfInt(_speechRecog, SpeechRecogOld);
        swipe_pho_key = GetConfInt(_swipe_pho_key, Swipe_pho_key_en);

        // These use the current static value as the default. On the first load in a process that
        // value is 0; on a reload it is whatever is in memory.
        gtab_space_auto_first = GetConfInt(_gtab_space_auto_first, gtab_space_auto_first);
        gtab_press_full_auto_send = GetConfInt(_gtab_press_full_auto_send, gtab_press_full_auto_send);

        // Pushes the loaded v_correction (default 7) into the keyboard view through
        // RowsView.dp2px, using the Context parameter.
        MKeyboardView.mVerticalCorrection = RowsView.dp2px(ctx, v_correction);

        displayUpwardShift = GetConfInt(_displayUpwardShift, 0);
        // Defaults are opaque black text on an opaque white background. They are stored as
        // "-16777216" and "-1".
        userTextColor = GetConfInt(_userTextColor, 0xff000000);
        userbgColor = GetConfInt(_userbgColor, 0xffffffff);

        keySpacing = GetConfInt(_keySpacing, 0);
        place = GetConfInt(_place, placeAppBelow);
        row_height = GetConfInt(_row_height, is_large ? 50 : 44);
        font_ratio = GetConfInt(_font_ratio, 70);
        big = GetConfInt(_big, usSmall);
        gtab_bq = GetConfInt(_gtab_bq, 1);
        pho41_layout = GetConfInt(_pho41_layout, 1);
        qw_layout = GetConfInt(_qw_layout, 0);

        kbd_key_font_size_rb = GetConfInt(KBD_KEY_FONT_SIZE_RB, 25);
        ch_key_en_kbd = GetConfBool(CH_KEY_EN_KBD, false);
        tilt_keyboard = GetConfBool(TILT_KEYBOARD, true);
        // Both the startup mode and the runtime mode take the stored value, which defaults to
        // true.
        tsin_pho_mode = ini_tsin_pho_mode = GetConfBool(INI_TSIN_PHO_MODE, true);
        en_pre_select = GetConfBool(_en_pre_select, true);
        preview_enabled = GetConfBool(PREVIEW_ENABLED, true);
        ch_kbd_remap_en = GetConfBool(CH_KBD_REMAP_EN, false);
        gtab_show_num_keys = GetConfBool(GTAB_SHOW_NUM_KEYS, false);
        shortcut_installed = GetConfBool(SHORTCUT_INSTALLED, false);

        gtab_phrase_pre_select = GetConfBool(GTAB_PHRASE_PRE_SELECT, true);
        tsin_phrase_pre_select = GetConfBool(TSIN_PHRASE_PRE_SELECT, true);
        phonetic_speak = GetConfBool(PHONETIC_SPEAK, false);

        gcin_buffer_select_char_auto_right = GetConfBool(GCIN_BUFFER_SELECT_CHAR_AUTO_RIGHT, true);
        phonetic_char_dynamic_sequence = GetConfBool(PHONETIC_CHAR_DYNAMIC_SEQUENCE, true);
        single_char_cand = GetConfBool(SINGLE_CHAR_CAND, true);
        auto_repeat = GetConfBool(AutoRepeat, true);
        clipboard_man = GetConfBool(CLIPBOARD_MANAGER, true);
        gcin_escape_clear_edit_buffer = GetConfBool(GCIN_ESCAPE_CLEAR_EDIT_BUFFER, false);

        hide_close = GetConfBool(_hide_close, true);
        single_hand_left = GetConfBool(_single_hand_left, false);
        phy_kbd_disp_cand_key = GetConfBool(_phy_kbd_disp_cand_key, true);
        gtab_unique_auto_send = GetConfBool(_gtab_unique_auto_send, false);
        speechCandidate = GetConfBool(_speechCandidate, false);

        keyRBLabel = GetConfBool(_keyRBLabel, true);
        picBGgrid = GetConfBool(_picBGgrid, true);
        photoCrop = GetConfBool(_photoCrop, true);
        phrase_sel_compact = GetConfBool(PHRASE_SEL_COMPACT, true);
        pho_no_tone = GetConfBool(PHO_NO_TONE, true);
        pho_no_tone_phy_off = GetConfBool(_pho_no_tone_phy_off, false);
        en_sym_auto_close = GetConfBool(_en_sym_auto_close, true);
        always_portrait_kbd = GetConfBool(_always_portrait_kbd, false);
        spaceDispClipboard = GetConfBool(_spaceDispClipboard, true);
        shadowText = GetConfBool(_shadowText, true);
        dispComposing = GetConfBool(_dispComposing, true);
        gcin_punc_auto_send = GetConfBool(_gcin_punc_auto_send, true);
        useUserTextColor = GetConfBool(_useUserTextColor, false);
        useUserbgColor = GetConfBool(_useUserbgColor, false);
        gtab_screen_digit_sel = GetConfBool(_gtab_screen_digit_sel, false);
        speech_recog_set_lang = GetConfBool(_speech_recog_set_lang, false);
        toolbar_light = GetConfBool(_toolbar_light, false);
        phonetic_huge_tab = GetConfBool(_phonetic_huge_tab, false);
        sb = GetConfBool(_sb, true);
        sbClosedForPhy = GetConfBool(_sbClosedForPhy, true);
        tb_switch = GetConfBool(_tb_switch, false);
        single_hand = GetConfBool(_single_hand, false);
        gtab_embed_cand = GetConfBool(_gtab_embed_cand, true);
        keep_en_ch = GetConfBool(_keep_en_ch, false);

        // Runs last, so it sees every field already loaded, and it receives this instance together
        // with the Context.
        LCheck.check(this, ctx);
    }

    // moves the given emoji to the front of the recently used list
    void raise_femoji(String emoji) {
        String ss[] = GSettings.femoji.split("\t");
        GSettings.femoji = emoji;
        for(int i = 0 ; i < ss.length && i < 21; i++) {
            if (!ss[i].equals(emoji))
                GSettings.femoji+="\t" + ss[i];
        }
        SaveConfString(_femoji, GSettings.femoji);
    }

    /**
     * Flips tb_switch and saves the new value in one expression.
     */
    void tb_switch_next() {
        SaveConfBool(_tb_switch, tb_switch = !tb_switch);
    }

    /**
     * single_hand is saved only here, never by writeBack.
     */
    void toggle_single_hand() {
        single_hand = !single_hand;
        SaveConfBool(_single_hand, single_hand);
    }

    /**
     * Saves the flipped flag before start_speak_if_needed reads it, then calls
     * GcinIMESettingsActivity.reload.
     */
    void toggle_phonetic_speak() {
        SaveConfBool(PHONETIC_SPEAK, phonetic_speak = !phonetic_speak);
        start_speak_if_needed();
        GcinIMESettingsActivity.reload();
    }

    /**
     * When speaking is on and GcinSound reports that its directory does not exist, starts the
     * activity named "UnzipActivity". This uses the ctx field, so the constructor must have
     * finished.
     */
    void start_speak_if_needed() {
        if (phonetic_speak && !new GcinSound(ctx).dir_exist())
            Util.start_activity(ctx, "UnzipActivity");
    }
}
