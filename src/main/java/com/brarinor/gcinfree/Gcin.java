/*
 * Runs an Android input method that passes each key from the on-screen keyboard or a hardware
 * keyboard to a native input engine through the gcinIMClient* methods, then commits and draws what
 * the engine returns. After each native call, fields such as preedit_strs, sele_strs,
 * single_char_cand_strs and forwardKey_ret_str hold the engine's state; the Java code here only
 * reads or clears them. display_edit_candidate draws that state either in rows above the keyboard
 * (the TBrow toolbar) or in floating MDialog windows, which disp_window stacks and handler timers
 * show. Dozens of MyKeyboard layouts are built lazily, cached in fields, and rebuilt when
 * kbd_changed sees a new screen width or wide flag. Text reaches the client app through the cached
 * InputConnection ic, and a 3 s polling loop watches the app's cursor so a pending composition can
 * be flushed when the user moves the cursor elsewhere.
 */
package com.brarinor.gcinfree;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Gcin extends InputMethodService implements MKeyboardView.OnKeyboardActionListener {
    /**
     * The running service, set in onCreate, so static helpers and other classes can reach the live
     * instance.
     */
    static Gcin gcin;
    /**
     * Built in onCreate before any GSettings field is read; most behaviour below is driven by
     * GSettings statics.
     */
    static GSettings settings;
    private final float FX_VOLUME = 1.0f;
    MyKeyboardView mInputView = null;
    static WindowManager wm;
    GcinSound gs;
    View hr;
    LinearLayout ll_edit_view;
    private boolean mCapsLock;
    private MDialog popupwinCursor;
    private MDialog popupwinSingle;
    private MDialog popupwinCand;
    MyKeyboard mSavedKeyboard;
    private MDialog popupwin;
    FrameLayout scr_kbd_top;
    CandRow mCand, mCandF;
    TBrow mTB;
    RowsView rv_edit;
    private CursorRow mCursor;
    private SingleRow mSingle;
    private String pre_app;
    ClipboardManager clipman;
    private String gtab_key_codes;
    private AudioManager mAudioManager;
    boolean mSilentMode;
    /**
     * Keyboard themes indexed by GSettings.key_bg. key_bgs_light and load_jpg are parallel arrays
     * indexed the same way, so all three must keep the same order and the same length (30 entries
     * each). onCreateInputView resets key_bg to 0 when it is past the end of this array.
     */
    static final int[] key_bgs ={
        R.layout.input_orange_white, R.layout.input_outline,
            R.layout.input_simple_frame, R.layout.input_blue,
            R.layout.input_green, R.layout.input_light,
            R.layout.input_pink, R.layout.input_pink_white,
            R.layout.input_light_green, R.layout.input_transparent_white,
            R.layout.input_transparent_black, R.layout.input_claret_white,
            R.layout.input_dark_green, R.layout.input_grey,

            R.layout.input_outline_cyan, R.layout.input_simple_frame_cyan,
            R.layout.input_light2, R.layout.input_light3,

            R.layout.input_outline_pink, R.layout.input_simple_frame_pink,

            R.layout.input_outline_light_green, R.layout.input_simple_frame_light_green,
            R.layout.input_dark_green_yellow,
            R.layout.input_outline_khaki, R.layout.input_simple_frame_khaki,
            R.layout.input_green_light, R.layout.input_metal, R.layout.input_sand,
            R.layout.input_gold_sand, R.layout.input_hair,
    };

    /**
     * Per-theme flag read by is_key_bgs_light; entry i describes key_bgs[i].
     */
    static final boolean[] key_bgs_light ={
            false, false,
            false, false,
            false, true,
            true, false,
            true, false,
            true, false, 
            false, false,
            false, false,
            true, true,
            false, false,
            false, false, false, false, false,
            false, false, true, true, false,
    };

    /**
     * Per-theme flag read by load_jpg(); entry i describes key_bgs[i]. Only the entries at index 9
     * and 10 are true.
     */
    static final boolean[] load_jpg = {
            false, false,
            false, false,
            false, false,
            false, false,
            false, true,
            true, false, 
            false, false,
            false, false,
            false, false,
            false, false,
            false, false, false, false, false,
            false, false, false, false, false,
    };

    /**
     * Tilted English layouts indexed by GSettings.qw_layout (0..3); get_mQwertyKeyboard_u keeps a
     * four-entry uppercase array in the same order, so both must change together.
     */
    static int[] qw_layout = {R.xml.qwerty_0, R.xml.qwerty_1, R.xml.qwerty_2, R.xml.qwerty};

    /**
     * Set true in onCreate; nothing in this class sets it back to false.
     */
    static boolean gcin_running = false;
    /**
     * True for Chinese input, false for English. It is passed to the engine through
     * SetTsinPhoMode, copied into GSettings.tsin_pho_mode after each key the engine consumes, and
     * chooses the speech language and SYM-layer punctuation.
     */
    boolean tsin_pho_mode = true;
    private int pho_menu_idx;
    /**
     * Bit flags tested here: 32 selects the sb layout (is_sb), 64 shows the cursor row in sb mode,
     * 2 asks for the "more" image in the toolbar, and 8 draws the space-key label in bold.
     */
    int sele_win_flags;
    /**
     * Text the engine wants committed. Callers send it through send_forwardKey_ret_str or
     * SetTsinPhoMode after a native call. FlushBuffer sets it to "" first, so only output from
     * that flush is sent.
     */
    private String forwardKey_ret_str;
    static final int back_quote = '`';

    /**
     * Fixed-capacity buffers; only the first preedit_strsN, sele_strsN and single_char_cand_strsN
     * entries are valid. clear_all nulls the candidate entries and resets their counts, but it
     * leaves preedit_strs alone.
     */
    private String[] preedit_strs = new String[256];
    private String[] sele_strs = new String[30];
    private String[] single_char_cand_strs = new String[400];
    private int preedit_strsN = 0, sele_strsN = 0, single_char_cand_strsN = 0;
    /**
     * Index of the edit cursor inside preedit_strs. The last slot (preedit_strsN - 1) is treated
     * as the end position by ch2pho, swipeRight and the edit click handler.
     */
    private int cursor_pos;
    /**
     * When true, the cursor is drawn with color 2 and speech results are converted with
     * Sim2TradActivity.s2t before being sent.
     */
    boolean gb_output = false;
    /**
     * Set in onStartInput for number, phone, date-time, password and null-type fields. While it is
     * set, handleCharacter skips the engine on most keyboards and the cursor polling is not
     * started.
     */
    boolean bypass_server;
    boolean is_email = false;

    /**
     * Pairs a key code with a label; display_kbd_map writes each pair onto the current Chinese
     * keyboard.
     */
    public class KBD_MAP_ENT {
        int kint;
        String name;

        KBD_MAP_ENT() {}
    };

    /**
     * Every slot is filled with an empty entry in onCreate, so reading kbd_map_arr[i] is never a
     * null dereference for i below 128; kbd_map_arrN counts the valid ones.
     */
    private KBD_MAP_ENT[] kbd_map_arr = new KBD_MAP_ENT[128];
    private int kbd_map_arrN = 0;

    /**
     * Last selection start read from the client app; run_check_cursor compares new readings
     * against it.
     */
    int appCursor;
    /**
     * Until this wall-clock time, getAppCursor returns 0 without asking the app. It is pushed
     * 180000 ms (3 minutes) ahead when one getExtractedText call takes more than 200 ms.
     */
    long skip_get_time;
    /**
     * All delayed work (cursor polling, popup show and refresh timers, clipboard label, queued
     * text) is posted here, so it runs on the thread that built the service.
     */
    final Handler handler = new Handler();

    /**
     * Filled with empty entries in onCreate; im_switch_keyboard labels key -100 + i with
     * inmd_arr[i].name for the first inmd_arrN entries.
     */
    private INMD_ENT[] inmd_arr = new INMD_ENT[30];
    private int inmd_arrN = 0;
    /**
     * The is_sb() value captured by the last create_EditCand. disp_candidate rebuilds the rows
     * when the engine's flag no longer matches it.
     */
    boolean sbm;
    private CharSequence[] edit_arr = new CharSequence[256];

    final int _flag_has_screen_kbd = 1;
    final int _flag_has_phy_kbd = 2;

    /**
     * Cached client connection; valid_ic fetches it again whenever it is null.
     */
    InputConnection ic;
    // cursor position in the client app, from onUpdateCursorAnchorInfo
    int curX;
    /**
     * Screen y of the top (curY0) and bottom (curY1) of the insertion marker. disp_windowEdit and
     * disp_windowCand use them to place popups above or below the app's cursor.
     */
    int curY0;
    int curY1;
    int lastY0;
    /**
     * Sticky meta state kept through MetaKeyKeyListener across physical key presses; onStartInput
     * resets it only when the input is not a restart.
     */
    private long mMetaState;
    MediaPlayer mp;
    private boolean current_preview_enabled;
    boolean sel_pho;

    /**
     * Polls the app's selection every 3 s. If the cursor moved since the last reading, for example
     * because the user tapped elsewhere in the field, the composing span is finished and the
     * engine buffer flushed, so pending text is not applied at the old spot. It re-posts itself
     * through checkAppCursor, so polling continues until stop_check_cursor or
     * stop_update_check_cursor removes it.
     */
    Runnable run_check_cursor = () -> {
        int cursor = getAppCursor();
        if (cursor != appCursor) {
            appCursor = cursor;
            // valid_ic may fetch a fresh connection; without one, only the engine side is flushed.
            if (valid_ic())
                ic.finishComposingText();
            flushCloseCand();
        }
        checkAppCursor();
    };

    /**
     * Posted 100 ms after text changes by update_appCursor_. It takes the current cursor as the
     * new baseline before starting the 3 s poll, so a change the IME itself made does not look
     * like the user moving the cursor.
     */
    Runnable run_update=() -> {
        GetAppCursor();
        checkAppCursor();
    };

    /**
     * Tap on a pre-edit slot. Index 1001 is special: at the end of the pre-edit in Chinese mode it
     * first tries to show the gtab key codes, and otherwise it falls back to the last slot. Any
     * index is then clamped to 0..preedit_strsN-1. For example, with preedit_strsN 4 a tap
     * reported as 9 becomes 3. With an empty pre-edit the index becomes -1 and then 0.
     */
    RowsView.OnClickListener click_listener_edit=new RowsView.OnClickListener() {
        public void onClick(int idx) {
            close_mSingleCandKeyboard();
            if (idx == 1001) {
                if (cursor_pos >= preedit_strsN - 1 && tsin_pho_mode) {
                    if (!disp_gtab_key_codes())
                        idx = preedit_strsN - 1;
                } else
                    idx = preedit_strsN - 1;
            }
            if (idx >= preedit_strsN)
                idx = preedit_strsN - 1;
            if (idx < 0)
                idx = 0;
            // The engine moves its edit cursor to idx and reports whether the cursor row (add
            // phrase, delete, left, right, backspace) should be shown.
            boolean pre_cursor = gcinIMClientClickEdit(idx);
            send_forwardKey_ret_str();
            // After clamping, this fails only when preedit_strsN is 0, and then the cursor row is
            // hidden.
            if (idx < preedit_strsN) {
                if (pre_cursor) {
                    if (mCursor == null)
                        mCursor = new CursorRow(Gcin.this, click_edit_cursor_row);
                    mCursor.show_edit_cursor_row();
                } else {
                    hide_mCursor();
                }
            } else {
                hide_mCursor();
            }
            display_edit_candidate();
            disp_window();

            vibrate();
        }
    };

    /**
     * Long press passes idx + 1000 so the engine can tell it from a plain tap; the phone vibrates
     * only when the engine reports a cursor change.
     */
    RowsView.OnClickListener longclick_listener_edit=idx-> {
        boolean pre_cursor=gcinIMClientClickEdit(idx+1000);
        display_edit_candidate();
        if (pre_cursor)
            vibrate();
    };

    /**
     * Swiping on the end slot converts through ch2pho. A right swipe on any earlier slot sends the
     * same edit click to the engine twice before redrawing. A left swipe on an earlier slot does
     * nothing.
     */
    RowsView.OnSwipeListener swipe_listener_edit=(idx, right)-> {
        int n = preedit_strsN;
        if (idx == n - 1) {
            ch2pho();
        } else if (right) {
            // n is decremented first, so the click pair runs only when idx is below preedit_strsN
            // - 1, never for the end slot.
            if (idx < --n) {
                gcinIMClientClickEdit(idx);
                gcinIMClientClickEdit(idx);
                display_edit_candidate();
                disp_window();
            }
        }
    };

    /**
     * Internal codes for non-character keys. handleCharacter refuses to type any code at or below
     * XK_Prior (-100) as text, so every code in -100..-114, plus XK_CH2PHO and XK_CLR_CAND,
     * reaches only the engine or the framework.
     */
    private final int XK_Shift_L= -102;
    private final int XK_Shift_R= -103;
    private final int XK_Control_L= -104;
    private final int XK_Control_R= -105;
    private final int XK_Left= -106;
    private final int XK_Right= -107;
    private final int XK_Home= -108;
    private final int XK_End= -109;
    private final int XK_Delete= -110;
    private final int XK_Prior= -100;
    private final int XK_Next= -101;
    private final int XK_Down= -111;
    private final int XK_Alt_Left= -112;
    private final int XK_Alt_Right= -113;
    private final int XK_Up= -114;

    /**
     * Sent by ch2pho; it is below XK_Prior, so it is never typed when the engine ignores it.
     */
    private final int XK_CH2PHO=-200;

    /**
     * Backspace shares -5 with the keyboard's delete key code, so onKey can pass the key's code
     * straight through.
     */
    private final int XK_Backspace= -5;
    private final int XK_Escape= 27;
    private final int XK_Tab= 9;
    private final int XK_Return= 10;

    /**
     * Sent when the symbols keyboard opens so the engine can drop its candidates; like XK_CH2PHO,
     * it is never typed as text.
     */
    private final int XK_CLR_CAND=-201;

    /**
     * Keypad digits 210..219 and operators 220..224 form one contiguous range that handleCharacter
     * returns false for when the engine does not consume them, so the framework handles them.
     */
    private final int XK_KP_0= 210;
    private final int XK_KP_9= 219;

    private final int XK_KP_Add= 220;
    private final int XK_KP_Subtract= 221;
    private final int XK_KP_Multiply= 222;
    private final int XK_KP_Divide= 223;
    private final int XK_KP_Decimal= 224;

    /**
     * Maps the cursor row's buttons onto the same paths as keyboard keys, so the engine sees
     * Delete, Backspace and arrow presses exactly as if they came from the keyboard.
     */
    View.OnClickListener click_edit_cursor_row = v-> {
        switch (v.getId()) {
            case R.id.buttonAddPhrase:
                add_phrase();
                break;

            case R.id.buttonDel:
                handleCharacter(XK_Delete, 0);
                break;

            case R.id.buttonLeft:
                swipeLeft();
                break;

            case R.id.buttonRight:
                swipeRight();
                break;

            case R.id.imageButtonBS:
                handleCharacter(XK_Backspace, 0);
                break;
        }
    };

    /**
     * Candidate keys per page on the single-character candidate keyboard, labelled with codes
     * 100..119.
     */
    private final int mSingleCandKeyN=20;
    /**
     * Index of the first candidate on the current page; it moves in steps of 20 and is reset to 0
     * when a candidate is picked or the keyboard closes.
     */
    private int single_char_cand_ofs;
    private MyKeyboard mSingleCandKeyboard;

    /**
     * Candidate bar taps. -1000 and 1000 page through candidates, -1 and 1001 are ignored and
     * return without vibrating, and any other index selects that candidate. An open full-screen
     * candidate panel is closed before the selection.
     */
    RowsView.OnClickListener click_listener_cand=new RowsView.OnClickListener() {
        public void onClick(int idx) {
            close_mSingleCandKeyboard();
            // The single-char candidate keyboard is closed first, so every candidate action leaves
            // the user on the Chinese layout.
            switch (idx) {
                case -1000: // previous page
                    gcinIMClientPageUpDown(-1);
                    disp_candidate();
                    break;

                case -1:
                    return;

                case 1000: // next page
                    gcinIMClientPageUpDown(1);
                    disp_candidate();
                    break;

                case 1001:
                    return;

                // The full panel is closed before the selection so the redraw below goes to the
                // normal candidate bar.
                default:
                    if (mCandF != null && mCandF.top.getVisibility() == View.VISIBLE)
                        close_mCandF();
                    gcinIMClientSelectCand(idx);
                    send_forwardKey_ret_str();
                    display_edit_candidate();
                    disp_composing_text();
                    refresh_popupwin();
            }
            vibrate();
        }
    };

    final int META_CTRL_LEFT_ON = KeyEvent.META_CTRL_LEFT_ON;
    final int META_CTRL_RIGHT_ON = KeyEvent.META_CTRL_RIGHT_ON;
    final int META_CTRL_ON = KeyEvent.META_CTRL_ON;
    /**
     * Ctrl and Alt. The check against it below needs both
     * modifiers held at once.
     */
    final int ctrl_alt_mask = KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON;

    /**
     * Cached keyboards. Each one is built by its get_ method when kbd_changed reports a change and
     * is then reused; clear_all_kbd nulls most of them to force a rebuild.
     */
    private MyKeyboard mUserRow4Keyboard;
    private MyKeyboard mIMSwitchKeyboard;
    private MyKeyboard mChinesePuncGtabKeyboard;
    /**
     * mCurKeyboard_ch is the Chinese layout to return to after a temporary keyboard; mCurKeyboard
     * is the keyboard last chosen through update_keyboard or set_special_keyboard.
     */
    MyKeyboard mCurKeyboard_ch, mCurKeyboard;
    private MyKeyboard mRow4_gtab_Keyboard;
    private MyKeyboard mRow3_gtab_Keyboard;
    private MyKeyboard mRow2_gtab_Keyboard;
    private MyKeyboard mNumberKeyboard;
    private MyKeyboard mFuncKeyboard;
    private MyKeyboard mSymbolsKeyboard;
    private MyKeyboard mSymbolsShiftedKeyboard;
    private MyKeyboard mQwertyKeyboard;
    private MyKeyboard mKeepCaseKeyboard;
    private MyKeyboard mRowHsuKeyboard;
    private MyKeyboard mPho21Keyboard;
    private MyKeyboard mQwertyKeyboard_u;
    private MyKeyboard mKeepCaseKeyboard_u;
    private MyKeyboard mRow3Keyboard;
    private MyKeyboard mRow402Keyboard;
    private MyKeyboard mRow4ETKeyboard;
    private MyKeyboard mRow4Keyboard;
    private MyKeyboard mSpeechRecogKeyboard;
    private MyKeyboard mCursorKeyboard;
    private MyKeyboard mEmojiKeyboard;
    private MyKeyboard mfemojiKeyboard;

    /**
     * Assumes GSettings.key_bg is a valid index; a user background color forces the image path
     * regardless of theme.
     */
    static boolean load_jpg() {
        return load_jpg[GSettings.key_bg] || GSettings.useUserbgColor;
    }

    static boolean is_key_bgs_light() {
        return key_bgs_light[GSettings.key_bg];
    }

    /**
     * Setup order matters. The native library must load before gcinIMClientOpen, GSettings must
     * exist before its statics are read, and the sound helper must exist first because its ogg_dir
     * is the directory passed to the engine.
     */
    public void onCreate() {
        super.onCreate();
        gcin = this;
        // Loads the shared library that backs every native method declared below.
        GcinTools.load_so(this);

        gcin_running = true;
        settings = new GSettings(this);
        // The returned object is not kept.
        new GcinDef(this);

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        tsin_pho_mode = GSettings.ini_tsin_pho_mode;

        if (GSettings.clipboard_man)
            Clipman.start_svc(this);

        CopyFiles cps=new CopyFiles(this);
        // Bundled files are copied only on the first run recorded by GSettings.
        if (settings.first_time) {
            cps.copy_files();
        }

        // Pre-fills every slot so display_kbd_map can read kint and name without a null check.
        for (int i = 0; i < kbd_map_arr.length; i++)
            kbd_map_arr[i] = new KBD_MAP_ENT();

        gs = new GcinSound(this);
        // 0 is not one of the layout numbers update_keyboard handles, so the next update_keyboard
        // call does not take its early return unless new_kbd_layout is also 0.
        current_kbd_layout = 0;
        gcinIMClientOpen(gs.ogg_dir);
        for (int i = 0; i < inmd_arr.length; i++)
            inmd_arr[i] = new INMD_ENT();
        free_sr();
        set_clipman();
    }

    ClipboardManager.OnPrimaryClipChangedListener clip_listener;
    /**
     * Registers a clipboard listener only when clipboard management is enabled. The listener is
     * kept in clip_listener so onDestroy can unregister the same object.
     */
    void set_clipman() {
        if (! GSettings.clipboard_man)
            return;
        clipman = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipman == null)
            return;
        // The listener checks the setting again on each change, because the option can be turned
        // off after the listener was added.
        clipman.addPrimaryClipChangedListener(clip_listener = () -> {
            if (! GSettings.clipboard_man)
                return;
            disp_clip_text();
        });
    }

    /**
     * Shows the current clipboard text on the space key after a 100 ms delay, or clears the label
     * with "" when the feature is off. set_space_label ignores only null, so the empty string
     * really clears it.
     */
    void disp_clip_text() {
        if (clipman == null || ! GSettings.spaceDispClipboard) {
            set_space_label("", false);
            return;
        }

        // Any exception from getPrimaryClip is swallowed and treated as an empty clipboard.
        handler.postDelayed(() -> {
            ClipData clip = null;
            try {
                clip = clipman.getPrimaryClip();
            } catch (Exception e) {}
            // Each null check stops quietly, leaving the space label unchanged.
            if (clip ==null) return;

            ClipData.Item item = clip.getItemAt(0);
            if (item == null) return;

            if (item.getText()==null) return;
            String t=item.getText().toString();
            if (t == null) return;
            set_space_label(t, false);
        }, 100);
    }

    /**
     * The embedded toolbar becomes INVISIBLE rather than GONE, so it keeps its height and the
     * keyboard does not jump.
     */
    void set_edit_vi(boolean vi) {
        if (mTB != null)
            mTB.top.setVisibility(vi ? View.VISIBLE : View.INVISIBLE);
        else if (rv_edit != null)
            Util.set_vi(rv_edit, vi);
    }

    /**
     * In embedded mode popupwin is null or holds rows that stay inside the keyboard view, so it is
     * left alone. The cursor row is also marked hidden so a later show_hide_popup does not bring
     * it back.
     */
    void hide_popup() {
        if (! embed_edit_enabled()) {
            if (popupwin != null)
                popupwin.hide();
        }
        if (popupwinSingle != null)
            popupwinSingle.hide();
        if (popupwinCand != null)
            popupwinCand.hide();
        if (popupwinCursor != null) {
            if (mCursor != null)
                mCursor.hide_edit_cursor_row();
            popupwinCursor.hide();
        }
    }

    /**
     * Stops every posted callback and the speech recognizer before dropping the views, so no
     * runnable touches a released window. Pending engine text is committed by FlushBuffer.
     */
    public void onDestroy() {
        super.onDestroy();
        // Removes both the cursor poll and the delayed update.
        stop_update_check_cursor();
        release_mp();
        free_sr();
        clear_disp_timer();
        // Commits any pending composition to the app before the service goes away.
        FlushBuffer();
        if (clipman != null)
            clipman.removePrimaryClipChangedListener(clip_listener);
        if (mTB != null) {
            mTB.finish();
            hide_popup();
            popupwin = popupwinSingle = popupwinCand = popupwinCursor = null;
        }
        dismissAll();
        scr_kbd_top = null;
        GcinIMESettingsActivity.doExit();
    }

    /**
     * Nulls most cached keyboards so each get_ method rebuilds on the next call (kbd_changed
     * returns true for null). mFuncKeyboard is not cleared.
     */
    void clear_all_kbd() {
        current_kbd_layout = 0;
        mSavedKeyboard = null;
        mCurKeyboard_ch = mCurKeyboard = mfemojiKeyboard = mEmojiKeyboard = mCursorKeyboard = mSpeechRecogKeyboard = mNumberKeyboard = mUserRow4Keyboard = mIMSwitchKeyboard = mChinesePuncGtabKeyboard = mSingleCandKeyboard = null;
        mRow2_gtab_Keyboard = mRow3_gtab_Keyboard = mRow4_gtab_Keyboard = mPho21Keyboard = mRowHsuKeyboard = mRow3Keyboard = mRow4ETKeyboard = mRow402Keyboard = mRow4Keyboard = null;
        mKeepCaseKeyboard_u = mKeepCaseKeyboard = mQwertyKeyboard_u = mQwertyKeyboard = null;
        mSymbolsShiftedKeyboard = mSymbolsKeyboard = null;
        EmojiKbd.clear_kbd();
    }

    /**
     * Builds the keyboard area from scratch: a FrameLayout root, an emptied edit container, a
     * 1-pixel black divider, the edit and candidate rows, and then the keyboard. mInputView is
     * nulled first, so update_keyboard only picks the keyboard objects and attaches no view.
     */
    void init_ui(String who) {
        mInputView = null;
        current_kbd_layout = 0;

        // scr_kbd_top is the view handed to setInputView later; ll_edit_view inside it holds the
        // toolbar, the divider and the keyboard.
        scr_kbd_top = (FrameLayout) TBrow.get_hrv(this, R.layout.scr_kbd_top);
        ll_edit_view = scr_kbd_top.findViewById(R.id.ll_edit_view);
        if (ll_edit_view != null)
            ll_edit_view.removeAllViews();

        // The divider's position on screen is the anchor for popups placed right above the
        // keyboard (see disp_windowEdit), and its existence is what ll_cand_view_valid checks.
        hr = new View(this);
        hr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hr.setBackgroundColor(Color.BLACK);
        create_EditCand(who);
        ll_edit_view.addView(hr);
        // Forces a keyboard choice even when the layout number has not changed.
        update_keyboard(true);
    }

    public void onInitializeInterface() {
        clear_disp_timer();
        init_ui("onInitializeInterface");
    }

    /**
     * Rebuilds the edit, candidate, cursor and single-char rows for the current mode. Two switches
     * decide the layout: sbm (engine flag 32) and embed_edit_enabled. Embedded rows live in the
     * TBrow toolbar, and the others are hosted by MDialog popups.
     */
    private void create_EditCand(String who) {
        // The captured flag is compared by disp_candidate and mTBChange to detect a mode change.
        sbm = is_sb();

        if (mTB != null && ll_edit_view != null)
            ll_edit_view.removeView(mTB.top);

        // Single-character candidate taps go straight to the engine.
        RowsView.OnClickListener listener = idx -> {
            click_single_char(idx);
            vibrate();
        };

        // The toolbar is inserted as the first child of the edit container, above the divider and
        // keyboard.
        if (embed_edit_enabled()) {
            mTB = new TBrow(this);
            if (ll_edit_view != null)
                ll_edit_view.addView(mTB.top, 0);
        } else {
            mTB=null;
        }

        // A new edit RowsView on every call; the old one is dropped, not reused.
        rv_edit = (RowsView) TBrow.get_hrv(this, R.layout.rv_edit);

        // In sb mode there are no separate cursor or single-char rows, and rv_edit is wired as a
        // candidate-style strip with flag 32.
        if (sbm) {
            mCursor = null;
            mSingle = null;
            rv_edit.set_listener(this, click_listener_edit, longclick_listener_edit, null, 32, sbm, "edit");
            if (sb_show_cursorRow())
                mCursor = new CursorRow(this, click_edit_cursor_row);
        } else {
            // Non-sb mode always has a cursor row and a single-char row, plus a "more" button that
            // opens the single-char candidate keyboard.
            mCursor = new CursorRow(this, click_edit_cursor_row);
            mSingle = new SingleRow(this, listener);
            mSingle.imageViewMore.setOnClickListener(v-> {
                set_special_keyboard(get_mSingleCandKeyboard());
                disp_single_char_cand();
            });
            if (mTB != null)
                mTB.llEdit.addView(rv_edit);
        }

        // The embedded sb layout uses a one-row candidate bar; every other mode uses the multi-row
        // candidate view.
        if (sbm && embed_edit_enabled())
            mCand = new CandRow(this, click_listener_cand, R.layout.sb_cand_bar, RowsView.TypeOneRowCandidate);
        else
            mCand = new CandRow(this, click_listener_cand, R.layout.hr_rowsview_cand, RowsView.TypeCandiate);

        // The old full candidate panel is removed first so repeated rebuilds do not stack panels
        // inside scr_kbd_top.
        if (mCandF != null)
            scr_kbd_top.removeView(mCandF.top);

        // Embedded sb mode adds a full-screen candidate panel that starts hidden, and puts the
        // one-row bar inside the toolbar.
        if (sbm) {
            if (embed_edit_enabled()) {
                mCandF = new CandRow(this, click_listener_cand, R.layout.sb_cand_full, RowsView.TypeCandiateTD);
                scr_kbd_top.addView(mCandF.top);
                Util.set_vi(mCandF.top, false);
                mTB.llEdit.addView(mCand.top);
            } else {
                mCandF = null;
            }
        }

        // Wires the toolbar or rv_edit to the candidate handler in sb mode and to the edit
        // handlers otherwise. In sb mode the strip shows candidates.
        if (sbm) {
            if (mTB != null)
                mTB.set_cb(this, click_listener_cand, null, null, true, embed_edit_enabled() ? RowsView.TypeOneRowCandidate : RowsView.TypeCandiate);
            else
                rv_edit.set_listener(this, click_listener_edit, longclick_listener_edit, swipe_listener_edit, 32, sbm, "edit");
        } else {
            if (mTB != null)
                mTB.set_cb(this, click_listener_edit, longclick_listener_edit, swipe_listener_edit, false, RowsView.TypeEdit);
            else
                rv_edit.set_listener(this, click_listener_edit, longclick_listener_edit, swipe_listener_edit, 1, sbm, "edit");
        }

        // The previous popup is dismissed before a new one replaces it, so no orphan window
        // remains.
        if (popupwin != null)
            popupwin.dismiss();

        // Embedded mode needs no edit popup; otherwise it hosts the candidate bar in sb mode and
        // the edit row in non-sb mode.
        if (embed_edit_enabled()) {
            popupwin = null;
        } else {
            if (sbm)
                popupwin = MDialog.create(this, mCand.top);
            else
                popupwin = MDialog.create(this, rv_edit);
        }

        // The three secondary popups are dismissed before new ones replace them.
        dismissAll();
        // In sb mode popupwinCand hosts rv_edit (the pre-edit) rather than the candidates, which
        // swap roles with popupwin. disp_popupwin and show_hide_popup rely on this swap.
        if (sbm) {
            popupwinCand= MDialog.create(this, rv_edit);
            if (sb_show_cursorRow())
                popupwinCursor = MDialog.create(this, mCursor.top);
        } else {
            popupwinCursor = MDialog.create(this, mCursor.top);
            popupwinCand = MDialog.create(this, mCand.top);
            popupwinSingle = MDialog.create(this, mSingle.top);
        }

        // A newly built cursor row starts hidden.
        hide_mCursor();
    }

    /**
     * With keep_en_ch the last-used mode (kept in GSettings.tsin_pho_mode by onFinishInput) is
     * restored; otherwise the initial mode from settings is used.
     */
    boolean en_ch() {
        return GSettings.keep_en_ch ? GSettings.tsin_pho_mode : GSettings.ini_tsin_pho_mode;
    }

    /**
     * The engine's flag 32 selects the sb layout.
     */
    boolean is_sb() {
        return (sele_win_flags & 32) != 0;
    }

    /**
     * English mode always shows the cursor row; Chinese mode shows it only when the engine sets
     * flag 64.
     */
    boolean sb_show_cursorRow()  {
        if (! this.tsin_pho_mode)
            return true;
        return (sele_win_flags & 64) != 0;
    }

    void dismissAll() {
        if (popupwinCursor != null)
            popupwinCursor.dismiss();
        if (popupwinCand != null)
            popupwinCand.dismiss();
        if (popupwinSingle != null)
            popupwinSingle.dismiss();
    }

    /**
     * Any latched soft Shift or Ctrl is released before the switch, so a held modifier from the
     * cursor keyboard does not carry into the next layout. Timers and the clipboard label update
     * only when the keyboard really changed.
     */
    public void setKeyboard(MKeyboard new_kbd) {
        if (mInputView == null)
            return;
        MKeyboard old_kbd = mInputView.getKeyboard();
        // Also sets the concurrent flag that only the two row-4 phonetic keyboards turn on.
        set_concurrent(new_kbd);
        clear_shift_pressed();
        clear_ctrl_pressed();
        // No old keyboard means the first attach, which does not start the show timer.
        if (old_kbd!=null && new_kbd!=old_kbd) {
            start_disp_timer();
            disp_clip_text();
        }
    }

    /**
     * new_keyboardview records the theme settings it was built with. If the theme index or any
     * user color setting differs now, the whole keyboard view is inflated again.
     */
    void update_inputview() {
        if (mInputView != null) {
            if (GSettings.key_bg != this.key_bg ||
                    GSettings.useUserTextColor != this.useUserTextColor ||
                    GSettings.userTextColor != this.userTextColor ||
                    GSettings.useUserbgColor != this.useUserbgColor ||
                    GSettings.userbgColor != this.userbgColor) {
                new_keyboardview();
            }
        }
    }

    /**
     * Returns true when kbd is null, its wide flag differs from the current one, or the screen
     * width in pixels differs from the width recorded when it was built. For example, rotating
     * from 1080 to 2340 pixels wide returns true even if the wide flag does not change. The call
     * also frees the speech recognizer unless kbd is the speech keyboard, and rebuilds the view
     * when the theme changed.
     */
    private boolean kbd_changed(MyKeyboard kbd, boolean wide) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        boolean rc = kbd == null || wide != kbd.wide || width != kbd.mDisplayWidth;

        // Leaving the speech keyboard for any other layout tears down the recognizer.
        if (kbd != mSpeechRecogKeyboard)
            free_sr();

        update_inputview();

        return rc;
    }

    /**
     * Chooses the English layout from GSettings.en_kbd: Colemak, Dvorak, Workman, or QWERTY, where
     * the tilted QWERTY picks from qw_layout.
     */
    private MyKeyboard get_mQwertyKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mQwertyKeyboard, wide);

        if (changed) {
            if (GSettings.en_kbd == GSettings.KBD_COLEMAK)
                mQwertyKeyboard = new MyKeyboard(this, wide, R.xml.colemakw, R.xml.colemak);
            else if (GSettings.en_kbd == GSettings.KBD_DVORAK)
                mQwertyKeyboard = new MyKeyboard(this, wide, R.xml.dvorakw, R.xml.dvorak);
            else if (GSettings.en_kbd == GSettings.KBD_WORKMAN)
                mQwertyKeyboard = new MyKeyboard(this, wide, R.xml.workmanw, R.xml.workman);
            else
                mQwertyKeyboard = new MyKeyboard(this, wide, GSettings.tilt_keyboard ? R.xml.qwertyw_tilt : R.xml.qwertyw, GSettings.tilt_keyboard ? qw_layout[GSettings.qw_layout] : R.xml.qwerty);

            // set_light() with no argument here, while the uppercase layouts below pass true.
            mQwertyKeyboard.set_light();
        }

        return mQwertyKeyboard;
    }

    private MyKeyboard get_mKeepCaseKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mKeepCaseKeyboard, wide);

        if (changed) {
            mKeepCaseKeyboard = new MyKeyboard(this, wide, R.xml.keepcasew_tilt, GSettings.tilt_keyboard ? R.xml.keepcase_tilt : R.xml.keepcasew_tilt);
            mKeepCaseKeyboard.set_light();
        }

        return mKeepCaseKeyboard;
    }

    private MyKeyboard get_mQwertyKeyboard_u() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mQwertyKeyboard_u, wide);

        if (changed)	{
            if (GSettings.en_kbd == GSettings.KBD_COLEMAK)
                mQwertyKeyboard_u = new MyKeyboard(this, wide, R.xml.colemakw_u, R.xml.colemak_u);
            else if (GSettings.en_kbd == GSettings.KBD_DVORAK)
                mQwertyKeyboard_u = new MyKeyboard(this, wide, R.xml.dvorakw_u, R.xml.dvorak_u);
            else if (GSettings.en_kbd == GSettings.KBD_WORKMAN)
                mQwertyKeyboard_u = new MyKeyboard(this, wide, R.xml.workmanw_u, R.xml.workman_u);
            else {
                int qw_layout_u[] = {R.xml.qwerty_0_u, R.xml.qwerty_1_u, R.xml.qwerty_2_u, R.xml.qwerty_u};
                mQwertyKeyboard_u = new MyKeyboard(this, wide, GSettings.tilt_keyboard ? R.xml.qwertyw_u_tilt : R.xml.qwertyw_u, GSettings.tilt_keyboard ? qw_layout_u[GSettings.qw_layout] : R.xml.qwerty_u);
            }

            // Uppercase layouts call set_light(true), unlike the lowercase ones.
            mQwertyKeyboard_u.set_light(true);
        }

        return mQwertyKeyboard_u;
    }

    private MyKeyboard get_mKeepCaseKeyboard_u() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mKeepCaseKeyboard_u, wide);

        if (changed)	{
            // The _123 variant is used when the field asks for capital characters (upper is set in
            // onStartInput).
            if (upper)
                mKeepCaseKeyboard_u = new MyKeyboard(this, wide, R.xml.keepcasew_u_tilt_123, R.xml.keepcase_u_tilt_123);
            else
                mKeepCaseKeyboard_u = new MyKeyboard(this, wide, GSettings.tilt_keyboard ? R.xml.keepcasew_u_tilt : R.xml.keepcasew_u_tilt, GSettings.tilt_keyboard ? R.xml.keepcase_u_tilt : R.xml.keepcase_u_tilt);
            mKeepCaseKeyboard_u.set_light(true);
        }

        return mKeepCaseKeyboard_u;
    }

    /**
     * The number keyboard does not use the engine, so cursor polling stops each time it is
     * fetched.
     */
    private MyKeyboard get_mNumberKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mNumberKeyboard, wide);

        if (changed) {
            mNumberKeyboard = new MyKeyboard(this, wide,R.xml.numberw, R.xml.number);
            mNumberKeyboard.set_light();
        }

        // Same for the cursor, function, user-row and speech keyboards below: polling stops each
        // time they are fetched.
        stop_update_check_cursor();
        return mNumberKeyboard;
    }

    private MyKeyboard get_mCursorKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mCursorKeyboard, wide);

        if (changed) {
            mCursorKeyboard = new MyKeyboard(this, wide,R.xml.cursorw, R.xml.cursor);
            mCursorKeyboard.set_light();
        }

        stop_update_check_cursor();
        return mCursorKeyboard;
    }

    private MyKeyboard get_mFuncKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mFuncKeyboard, wide);

        if (changed) {
            mFuncKeyboard = new MyKeyboard(this, wide,R.xml.funcw, R.xml.func);
            mFuncKeyboard.set_light();
        }

        stop_update_check_cursor();
        return mFuncKeyboard;
    }

    /**
     * A min-width setting below 100 switches to an orientation test (wider than tall). Otherwise
     * the width in pixels is compared with the threshold. For example, with a threshold of 600 a
     * 720-pixel-wide screen counts as wide.
     */
    static boolean is_wide_screen(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Values under 100 switch to the orientation test.
        if (GSettings.wide_screen_min_width < 100)
            return width > height; // landscape
        return width >= GSettings.wide_screen_min_width;
    }

    boolean is_wide_screen() {
        return is_wide_screen(this);
    }

    boolean hide_close() {
        return GSettings.hide_close;
    }

    /**
     * GSettings.pho41_layout indexes these five arrangements, so it must stay within 0..4.
     */
    private MyKeyboard get_mRow4Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        // Built per call; only one entry is used.
        int row4_layout[] =
                {R.xml.row4_usbe, R.xml.row4_sube, R.xml.row4_sbue,
                        R.xml.row4_sbeu, R.xml.row4_bseu};
        changed = kbd_changed(mRow4Keyboard, wide);

        if (changed) {
            // The wide resource does not depend on pho41_layout.
            mRow4Keyboard = new MyKeyboard(this, wide,R.xml.row4w_nc, row4_layout[GSettings.pho41_layout]);
            mRow4Keyboard.set_light();
        }
        return mRow4Keyboard;
    }

    private MyKeyboard get_mRow4ETKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mRow4ETKeyboard, wide);

        if (changed) {
            mRow4ETKeyboard = new MyKeyboard(this, wide,R.xml.row4etw, R.xml.row4et_nc);
            mRow4ETKeyboard.set_light();
        }
        return mRow4ETKeyboard;
    }

    private MyKeyboard get_mRow3Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mRow3Keyboard, wide);

        if (changed) {
            mRow3Keyboard = new MyKeyboard(this, wide,GSettings.tilt_keyboard ? R.xml.row3w_tilt : R.xml.row3w, GSettings.tilt_keyboard ? R.xml.row3_tilt_nc : R.xml.row3_nc);
            mRow3Keyboard.set_light();
        }

        return mRow3Keyboard;
    }

    private MyKeyboard get_mRowHsuKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mRowHsuKeyboard, wide);

        if (changed) {
            mRowHsuKeyboard = new MyKeyboard(this, wide,R.xml.row3w_tilt_hsu, GSettings.tilt_keyboard ? R.xml.row3_tilt_hsu_nc: R.xml.row3_hsu);
            mRowHsuKeyboard.set_light();
        }

        return mRowHsuKeyboard;
    }

    private MyKeyboard get_mPho21_Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mPho21Keyboard, wide);

        if (changed) {
            mPho21Keyboard = new MyKeyboard(this, wide,R.xml.pho21w, R.xml.pho21_nc);
            mPho21Keyboard.set_light();
        }
        return mPho21Keyboard;
    }

    /**
     * Skips kbd_changed, so it is rebuilt only when null or when the wide flag flips, not on a
     * width change alone. Fetching it also does not free the recognizer or check the theme.
     */
    private MyKeyboard get_mRow2_gtab_Keyboard() {
        boolean wide = is_wide_screen();
        // A plain width change keeps the old instance.
        if (mRow2_gtab_Keyboard == null || wide != mRow2_gtab_Keyboard.wide) {
            mRow2_gtab_Keyboard = new MyKeyboard(this, wide,R.xml.row2_gtabw, R.xml.row2_gtab);
            mRow2_gtab_Keyboard.set_light();
            set_emoji_icon(mRow2_gtab_Keyboard);
        }
        return mRow2_gtab_Keyboard;
    }

    /**
     * GSettings.gtab_bq indexes four entries; values 2 and 3 both choose the nc layout.
     */
    private MyKeyboard get_mRow4_gtab_Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mRow4_gtab_Keyboard, wide);

        if (changed) {
            // The same four-slot order is used by the Colemak and tilt arrays in
            // get_mRow3_gtab_Keyboard.
            int row4_gtab_layout[] =
                    {R.xml.row4_gtab_bq, R.xml.row4_gtab_lsp, R.xml.row4_gtab_nc, R.xml.row4_gtab_nc};
            mRow4_gtab_Keyboard = new MyKeyboard(this, wide,R.xml.row4_gtabw, row4_gtab_layout[GSettings.gtab_bq]);
            mRow4_gtab_Keyboard.set_light();
        }
        return mRow4_gtab_Keyboard;
    }

    private MyKeyboard get_mRow3_gtab_Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        hide_close();

        changed = kbd_changed(mRow3_gtab_Keyboard, wide);

        if (changed) {
            // Colemak and Dvorak layouts replace the default only when ch_kbd_remap_en asks for
            // the Chinese keyboard to follow the English layout.
            if (GSettings.en_kbd == GSettings.KBD_COLEMAK && GSettings.ch_kbd_remap_en) {
                int row3_gtab_cole_layout[] =
                        {R.xml.row3_gtab_cole_bq, R.xml.row3_gtab_cole_lsp, R.xml.row3_gtab_cole_nc, R.xml.row3_gtab_cole_nc};
                mRow3_gtab_Keyboard = new MyKeyboard(this, wide,R.xml.row3_gtabw_cole, row3_gtab_cole_layout[GSettings.gtab_bq]);
            } else if (GSettings.en_kbd == GSettings.KBD_DVORAK && GSettings.ch_kbd_remap_en) {
                // The Dvorak resource is used for both wide and narrow, and only the number-row
                // setting changes it.
                int dvorak = GSettings.gtab_show_num_keys ? R.xml.row4_gtab_dvorak : R.xml.row3_gtab_dvorak;
                mRow3_gtab_Keyboard = new MyKeyboard(this, wide, dvorak, dvorak);
            } else {
                int row4_gtab_tilt_layout[] = {R.xml.row4_gtab_tilt_bq, R.xml.row4_gtab_tilt_lsp, R.xml.row4_gtab_tilt_nc, R.xml.row4_gtab_nc};
                int row3_gtab_tilt_layout[] = {R.xml.row3_gtab_tilt_bq, R.xml.row3_gtab_tilt_lsp, R.xml.row3_gtab_tilt_nc, R.xml.row3_gtab_nc};
                // Tilted keyboards pick by gtab_bq from the row-4 or row-3 tilt arrays depending
                // on gtab_show_num_keys, and untilted ones use the plain nc resource. For example,
                // tilt on, number keys on and gtab_bq 1 gives row4_gtab_tilt_lsp.
                int layout = GSettings.tilt_keyboard ? (GSettings.gtab_show_num_keys ?  row4_gtab_tilt_layout[GSettings.gtab_bq] : row3_gtab_tilt_layout[GSettings.gtab_bq]) : (GSettings.gtab_show_num_keys ? R.xml.row4_gtab_nc : R.xml.row3_gtab_nc);
                if (GSettings.gtab_show_num_keys) {
                    int layoutw = GSettings.tilt_keyboard ? R.xml.row4_gtabw_tilt_nc : R.xml.row4_gtabw;
                    mRow3_gtab_Keyboard = new MyKeyboard(this, wide, layoutw, layout);
                } else {
                    int layoutw = GSettings.tilt_keyboard ? R.xml.row3_gtabw_tilt_nc : R.xml.row3_gtabw;
                    mRow3_gtab_Keyboard = new MyKeyboard(this, wide, layoutw, layout);
                }
            }

            mRow3_gtab_Keyboard.set_light();
        }

        return mRow3_gtab_Keyboard;
    }

    /**
     * Sets the label of emoji_key_code (-73); onKey sends that code to the emoji keyboard.
     */
    void set_emoji_icon(MyKeyboard kbd) {
        String emoji_icon = "\uD83D\uDE03";
        kbd.set_key_label(emoji_key_code, emoji_icon);
    }

    final int emoji_key_code = -73;
    private MyKeyboard get_mChinesePuncGtabKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mChinesePuncGtabKeyboard, wide);

        if (changed) {
            mChinesePuncGtabKeyboard = new MyKeyboard(this, wide,
                    R.xml.ch_punc_gtabw, R.xml.ch_punc_gtab);
            mChinesePuncGtabKeyboard.set_light();
            set_emoji_icon(mChinesePuncGtabKeyboard);
        }

        // In sb mode without a cursor row, the pending edit is flushed into the field when punctuation
        // opens.
        if (is_sb() && ! sb_show_cursorRow())
            FlushBuffer();

        return mChinesePuncGtabKeyboard;
    }

    /**
     * Rebuilt on every call, with no cache check, so edits to GSettings.femoji appear at once.
     */
    private MyKeyboard get_mfemojiKeyboard() {
        boolean wide = is_wide_screen();

        mfemojiKeyboard = new MyKeyboard(this, wide,R.xml.femoji,
                R.xml.femoji);

        // Tab-separated labels go onto codes -101, -102 and so on. For example "a\tb" gives -101
        // "a" and -102 "b". These codes fall in onKey's -170..-101 range, so a tap sends the label
        // as text.
        String[] femoji_str = GSettings.femoji.split("\t");
        for (int i = 0; i < femoji_str.length; i++)
            mfemojiKeyboard.set_key_label(-101 - i, femoji_str[i]);

        mfemojiKeyboard.set_light();
        mfemojiKeyboard.full_font_size = true;
        // In sb mode the pending edit is committed before emoji are inserted, so it stays in
        // order.
        if (is_sb())
            FlushBuffer();
        return mfemojiKeyboard;
    }

    /**
     * Opening the symbols keyboard also sends XK_CLR_CAND so the engine can drop its candidates.
     */
    private MyKeyboard get_mSymbolsKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mSymbolsKeyboard, wide);

        if (changed) {
            mSymbolsKeyboard = new MyKeyboard(this, wide,R.xml.symbols,
                    R.xml.symbols);
            mSymbolsKeyboard.set_light();
            set_emoji_icon(mSymbolsKeyboard);
        }
        // XK_CLR_CAND is below XK_Prior, so it is never typed even when the engine ignores it.
        handleCharacter(XK_CLR_CAND, 0);
        return mSymbolsKeyboard;
    }

    private MyKeyboard get_mSymbolsShiftedKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mSymbolsShiftedKeyboard, wide);

        if (changed) {
            mSymbolsShiftedKeyboard = new MyKeyboard(this, wide,R.xml.symbols_shift,
                    R.xml.symbols_shift);
            mSymbolsShiftedKeyboard.set_light();
        }
        return mSymbolsShiftedKeyboard;
    }

    private MyKeyboard get_mIMSwitchKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mIMSwitchKeyboard, wide);

        if (changed) {
            mIMSwitchKeyboard = new MyKeyboard(this, wide,R.xml.imswitch, R.xml.imswitch);
            mIMSwitchKeyboard.set_light();
            set_emoji_icon(mIMSwitchKeyboard);
        }

        return mIMSwitchKeyboard;
    }

    /**
     * Indexed by GSettings.big (0..2); user_roww holds the matching wide resources in the same
     * order.
     */
    private final int[] user_rows = {R.xml.user_row4, R.xml.user_medium, R.xml.user_big};
    private final int[] user_roww = {R.xml.user_row4w, R.xml.user_mediumw, R.xml.user_bigw};
    int userBig=0;
    UserSymbolFile usl;
    /**
     * Builds the user symbol keyboard from a UserSymbolFile. It is rebuilt when the screen changes
     * or when the size setting differs from the one it was built with.
     */
    private MyKeyboard get_mUserRow4Keyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mUserRow4Keyboard, wide);
        // userBig records the size this instance was built for.
        if (changed || GSettings.big != userBig) {
            userBig = GSettings.big;
            mUserRow4Keyboard = new MyKeyboard(this, wide,user_roww[userBig], user_rows[userBig]);
            usl = new UserSymbolFile(this, userBig, wide);
            // Codes 0 down to -169 get labels. An entry with more than one string gets a popup
            // list whose first string is the key label, and a single string becomes a plain label.
            for (int kc = 0; kc < 170; kc++) {
                String strs[] = usl.kstr(-kc);
                if (strs != null)
                    if (strs.length > 1)
                        mUserRow4Keyboard.set_key_label_popup(
                                -kc, strs[0], strs);
                    else
                        mUserRow4Keyboard.set_key_label(-kc, strs[0]);
            }
            set_emoji_icon(mUserRow4Keyboard);
            mUserRow4Keyboard.set_light();
            // Needs mInputView to exist; the callers here run while the keyboard view is up.
            mInputView.invalidate();
        }

        stop_update_check_cursor();
        return mUserRow4Keyboard;
    }

    private MyKeyboard get_mSpeechRecogKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mSpeechRecogKeyboard, wide);
        if (changed) {
            mSpeechRecogKeyboard = new MyKeyboard(this, wide, R.xml.speech_recog,
                    R.xml.speech_recog);
            mSpeechRecogKeyboard.set_light();
        }
        stop_update_check_cursor();
        return mSpeechRecogKeyboard;
    }

    private MyKeyboard get_mSingleCandKeyboard() {
        boolean changed;
        boolean wide = is_wide_screen();
        changed = kbd_changed(mSingleCandKeyboard, wide);
        if (changed) {
            mSingleCandKeyboard = new MyKeyboard(this, wide, R.xml.single_candw,
                    R.xml.single_cand);
            mSingleCandKeyboard.set_light();
        }
        return mSingleCandKeyboard;
    }

    /**
     * Vibrates at most once every 200 ms. For example, two key taps 150 ms apart vibrate only on
     * the first.
     */
    void vibrate() {
        if (!GSettings.mVibrate)
            return;
        // vnext is the earliest time the next vibration may start.
        if (System.currentTimeMillis() < vnext)
            return;
        if (mVibrator == null)
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (mVibrator != null)
            mVibrator.vibrate(GSettings.vibrate_duration);
        // The window starts after each vibration even when no Vibrator was found.
        vnext = System.currentTimeMillis() + 200;
    }

    private Vibrator mVibrator;
    long vnext;
    /**
     * Any ringer mode other than normal (silent or vibrate) counts as silent, and no click sound
     * is played.
     */
    private void updateRingerMode() {
        if (mAudioManager == null)
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // mSilentMode keeps its old value when no audio service is available.
        if (mAudioManager != null)
            mSilentMode = mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Plays the keypress sound that matches the key. The ringer mode is read only on the first
     * click, while mAudioManager is still null.
     */
    private void KeyClickSound(int ch) {
        // updateRingerMode also creates the manager, so this runs only once.
        if (mAudioManager == null)
            updateRingerMode();
        if (GSettings.mKeySound && !mSilentMode) {
            int sound = AudioManager.FX_KEYPRESS_STANDARD;
            switch (ch) {
                case '\n':
                    sound = AudioManager.FX_KEYPRESS_RETURN;
                    break;

                case XK_Backspace:
                    sound = AudioManager.FX_KEYPRESS_DELETE;
                    break;

                case ' ':
                    sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
            }
            mAudioManager.playSoundEffect(sound, FX_VOLUME);
        }
    }

    private boolean is_en_kbd(MyKeyboard mkbd) {
        if (mkbd == null)
            return false;
        return mkbd == mSymbolsKeyboard || mkbd == mSymbolsShiftedKeyboard ||
                mkbd == mQwertyKeyboard || mkbd == mQwertyKeyboard_u;
    }

    /**
     * Entering an English keyboard from a non-English one also puts the engine into English mode
     * (0). mCurKeyboard is updated even when no view exists yet.
     */
    private void set_special_keyboard(MyKeyboard mkbd) {
        // Going from one English keyboard to another leaves the engine mode alone.
        if (!is_en_kbd(mCurKeyboard) && is_en_kbd(mkbd))
            SetTsinPhoMode(0);
        mCurKeyboard=mkbd;
        if (mInputView != null) {
            setKeyboard(mCurKeyboard);
        }
    }

    void close_mCandF() {
        if (mCandF != null)
            CandRow.openCandF(this, false);
    }

    boolean active = false;
    /**
     * Called for each new or restarted input field. It queues any text from the speech or
     * clipboard activities, rebuilds the rows, resets the engine, then picks the keyboard from the
     * field's input type. Number-like classes get the number keyboard. Passwords, null types,
     * email fields and English-default mode get QWERTY. Everything else gets the Chinese layout.
     */
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        active = true;
        ic = getCurrentInputConnection();
        number = false;
        // Fields that ask for capital characters get the uppercase keep-case keyboard through
        // app_kbd.
        upper = (attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;

        // Results from the speech activity are committed 100 ms later, once the new connection is
        // in place.
        String speech_result = SpeechRecActivity.getSpeechResult(this);
        if (speech_result != null)
            handler.postDelayed(() -> send_text(speech_result), 100);

        // The clipboard activity's pick is committed after 500 ms and then cleared, so it is
        // inserted only once.
        if (ClipmanActivity.clipstr != null) {
            handler.postDelayed(()-> {
                send_text(ClipmanActivity.clipstr);
                ClipmanActivity.clipstr=null;
            }, 500);
        }

        // Cursor-anchor updates are requested only when popups follow the app's cursor, and they
        // feed curX, curY0 and curY1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ic != null) {
            if (GSettings.place == GSettings.placeAppBelow || GSettings.place == GSettings.placeAppAbove) {
                ic.requestCursorUpdates(InputConnection.CURSOR_UPDATE_IMMEDIATE | InputConnection.CURSOR_UPDATE_MONITOR);
            }
        }

        // The rows are rebuilt on every input start because the engine flags or settings may have
        // changed.
        create_EditCand("onStartInput");
        if (mTBChange())
            disp_windowEdit();

        flush_update();
        clear_all();
        update_inputview();

        disp_clip_text();

        // A restart keeps the hardware meta state, so a sticky Shift survives.
        if (! restarting)
            mMetaState = 0;

        gcinIMClientFocusIn();
        gcinIMClientReset();

        if (scr_kbd_top != null)
            close_mCandF();

        this.bypass_server = false;
        is_email = false;
        // The class bits (text, number, phone, date-time) and the variation bits are tested
        // separately.
        int in_type = attribute.inputType & EditorInfo.TYPE_MASK_CLASS;
        int variation = attribute.inputType & EditorInfo.TYPE_MASK_VARIATION;

        // Number, phone and date-time fields bypass the engine and get the number keyboard.
        if (in_type == EditorInfo.TYPE_CLASS_NUMBER || in_type == EditorInfo.TYPE_CLASS_PHONE ||
                in_type == EditorInfo.TYPE_CLASS_DATETIME) {
            this.bypass_server = true;
            number = true;
            set_special_keyboard(get_mNumberKeyboard());
            set_edit_vi(true);
        } else {
            // Password and null-type fields bypass the engine but still get the QWERTY keyboard
            // below.
            if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                    in_type == EditorInfo.TYPE_NULL ||
                    variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                this.bypass_server = true;
            }
            // Email fields keep the engine but are forced onto QWERTY, and handleCharacter sends
            // English-keyboard keys straight through for them.
            is_email = variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            // Any of these three forces the English keyboard.
            if (this.bypass_server || !en_ch() || is_email) {
                set_special_keyboard(get_mQwertyKeyboard());
                set_edit_vi(true);
            } else {
                // Resets the layout number so update_keyboard(true) reloads the Chinese keyboard.
                current_kbd_layout = 0;
                if (upper)
                    SetTsinPhoMode(0);
                else
                    SetTsinPhoMode(bool2int(en_ch()));
                get_pre();
                update_keyboard(true);
            }
            // The edit row is shown when the engine is in use, and also for a bypassed field when
            // the screen keyboard is up with an embedded toolbar.
            set_edit_vi(!this.bypass_server || (has_screen_kbd() && embed_edit_enabled()));
        }

        // May replace the choice above with the number or uppercase keyboard.
        app_kbd();

        if (mCurKeyboard != null)
            mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);

        // Cursor polling runs only when keys go through the engine.
        if (!this.bypass_server)
            update_appCursor();
    }

    /**
     * Cancels the show timers and empties the toolbar, edit row and candidate arrays, then hides
     * every popup. preedit_strs and its count are left for the engine to refresh.
     */
    private void clear_all() {
        clear_disp_timer();
        if (mTB != null) {
            mTB.update_font_size();
            mTB.clear_all();
        }

        if (rv_edit != null)
            rv_edit.clear();

        for (int i = 0; i < sele_strsN; i++)
            sele_strs[i] = null;
        sele_strsN = 0;

        for (int i = 0; i < single_char_cand_strsN; i++)
            single_char_cand_strs[i] = null;
        single_char_cand_strsN = 0;

        if (mCand != null) {
            mCand.clear_all();
            mCand.update_font_size();
        }

        if (mSingle != null)
            mSingle.update_font_size();

        hide_popup();
    }

    /**
     * Flushes pending text and tells the engine focus was lost. The current mode is saved into
     * GSettings.tsin_pho_mode when keep_en_ch is on; otherwise the initial mode is saved there.
     */
    public void onFinishInput() {
        super.onFinishInput();
        stop_update_check_cursor();
        clear_disp_timer();

        // Only the popup mode uses the framework's candidates view.
        if (! embed_edit_enabled())
            setCandidatesViewShown(false);

        if (mInputView != null) {
            mInputView.closing();
        }

        free_sr();
        FlushBuffer();
        gcinIMClientFocusOut();
        finish();
        active = false;
        skip_get_time = 0;
        // en_ch reads this value at the next input start.
        GSettings.tsin_pho_mode = GSettings.keep_en_ch ? tsin_pho_mode : GSettings.ini_tsin_pho_mode;
    }

    boolean has_physical_kbd() {
        return has_physical_kbd(this);
    }

    /**
     * True when the device configuration reports a hardware keyboard.
     */
    static boolean has_physical_kbd_(Context ctx) {
        return (ctx.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);
    }

    /**
     * Also true when the soft keyboard is switched off in settings, which makes has_screen_kbd
     * false in that case.
     */
    static boolean has_physical_kbd(Context ctx) {
        return has_physical_kbd_(ctx) || GSettings.soft_kbd==GSettings.SoftKBD_off;
    }

    boolean has_screen_kbd() {
        return has_screen_kbd(this);
    }

    static boolean has_screen_kbd(Context ctx) {
        return (! has_physical_kbd(ctx));
    }

    static boolean is_portrait(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    boolean is_portrait() {
        return is_portrait(this);
    }

    /**
     * Embedding is on when the setting is YES, or in portrait with the PORTRAIT setting, and only
     * while the soft keyboard is on.
     */
    static boolean embed_edit_enabled(Gcin gcin) {
        boolean portrait = is_portrait(gcin);
        return (GSettings.embed_edit == GSettings.EMBED_EDIT_YES || portrait && GSettings.embed_edit == GSettings.EMBED_EDIT_PORTRAIT) && gcin.soft_kbd_on();
    }

    /**
     * sb mode with a screen keyboard always embeds, whatever the setting.
     */
    boolean embed_edit_enabled() {
        return embed_edit_enabled(this) || has_screen_kbd() && is_sb();
    }

    /**
     * Returns true when the sb flag differs from the one the rows were built with, or when the
     * toolbar's font size or layout no longer matches settings. Without a toolbar and with the
     * same sb flag it returns false.
     */
    boolean mTBChange() {
        if (sbm == is_sb()) {
            if (mTB == null || mTB.font_size == GSettings.font_size && mTB.current_edit_tool_bar == mTB.get_tool_bar())
                return false;
        }
        return true;
    }

    boolean isInputViewReal() {
        return isInputViewShown() && mInputView != null && mInputView.getVisibility() == View.VISIBLE;
    }

    /**
     * Passes keyboard flags 1 (screen keyboard) and 2 (hardware keyboard) to the engine.
     */
    void get_pre() {
        byte flag = 0;
        if (has_screen_kbd())
            flag |= _flag_has_screen_kbd;
        if (has_physical_kbd_(this))
            flag |= _flag_has_phy_kbd;

        // Refreshes the pre-edit and candidate fields from the engine. When candidates exist, the
        // 3 s cursor poll restarts.
        gcinIMClientGetPreEdit(flag);
        if (sele_strsN > 0)
            checkAppCursor();
    }

    boolean upper;
    boolean number;
    /**
     * Number fields get the number keyboard and capital-character fields get the uppercase
     * keyboard; other fields keep the current one.
     */
    void app_kbd() {
        if (number) {
            set_special_keyboard(get_mNumberKeyboard());
        } else if (upper) {
            switch_uppercase();
        }
    }

    /**
     * Runs when the keyboard becomes visible. It sets the engine mode, refreshes and flushes the
     * engine state, reloads the keyboard, attaches it to the view and applies the key-preview
     * setting. app_kbd runs both before and after clear_all.
     */
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        clear_disp_timer();
        // A capital-character field starts in English mode.
        if (upper)
            SetTsinPhoMode(0);
        else
            SetTsinPhoMode(bool2int(en_ch()));
        get_pre();
        flush_update();
        gcinIMClientReset();
        update_keyboard(true);
        // Applied before the view is set up and again at the end.
        app_kbd();
        if (mInputView != null) {
            if (mCurKeyboard != null) {
                set_concurrent(mCurKeyboard);
                disp_clip_text();
            }
            mInputView.setPreviewEnabled(GSettings.preview_enabled);
            mInputView.closing();
        }
        clear_all();
        app_kbd();
    }

    /**
     * Adds the generic Shift, Alt and Ctrl bits whenever a left or right variant is set, so later
     * checks can test only META_*_ON. For example, META_SHIFT_LEFT_ON alone also sets
     * META_SHIFT_ON.
     */
    private int get_kbd_state(KeyEvent event) {
        int state = event.getMetaState();
        if ((state & (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) > 0)
            state |= KeyEvent.META_SHIFT_ON;
        if ((state & (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) > 0)
            state |= KeyEvent.META_ALT_ON;
        if ((state &(KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) > 0)
            state |= KeyEvent.META_CTRL_ON;
        return state;
    }

    /**
     * Leaves the string in place. Callers that must not send it twice reset it first, as
     * FlushBuffer does.
     */
    private void send_forwardKey_ret_str() {
        if (forwardKey_ret_str != null && forwardKey_ret_str.length() > 0) {
            send_text(forwardKey_ret_str);
        }
    }

    private boolean handleCharacter(int keyCode, int state, boolean act)	{
        return handleCharacter(keyCode, state, true, act);
    }

    private boolean handleCharacter(int keyCode, int state)	{
        return handleCharacter(keyCode, state, true, false);
    }

    /**
     * Central key path. It adjusts case, decides whether the engine sees the key, and forwards it.
     * If the engine consumes the key, its output is committed and the rows redrawn. Otherwise the
     * key is typed into the app, or false is returned so the framework handles it (act is true
     * only for hardware keys).
     */
    private boolean handleCharacter(int keyCode, int state, boolean with_shift_val, boolean act) {
        if (keyCode >= 'a' && keyCode <= 'z' && (state & KeyEvent.META_CAPS_LOCK_ON) > 0)
            keyCode += 'A' - 'a';

        // A shifted soft keyboard upper-cases the key before it goes to the engine.
        if (isInputViewShown() && mInputView != null && mInputView.isShifted())
            keyCode = Character.toUpperCase(keyCode);

        // Stays null when no keyboard view exists.
        MyKeyboard kbd = mInputView != null ? (MyKeyboard) mInputView.getKeyboard() : null;
        // Keys skip the native engine on the number keyboard or when bypass_server is set. The
        // exceptions are the Chinese and IM-switch keyboards, which always forward.
        boolean no_ch_kbd = ((mInputView != null && kbd == mNumberKeyboard) ||
                bypass_server) && kbd != mCurKeyboard_ch && kbd != mIMSwitchKeyboard;

        // Email fields send English-keyboard keys straight to the app.
        if (is_email && is_en_kbd(kbd))
            no_ch_kbd = true;

        // These symbols need Shift on a US layout, so the Shift bit is added for the engine. For
        // example '(' arrives with META_SHIFT_ON even from a soft key.
        if (with_shift_val && "!@#$%^&*()_+|{}?<>~".indexOf(keyCode) >= 0)
            state |= KeyEvent.META_SHIFT_ON;

        // keep only the shift, alt, caps-lock and ctrl bits
        state &= 0x1133;

        // A consumed key syncs the mode into GSettings and redraws. setCandidatesViewShown can
        // throw in some states, and that error is ignored.
        if (! no_ch_kbd && gcinIMClientForwardKeyPress(keyCode, state)) {
            GSettings.tsin_pho_mode = this.tsin_pho_mode;
            send_forwardKey_ret_str();
            display_edit_candidate();
            // An exception here is swallowed so the redraw still happens.
            try {
                setCandidatesViewShown(true);
            } catch (Exception e) {
            }
            disp_composing_text();
            refresh_popupwin();
            return true;
        }

        // Even when the engine declines the key, any output string it left is committed and the
        // rows redrawn.
        if (! no_ch_kbd) {
            send_forwardKey_ret_str();
            display_edit_candidate();
        }

        // Returns false so the framework handles the key for Escape, hardware Return or Tab,
        // keypad keys, any code at or below -100, and any key with Ctrl held. For example,
        // hardware DPAD_DOWN becomes XK_Down (-111), and if the engine does not consume it the app
        // moves its own cursor.
        if (keyCode == XK_Escape || ((keyCode == XK_Return || keyCode == XK_Tab) && act) || (keyCode >= XK_KP_0 && keyCode <= XK_KP_Decimal) || keyCode <= XK_Prior || (state & KeyEvent.META_CTRL_ON) != 0)
            return false;

        // Codes above 128 commit the pending composition first, so the character lands after it.
        if (keyCode > 128)
            FlushBuffer();

        sendKey(keyCode);
        return true;
    }

    /**
     * When true, the soft keyboard is shown even though a hardware keyboard is present;
     * soft_kbd_on reads it.
     */
    boolean physical_kbd_show_soft_kbd;
    void toggle_physical_kbd_show_soft_kbd() {
        toggle_physical_kbd_show_soft_kbd(false);
    }

    /**
     * Flips the flag and asks the framework to evaluate again whether the input view is shown.
     * When turning on, it opens the window and then either starts speech recognition or shows the
     * user symbol row.
     */
    void toggle_physical_kbd_show_soft_kbd(boolean inv_sr) {
        physical_kbd_show_soft_kbd = !physical_kbd_show_soft_kbd;
        // Calls back into onEvaluateInputViewShown, which reads the flag just flipped.
        updateInputViewShown();
        if (physical_kbd_show_soft_kbd) {
            showWindow(true);
            if (inv_sr)
                init_sr();
            else
                switch_to_UserRow4Keyboard();
        }
    }

    /**
     * The new activity-based and voice-typing modes need no soft keyboard; the built-in recognizer
     * needs the speech keyboard shown first.
     */
    void phy_invoke_sr() {
        if (GSettings.speechRecog == GSettings.SpeechRecogNew || GSettings.speechRecog == GSettings.SpeechRecogVoiceTyping)
            init_sr();
        else
            toggle_physical_kbd_show_soft_kbd(true);
    }

    /**
     * Fetches the connection when none is cached and returns whether one exists.
     */
    boolean valid_ic() {
        return (ic != null || (ic = getCurrentInputConnection()) != null);
    }

    /**
     * Turns a hardware key-down into a character or internal code for handleCharacter, and handles
     * Ctrl+Alt shortcuts and the SYM layer itself. Returning false lets onKeyDown pass the event
     * to the framework.
     */
    private boolean translateKeyDown(int keyCode, KeyEvent msg) {
        // Meta state moves through handleKeyDown and adjustMetaAfterKeypress so sticky modifiers
        // clear after one use.
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, msg);
        int unicodeChar = msg.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);

        // Taken from the event itself, not from the sticky state.
        int state=get_kbd_state(msg);

        if ((state & ctrl_alt_mask) == ctrl_alt_mask) {
            if (keyCode == KeyEvent.KEYCODE_COMMA) {
                toggle_physical_kbd_show_soft_kbd();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_C) {
                start_clipboard_man();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_S) {
                toggle_simplified();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_M) {
                phy_invoke_sr();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_I) {
                showInputMethodPicker();
                return true;
            }
        }

        // With SYM held, letters map to digits and punctuation, and the text is committed
        // directly, bypassing the engine. Several keys choose a Chinese punctuation mark in
        // Chinese mode and the ASCII one in English mode. Alt+C, Alt+N or comma, and Alt+S run
        // shortcuts instead.
        if ((state & KeyEvent.META_SYM_ON)>0) {
            String alt_conv_s = null;
            // Any of the three Alt bits counts.
            boolean with_alt = (state & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) > 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    phy_invoke_sr();
                    break;

                case KeyEvent.KEYCODE_A:
                    alt_conv_s = "*";
                    break;

                case KeyEvent.KEYCODE_B:
                    // Chinese mode gets the non-ASCII mark and English mode the ASCII one; the
                    // same pattern repeats below.
                    alt_conv_s = tsin_pho_mode ? "\uFF01" : "!";
                    break;

                case KeyEvent.KEYCODE_C:
                    if (with_alt) {
                        start_clipboard_man();
                        return true;
                    }
                    alt_conv_s = "9";
                    break;

                case KeyEvent.KEYCODE_D:
                    alt_conv_s = "5";
                    break;

                case KeyEvent.KEYCODE_E:
                    alt_conv_s = "2";
                    break;

                case KeyEvent.KEYCODE_F:
                    alt_conv_s = "6";
                    break;

                case KeyEvent.KEYCODE_H:
                    alt_conv_s = tsin_pho_mode ? "\uFF1A" : ":";
                    break;

                case KeyEvent.KEYCODE_I:
                    alt_conv_s="-";
                    break;

                case KeyEvent.KEYCODE_J:
                case KeyEvent.KEYCODE_SEMICOLON:
                    alt_conv_s = tsin_pho_mode ? "\uFF1B" : ";";
                    break;

                case KeyEvent.KEYCODE_K:
                    alt_conv_s = tsin_pho_mode ? "\u300C" : "'";
                    break;

                case KeyEvent.KEYCODE_L:
                    alt_conv_s = tsin_pho_mode ? "\u300D" : "\"";
                    break;

                case KeyEvent.KEYCODE_M:
                case KeyEvent.KEYCODE_PERIOD:
                    alt_conv_s = tsin_pho_mode ? "\u3002" : ".";
                    break;

                case KeyEvent.KEYCODE_N:
                case KeyEvent.KEYCODE_COMMA:
                    if (with_alt) {
                        toggle_physical_kbd_show_soft_kbd(false);
                        return true;
                    }

                    alt_conv_s = tsin_pho_mode ? "\uFF0C" : ",";
                    break;

                case KeyEvent.KEYCODE_O:
                    alt_conv_s = "+";
                    break;

                case KeyEvent.KEYCODE_P:
                    alt_conv_s = "@";
                    break;

                case KeyEvent.KEYCODE_Q:
                    alt_conv_s = "#";
                    break;

                case KeyEvent.KEYCODE_R:
                    alt_conv_s = "3";
                    break;

                case KeyEvent.KEYCODE_S:
                    if (with_alt) {
                        toggle_simplified();
                        return true;
                    }
                    alt_conv_s = "4";
                    break;

                case KeyEvent.KEYCODE_V:
                    alt_conv_s = tsin_pho_mode ? "\uFF1F" : "?";
                    break;

                case KeyEvent.KEYCODE_W:
                    alt_conv_s="1";
                    break;

                case KeyEvent.KEYCODE_X:
                    alt_conv_s="8";
                    break;

                case KeyEvent.KEYCODE_Z:
                    alt_conv_s="7";
                    break;
            }

            if (alt_conv_s != null) {
                send_text(alt_conv_s);
                return true;
            }
        }

        // Keys with no character are given internal codes: space, digit keys, Alt and Shift, and
        // the keypad. Any other key returns false so the framework handles it.
        if (unicodeChar==0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                    unicodeChar = 32;
                    break;

                // SYM alone is consumed here; its short tap is handled on key-up.
                case KeyEvent.KEYCODE_SYM:
                    return true;

                // The Meta keys toggle the soft keyboard.
                case KeyEvent.KEYCODE_META_LEFT:
                case KeyEvent.KEYCODE_META_RIGHT:
                    toggle_physical_kbd_show_soft_kbd();
                    return true;

                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // For example KEYCODE_5 becomes '0' + 5, which is '5'.
                    unicodeChar = '0' + keyCode - KeyEvent.KEYCODE_0;
                    break;

                case KeyEvent.KEYCODE_ALT_LEFT:
                    unicodeChar = XK_Alt_Left;
                    break;

                case KeyEvent.KEYCODE_ALT_RIGHT:
                    unicodeChar = XK_Alt_Right;
                    break;

                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    unicodeChar = XK_Shift_L;
                    break;

                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    unicodeChar = XK_Shift_R;
                    break;

                case KeyEvent.KEYCODE_NUMPAD_0:
                case KeyEvent.KEYCODE_NUMPAD_1:
                case KeyEvent.KEYCODE_NUMPAD_2:
                case KeyEvent.KEYCODE_NUMPAD_3:
                case KeyEvent.KEYCODE_NUMPAD_4:
                case KeyEvent.KEYCODE_NUMPAD_5:
                case KeyEvent.KEYCODE_NUMPAD_6:
                case KeyEvent.KEYCODE_NUMPAD_7:
                case KeyEvent.KEYCODE_NUMPAD_8:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    // Numpad digits map to 210..219 in order; for example NUMPAD_3 becomes 213.
                    unicodeChar = XK_KP_0 + keyCode - KeyEvent.KEYCODE_NUMPAD_0;
                    break;

                case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                    unicodeChar = XK_KP_Divide;
                    break;

                case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                    unicodeChar = XK_KP_Multiply;
                    break;

                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    unicodeChar = XK_KP_Subtract;
                    break;

                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    unicodeChar = XK_KP_Add;
                    break;

                // Unhandled keys fall through to the framework.
                default:
                    return false;
            }
        } else {
            // With Ctrl held, the comma and period keys are forced to their characters so the
            // engine receives Ctrl+, and Ctrl+. with a known code.
            if ((state & KeyEvent.META_CTRL_ON) != 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_COMMA:
                        unicodeChar = ',';
                        break;

                    case KeyEvent.KEYCODE_PERIOD:
                        unicodeChar='.';
                        break;
                }
            }
            else if ((KeyCharacterMap.COMBINING_ACCENT & unicodeChar)!=0)
                unicodeChar &= KeyCharacterMap.COMBINING_ACCENT_MASK;
        }

        // act is true because the key came from hardware, so Return and Tab may fall back to the
        // framework.
        boolean rc = handleCharacter(unicodeChar, state, true);
        // Shift is also reported as unhandled so the framework updates its own shift state.
        if (unicodeChar == XK_Shift_L || unicodeChar == XK_Shift_R)
            rc = false;
        return rc;
    }

    int lastPressKey;
    long lastPressKeyTime;
    /**
     * Hardware key-down entry. On the speech keyboard without Ctrl or Alt, keys 1..4 commit a
     * result and M restarts listening. Editing and navigation keys become internal codes for
     * handleCharacter, and the rest go through translateKeyDown. Anything not handled reaches
     * super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int state = get_kbd_state(event);

        // Stored so onKeyUp can tell a short SYM or FUNCTION tap from a long press.
        lastPressKey = keyCode;
        lastPressKeyTime = System.currentTimeMillis();
        if (mInputView != null)
            mInputView.invalidateAllKeys();

        if (mInputView != null) {
            MKeyboard kbd=mInputView.getKeyboard();
            // Only plain presses are read as result picks.
            if (kbd == mSpeechRecogKeyboard && mSpeechRecogKeyboard != null &&
                    (state & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON)) == 0) {
                // number keys pick a recognition result
                if (keyCode >= KeyEvent.KEYCODE_1 && keyCode < KeyEvent.KEYCODE_1 + 4) {
                    // Key 1 reads code -500, key 2 reads -501, and so on, so only the first four
                    // of the five result keys can be picked this way.
                    CharSequence s = mSpeechRecogKeyboard.get_key_label(speech_key_start_ofs - (keyCode - KeyEvent.KEYCODE_1));
                    if (s == null)
                        return true;
                    String t = s.toString();
                    // onResults prefixes "n " when phy_kbd_disp_cand_key is on, so the first two
                    // characters are removed. For example "1 hello" commits "hello".
                    if (GSettings.phy_kbd_disp_cand_key && t.length() > 2)
                        t = t.substring(2);
                    send_text(t);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_M) {
                    init_sr();
                    return true;
                }
            }
        }

        switch (keyCode) {
            // Only the first press counts. The keyboard view may handle Back itself, for example
            // to close a popup; otherwise the full candidate panel closes and the engine flushes
            // before the framework hides the window.
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount()==0) {
                    if (mInputView != null) {
                        // Returning true keeps the framework from also hiding the window.
                        if (mInputView.handleBack())
                            return true;

                        close_mCandF();
                        flush_update();
                    }
                }
                break;

            case KeyEvent.KEYCODE_DEL:
                if (handleCharacter(XK_Backspace, state))
                    return true;
                break;

            case KeyEvent.KEYCODE_FORWARD_DEL:
                return handleCharacter(XK_Delete, state);

            case KeyEvent.KEYCODE_ESCAPE:
                if (handleCharacter(XK_Escape, state))
                    return true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                return handleCharacter(XK_Left, state);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return handleCharacter(XK_Right, state);

            case KeyEvent.KEYCODE_DPAD_UP:
                return handleCharacter(XK_Up, state);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                return handleCharacter(XK_Down, state);

            case KeyEvent.KEYCODE_PAGE_UP:
                return handleCharacter(XK_Prior, state);

            case KeyEvent.KEYCODE_PAGE_DOWN:
                return handleCharacter(XK_Next, state);

            case KeyEvent.KEYCODE_MOVE_HOME:
                return handleCharacter(XK_Home, state);

            case KeyEvent.KEYCODE_MOVE_END:
                return handleCharacter(XK_End, state);

            // Caps Lock goes through translateKeyDown for the meta state, and the QWERTY keyboard
            // then mirrors the resulting lock state.
            case KeyEvent.KEYCODE_CAPS_LOCK:
                translateKeyDown(keyCode, event);
                state = get_kbd_state(event);
                mCapsLock = (state & KeyEvent.META_CAPS_LOCK_ON) > 0;
                // Only the lowercase QWERTY keyboard shows the lock.
                if (mInputView != null && mInputView.getKeyboard()==mQwertyKeyboard)
                    mInputView.setShifted(mCapsLock);
                break;

            default:
                if (translateKeyDown(keyCode, event))
                    return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hardware key codes whose releases are sent to the engine as internal codes; any other key's
     * release is sent as its Unicode character.
     */
    final int keymap[][]= new int[][] {
            {KeyEvent.KEYCODE_ESCAPE, XK_Escape},
            {KeyEvent.KEYCODE_DEL, XK_Backspace},
            {KeyEvent.KEYCODE_FORWARD_DEL, XK_Delete},
            {KeyEvent.KEYCODE_DPAD_LEFT, XK_Left},
            {KeyEvent.KEYCODE_DPAD_RIGHT, XK_Right},
            {KeyEvent.KEYCODE_DPAD_DOWN, XK_Down},
            {KeyEvent.KEYCODE_DPAD_UP, XK_Up},
            {KeyEvent.KEYCODE_MOVE_HOME, XK_Home},
            {KeyEvent.KEYCODE_MOVE_END, XK_End},
            {KeyEvent.KEYCODE_PAGE_UP, XK_Prior},
            {KeyEvent.KEYCODE_PAGE_DOWN, XK_Next}
    };

    /**
     * Linear search; 0 means not found, and no mapped internal code is 0.
     */
    int get_keymap(int key) {
        for (int i = 0; i < keymap.length; i++)
            if (keymap[i][0] == key)
                return keymap[i][1];
        return 0;
    }

    /**
     * Hardware key-up entry. The release is sent to the engine, and the framework gets the event
     * only when the engine declines it and an input session is active.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release must update the sticky meta state before the Unicode lookup below.
        mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState, keyCode, event);

        int state = get_kbd_state(event);

        if (mInputView != null)
            mInputView.invalidateAllKeys();

        switch (keyCode) {
            // Shift releases always reach the engine and are always reported unhandled.
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                forwardKeyRelease(XK_Shift_L, state);
                return false;

            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                forwardKeyRelease(XK_Shift_R, state);
                return false;

            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_FUNCTION:
                // A tap shorter than 300 ms on SYM or FUNCTION toggles the soft keyboard.
                if (lastPressKey == keyCode && (System.currentTimeMillis() - lastPressKeyTime) < 300) {
                    toggle_physical_kbd_show_soft_kbd();
                    return true;
                }
                // a long press is handled like any other key
            default:
                // A 0 result means no mapping, so the character from the current meta state is
                // used.
                int key = get_keymap(keyCode);
                if (key!=0) {
                    if (forwardKeyRelease(key, state))
                        return true;
                } else if (forwardKeyRelease(event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState)), state))
                    return true;

                // With no active input session the release is reported unhandled without calling
                // super.
                if (!active)
                    return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sets the QWERTY or keep-case keyboard's shift state from the editor's auto-caps mode at the
     * cursor; other keyboards are left alone.
     */
    private void updateShiftKeyState(EditorInfo attr) {
        MKeyboard kbd=mInputView.getKeyboard();
        if (attr != null && mInputView != null && (mQwertyKeyboard != null || mKeepCaseKeyboard != null) && (mQwertyKeyboard == kbd || mKeepCaseKeyboard == kbd)) {
            EditorInfo ei = getCurrentInputEditorInfo();
            int caps = 0;
            // A null editor type asks for no caps.
            if (ei != null && ei.inputType != EditorInfo.TYPE_NULL)
                caps = ic.getCursorCapsMode(attr.inputType);
            mInputView.setShifted(caps != 0);
        }
    }

    /**
     * Sends a full press and release of one framework key code to the app.
     */
    private void keyDownUp(int keyEventCode) {
        if (!valid_ic())
            return;
        keyDownUp(keyEventCode, true);
        keyDownUp(keyEventCode, false);
    }

    /**
     * Adds the soft-pad Shift and Ctrl latches to the event, so keys from the cursor keyboard
     * carry the modifiers the user toggled there.
     */
    private void keyDownUp(int keyEventCode, boolean down) {
        if (!valid_ic())
            return;
        int state = 0;
        // All three Shift bits are set so apps that check either side see it.
        if (soft_key_pad_shift_pressed)
            state |= KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON | KeyEvent.META_SHIFT_ON;

        if (soft_key_pad_ctrl_pressed)
            state |= KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;

        send_key_state(keyEventCode, down, state);
    }

    /**
     * Requires a non-null ic; callers check valid_ic first.
     */
    void send_key_state(int keyEventCode, boolean down, int state) {
        ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyEventCode, 0, state));
    }

    /**
     * Ends a latched soft Shift by sending a left-Shift release, and clears the latch.
     */
    void clear_shift_pressed() {
        if (!valid_ic())
            return;
        if (soft_key_pad_shift_pressed) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
            soft_key_pad_shift_pressed=false;
        }
    }

    void clear_ctrl_pressed() {
        if (!valid_ic())
            return;
        if (soft_key_pad_ctrl_pressed) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));
            soft_key_pad_ctrl_pressed=false;
        }
    }

    /**
     * Sends a complete Ctrl chord: Ctrl down, key down, key up, then Ctrl up. Latched modifiers
     * are released first so they do not combine with it.
     */
    void ctrlKey(int code) {
        if (!valid_ic())
            return;
        clear_shift_pressed();
        clear_ctrl_pressed();
        disp_shift_key();

        int state = KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON | KeyEvent.META_CTRL_ON;

        send_key_state(KeyEvent.KEYCODE_CTRL_LEFT, true, state);
        send_key_state(code, true, state);
        send_key_state(code, false, state);
        // The Ctrl release carries no meta bits.
        send_key_state(KeyEvent.KEYCODE_CTRL_LEFT, false, 0);
    }

    boolean soft_key_pad_shift_pressed, soft_key_pad_ctrl_pressed;

    /**
     * Types a key the engine did not consume. Backspace, Escape and Tab become framework key
     * events, and Return goes through sendKeyChar, which turns '\n' into an Enter key for the
     * editor. Everything else is committed as a one-character string.
     */
    private void sendKey(int keyCode) {
        switch (keyCode) {
            case XK_Backspace:
                keyDownUp(KeyEvent.KEYCODE_DEL);
                break;

            case XK_Escape:
                keyDownUp(KeyEvent.KEYCODE_ESCAPE);
                break;

            case XK_Tab:
                keyDownUp(KeyEvent.KEYCODE_TAB);
                break;

            case XK_Return:
                // sendKeyChar maps '\n' to the Enter key.
                sendKeyChar((char)keyCode);
                break;

            default:
                // Narrows the code to one UTF-16 char.
                send_text(String.valueOf((char) keyCode));
                break;
        }
    }

    /**
     * The view's concurrent flag is on only for the two row-4 phonetic keyboards.
     */
    void set_concurrent(MKeyboard kbd) {
        if (kbd == null)
            return;

        mInputView.concurrent= (kbd == mRow4Keyboard || kbd == mRow4ETKeyboard);
        mInputView.setKeyboard(kbd);
    }

    /**
     * Commits the engine buffer and rearms the cursor poll; the engine's output string is not sent
     * here.
     */
    void flush_update() {
        gcinIMClientFlushBuffer();
        update_appCursor();
    }

    void flushCloseCand()  {
        flush_update();
        display_edit_candidate();
    }

    void stop_check_cursor() {
        handler.removeCallbacks(run_check_cursor);
    }

    /**
     * Restarts the 3 s poll; any earlier pending check is removed first, so only one is queued.
     */
    void checkAppCursor() {
        stop_check_cursor();
        handler.postDelayed(run_check_cursor, 3000);
    }

    void GetAppCursor() {
        appCursor = getAppCursor();
    }

    /**
     * Returns the app's selection start, or 0 when there is no connection, during the back-off
     * window, on a slow reply, or when no text is returned. A 0 on back-off can look like a cursor
     * move to run_check_cursor.
     */
    int getAppCursor() {
        if (! valid_ic())
            return 0;

        long now=System.currentTimeMillis();
        // Back-off period after a slow reply.
        if (now < skip_get_time)
            return 0;

        ExtractedTextRequest req=new ExtractedTextRequest();
        ExtractedText ext=ic.getExtractedText(req, 0);
        // A call over 200 ms starts a 3-minute back-off so typing does not stall on slow apps.
        long tdif=System.currentTimeMillis() - now;
        if (tdif > 200){
            skip_get_time = now + 180000;
            return 0;
        }

        if (ext == null) {
            return 0;
        }

        // Only the selection start is tracked; a change in selection end alone goes unnoticed.
        return ext.selectionStart;
    }

    void stop_run_update() {
        handler.removeCallbacks(run_update);
    }

    /**
     * Stops the poll and re-posts run_update for 100 ms from now, so quick successive edits set
     * the baseline only once.
     */
    void update_appCursor_() {
        stop_check_cursor();
        stop_run_update();
        handler.postDelayed(run_update, 100);
    }

    void stop_update_check_cursor() {
        stop_run_update();
        stop_check_cursor();
    }

    /**
     * Rearms cursor tracking only when the engine is in use and the Chinese or lowercase QWERTY
     * keyboard is up.
     */
    void update_appCursor() {
        if (mInputView == null)
            return;

        MyKeyboard mkbd = (MyKeyboard) mInputView.getKeyboard();

        // Bypassed fields are never polled.
        if (bypass_server)
            return;

        // Other keyboards, such as number and emoji, leave tracking stopped.
        if (mkbd == mCurKeyboard_ch || mkbd == mQwertyKeyboard)
            update_appCursor_();
    }

    /**
     * Puts the engine's key-code string into the last pre-edit slot and draws it. An empty
     * pre-edit grows to one slot first. Returns false when there are no codes.
     */
    boolean disp_gtab_key_codes() {
        if (gtab_key_codes != null && gtab_key_codes.length() > 0) {
            // Makes room for the single slot that receives the codes.
            if (preedit_strsN==0)
                preedit_strsN++;
            preedit_strs[preedit_strsN - 1] = gtab_key_codes;
            disp_edit();
            return true;
        }
        return false;
    }

    /**
     * Works only when the edit cursor is at the end slot.
     */
    void ch2pho() {
        if (cursor_pos != preedit_strsN - 1)
            return;
        vibrate();
        handleCharacter(XK_CH2PHO, 0);
    }

    /**
     * Labels codes 100..119 with the page starting at single_char_cand_ofs; slots past the end get
     * "". Keys 200 and 201 get " " when there is no earlier page, or when all candidates fit on
     * one page, and null otherwise.
     */
    void disp_single_char_cand() {
        if (mSingleCandKeyboard == null)
            return;

        for (int i = 0; i < mSingleCandKeyN; i++) {
            int idx = single_char_cand_ofs + i;
            mSingleCandKeyboard.set_key_label(100 + i, idx < single_char_cand_strsN ? single_char_cand_strs[idx] : "");
        }

        // The page-up label depends on the offset; the page-down label below depends only on the
        // total count.
        mSingleCandKeyboard.set_key_label(200, single_char_cand_ofs > 0 ? null : " ");
        mSingleCandKeyboard.set_key_label(201, single_char_cand_strsN <= mSingleCandKeyN ? " " : null);
        invAll();
    }

    /**
     * The engine picks the single character at idx, and the rows and composing text are redrawn.
     */
    void click_single_char(int idx) {
        gcinIMClientClickSingleChar(idx);
        display_edit_candidate();
        disp_composing_text();
    }

    void hide_mCursor() {
        if (mCursor == null) return;
        mCursor.hide_edit_cursor_row();
        if (popupwinCursor != null)
            popupwinCursor.hide();
    }

    /**
     * Checks the record-audio permission at runtime on Android 6 and later only. Without it, a
     * helper activity is started and false is returned.
     */
    public boolean checkPermissionRecordAudio() {
        if (!Util.is_android6())
            return true;

        if (!hasRecordAudio(this)) {
            start_activity("AudioPermissionActivity");
            return false;
        }
        return true;
    }

    /**
     * Shows the uppercase keep-case keyboard as the Chinese keyboard and relabels its keys from
     * kbd_map_arr.
     */
    void switch_uppercase() {
        mCapsLock = true;
        set_special_keyboard(mCurKeyboard_ch = get_mKeepCaseKeyboard_u());
        display_kbd_map();
        invAll();
    }

    /**
     * Commits pending text and clears the soft Shift latch before showing the cursor keyboard, so
     * the Shift label starts unpressed.
     */
    void open_CursorKbd() {
        if (mInputView == null)	return;
        FlushBuffer();
        soft_key_pad_shift_pressed = false;
        set_special_keyboard(get_mCursorKeyboard());
        disp_shift_key();
    }

    void open_FuncKbd() {
        if (mInputView == null)	return;
        FlushBuffer();
        soft_key_pad_shift_pressed = false;
        set_special_keyboard(get_mFuncKeyboard());
        disp_shift_key();
    }

    /**
     * Joins the pre-edit slots from the cursor up to, but not including, the end slot, shows the
     * text, and sends Shift+Enter to the engine. For example, slots ["A","B","C",end] with the
     * cursor at 1 give "BC". Nothing happens when the result is empty.
     */
    void add_phrase() {
        String s="";
        for (int i=cursor_pos; i<preedit_strsN-1; i++)
            s+=preedit_strs[i];
        if (s.length()==0)
            return;
        mCursor.hide_edit_cursor_row();
        hide_mCursor();
        Util.msgs(this, R.string.AddPhrase, s);
        // Shift+Enter is sent to the engine as a key press, not typed.
        handleCharacter('\n', KeyEvent.META_SHIFT_ON);
    }

    /**
     * Commits pending text, shows the number keyboard, and puts the engine in English mode.
     */
    void switch_mNumberKeyboard() {
        FlushBuffer();
        set_special_keyboard(get_mNumberKeyboard());
        SetTsinPhoMode(0);
    }

    void start_SpeechRecActivity() {
        start_activity("SpeechRecActivity");
    }

    /**
     * Starts speech input in the configured mode. The activity and voice-typing modes hand off and
     * return. The built-in recognizer needs the audio permission, and it is reused if it already
     * exists. Otherwise it is created, wired to Speechlistener and started, and the speech
     * keyboard is shown.
     */
    void init_sr() {
        FlushBuffer();

        // The activity mode handles permission itself, so no check is made first.
        if (GSettings.speechRecog == GSettings.SpeechRecogNew) {
            start_SpeechRecActivity();
            return;
        }

        if (GSettings.speechRecog == GSettings.SpeechRecogVoiceTyping) {
            GoogleVoiceTyping();
            return;
        }

        // Without the permission the activity started by checkPermissionRecordAudio takes over.
        if (!checkPermissionRecordAudio())
            return;

        // An existing recognizer is reused; a busy one is left alone and the user is told.
        if (sr != null) {
            if (sr_busy) {
                Util.msg(this, R.string.SpeechRecogBusy);
                return;
            }

            start_speech_recog();
            return;
        }

        // No recognition service on the device.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Util.err_msg(this, R.string.NoSpeechRecog);
            return;
        }

        sr = SpeechRecognizer.createSpeechRecognizer(this);
        if (sr == null) {
            Util.msg(this, "cannot createSpeechRecognizer");
            return;
        }

        // The speech keyboard is set before listening starts so the status key -500 exists for
        // setSpeechButton0.
        sr.setRecognitionListener(new Speechlistener());
        set_special_keyboard(get_mSpeechRecogKeyboard());
        start_speech_recog();
        dispSpeechLang();
    }

    /**
     * Relabels the punctuation keys -105..-108, each with a popup list, and the language key -205
     * for the current mode. Chinese mode uses Chinese punctuation and longer lists.
     */
    void dispSpeechLang() {
        if (mSpeechRecogKeyboard==null)
            return;

        if (tsin_pho_mode) {
           mSpeechRecogKeyboard.set_key_label_popup(-105, "\uFF0C",
                   new CharSequence[]{"\u300C", "\u300E", "\u3010", "\u300A", "(", "[", "{", "<"});

           final CharSequence[] dot_syms={"\u300D", "\u300F", "\u3011", "\u300B", ")", "]", "}", ">"};
           mSpeechRecogKeyboard.set_key_label_popup(-106, "\u3002", dot_syms);

            final CharSequence[] qm_syms={"\uFF01", "!", "?", "\u3001", "@", "#"};
            mSpeechRecogKeyboard.set_key_label_popup(-107, "\uFF1F", qm_syms);

            final CharSequence[] scolon_syms={"\uFF1B", ";", ":", "\u3001", "@", "#"};
            mSpeechRecogKeyboard.set_key_label_popup(-108, "\uFF1A", scolon_syms);
            mSpeechRecogKeyboard.set_key_label(-205, "\uD83C\uDDF9\uD83C\uDDFC");	// Taiwan

        } else {
            mSpeechRecogKeyboard.set_key_label_popup(-105, ",", new CharSequence[]{"(", "[", "{", "<"});

            final CharSequence[] dot_syms={")", "]", "}", ">"};
            mSpeechRecogKeyboard.set_key_label_popup(-106, ".", dot_syms);

            final CharSequence[] qm_syms={"!", "@", "#"};
            mSpeechRecogKeyboard.set_key_label_popup(-107, "?", qm_syms);

            final CharSequence[] scolon_syms={"\uFF1B", ";", "@", "#"};
            mSpeechRecogKeyboard.set_key_label_popup(-108, ":", scolon_syms);
            mSpeechRecogKeyboard.set_key_label(-205, "\uD83C\uDDFA\uD83C\uDDF8"); // USA
        }
        invAll();
    }

    /**
     * Commits the clipboard text straight to the app, skipping the engine; an empty clipboard does
     * nothing.
     */
    void paste() {
        ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        CharSequence p= clipboard.getText();
        if (p==null||p.length()<=0)
            return;
        send_text(p);
    }

    /**
     * Toggles single-hand mode, commits and resets the engine, rebuilds the rows, and drops cached
     * keyboards so every layout is rebuilt at its new size.
     */
    void singleHand() {
        settings.toggle_single_hand();
        FlushBuffer();
        gcinIMClientReset();
        create_EditCand("singleHand");
        clear_all_kbd();
        disp_candidate();
    }

    void im_switch_keyboard1() {
        free_sr();
        im_switch_keyboard();
    }

    void toggle_simplified() {
        toggleSimplified();
        SetTsinPhoMode(1);
        display_edit();
    }

    /**
     * Switches to another input method found in the system list by a fixed package fragment in its
     * id, using this window's token. If no match is found, a message is shown.
     */
    void GoogleVoiceTyping() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        String ime_id = null;

        List<InputMethodInfo> list = manager.getInputMethodList();
        for (InputMethodInfo imi : list) {
            String id = imi.getId();
            // The first id containing the fragment wins.
            int rc = id.indexOf("googlequicksearchbox");
            if (rc >= 0) {
                ime_id = imi.getId();
                break;
            }
        }

        if (ime_id == null) {
            Util.msg(this, R.string.VoiceTypingNotFond);
            return;
        }

        // The window token lets setInputMethod act for this IME.
        manager.setInputMethod(getWindow().getWindow().getAttributes().token, ime_id);
    }

    /**
     * Shows the input-method switch keyboard. The current keyboard is saved as the one to go back
     * to, key -68 is labelled for add-phrase (sb) or resend (non-sb), and each method name from
     * the engine labels keys -100 + i.
     */
    void im_switch_keyboard() {
        if (mInputView == null)
            return;
        // onKey's label-key branch goes back to this keyboard.
        mSavedKeyboard = (MyKeyboard)mInputView.getKeyboard();

        set_concurrent(get_mIMSwitchKeyboard());
        // In non-sb mode the composition is committed before switching.
        if (!sbm)
            FlushBuffer();

        // The same key runs resendEdit, which acts on the sb flag the same way.
        mIMSwitchKeyboard.set_key_label(-68, Util.Rstr(this, sbm ? R.string.AddPhrase : R.string.ResendEdit));
        gcinIMClientINMDList();

        for (int i = 0; i < inmd_arrN; i++)
            mIMSwitchKeyboard.set_key_label(-100 + i, inmd_arr[i].name);

        current_kbd_layout = 0;
        start_disp_timer();
    }

    /**
     * Sends the engine's output after a mode change, since switching modes can leave text to
     * commit.
     */
    private void SetTsinPhoMode(int mode) {
        gcinIMSetTsinPhoMode(mode);
        if (forwardKey_ret_str != null && forwardKey_ret_str.length() > 0)
            send_text(forwardKey_ret_str);
    }

    /**
     * Shows the lowercase QWERTY keyboard with shift set, which is the caps-lock state in the
     * handleShift cycle.
     */
    void setCapsLock() {
        mCapsLock=true;
        set_special_keyboard(get_mQwertyKeyboard());
        if (mInputView != null) mInputView.setShifted(true);
    }

    /**
     * Shift key on the soft keyboard. QWERTY cycles lowercase, then one-shot uppercase, then caps
     * lock, then lowercase. Keep-case moves between its lowercase and uppercase layouts. Symbols
     * switches between its two pages. The do/while(false) lets each case stop with break.
     */
    private void handleShift() {
        if (null == mInputView) return;
        MKeyboard currentKeyboard = mInputView.getKeyboard();
        if (null == currentKeyboard)
            return;

        do {
            // A shifted QWERTY or keep-case keyboard, meaning caps lock, turns off; an unshifted
            // one goes to the uppercase layout.
            if (mQwertyKeyboard == currentKeyboard || mKeepCaseKeyboard == currentKeyboard) {
                if (mInputView.isShifted()) {
                    mInputView.setShifted(false);
                    mCapsLock = false;
                } else {
                    if (mKeepCaseKeyboard == currentKeyboard) {
                        switch_uppercase();
                    } else {
                        set_special_keyboard(get_mQwertyKeyboard_u());
                        mInputView.setShifted(false);
                    }
                }
                break;
            }

            // Uppercase keep-case goes back to lowercase, and uppercase QWERTY goes on to caps
            // lock.
            if (mKeepCaseKeyboard_u == currentKeyboard) {
                set_special_keyboard(get_mKeepCaseKeyboard());
                mInputView.setShifted(false);
                mCapsLock = false;
                break;
            } else if (mQwertyKeyboard_u == currentKeyboard) {
                setCapsLock();
                break;
            }

            // The two symbol pages swap, and each page's shift flag is set to match.
            if (mSymbolsKeyboard == currentKeyboard && mSymbolsKeyboard != null) {
                mSymbolsKeyboard.setShifted(true);
                setKeyboard(get_mSymbolsShiftedKeyboard());
                mSymbolsShiftedKeyboard.setShifted(true);
                break;
            }

            if (mSymbolsShiftedKeyboard == currentKeyboard && mSymbolsShiftedKeyboard != null) {
                mSymbolsShiftedKeyboard.setShifted(false);
                setKeyboard(get_mSymbolsKeyboard());
                mSymbolsKeyboard.setShifted(false);
                break;
            }
        } while (false);

        refresh_popupwin();
    }

    /**
     * Commits the composition: the output string is cleared so only this flush's result is sent,
     * the engine flushes (key is the punctuation label when called from the Chinese punctuation
     * keyboard, else null), and the rows are emptied.
     */
    private void FlushBuffer(String key) {
        // Without this reset, text from an earlier call could be committed a second time.
        forwardKey_ret_str = "";
        gcinIMClientFlushBuffer(key);
        send_forwardKey_ret_str();
        clear_all();
        update_appCursor();
    }

    private void FlushBuffer() {
        FlushBuffer(null);
    }

    /**
     * Steps back 20 candidates, stopping at 0.
     */
    void singleCandPageUp() {
        single_char_cand_ofs -= mSingleCandKeyN;
        if (single_char_cand_ofs < 0)
            single_char_cand_ofs = 0;
        disp_single_char_cand();
    }

    /**
     * Steps forward 20 candidates and wraps to 0 past the end. For example, with 45 candidates the
     * offset goes 0, 20, 40 and then back to 0.
     */
    void singleCandPageDown() {
        single_char_cand_ofs += mSingleCandKeyN;
        // Wraps instead of staying on the last page.
        if (single_char_cand_ofs >= single_char_cand_strsN)
            single_char_cand_ofs = 0;
        disp_single_char_cand();
    }

    void showInputMethodPicker() {
        InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imeManager != null) {
            imeManager.showInputMethodPicker();
        }
    }

    /**
     * Goes back to the Chinese keyboard only when the single-char candidate keyboard is showing,
     * and resets its page.
     */
    void close_mSingleCandKeyboard() {
        if (mInputView==null)
            return;
        MyKeyboard kbd=(MyKeyboard)mInputView.getKeyboard();
        if (mSingleCandKeyboard != null && kbd==mSingleCandKeyboard) {
            switch_to_chinese();
            single_char_cand_ofs = 0;
        }
    }

    /**
     * Sends the half/full-width toggle code -65 to the engine. If the engine then reports the half
     * state, the English keyboard and mode are shown. The toolbar indicator is always refreshed.
     */
    void toggleHalfFull() {
        gcinIMClientForwardKeyPress(-65, 0);
        // The engine's reported state decides the keyboard, not the toggle itself.
        if (gcinIMClientGetHalfFull()) {
            set_special_keyboard(get_mQwertyKeyboard());
            SetTsinPhoMode(0);
            current_kbd_layout = new_kbd_layout;
        }
         if (mTB != null) mTB.disp_half_full();
    }

    public native void toggleDefPho();
    public native void toggleSimplified();

    /**
     * sb mode opens the phrase-learning activity with the engine's saved text; otherwise
     * Ctrl+Shift+R is sent to the engine.
     */
    void resendEdit() {
        if (sbm)
            Util.start_activity(this, "PhraseLearn", GetsbSave());
        else
            handleCharacter('r', KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
    }

    void redisp_kbd() {
        if (mInputView == null)
            return;
        MyKeyboard kbd = (MyKeyboard) mInputView.getKeyboard();
    }

    /**
     * Soft key entry. Speech and single-char keyboards handle their own codes first. Then shared
     * negative codes open keyboards or activities. On the cursor and function pads, codes go to
     * CursorKeymap. Emoji keys go to EmojiKbd. Label keys (-170..-101) commit their label and
     * return to the previous keyboard. Anything else goes to handleCharacter.
     */
    @Override
    public void onKey(int primaryCode, CharSequence k) {
        vibrate();
        KeyClickSound(primaryCode);

        MyKeyboard kbd=(MyKeyboard) mInputView.getKeyboard();

        // On the speech keyboard: -99 restarts listening; -53, -51 and -50 free the recognizer and
        // continue to the shared switch below; result keys commit or load text; -205 switches
        // language; -105..-108 commit punctuation.
        if (kbd == mSpeechRecogKeyboard && mSpeechRecogKeyboard != null) {
            switch (primaryCode) {
                // A busy recognizer is cancelled and given 200 ms before it is started again.
                case -99:
                    if (sr_busy) {
                        cancel_sr();
                        SystemClock.sleep(200);
                    }
                    init_sr();
                    return;

                // break, not return, so the shared switch below still opens the chosen keyboard.
                case -53:
                case -51:
                case -50:
                    free_sr();
                    break;

                case XK_Backspace:
                    handleCharacter(primaryCode, 0);
                    return;

                case XK_Return:
                    cancel_sr();
                    handleCharacter(primaryCode, 0);
                    return;

                // recognition results
                case -504:
                case -503:
                case -502:
                case -501:
                case -500:
                    if (get_key_str(primaryCode).length() == 0)
                        return;
                    send_key_label_t2s(primaryCode);
                    return;

                // Flips the mode, tells the engine, and relabels the keys; the next
                // start_speech_recog uses the new language.
                case -205:
                    tsin_pho_mode = !tsin_pho_mode;
                	SetTsinPhoMode(bool2int(tsin_pho_mode));
                    dispSpeechLang();
                    return;

                // put a recognition result into the edit buffer
                case -204:
                case -203:
                case -202:
                case -201:
                case -200:
                    cancel_sr();
                    // Maps -200..-204 onto the result keys -500..-504. For example -202 becomes
                    // -502, and that key's label goes into the engine's edit buffer.
                    primaryCode -= 300;
                    gcinIMClientAddStrEditBuffer(get_key_str(primaryCode));
                    free_sr();
                    // Continues as the -50 key, so the shared switch below returns to the Chinese
                    // keyboard.
                    primaryCode = -50;
                    break;

                case -108:
                case -107:
                case -106:
                case -105:
                    cancel_sr();
                    send_key_label(primaryCode);
                    return;
            }
        }

        // On the single-char keyboard: 1 closes it, 200 and 201 page, and any other code picks
        // candidate (code - 100) plus the page offset. For example, offset 20 and code 103 pick
        // candidate 23. Picks past the end are ignored.
        if (kbd == mSingleCandKeyboard && mSingleCandKeyboard != null) {
            switch (primaryCode) {
                default:
                    // Code 100 is the first key on the page.
                    int sel_idx = primaryCode - 100;
                    int select = sel_idx + single_char_cand_ofs;
                    if (select < single_char_cand_strsN) {
                        switch_to_chinese0();
                        click_single_char(select);
                        single_char_cand_ofs = 0;
                    }
                    break;

                case 1:
                    close_mSingleCandKeyboard();
                    break;

                case 200:
                    singleCandPageUp();
                    break;

                case 201:
                    singleCandPageDown();
                    break;
            }
            return;
        }

        // Codes shared by all other keyboards. Each case returns, so only codes not listed here
        // reach the pad, emoji and label branches below.
        switch (primaryCode) {
            // The long-press-space action comes from settings: clipboard manager, key-code
            // display, or the input method picker.
            case MyKeyboardView.KEYCODE_OPTIONS:
                if (GSettings.long_press_space == GSettings.LONG_PRESS_SPACE_CLIPBOARD_MAN)
                    start_clipboard_man();
                else if (GSettings.long_press_space == GSettings.LONG_PRESS_SPACE_DISP_KEY_CODE)
                    disp_gtab_key_codes_();
                else
                    showInputMethodPicker();
                return;

            case -56:
                switch_to_UserRow4Keyboard();
                return;

            case XK_Tab:
            case XK_Escape:
                flush_update();
                sendKey(primaryCode);
                return;

            case -54:
                gtab_punc();
                return;

            case -53:
                im_switch_keyboard1();
                return;

            case -51:
                switch_to_english();
                return;

            case -50:
                switch_to_chinese();
                return;

            case -3:
                handleClose();
                return;

            // Switches between the symbols and QWERTY keyboards; symbols always opens on its
            // unshifted page.
            case -2: {
                if (mInputView == null)
                    return;
                MyKeyboard sym_kbd;
                if (kbd != mSymbolsKeyboard && kbd != mSymbolsShiftedKeyboard)
                    sym_kbd = get_mSymbolsKeyboard();
                else
                    sym_kbd = get_mQwertyKeyboard();
                set_special_keyboard(sym_kbd);
                if (sym_kbd == mSymbolsKeyboard)
                    sym_kbd.setShifted(false);
                refresh_popupwin();
                return;
            }

            case -1:
                handleShift();
                return;

            // Switches to the default mode's keyboard before opening picture adjustment.
            case -75:
                if (GSettings.ini_tsin_pho_mode)
                    switch_to_chinese();
                else
                    switch_to_english();
                PicAdj.show(this);
                return;

            case -74:
                singleHand();
                return;

            case emoji_key_code:
                switch_to_EmojiKeyboard();
                return;

            case -72:
                start_clipboard_man();
                return;

            case -71:
                open_CursorKbd();
                return;

            case -70:
                paste();
                return;

            case -69:
                init_sr();
                return;

            case -68:
                resendEdit();
                return;

            case -67:
                disp_gtab_key_codes_();
                if (mCurKeyboard_ch != null)
                    setKeyboard(mCurKeyboard_ch);
                return;

            case -65:
                toggleHalfFull();
                return;

            case -64:
                switch_mNumberKeyboard();
                return;

            case -63:
                start_GcinTools();
                return;

            case -62:
                open_url("http://support.example/thread.php?tid=28692");
                return;

            case -61:
                toggle_simplified();
                return;
        }

        // On the cursor and function pads, code 53 toggles a Shift latch and code 5 toggles a Ctrl
        // latch, each with a key event and a label update.
        if (kbd == mCursorKeyboard || kbd == mFuncKeyboard) {
            // The latch state goes to the app as a press or release of left Shift.
            if (primaryCode == 53) {
                soft_key_pad_shift_pressed = !soft_key_pad_shift_pressed;
                disp_shift_key();
                keyDownUp(KeyEvent.KEYCODE_SHIFT_LEFT, soft_key_pad_shift_pressed);
                return;
            }

            if (primaryCode == 5) {
                soft_key_pad_ctrl_pressed = !soft_key_pad_ctrl_pressed;
                disp_ctrl_key();
                keyDownUp(KeyEvent.KEYCODE_CTRL_LEFT, soft_key_pad_ctrl_pressed);
                return;
            }

            // A mapped key either sends a Ctrl chord or a plain key carrying the latched
            // modifiers.
            CursorKeymap ckm= CursorKeymap.get_kmap(primaryCode);
            if (ckm != null) {
                if (ckm.ctrlkey)
                    ctrlKey(ckm.code);
                else {
                    keyDownUp(ckm.code);
                    // A latched Ctrl is used up by one key.
                    if (soft_key_pad_ctrl_pressed) {
                        soft_key_pad_ctrl_pressed = false;
                        disp_ctrl_key();
                        keyDownUp(KeyEvent.KEYCODE_CTRL_LEFT, false);
                    } else {
                        // A latched Shift is released after a key only when ckm.move is false, so
                        // it stays latched across keys that have move set.
                        if (!ckm.move && soft_key_pad_shift_pressed) {
                            soft_key_pad_shift_pressed = false;
                            disp_shift_key();
                            keyDownUp(KeyEvent.KEYCODE_SHIFT_LEFT, false);
                        }
                    }
                }
                return;
            }
        }

        // The emoji keyboard may consume its paging and category codes.
        if (kbd == mEmojiKeyboard && EmojiKbd.emoji.kbd_handler(primaryCode))
            return;

        // keys whose label is sent as text
        if (primaryCode >= -170 && primaryCode < -100) {
            // The Chinese punctuation keyboard passes its label to the engine through the flush,
            // so the engine places it. Other keyboards commit pending text and then type the
            // label. Emoji code -170 types nothing.
            if (kbd == mChinesePuncGtabKeyboard) {
                FlushBuffer(get_key_str(primaryCode));
            } else {
                FlushBuffer();
                // Emoji commits also go to settings.raise_femoji with the sent string.
                boolean emoji = kbd == mEmojiKeyboard || kbd == mfemojiKeyboard;
                if (! emoji || primaryCode != -170) {
                    send_key_label(primaryCode);
                    String s = get_key_str(primaryCode);
                    if (emoji && s != null)
                        settings.raise_femoji(s);
                }
            }

            // Picks the keyboard to go back to: the saved one, else the Chinese one. If the
            // screen's wide flag changed since it was built, keyboards are reloaded and the
            // Chinese one is used. Punctuation goes back to Chinese, symbols to QWERTY, and null
            // to Chinese.
            MyKeyboard revert = mSavedKeyboard != null ? mSavedKeyboard : mCurKeyboard_ch;

            // A saved keyboard built for the other width is not reused.
            if (revert != null && revert.wide != is_wide_screen()) {
                update_keyboard(true);
                revert = mCurKeyboard_ch;
            }

            display_edit_candidate();

            // A temporary keyboard never becomes the one to return to.
            if (revert == mChinesePuncGtabKeyboard)
                revert = mCurKeyboard_ch;
            else if (revert == mSymbolsKeyboard || revert == mSymbolsShiftedKeyboard)
                revert = mQwertyKeyboard;

            // No keyboard to go back to: the edit row is refreshed and the Chinese keyboard is
            // used.
            if (revert == null) {
                display_edit();
                revert = mCurKeyboard_ch;
            }

            // A soft keyboard shown only for a hardware-keyboard user closes again after one
            // symbol.
            if (physical_kbd_show_soft_kbd)
                toggle_physical_kbd_show_soft_kbd();

            setKeyboard(revert);
            // Chinese mode (1) only when returning to the Chinese keyboard.
            SetTsinPhoMode(revert != mCurKeyboard_ch ? 0 : 1);
            return;
        }

        // Operator precedence makes this true for uppercase QWERTY whatever en_sym_auto_close
        // says, so one uppercase letter always drops back to lowercase. Symbol keyboards return to
        // QWERTY only when auto-close is on.
        handleCharacter(primaryCode, 0);
        if (GSettings.en_sym_auto_close && (kbd == mSymbolsKeyboard ||
                kbd == mSymbolsShiftedKeyboard) || kbd == mQwertyKeyboard_u) {
            set_special_keyboard(get_mQwertyKeyboard());
            refresh_popupwin();
            mInputView.setShifted(false);
            mInputView.invalidateAllKeys();
        }
    }

    /**
     * The keyboard to go back to is saved only when coming from a non-emoji keyboard, so switching
     * between the two emoji keyboards keeps the original target.
     */
    void switch_to_femoji() {
        if (mCurKeyboard != mEmojiKeyboard && mCurKeyboard != mfemojiKeyboard)
            save_kbd();
        setKeyboard(get_mfemojiKeyboard());
    }

    /**
     * Same rule as switch_to_femoji, using the EmojiKbd keyboard for the current width.
     */
    void switch_to_EmojiKeyboard() {
        if (mInputView == null)
            return;
        if (mCurKeyboard != mEmojiKeyboard && mCurKeyboard != mfemojiKeyboard)
            save_kbd();

        setKeyboard(mEmojiKeyboard = EmojiKbd.get_kbd(this.is_wide_screen(), this));
    }

    void start_clipboard_man() {
        start_activity("ClipmanActivity");
    }

    void disp_gtab_key_codes_() {
        if (disp_gtab_key_codes())
            disp_popupwin();
    }

    void start_GcinTools() {
        start_activity("GcinTools");
    }

    /**
     * Commits multi-character key text straight to the app in one batch edit, then refreshes shift
     * state and cursor tracking.
     */
    public void onText(CharSequence text) {
        if (!valid_ic())
            return;
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
        update_appCursor();
    }

    /**
     * Picks the Chinese or English keyboard for new_kbd_layout and attaches it. Nothing happens
     * when the layout number and input method are unchanged and the shown keyboard is still valid
     * for the screen.
     */
    public void update_keyboard(boolean reload) {
        boolean wide = is_wide_screen();
        MyKeyboard kbd = (MyKeyboard)(mInputView==null?null:mInputView.getKeyboard());

        // A change of input method forces a reload even when the layout number is the same.
        boolean is_inmd=in_method!=old_in_method;
        // kbd_changed is checked last, since it has side effects (frees the recognizer and may
        // rebuild the view).
        if (current_kbd_layout == new_kbd_layout && !is_inmd && (kbd == null || ! kbd_changed(kbd, wide)))
            return;

        old_in_method = in_method;
        // Layout numbers: 12, 13, 14 for gtab rows; 21, 31, 3, 41, 4 for phonetic layouts; 100 for
        // English; 114 for keep-case. Any other number leaves the keyboards unchanged.
        switch (new_kbd_layout) {
            default:
                break;

            case 12:
                mCurKeyboard_ch = mCurKeyboard = get_mRow2_gtab_Keyboard();
                break;

            case 13:
                mCurKeyboard_ch = mCurKeyboard = get_mRow3_gtab_Keyboard();
                break;

            case 14:
                mCurKeyboard_ch = mCurKeyboard = get_mRow4_gtab_Keyboard();
                // After an input-method change, a shown number row gets its digit labels back on
                // codes 48..57.
                if (GSettings.gtab_show_num_keys && is_inmd) {
                    for (int i = 0; i < 10; i++)
                        mCurKeyboard_ch.set_key_label(48 + i, Integer.toString(i));
                }
                break;

            case 21:
                mCurKeyboard_ch = mCurKeyboard = get_mPho21_Keyboard();
                break;

            case 31:
                mCurKeyboard_ch = mCurKeyboard = get_mRowHsuKeyboard();
                break;

            case 3:
                mCurKeyboard_ch = mCurKeyboard = get_mRow3Keyboard();
                break;

            case 41:
                mCurKeyboard_ch = mCurKeyboard = get_mRow4ETKeyboard();
                break;

            case 4:
                mCurKeyboard_ch = mCurKeyboard = get_mRow4Keyboard();
                break;

            // A non-reload call keeps a one-shot uppercase QWERTY instead of replacing it.
            case 100:
                if (! reload && kbd == mQwertyKeyboard_u)
                    return;
                set_special_keyboard(get_mQwertyKeyboard());
                break;

            case 114:
                mCurKeyboard_ch = mCurKeyboard = get_mKeepCaseKeyboard();
                break;
        }

        // The chosen keyboard also becomes the one to return to, and the kbd_map labels are
        // applied to it.
        if (mInputView != null) {
            current_kbd_layout = new_kbd_layout;
            setKeyboard(mSavedKeyboard = mCurKeyboard);
            display_kbd_map();
            mInputView.invalidateAllKeys();
        }
        refresh_popupwin();
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onPress(int primaryCode) {
    }

    /**
     * When the view closes but input continues, the engine is reset and the rows cleared.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        clear_disp_timer();

        // Full input finish is left to onFinishInput.
        if (!finishingInput) {
            gcinIMClientReset();
            finish();
        }
    }

    /**
     * Cancels timers and empties the toolbar and candidate bar, then hides all popups.
     */
    private void finish() {
        clear_disp_timer();
        if (mTB != null)
            mTB.finish();

        if (mCand != null)
            mCand.clear_all();

        hide_popup();
    }

    /**
     * Refreshes from the engine, applies any layout change in new_kbd_layout, rebuilds the rows if
     * the sb flag changed, draws candidates in the full panel or the bar, updates the single-char
     * row and the space label, and shows the popups.
     */
    void disp_candidate() {
        get_pre();

        // false keeps a one-shot uppercase QWERTY keyboard in place.
        update_keyboard(false);

        // Engine flag 32 may change between keys; rows built for the old mode would draw wrongly.
        if (is_sb() != sbm)
            create_EditCand("disp_candidate");

        // The full panel takes the candidates while open, and closes itself once none remain.
        if (mCandF != null && mCandF.top.getVisibility() == View.VISIBLE) {
            mCandF.disp_candidate(sele_strs, sele_strsN, pho_menu_idx, sele_win_flags, sbm);
            if (sele_strsN == 0)
                CandRow.openCandF(this, false);
        } else if (mCand != null) {
            // In sb mode, having no candidates shows the toolbar tools (embedded) or hides the
            // candidate popup; having candidates hides the tools or shows the popup.
            if (sbm) {
                if (sele_strsN == 0) {
                    if (embed_edit_enabled())
                        mTB.show_llTools();
                    else
                        popupwin.hide();
                }
                else {
                    if (embed_edit_enabled())
                        mTB.hide_llTools();
                    else
                        popupwin.show();
                }

                // Waits 20 ms so the bar has been laid out before is_clipped is read to decide on
                // the "more" button.
                if (sele_strsN > 0 && embed_edit_enabled()) {
                    handler.postDelayed(()-> {
                        if (mTB != null)
                            mTB.set_imageViewMore((sele_win_flags & 2) != 0 || mCand.rowsView.is_clipped);
                    }, 20);
                }
            }

            mCand.disp_candidate(sele_strs, sele_strsN, pho_menu_idx, sele_win_flags, sbm);
        }

        if (mSingle != null)
            mSingle.display_single_char(single_char_cand_strs, single_char_cand_strsN);

        // Non-empty key codes replace the space label, in bold when engine flag 8 is set.
        if (gtab_key_codes != null && gtab_key_codes.length() > 0)
            set_space_label(gtab_key_codes, (sele_win_flags & 8) > 0);

        disp_popupwin();
    }

    /**
     * Null leaves the label as is, while "" clears it; only the space key (code 32) is redrawn.
     */
    void set_space_label(String s, boolean bold) {
        if (s==null) return;
        if (mInputView==null) return;
        MyKeyboard kbd=(MyKeyboard) mInputView.getKeyboard();
        if (kbd==null)
            return;
        kbd.set_space_label(s, bold);
        // Redraws just that key instead of the whole keyboard.
        kbd.invalidateKey(mInputView, 32);
    }

    /**
     * Returns 1 in English mode, 2 with gb output, and 0 otherwise.
     */
    int get_cursor_color() {
        if (!tsin_pho_mode)
            return 1;
        return gb_output ? 2 : 0;
    }

    /**
     * Draws the pre-edit: in sb mode in rv_edit, shown or hidden through popupwinCand; otherwise
     * in the toolbar or, without one, in rv_edit, which is created if missing.
     */
    private void disp_edit() {
        // In sb mode rv_edit lives in popupwinCand.
        if (sbm) {
            if (rv_edit != null) {
                if (preedit_strsN == 0) {
                    if (popupwinCand!=null) popupwinCand.hide();
                } else {
                    popupwinCand.show();
                }
                rv_edit.set_strs(preedit_strs, preedit_strsN, get_cursor_color(), cursor_pos, 0);
                rv_edit.disp();
            }
        } else {
            if (mTB != null)
                mTB.display_edit(preedit_strs, preedit_strsN, cursor_pos, get_cursor_color());
            else {
                if (rv_edit == null)
                    create_EditCand("disp_edit");

                rv_edit.set_strs(preedit_strs, preedit_strsN, get_cursor_color(), cursor_pos, 0);
                rv_edit.disp();
            }
        }
    }

    private void disp_single() {
        if (mSingle != null)
            mSingle.display_single_char(single_char_cand_strs, single_char_cand_strsN);
    }

    public int get_display_width() {
        return RowsView.get_display_width(this);
    }

    public int get_display_height() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Set while a delayed show or refresh is posted, so clear_disp_timer removes only what is
     * pending.
     */
    private boolean run_disp = false;
    private boolean run_refresh = false;

    /**
     * Cancels both the show and the refresh runnables.
     */
    private void clear_disp_timer() {
        if (run_disp) {
            handler.removeCallbacks(run_disp_window);
            run_disp=false;
        }

        if (run_refresh) {
            handler.removeCallbacks(run_refresh_window);
            run_refresh = false;
        }
    }

    /**
     * A refresh (move then show) 100 ms later replaces any pending show; start_disp_timer does
     * nothing while it waits.
     */
    void refresh_popupwin() {
        clear_disp_timer();
        run_refresh = true;
        handler.postDelayed(run_refresh_window, 100);
    }

    /**
     * hr is created by init_ui, so this is false until the keyboard UI exists.
     */
    boolean ll_cand_view_valid()
    {
        return hr!=null;
    }

    /**
     * Moves the windows and then shows or hides them.
     */
    Runnable run_refresh_window = new Runnable() {
        @Override
        public void run() {
            disp_window();
            show_hide_popup();
            run_refresh = false;
        }
    };

    /**
     * Hides the popups whose content is empty. If any row is about to change size, the affected
     * popups are hidden first and then moved, and start_disp_timer shows them 50 ms later, so a
     * window does not flash at its old size. Otherwise they are moved and shown the same way.
     */
    private void disp_popupwin() {
        if (!valid_ic())
            return;

        // In sb mode the candidates live in popupwin; otherwise in popupwinCand.
        if (sele_strsN == 0) {
            if (sbm) {
                if (popupwin!=null) popupwin.hide();
            } else {
                if (popupwinCand!=null) popupwinCand.hide();
            }
        }

        // An empty pre-edit hides its popup. In non-sb mode with no popup, disp_windowEdit runs to
        // place the embedded toolbar.
        if (preedit_strsN == 0) {
            if (sbm) {
                if (popupwinCand!=null) popupwinCand.hide();
            } else {
                if (popupwin == null)
                    disp_windowEdit();
                else
                    popupwin.hide();
            }

            if (mCursor != null)
                mCursor.hide_edit_cursor_row();
        }

        if (single_char_cand_strsN == 0) {
            if (popupwinSingle != null)
                popupwinSingle.hide();
        }

        if (mCursor != null && !mCursor.isVisible()) {
            if (popupwinCursor != null)
                popupwinCursor.hide();
        }

        // Nothing to show.
        if ((sele_strsN == 0 && preedit_strsN == 0 && single_char_cand_strsN == 0))
            return;

        // The keyboard UI has not been built yet.
        if (! ll_cand_view_valid())
            return;

        // mCand is used without a null check, so it must exist here; create_EditCand always sets
        // it.
        boolean cand_resize = mCand.rowsView.will_resize();
        boolean single_resize = mSingle != null && mSingle.rv_single_char.will_resize();
        boolean tb_resize = mTB != null && mTB.rowsView.will_resize();

        // In sb mode a resize of the candidates hides all popups, and a resize of the edit strip
        // hides only its popup. In non-sb mode the toolbar hides all popups, the single-char row
        // hides its popup and the candidates, and the candidates hide only theirs.
        if (cand_resize || single_resize || tb_resize) {
            if (sbm) {
                if (cand_resize)
                    hide_popup();
                else if (rv_edit.will_resize())
                    popupwinCand.hide();
            } else {
                if (tb_resize)
                    hide_popup();
                else if (single_resize) {
                    popupwinCand.hide();
                    if (popupwinSingle !=null)
                        popupwinSingle.hide();
                } else if (cand_resize) {
                    popupwinCand.hide();
                }
            }

            // Both branches end the same way; only the hiding before them differs.
            disp_window();
            start_disp_timer();
            return;
        }

        disp_window();
        start_disp_timer();
    }

    /**
     * Draws candidates, then the pre-edit, then places and shows the popups, in that order, since
     * placement reads the sizes the first two set.
     */
    void display_edit_candidate() {
        disp_candidate();
        disp_edit();
        disp_popupwin();
    }

    private void display_edit() {
        get_pre();
        disp_edit();
    }

    int editY;
    int singleY;
    /**
     * Places the edit area and returns a y coordinate from which the other rows stack. In embedded
     * mode it is the top of the edit container. In popup mode it is the y used for the candidate
     * window, depending on the placement setting and the app's cursor position.
     */
    private int disp_windowEdit() {
        RowsView.WH wh;
        if (mTB != null)
            wh = mTB.get_WH();
        else if (sbm)
            wh = mCand.get_WH();
        else
            wh = rv_edit.get_WH();

        // arr receives screen x and y from getLocationOnScreen.
        int disp_above;
        int arr[] = new int[2];

        int h = get_display_height();
        int w = get_display_width();

        // Embedded mode drops any popup edit window, rebuilding the rows when needed.
        if (embed_edit_enabled()) {
            if (popupwin != null && ! sbm) {
                popupwin.dismiss();
                popupwin = null;
                create_EditCand("disp_windowEdit");
            } else if (mTBChange())
                create_EditCand("disp_windowEdit b");

            // Before the keyboard view exists, only a y is computed. For placeAppBelow, a popup
            // that would overflow the bottom goes above the cursor: with h 1600, curY1 1500 and
            // height 200, 1700 overflows, so y becomes curY0 - 200.
            if (mInputView == null) {
                disp_above = curY1;
                if (GSettings.place == GSettings.placeBottom)
                    disp_above = h - wh.h;
                else if (GSettings.place == GSettings.placeAppBelow) {
                    if (disp_above + wh.h > h) {
                        disp_above = curY0 - wh.h;
                        placeAbove = true;
                    } else
                        placeAbove = false;
                }
                return disp_above;
            }

            if (ll_edit_view == null)
                return h;

            // If the container does not hold exactly toolbar, divider and keyboard, and picture
            // adjustment is not shown, those three children are put back in order.
            if (!(ll_edit_view.getChildCount() == 3 && ll_edit_view.getChildAt(0) == mTB.top)&& ! PicAdj.visible(ll_edit_view)) {
                ll_edit_view.removeAllViews();
                ll_edit_view.addView(mTB.top);
                ll_edit_view.addView(hr);
                ll_edit_view.addView(mInputView);
                mTB.clear_all();

                mInputView.getLocationOnScreen(arr);
                set_edit_vi(true);

            }
            // The returned y is the container's top on screen.
            ll_edit_view.getLocationOnScreen(arr);
            disp_above = arr[1];
        } else {
            // Status-bar height is the lowest y a popup may use.
            int top = Util.getStatusBarHeight(this);

            if (mTBChange())
                create_EditCand("disp_windowEdit c");

            if (popupwin == null)
                create_EditCand("disp_windowEdit d");
            else {
                popupwin.add_back();
                set_edit_vi(true);
            }

            // With the keyboard visible, the edit popup sits right above the divider: the
            // divider's y minus its height minus the popup height.
            if (isInputViewReal()) {
                hr.getLocationOnScreen(arr);
                disp_above = arr[1] - hr.getHeight() - wh.h;
                popupwin.move(wh.w, disp_above);
                return disp_above;
            }

            // Bottom placement puts the popup at the screen bottom, raised by displayUpwardShift
            // when a hardware keyboard is present.
            if (GSettings.place == GSettings.placeBottom) {
                disp_above = get_display_height() - wh.h;
                if (has_physical_kbd())
                    disp_above -= GSettings.displayUpwardShift;
                popupwin.move(wh.w, 0, disp_above);
            } else if (GSettings.place == GSettings.placeAppAbove) {
                int y;
                // placeAppAbove: above the cursor unless that would go under the status bar, then
                // below it. placeAbove records which was chosen for disp_windowCand.
                if (curY0 - wh.h < top) {
                    placeAbove = false;
                    y = curY1;
                    disp_above = y + wh.h;
                } else {
                    placeAbove = true;
                    y = curY0 - wh.h;
                    disp_above = y;
                }

                // Clamps x so the popup stays on screen. For example, with width 1080, popup width
                // 400 and curX 900, x becomes 680.
                int x = curX + wh.w > w ? w - wh.w : curX;

                popupwin.move(wh.w, x, y);
            } else if (GSettings.place == GSettings.placeAppBelow) {
                int y;
                // placeAppBelow: below the cursor unless the popup would run off the bottom, then
                // above it.
                if (curY1 + wh.h > h) {
                    y = curY0 - wh.h;
                    placeAbove = true;
                    disp_above = y;
                } else {
                    placeAbove = false;
                    y = curY1;
                    disp_above = y + wh.h;
                }

                int x = curX + wh.w > w ? w - wh.w : curX;

                popupwin.move(wh.w, x, y);
            } else {
                // Default placement is the top of the screen below the status bar; the returned y
                // is the popup's bottom edge.
                disp_above = top;
                popupwin.move(wh.w, 0, disp_above);
                disp_above += wh.h;
            }
        }

        return disp_above;
    }

    /**
     * Set by disp_windowEdit; tells disp_windowCand whether to stack upward or downward from the
     * cursor.
     */
    boolean placeAbove;
    /**
     * Places the cursor row so its bottom edge is at top.
     */
    private void disp_windowCursor(int top) {
        if (popupwinCursor == null)
            return;
        RowsView.WH wh = mCursor.get_WH();
        popupwinCursor.move(wh.w, top - wh.h);
    }

    /**
     * Places the candidate popup (or the pre-edit strip in sb mode) relative to top and returns
     * top minus its height. Cursor-following placement moves up when placeAbove is set, never
     * above the status bar, and moves down otherwise, going above the cursor if it would overflow.
     */
    private int disp_windowCand(int top) {
        if (popupwinCand == null)
            return top;

        int w = get_display_width();
        int h = get_display_height();

        if (! sbm)
            hide_mCursor();

        RowsView.WH wh;
        if (sbm)
            wh = rv_edit.get_WH();
        else
            wh = mCand.get_WH();

        // With the keyboard showing, or with bottom placement, the window sits right above top.
        if (GSettings.place == GSettings.placeBottom || isInputViewReal()) {
            popupwinCand.move(wh.w, 0, top - wh.h);
        } else if (GSettings.place == GSettings.placeAppBelow || GSettings.place == GSettings.placeAppAbove) {
            // When the edit popup is above the cursor, this one goes above it too.
            if (placeAbove) {
                top -= wh.h;
                int min_top = Util.getStatusBarHeight(this);
                if (top < min_top)
                    top = min_top;
            } else {
                // Below the cursor, a window that would overflow the bottom is placed above the
                // cursor instead.
                if (top + wh.h > h)
                    top = curY0 - wh.h;
            }

            int x = curX + wh.w > w ? w - wh.w : curX;

            popupwinCand.move(wh.w, x, top);
        } else {
            popupwinCand.move(wh.w, 0, top);
        }

        // The returned value is used by callers that stack further rows.
        return top - wh.h;
    }

    /**
     * In non-sb mode with single-char candidates, places that row right above top and returns the
     * new top; otherwise returns top unchanged.
     */
    private int disp_windowSingle(int top) {
        if (!sbm && popupwinSingle != null && single_char_cand_strsN != 0 && mSingle != null) {
            RowsView.WH wh = mSingle.get_WH();
            popupwinSingle.move(wh.w, top - wh.h);
            top -= wh.h;
        }
        return top;
    }

    /**
     * Stacks the popups upward: edit area first, single-char row above it, cursor row above the
     * edit area (non-sb), then the candidate window above the single-char row. In sb mode the
     * cursor row goes above the candidate window.
     */
    void disp_window() {
        singleY = disp_windowSingle(editY = disp_windowEdit());

        // In non-sb mode the cursor row sits on the edit area.
        if (! sbm && mCursor != null && mCursor.isVisible())
            disp_windowCursor(editY);

        int top = editY;
        // The candidate window is placed only when it has content: the pre-edit in sb mode, or
        // candidates in non-sb mode.
        if (sbm && preedit_strsN > 0 || !sbm && sele_strsN > 0)
            top = disp_windowCand(singleY);

        if (sbm && mCursor != null && mCursor.isVisible())
            disp_windowCursor(top);
    }

    /**
     * Shows or hides the popups after the 50 ms delay from start_disp_timer.
     */
    Runnable run_disp_window =new Runnable() {
        @Override
        public void run() {
            show_hide_popup();
            run_disp=false;
        }
    };

    /**
     * Applies visibility from content: the pre-edit window, the candidate window, the single-char
     * row and the cursor row. sb mode swaps which popup holds which content, as set up in
     * create_EditCand.
     */
    void show_hide_popup() {
        // Embedded sb mode shows the strip in popupwinCand; non-sb mode shows the edit popup and
        // hides the toolbar tools.
        if (preedit_strsN > 0) {
            if (sbm) {
                if (embed_edit_enabled()) {
                    popupwinCand.show();
                    popupwinCand.v.invalidate();
                }
            } else {
                if (mTB != null)
                    mTB.hide_llTools();
                set_edit_vi(true);
                if (popupwin!=null) {
                    popupwin.show();
                    popupwin.v.invalidate();
                }
            }
        }

        // Candidates hide the toolbar tools in embedded sb mode, or show the popup that holds
        // them.
        if (sele_strsN > 0) {
            if (sbm) {
                if (embed_edit_enabled())
                    mTB.hide_llTools();
                else {
                    popupwin.show();
                    popupwin.v.invalidate();
                }
            } else {
                popupwinCand.show();
                popupwinCand.v.invalidate();
            }
        } else if (sbm) {
            if (!embed_edit_enabled() && popupwin != null)
                popupwin.hide();
        } else
            popupwinCand.hide();

        // popupwinSingle exists in non-sb mode whenever the single row does.
        if (!sbm && single_char_cand_strsN > 0)
            popupwinSingle.show();

        // The cursor row is shown when the mode allows it and the row itself is marked visible.
        if ((!sbm || sb_show_cursorRow()) &&
                mCursor != null && mCursor.isVisible())
            popupwinCursor.show();
    }

    /**
     * Posts a show 50 ms later, replacing any pending one. It is skipped while a refresh is
     * pending, since the refresh also shows, or before the UI exists.
     */
    private void start_disp_timer() {
        // A pending refresh already shows after moving.
        if (ll_cand_view_valid() && !run_refresh) {
            if (run_disp)
                handler.removeCallbacks(run_disp_window);

            run_disp=true;
            handler.postDelayed(run_disp_window, 50);
        }
    }

    void start_activity(String cls) {
        Util.start_activity(this, cls);
    }

    private void open_url(String url) {
        GcinTools.open_url(this, url);
    }

    private void gtab_punc() {
        save_kbd();
        setKeyboard(get_mChinesePuncGtabKeyboard());
    }

    /**
     * Calls the framework method but answers from soft_kbd_on; if the framework call throws, the
     * view is shown.
     */
    @Override
    public boolean onEvaluateInputViewShown() {
        try {
            super.onEvaluateInputViewShown();
        } catch (Exception e) {
            return true;
        }
        return soft_kbd_on();
    }

    /**
     * Native engine interface. The methods return little directly and leave results in fields of
     * this class; callers redraw after each one.
     */
    public native void gcinIMSetTsinPhoMode(int mode);
    public native void gcinIMClientGetPreEdit(byte has_phy_kbd);
    public native void gcinIMClientOpen(String dirname);
    public native void gcinIMClientINMDList();
    public native boolean gcinIMClientClickEdit(int i);
    public native void gcinIMClientAddStrEditBuffer(String s);
    public native void gcinIMClientClickSingleChar(int idx);
    public native void gcinIMClientFlushBuffer(String key);
    public native void gcinIMClientSelectCand(int idx);
    public native void gcinIMClientReset();
    public native void gcinIMClientPageUpDown(int dir);
    public native void gcinIMClientFocusIn();
    public native void gcinIMClientFocusOut();
    /**
     * The null key means a plain flush with no punctuation key.
     */
    void gcinIMClientFlushBuffer() {
        gcinIMClientFlushBuffer(null);
    }

    int bool2int(boolean b) { return b?1:0; }
    public native boolean gcinIMClientForwardKeyPress(int keyval, int state);
    public native boolean gcinIMClientForwardKeyRelease(int keyval, int state);
    public native boolean gcinIMClientGetHalfFull();
    public native String GetsbSave();
    public native void reloadPho();

    /**
     * Redraws every key after labels change.
     */
    void invAll() {
        if (mInputView!=null)
            mInputView.invalidateAllKeys();
    }

    /**
     * Clears the label on result key speech_key_start_ofs - i.
     */
    void clear_speech_key(int i) {
        if (mSpeechRecogKeyboard == null)
            return;
        mSpeechRecogKeyboard.set_key_label(speech_key_start_ofs - i, "");
    }

    /**
     * Result i is shown on key -500 - i, so the five results use -500..-504; key -500 also shows
     * listening status.
     */
    int speech_key_start_ofs = -500;
    int speech_keyN = 5;
    void clear_speech_keyAll() {
        for (int i = 0; i < speech_keyN; i++)
            clear_speech_key(i);
        invAll();
    }

    void show_kbd() {
        updateInputViewShown();
        if (!isInputViewShown())
            showWindow(true);
    }

    /**
     * Receives recognizer callbacks. Errors become a message plus "??" on the status key; results
     * fill the result keys.
     */
    class Speechlistener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) { }
        public void onRmsChanged(float rmsdB) { }
        public void onBufferReceived(byte[] buffer) { }
        public void onPartialResults(Bundle partialResults) { }
        public void onEvent(int eventType, Bundle params) { }
        public void onBeginningOfSpeech() {
        }

        public void onEndOfSpeech() {
        }

        /**
         * The recognizer is cancelled first so sr_busy clears and a new attempt can start.
         */
        public void onError(int error) {
            cancel_sr();
            String text=null;
            if (error == SpeechRecognizer.ERROR_NETWORK || error== SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                text=Util.Rstr(Gcin.this, R.string.NetworkError);
            else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                text = "Busy !";
            } else if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                text=Util.Rstr(Gcin.this, R.string.NoMatch);
            } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                // On Android 11 and later, a missing permission opens the speech activity instead
                // of showing a message.
                if (Util.is_android11()) {
                    start_SpeechRecActivity();
                } else {
                    text = Util.Rstr(Gcin.this, R.string.NeedAudioRec);
                }
            } else if (error == SpeechRecognizer.ERROR_CLIENT) {
                text=Util.Rstr(Gcin.this, R.string.ClientErr);
            } else if (error == SpeechRecognizer.ERROR_AUDIO)
                text="error audio";
            else
                text="無法辨識： error code:"+error;

            if (text != null)
                Util.msg(Gcin.this, text);
            // Calls setSpeechButton0, which needs the speech keyboard to exist.
            setSpeechButton0("??");
            invAll();
        }

        /**
         * Puts up to five results on keys -500..-504 and clears the unused ones. For example,
         * three results fill -500..-502 and blank -503 and -504.
         */
        public void onResults(Bundle results) {
            setSpeechButton0(" ");
            if (results == null) {
                cancel_sr();
                return;
            }
            ArrayList<String> resultL = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (resultL == null) {
                cancel_sr();
                return;
            }
            int i = 0;
            // Bounded by both the list size and speech_keyN.
            for (; i < resultL.size() && i < speech_keyN; i++) {
                int code = speech_key_start_ofs - i;

                String s = resultL.get(i);
                int last_idx = s.length() - 1;

                // A trailing full stop is removed only when it is not the whole string.
                if (last_idx > 0 && s.charAt(last_idx) == '。')
                    s = s.substring(0, last_idx);

                // The hardware keyboard shows pick numbers; onKeyDown removes these two characters
                // again when committing.
                if (has_physical_kbd() && GSettings.phy_kbd_disp_cand_key) {
                    s = (i+1) + " " + s;
                }
                mSpeechRecogKeyboard.set_key_label(code, s);
            }
            // Continues from where the fill stopped.
            for (; i < speech_keyN; i++)
                clear_speech_key(i);
            invAll();
            // Clears sr_busy so the next tap can start again.
            cancel_sr();
        }
    }

    /**
     * Key -500 doubles as a status label: "..." while listening, "??" after an error, " " when
     * results arrive. It needs mSpeechRecogKeyboard to exist.
     */
    void setSpeechButton0(String s) {
        mSpeechRecogKeyboard.set_key_label(speech_key_start_ofs, s);
    }

    /**
     * Created once by init_sr, reused, and destroyed by free_sr.
     */
    private SpeechRecognizer sr;
    boolean sr_busy = false;
    /**
     * Clears the result keys, waits 200 ms, and starts listening for five free-form results.
     * sr_busy is set only after startListening succeeds.
     */
    private void start_speech_recog() {
        clear_speech_keyAll();
        // Blocks the calling thread for 200 ms.
        SystemClock.sleep(200);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        String lang=tsin_pho_mode?"zh_TW":"en_US";
        // The language is forced in English mode, and in Chinese mode only when
        // speech_recog_set_lang is on.
        if (tsin_pho_mode && GSettings.speech_recog_set_lang || ! tsin_pho_mode) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, lang);
        }
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, Gcin.class.toString());
        // One result per result key.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, speech_keyN);
        try {
            sr.startListening(intent);
        } catch (Exception e) {
            Util.msg(this, e);
            return;
        }

        // A failed start leaves sr_busy false, so the next tap tries again.
        sr_busy = true;
        setSpeechButton0("...");
    }

    static boolean hasRecordAudio(Context ctx) {
        return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the label of code on the keyboard now shown, or null when there is no keyboard or no
     * label.
     */
    private String get_key_str(int code) {
        MyKeyboard kbd = (MyKeyboard)mInputView.getKeyboard();
        if (kbd == null)
            return null;
        CharSequence s = kbd.get_key_label(code);

        if (s == null)
            return null;
        return s.toString();
    }

    private void send_key_label(int code) {
        send_text(get_key_str(code));
    }

    /**
     * Sends a speech result. With gb output on, the text is converted with Sim2TradActivity.s2t in
     * the Trad2Sim direction first; a null result sends nothing.
     */
    private void send_key_label_t2s(int code) {
        String s= get_key_str(code);
        if (! gb_output) {
            send_text(s);
            return;
        }
        if (s == null || s.length()==0) return;
        GcinTools.ll_ts_edit(this);
        // ll_ts_edit runs first, before this conversion.
        String out_str = Sim2TradActivity.s2t(s, Sim2TradActivity.Trad2Sim);
        if (out_str == null) return;

        send_text(out_str);
    }

    /**
     * Stops listening but keeps the recognizer for reuse.
     */
    private void cancel_sr() {
        sr_busy = false;

        if (sr==null) return;
        sr.cancel();
    }

    /**
     * Destroys the recognizer and ignores any error from destroy; it is recreated by the next
     * init_sr.
     */
    private void free_sr() {
        if (sr==null) return;
        try {
            sr.destroy();
        } catch (Exception e) {
        }
        sr=null;
        sr_busy = false;
    }

    /**
     * Key 53 on the cursor and function pads shows the Shift latch state.
     */
    void disp_shift_key() {
        if (mInputView != null && (mCurKeyboard == mCursorKeyboard || mCurKeyboard == mFuncKeyboard)) {
            mCurKeyboard.set_key_label(53, soft_key_pad_shift_pressed ? "Shift Pr" : "Shift");
            mCurKeyboard.invalidateKey(mInputView, 53);
        }
    }

    /**
     * Key 5 on the same pads shows the Ctrl latch state.
     */
    void disp_ctrl_key() {
        MyKeyboard kbd = mCurKeyboard;
        if (mInputView != null && (kbd==mCursorKeyboard || kbd == mFuncKeyboard)) {
            kbd.set_key_label(5, soft_key_pad_ctrl_pressed ? "CtrlP" : "Ctrl");
            kbd.invalidateKey(mInputView, 5);
        }
    }

    /**
     * Records the shown keyboard as the one to return to, except the punctuation, input-method
     * switch and user-row keyboards, so returning never lands on a temporary keyboard.
     */
    void save_kbd() {
        if (mInputView == null)
            return;
        MyKeyboard kbd=(MyKeyboard)mInputView.getKeyboard();
        // These three are always temporary.
        if (kbd == mChinesePuncGtabKeyboard || kbd == mIMSwitchKeyboard || kbd == mUserRow4Keyboard)
            return;
        mSavedKeyboard = kbd;
    }

    /**
     * Commits pending text, saves the return keyboard (unless the user row is already current),
     * and shows the user symbol row.
     */
    void switch_to_UserRow4Keyboard() {
        FlushBuffer();
        if (mInputView == null)
            return;
        if(mCurKeyboard != mUserRow4Keyboard)
            save_kbd();
        setKeyboard(get_mUserRow4Keyboard());
    }

    /**
     * Mouse scroll pages the emoji keyboard, with 2 for up and 1 for down.
     */
    @Override
    public void onMouseScroll(boolean up) {
        if (mCurKeyboard == null) return;

        MyKeyboard kbd=(MyKeyboard) mInputView.getKeyboard();
        if (kbd==mEmojiKeyboard)
            EmojiKbd.emoji.kbd_handler(up ? 2 : 1);
    }

    @Override
    public void onRightButtonDown() {
        im_switch_keyboard1();
    }

    /**
     * Frees the player so only one clip holds audio resources at a time.
     */
    void release_mp() {
        if (mp == null)
            return;
        mp.release();
        mp = null;
    }

    /**
     * Plays a sound file; failures are only logged, and the player stays assigned until the next
     * call or release_mp.
     */
    public void audioPlayer(String path) {
        release_mp();
        mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * idx indexes msgRes; 0 is the only valid value.
     */
    public void toastMsg(int idx) {
        Util.msg(this, msgRes[idx]);
    }

    // record the screen position of the client's text cursor
    @Override
    public void onUpdateCursorAnchorInfo(CursorAnchorInfo info) {
        // The insertion marker's top point is moved into screen coordinates by translating the
        // app's matrix and mapping the origin.
        float[] pt = new float[2];
        Matrix m = info.getMatrix();
        m.postTranslate(info.getInsertionMarkerHorizontal(), info.getInsertionMarkerTop());
        m.mapPoints(pt);
        curX = (int) pt[0];
        curY0 = (int) pt[1];

        // A second matrix, translated to the marker bottom, gives curY1 the same way.
        Matrix m2 = info.getMatrix();
        pt[1] = 0;
        pt[0] = 0;
        m2.postTranslate(info.getInsertionMarkerHorizontal(), info.getInsertionMarkerBottom());
        m2.mapPoints(pt);
        curY1 = (int) pt[1];
    }

    /**
     * Commits text to the app; null or empty text is ignored. Cursor tracking is rearmed after
     * each commit.
     */
    void send_text(CharSequence s) {
        if (s == null || s.length() == 0) return;
        if (!valid_ic())
            return;
        ic.commitText(s, 1);
        // The baseline is taken 100 ms later, so the IME's own insertion is not read as a user
        // cursor move.
        update_appCursor();
    }

    /**
     * Shows the engine's pre-edit (pre_app) as the app's composing text.
     */
    private void disp_composing_text() {
        if (!valid_ic())
            return;
        // Non-ASCII pre-edit is shown inline only when dispComposing is on.
        if (RowsView.isPureAscii(pre_app) || GSettings.dispComposing) {
            ic.setComposingText(pre_app, 1);
            update_appCursor_();
        }
    }

    /**
     * Mirror of the consumed-key path in handleCharacter, for key releases; returns whether the
     * engine took the release.
     */
    private boolean forwardKeyRelease(int keyval, int state) {

        if (gcinIMClientForwardKeyRelease(keyval, state)) {
            if (forwardKey_ret_str.length() > 0)
                send_text(forwardKey_ret_str);
            display_edit_candidate();
            try {
                setCandidatesViewShown(true);
            } catch (Exception e) {
            }

            disp_composing_text();
            return true;
        }

        return false;
    }

    /**
     * Hides the keyboard. The engine loses focus and its output is committed, the rows are
     * cleared, and the mode goes back to the default for the next field. The hardware-keyboard
     * soft-view toggle is also turned off.
     */
    void handleClose() {
        // Cleared first so only output produced by the focus-out call is sent.
        forwardKey_ret_str = "";
        gcinIMClientFocusOut();
        if (forwardKey_ret_str.length() > 0)
            send_text(forwardKey_ret_str);
        finish();
        requestHideSelf(0);
        if (mInputView != null)
            mInputView.closing();
        SetTsinPhoMode(bool2int(en_ch()));
        physical_kbd_show_soft_kbd=false;
    }

    /**
     * Moves the edit cursor right; reaching the end slot hides the cursor row and redraws.
     */
    public void swipeRight() {
        handleCharacter(XK_Right, 0);
        // The end slot has no cursor row.
        if (cursor_pos >= preedit_strsN-1) {
            hide_mCursor();
            display_edit_candidate();
        }
    }

    public void swipeLeft() {
        handleCharacter(XK_Left, 0);
    }

    /**
     * Needs mInputView to be non-null.
     */
    boolean is_qwerty() {
        MKeyboard kbd=mInputView.getKeyboard();
        return (kbd==mQwertyKeyboard);
    }

    /**
     * Tests one bit of GSettings.swipe_flags.
     */
    boolean flag_on(int flag) {
        return (flag & GSettings.swipe_flags)>0;
    }

    /**
     * Sends a swipe or mini-key label. A single ASCII character on QWERTY goes to the engine
     * without the added Shift bit (with_shift_val false); anything else commits pending text and
     * then the label.
     */
    void send_key_text(CharSequence labelRB) {
        char ch=labelRB.charAt(0);
        // Checks only the first char for ASCII; the length check limits this to one char.
        if (is_qwerty() && (ch & 0x80)==0 && labelRB.length()<=1)
            handleCharacter(ch, 0, false);
        else {
            FlushBuffer();
            send_text(labelRB);
        }
    }

    /**
     * Handles vertical swipes on a key. Some keys run shortcuts when their swipe flag is set. On
     * QWERTY a swipe sends a secondary label, an uppercase letter or a bottom-row alternative. On
     * phonetic keyboards it sends a phonetic symbol or an English letter. On the other listed
     * keyboards it sends the secondary label or the letter.
     */
    public void swipeKeyUpDown(MKeyboard.Key key, int code, boolean up) {
        char ch = (char) code;
        String lc = Character.toString(ch);
        String uc = lc.toUpperCase(Locale.ENGLISH);
        MyKeyboard kbd = (MyKeyboard) mInputView.getKeyboard();

        // These shortcuts apply on any keyboard.
        if (code == '\n' && flag_on(GSettings.SWIPE_IM_SWITCH))
            im_switch_keyboard1();
        else if (code == -54 && flag_on(GSettings.SWIPE_USER_ROW4))
            switch_to_UserRow4Keyboard();
        else if (code == -3 && flag_on(GSettings.SWIPE_CURSOR_KBD))
            open_CursorKbd();
        else if (code == -51 && flag_on(GSettings.SWIPE_NUMBER_KBD))
            switch_mNumberKeyboard();
        else if (code == ' ' && flag_on(GSettings.SWIPE_CLIPBOARD))
            start_clipboard_man();
        else if (is_qwerty()) {
            if (code == -50 && flag_on(GSettings.SWIPE_EN_CHINESE_CLOSE))
                handleClose();
            else {
                // A key with a secondary label sends it, or, when only popupCharacters exist,
                // sends its first char on an up swipe and its second on a down swipe (or the first
                // if there is just one).
                if (key.with_labelRB && key.labelRB.length() > 0) {
                    if (key.popupCharacters != null || key.popupArr != null) {

                        CharSequence labelRB;
                        if (key.popupArr != null) {
                            labelRB = key.labelRB;
                        } else {
                            // Up uses index 0 and down uses index 1.
                            int ofs = up ? 0 : 1;
                            if (ofs >= key.popupCharacters.length())
                                ofs = 0;
                            labelRB = key.popupCharacters.subSequence(ofs, ofs + 1);
                        }
                        send_key_text(labelRB);
                        return;
                    }
                }

                // Letters swipe to uppercase through the engine.
                if (lc.charAt(0) >= 'a' && lc.charAt(0) <= 'z')
                    handleCharacter(uc.charAt(0), 0);
                else if (flag_on(GSettings.SWIPE_QWERTY_BOTTOM)) {
                    if (code == ',')
                        handleCharacter('<', 0);
                    else if (code=='.')
                        handleCharacter('>', 0);
                    else if (code == -2)
                        switch_to_UserRow4Keyboard();
                    else if (code == -1)
                        setCapsLock();
                }
            }
        } else {
            // Phonetic keyboards ignore swipes while an sb pre-edit exists; Backspace swipes call
            // ch2pho.
            if (kbd == mRow4Keyboard || kbd == mRow4ETKeyboard ||
                    kbd == mRow3Keyboard || kbd == mRowHsuKeyboard || kbd == mPho21Keyboard) {
                // Stops a swipe from committing text in the middle of an sb composition.
                if (sbm && preedit_strsN > 0)
                    return;
                if (code == XK_Backspace) {
                    ch2pho();
                    return;
                }

                // The row-4 keyboard's swipe output depends on swipe_pho_key. In phonetic mode an
                // up swipe sends the symbol paired with the key in phokbm, and a down swipe sends
                // the uppercase letter. In English mode the letter, or the key's secondary char,
                // is sent.
                if (code > 0 && kbd == mRow4Keyboard) {
                    if (GSettings.swipe_pho_key == GSettings.Swipe_pho_key_pho) {
                        if (up) {
                            // phokbm stores each symbol right before its key, so the char at i - 1
                            // is the symbol. indexOf finds the first match, and a match at index 0
                            // is skipped.
                            int i = phokbm.indexOf(lc);
                            if (i > 0) {
                                String s = phokbm.substring(i - 1, i);
                                FlushBuffer();
                                send_text(s);
                            } else if (key.with_labelRB) {
                                int ofs = up ? 0 : 1;
                                send_text(key.popupCharacters.subSequence(ofs, ofs + 1));
                            }
                        } else {
                            FlushBuffer();
                            send_text(uc);
                        }
                    } else if (GSettings.swipe_pho_key == GSettings.Swipe_pho_key_en) {
                        // Up gives uppercase and down gives lowercase.
                        String s = up ? uc : lc;
                        FlushBuffer();
                        if (key.with_labelRB) {
                            int ofs = up ? 0 : 1;
                            send_text(key.popupCharacters.subSequence(ofs, ofs + 1));
                        } else
                            send_text(s);
                    }
                } else if (kbd == mPho21Keyboard) {
                    onKey(code, null);
                    onKey(code, null);
                }
            } else if (kbd == mRow4_gtab_Keyboard || kbd == mRow3_gtab_Keyboard || kbd == mSpeechRecogKeyboard || kbd == mUserRow4Keyboard || kbd == mNumberKeyboard || kbd == mChinesePuncGtabKeyboard) {
                // An up swipe sends the secondary label. On the punctuation keyboard it also goes
                // back to Chinese.
                if (key.with_labelRB && up) {
                    send_text(key.labelRB);
                    if (kbd==mChinesePuncGtabKeyboard)
                        switch_to_chinese();
                    return;
                }

                FlushBuffer();
                send_text(up ? uc : lc);
            }
        }
    }

    /**
     * Swipe entry: dir 0 and 1 are horizontal and, when enabled, move the app's cursor left or
     * right; dir 2 swipes down and dir 3 swipes up. The emoji and single-char keyboards use
     * vertical swipes for paging.
     */
    @Override
    public void swipeKey(MKeyboard.Key key, int dir) {
        int code=key.codes[0];
        MyKeyboard kbd=(MyKeyboard) mInputView.getKeyboard();
        if (kbd == null)
            return;
        // swiping left/right moves the cursor
        if ((dir == 0 || dir == 1) && (flag_on(GSettings.SWIPE_SPACE_LR) && code == ' ' || flag_on(GSettings.SWIPE_ANY_LR))) {
            FlushBuffer();
            keyDownUp(dir==0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            return;
        }

        // Down swipe: next page on emoji and single-char keyboards, else the up/down handler with
        // up false.
        if (dir==2) {
            if (kbd == mEmojiKeyboard)
                EmojiKbd.emoji.next_page();
            else if (kbd == mSingleCandKeyboard)
                singleCandPageDown();
            else
                swipeKeyUpDown(key, code, false);
        } else if (dir==3) {
            if (kbd == mEmojiKeyboard)
                EmojiKbd.emoji.prev_page();
            else if (kbd == mSingleCandKeyboard)
                singleCandPageUp();
            else
                swipeKeyUpDown(key, code, true);
        } else if (dir==1) {
            // On the Pho21 keyboard a dir 1 swipe sends the key twice, the same as a vertical
            // swipe there.
            if (kbd == mPho21Keyboard) {
                onKey(code, null);
                onKey(code, null);
            }
        }
    }

    /**
     * Writes each kbd_map_arr label onto the Chinese keyboard; ch_key_en_kbd turns this off.
     */
    private void display_kbd_map() {
        if (mCurKeyboard_ch == null)	return;
        // With this setting the Chinese keyboard keeps its own labels.
        if (GSettings.ch_key_en_kbd)	return;
        for (int i = 0; i < kbd_map_arrN; i++) {
            mCurKeyboard_ch.set_key_label(kbd_map_arr[i].kint, kbd_map_arr[i].name);
        }
    }

    // each bopomofo symbol followed by its key
    String phokbm = "ㄅ1ㄆq"+"ㄇa"+"ㄈz"+
            "ㄉ2"+
            "ㄊw"+"ㄋs"+"ㄌx"+
            "ㄍe"+"ㄎd"+"ㄏc"+
            "ㄐr"+"ㄐR"+"ㄑf"+"ㄒv"+
            "ㄓ5"+"ㄔt"+"ㄕg"+"ㄖb"+
            "ㄗy"+"ㄘh"+"ㄙn"+
            "ㄧu"+"ㄨj"+"ㄩm"+
            "ㄚ8"+
            "ㄛi"+"ㄜk"+"ㄝ,"+
            "ㄞ9"+"ㄟo"+"ㄠl"+
            "ㄡ."+
            "ㄣp"+"ㄢ0"+"ㄤ;"+
            "ㄥ/"+"ㄦ-"+"˙7"+
            "ˊ6"+"ˇ3"+"ˋ4";

    String[] numbers = new String[] {
            "⒈⒉⒊⒋⒌⒍⒎⒏⒐⒑",
                    "⑴⑵⑶⑷⑸⑹⑺⑻⑼⑽",
                    "①②③④⑤⑥⑦⑧⑨⑩",
                    "❶❷❸❹❺❻❼❽❾❿",
    };

    /**
     * Message resources selected by toastMsg's index.
     */
    int[] msgRes=new int[] {
            R.string.NotAChineseCh};

    /**
     * Mini-key tap on a key's secondary label: sends the label, then goes back from the
     * punctuation, emoji or user-row keyboard using the same rules as onKey's label-key branch.
     */
    @Override
    public void onKeyMini(int kc, CharSequence labelRB) {
        MyKeyboard kbd = (MyKeyboard)mInputView.getKeyboard();
        // Ignored while an sb pre-edit exists.
        if (sbm && preedit_strsN > 0) return;
        if (kbd == mEmojiKeyboard || kbd == mUserRow4Keyboard)
            FlushBuffer();
        send_key_text(labelRB);
        vibrate();

        if (kbd == mChinesePuncGtabKeyboard) {
            switch_to_chinese();
        } else if (kbd == mEmojiKeyboard || kbd == mUserRow4Keyboard) {
            // Same return rules as onKey: saved or Chinese, rebuilt if the width changed, with
            // punctuation mapped to Chinese and symbols to QWERTY.
            MyKeyboard revert = mSavedKeyboard != null ? mSavedKeyboard : mCurKeyboard_ch;
            if (kbd == mEmojiKeyboard)
                EmojiKbd.emoji.updateLabelFile(settings, labelRB.toString());

            if (revert != null && revert.wide != this.is_wide_screen()) {
                update_keyboard(true);
                revert = mCurKeyboard_ch;
            }
            display_edit_candidate();

            if (revert == mChinesePuncGtabKeyboard)
                revert = mCurKeyboard_ch;
            else if (revert == mSymbolsKeyboard || revert == mSymbolsShiftedKeyboard)
                revert = mQwertyKeyboard;

            if (revert == null) {
                display_edit();
                revert = mCurKeyboard_ch;
            }

            if (physical_kbd_show_soft_kbd)
                toggle_physical_kbd_show_soft_kbd();
            setKeyboard(revert);
            SetTsinPhoMode(revert != mCurKeyboard_ch ? 0 : 1);
        }
    }

    /**
     * Shows the Chinese keyboard and redraws without changing the engine mode; does nothing for
     * bypassed fields.
     */
    void switch_to_chinese0() {
        if (bypass_server)
            return;

        if (mCurKeyboard_ch!=null)
            setKeyboard(mCurKeyboard_ch);
        display_edit_candidate();
    }

    /**
     * Also puts the engine in Chinese mode and frees the recognizer.
     */
    void switch_to_chinese() {
        if (bypass_server)
            return;
        SetTsinPhoMode(1);
        free_sr();
        switch_to_chinese0();
    }

    /**
     * Shows unshifted QWERTY and puts the engine in English mode. The layout number is synced so
     * update_keyboard does not switch back. mInputView must exist.
     */
    void switch_to_english() {
        free_sr();
        set_special_keyboard(get_mQwertyKeyboard());
        mInputView.setShifted(false);
        SetTsinPhoMode(0);
        current_kbd_layout = new_kbd_layout;
        display_edit_candidate();
    }

    /**
     * Theme settings as of the last new_keyboardview; update_inputview compares them with
     * GSettings.
     */
    int key_bg;
    boolean useUserTextColor,useUserbgColor;
    int userTextColor,userbgColor;
    /**
     * Replaces the keyboard view: removes the last MyKeyboardView child, inflates the theme layout
     * from key_bgs, records the theme settings, attaches the listener, reloads the keyboard and
     * hands scr_kbd_top to the framework.
     */
    void new_keyboardview() {
        // Only one keyboard view is removed, searching from the end.
        for (int i = ll_edit_view.getChildCount() - 1; i >= 0; i--)
            if (ll_edit_view.getChildAt(i) instanceof MyKeyboardView) {
                ll_edit_view.removeViewAt(i);
                break;
            }

        key_bg=GSettings.key_bg;
        // key_bg must be a valid index; onCreateInputView clamps it before this call.
        mInputView = (MyKeyboardView) getLayoutInflater().inflate(key_bgs[key_bg], null);
        userTextColor=GSettings.userTextColor;
        useUserTextColor=GSettings.useUserTextColor;
        userbgColor=GSettings.userbgColor;
        useUserbgColor=GSettings.useUserbgColor;
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setPreviewEnabled(GSettings.preview_enabled);
        if (mTB!=null)
            mTB.setInputView(mInputView);
        ll_edit_view.addView(mInputView);
        update_keyboard(true);
        // The framework gets the whole root, not just the keyboard.
        setInputView(scr_kbd_top);
        return;
    }

    /**
     * The soft keyboard is on when there is no hardware keyboard, when the user asked to show it
     * anyway, or when settings force it on.
     */
    boolean soft_kbd_on()  {
        return has_screen_kbd() || physical_kbd_show_soft_kbd || GSettings.soft_kbd==GSettings.SoftKBD_on;
    }

    /**
     * Builds the input view, or returns null when the soft keyboard is off. It rebuilds the UI if
     * needed, clamps the theme index, creates the keyboard view, redraws the engine state for
     * non-bypassed fields and refreshes the clipboard label.
     */
    public View onCreateInputView() {
        // Null asks the framework to show no input view.
        if (! soft_kbd_on())
            return null;
        free_sr();
        clear_disp_timer();
        if (ll_edit_view==null)
            init_ui("onCreateInputView");
        if (mTBChange())
            disp_windowEdit();

        hide_popup();
        clear_all();

        // An out-of-range theme index falls back to the first theme.
        if (GSettings.key_bg>=key_bgs.length)
            GSettings.key_bg=0;

        // Capital-character fields get English mode before and after the view is built.
        if (upper)
            gcinIMSetTsinPhoMode(0);
        new_keyboardview();

        // Bypassed fields show no engine state.
        if (! bypass_server) {
            get_pre();
            display_edit_candidate();
        }

        if (GSettings.clipboard_man) {
            if (clipman == null)
                set_clipman();
            if (clipman != null)
                disp_clip_text();
        }
        if (upper)
            gcinIMSetTsinPhoMode(0);
        app_kbd();

        return scr_kbd_top;
    }

    /**
     * update_keyboard compares current_kbd_layout with new_kbd_layout, and in_method with
     * old_in_method, to decide whether to reload; this class only reads new_kbd_layout and
     * in_method.
     */
    private int new_kbd_layout, current_kbd_layout;
    int in_method, old_in_method;
}
