/*
 * Builds the input method's settings screen from the preference XML and keeps it in step with the
 * static fields of GSettings. onCreate looks up every checkbox and list by key and gives each list
 * a listener that stores the chosen value and shows its label as the summary. updateWidgets copies
 * the GSettings fields into the widgets, and runs on create and again on every resume. onPause
 * does the reverse: booleans are copied directly, list values are parsed into ints, and the groups
 * of toolbar and swipe checkboxes are ORed into bitmasks. It then runs LCheck, writes the settings
 * back, clears the running keyboard's state and calls the native reload. Every lookup must find
 * its key, because onPause and updateWidgets dereference every field without a null check.
 */
package com.brarinor.gcinfree;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

/**
 * The activity is registered as a change listener on the root PreferenceScreen only. The list
 * preferences get their own listener from set_auto_update, and the checkboxes have no listener of
 * their own.
 */
public class GcinIMESettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
  GcinSound gs;
  private CheckBoxPreference mKeySoundPref;
  private CheckBoxPreference mVibratePref;
  private CheckBoxPreference mgtab_phrase_pre_select;
  private CheckBoxPreference mChKeyEnKbd;
  private CheckBoxPreference mgtab_disp_key_codes;
  private CheckBoxPreference mtilt_keyboard;
  private CheckBoxPreference mini_tsin_pho_mode;
  private CheckBoxPreference preview_enabled;
  private CheckBoxPreference phonetic_speak;
  private CheckBoxPreference ch_kbd_remap_en;
  private CheckBoxPreference gtab_show_num_keys;
  private CheckBoxPreference gcin_buffer_select_char_auto_right;
  private CheckBoxPreference phonetic_char_dynamic_sequence;
  private CheckBoxPreference single_char_cand;
  private CheckBoxPreference auto_repeat;
  private CheckBoxPreference clipboard_man;
  private CheckBoxPreference gcin_escape_clear_edit_buffer;

  /**
   * Portrait toolbar checkboxes. Each one stands for a single EDIT_TOOL_BAR_* bit, and onPause ORs
   * all of them into GSettings.edit_tool_bar.
   */
  private CheckBoxPreference tb_CursorKbd, tb_UserSymbols, tb_Emoji, tb_123Kbd, tb_Close, tb_IM_switch, tb_Tools, tb_CM,
                             tb_Mic, tb_Paste, tb_Simplified, tb_AndroidKbd, tb_SingleHand, tb_half_full, tb_def_pho,
			     tb_resend_edit, tb_pho_huge, tb_medium, tb_big, tb_today, tb_femoji,
			     tb_func, tb_ctrlF, tb_ctrlS, tb_ctrlO, tb_symbol1, tb_symbol2, tb_symbol3, tb_speak,
			     tb_tbSwitch;

  /**
   * The same set of toolbar buttons for the second toolbar. These are read from and written to
   * GSettings.edit_tool_bar2, using the same EDIT_TOOL_BAR_* bits as the first set.
   */
  private CheckBoxPreference tb2_CursorKbd, tb2_UserSymbols, tb2_Emoji, tb2_123Kbd, tb2_Close, tb2_IM_switch, tb2_Tools, tb2_CM,
                             tb2_Mic, tb2_Paste, tb2_Simplified, tb2_AndroidKbd, tb2_SingleHand, tb2_half_full, tb2_def_pho,
			     tb2_resend_edit, tb2_pho_huge, tb2_medium, tb2_big, tb2_today, tb2_femoji,
			     tb2_func, tb2_ctrlF, tb2_ctrlS, tb2_ctrlO, tb2_symbol1, tb2_symbol2, tb2_symbol3, tb2_speak,
			     tb2_tbSwitch;
			     
  /**
   * Landscape toolbar checkboxes for GSettings.edit_tool_bar_land. Unlike the two sets above,
   * there is no tbSwitch member, so onPause never sets the EDIT_TOOL_BAR_TB_SWITCH bit in the
   * landscape mask.
   */
  private CheckBoxPreference tb_CursorKbd_l, tb_UserSymbols_l, tb_Emoji_l, tb_123Kbd_l, tb_Close_l, tb_IM_switch_l, tb_Tools_l, tb_CM_l,
                             tb_Mic_l, tb_Paste_l, tb_Simplified_l, tb_AndroidKbd_l, tb_SingleHand_l, tb_half_full_l, tb_def_pho_l,
			     tb_resend_edit_l, tb_pho_huge_l, tb_medium_l, tb_big_l, tb_today_l, tb_femoji_l,
			     tb_func_l, tb_ctrlF_l, tb_ctrlS_l, tb_ctrlO_l, tb_symbol1_l, tb_symbol2_l, tb_symbol3_l, tb_speak_l;
			     
  private CheckBoxPreference single_hand_left;
  private CheckBoxPreference gtab_unique_auto_send;
  private CheckBoxPreference keyRBLabel, picBGgrid, photoCrop, always_portrait_kbd, spaceDispClipboard, shadowText, dispComposing,
                             gcin_punc_auto_send, useUserTextColor, useUserbgColor, gtab_screen_digit_sel;
  private CheckBoxPreference speech_recog_set_lang;
  private CheckBoxPreference toolbar_light;
  private CheckBoxPreference phonetic_huge_tab;
  private CheckBoxPreference sb, sbClosedForPhy;
  private CheckBoxPreference en_pre_select;
  private CheckBoxPreference gtab_embed_cand;
  private CheckBoxPreference keep_en_ch;

  /**
   * Each SWIPE_* checkbox maps to the GSettings constant of the same name, and all of them are
   * combined into GSettings.swipe_flags.
   */
  private CheckBoxPreference SWIPE_IM_SWITCH;
  private CheckBoxPreference SWIPE_USER_ROW4;
  private CheckBoxPreference SWIPE_CURSOR_KBD;
  private CheckBoxPreference SWIPE_NUMBER_KBD;
  private CheckBoxPreference SWIPE_QWERTY_BOTTOM;
  private CheckBoxPreference SWIPE_CLIPBOARD;
  private CheckBoxPreference SWIPE_SPACE_LR;
  private CheckBoxPreference SWIPE_ANY_LR;
  private CheckBoxPreference SWIPE_EN_CHINESE_CLOSE;

  private CheckBoxPreference phy_kbd_disp_cand_key;
  private CheckBoxPreference speechCandidate;
  private CheckBoxPreference pho_no_tone;
  private CheckBoxPreference pho_no_tone_phy_off;
  private CheckBoxPreference en_sym_auto_close;
  private CheckBoxPreference clipmanCleanFiles;

  /**
   * List preferences. All of them except mPhoKbmPref and mPhoneticSelKeyPref are parsed with
   * Integer.parseInt in onPause, so their entry values in the XML must be decimal integers.
   */
  private ListPreference mPhoKbmPref;
  private ListPreference mPhoneticSelKeyPref;
  private ListPreference mTsinSpaceOptPref;
  private ListPreference mIMToggleKeysPref;
  private ListPreference msoft_kbd;
  private ListPreference key_height, key_heightw, cand_x_gap, key_bg, en_kbd, gcin_screen_selN, long_press_space, kbd_key_font_size;
  private ListPreference pho21_dur, single_hand_shrinkW, single_hand_shrinkH, mGtabPreSelect, mGtabDispPartialMatch, mtsin_chinese_english_toggle_key;
  private ListPreference swipe_key_dist, embed_edit, vibrate_duration, speechRecog, swipe_pho_key;
  private ListPreference gtab_auto_select_by_phrase, gtab_space_auto_first, gtab_press_full_auto_send;
  /**
   * This instance is only passed to LCheck.check and used for writeBack in onPause. The settings
   * values themselves are all read and written through static GSettings fields.
   */
  private GSettings settings;
  private ListPreference displayUpwardShift, keySpacing, place, row_height, font_ratio, gtab_bq, pho41_layout, qw_layout;
  private ListPreference kbd_key_font_size_rb;

  /**
   * Makes a list preference persist the choice itself and replace its summary with the label of
   * the chosen entry. For example, picking the entry whose value is "2" calls setValue("2"), and
   * getEntry then returns the label at the same index in the entries array. A null argument throws
   * NullPointerException here, so the key passed to findPreference must exist.
   */
  static void set_auto_update(final ListPreference cur_preference)
  {
    cur_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
	// The cast holds because the listener is only ever attached to the ListPreference passed as
	// the method's parameter.
	ListPreference lstPref = (ListPreference)preference;
	lstPref.setValue(o.toString());
	// The summary changes only through this listener. updateWidgets sets values but leaves
	// summaries as they are.
	lstPref.setSummary(lstPref.getEntry());
	return false; //don't overwrite the new value
      }
    });
  }

  /**
   * Builds the preference tree, binds every widget field by key, wires the list listeners and the
   * root listener, adds the header and footer views, and finally fills the widgets from GSettings.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The preference tree must be loaded first, or every findPreference call below returns null.
    addPreferencesFromResource(R.xml.prefs);
    // These setup calls run on every creation, before any widget is looked up. Their results are
    // not kept.
    GcinTools.load_so(this);
    new CopyFiles(this).copy_files();
    gs=new GcinSound(this);
    PreferenceScreen rs = getPreferenceScreen();
    // The first three checkboxes are found through string resources. All other keys are literals
    // and must match the XML keys exactly, including the hyphenated ones such as
    // "gcin-escape_clear-edit-buffer".
    mKeySoundPref = (CheckBoxPreference) rs.findPreference(getString(R.string.sound_on));
    mVibratePref = (CheckBoxPreference) rs.findPreference(getString(R.string.vibrate_on));
    mChKeyEnKbd = (CheckBoxPreference) rs.findPreference(getString(R.string.ch_key_en_kbd));
    mgtab_phrase_pre_select = (CheckBoxPreference) rs.findPreference("gtab_phrase_pre_select");
    mgtab_disp_key_codes = (CheckBoxPreference) rs.findPreference("gtab_disp_key_codes");
    mtilt_keyboard = (CheckBoxPreference) rs.findPreference("tilt_keyboard");
    mini_tsin_pho_mode = (CheckBoxPreference) rs.findPreference("ini_tsin_pho_mode");
    preview_enabled = (CheckBoxPreference) rs.findPreference("preview_enabled");
    phonetic_speak = (CheckBoxPreference) rs.findPreference("phonetic_speak");
    ch_kbd_remap_en = (CheckBoxPreference) rs.findPreference("ch_kbd_remap_en");
    gtab_show_num_keys = (CheckBoxPreference) rs.findPreference("gtab_show_num_keys");
    gcin_buffer_select_char_auto_right = (CheckBoxPreference) rs.findPreference("gcin_buffer_select_char_auto_right");
    phonetic_char_dynamic_sequence = (CheckBoxPreference) rs.findPreference("phonetic_char_dynamic_sequence");
    single_char_cand = (CheckBoxPreference) rs.findPreference("single_char_cand");
    auto_repeat = (CheckBoxPreference) rs.findPreference("auto_repeat");
    clipboard_man = (CheckBoxPreference) rs.findPreference("clipboard_man");
    gcin_escape_clear_edit_buffer = (CheckBoxPreference) rs.findPreference("gcin-escape_clear-edit-buffer");

    // The tb_ keys for the portrait toolbar, the tb2_ keys for the second toolbar and the _l keys
    // for the landscape toolbar share their base names. The suffix or prefix alone decides which
    // bitmask each checkbox feeds in onPause.
    tb_CursorKbd = (CheckBoxPreference) rs.findPreference("tb_CursorKbd");
    tb_UserSymbols = (CheckBoxPreference) rs.findPreference("tb_UserSymbols");
    tb_Emoji = (CheckBoxPreference) rs.findPreference("tb_Emoji");
    tb_123Kbd = (CheckBoxPreference) rs.findPreference("tb_123Kbd");
    tb_Close = (CheckBoxPreference) rs.findPreference("tb_Close");
    tb_IM_switch = (CheckBoxPreference) rs.findPreference("tb_IM_switch");
    tb_Tools = (CheckBoxPreference) rs.findPreference("tb_Tools");
    tb_CM = (CheckBoxPreference) rs.findPreference("tb_CM");
    tb_Mic = (CheckBoxPreference) rs.findPreference("tb_Mic");
    tb_Paste = (CheckBoxPreference) rs.findPreference("tb_Paste");
    tb_Simplified = (CheckBoxPreference) rs.findPreference("tb_Simplified");
    tb_AndroidKbd = (CheckBoxPreference) rs.findPreference("tb_AndroidKbd");
    tb_SingleHand = (CheckBoxPreference) rs.findPreference("tb_SingleHand");
    tb_half_full = (CheckBoxPreference) rs.findPreference("tb_half_full");
    tb_def_pho = (CheckBoxPreference) rs.findPreference("tb_def_pho");
    tb_resend_edit = (CheckBoxPreference) rs.findPreference("tb_resend_edit");
    tb_pho_huge = (CheckBoxPreference) rs.findPreference("tb_pho_huge");
    tb_medium = (CheckBoxPreference) rs.findPreference("tb_medium");
    tb_big = (CheckBoxPreference) rs.findPreference("tb_big");
    tb_today = (CheckBoxPreference) rs.findPreference("tb_today");
    tb_femoji = (CheckBoxPreference) rs.findPreference("tb_femoji");
    tb_func = (CheckBoxPreference) rs.findPreference("tb_func");
    tb_ctrlF = (CheckBoxPreference) rs.findPreference("tb_ctrlF");
    tb_ctrlS = (CheckBoxPreference) rs.findPreference("tb_ctrlS");
    tb_ctrlO = (CheckBoxPreference) rs.findPreference("tb_ctrlO");
    tb_symbol1 = (CheckBoxPreference) rs.findPreference("tb_symbol1");
    tb_symbol2 = (CheckBoxPreference) rs.findPreference("tb_symbol2");
    tb_symbol3 = (CheckBoxPreference) rs.findPreference("tb_symbol3");
    tb_speak = (CheckBoxPreference) rs.findPreference("tb_speak");
    tb_tbSwitch = (CheckBoxPreference) rs.findPreference("tb_tbSwitch");

    tb2_CursorKbd = (CheckBoxPreference) rs.findPreference("tb2_CursorKbd");
    tb2_UserSymbols = (CheckBoxPreference) rs.findPreference("tb2_UserSymbols");
    tb2_Emoji = (CheckBoxPreference) rs.findPreference("tb2_Emoji");
    tb2_123Kbd = (CheckBoxPreference) rs.findPreference("tb2_123Kbd");
    tb2_Close = (CheckBoxPreference) rs.findPreference("tb2_Close");
    tb2_IM_switch = (CheckBoxPreference) rs.findPreference("tb2_IM_switch");
    tb2_Tools = (CheckBoxPreference) rs.findPreference("tb2_Tools");
    tb2_CM = (CheckBoxPreference) rs.findPreference("tb2_CM");
    tb2_Mic = (CheckBoxPreference) rs.findPreference("tb2_Mic");
    tb2_Paste = (CheckBoxPreference) rs.findPreference("tb2_Paste");
    tb2_Simplified = (CheckBoxPreference) rs.findPreference("tb2_Simplified");
    tb2_AndroidKbd = (CheckBoxPreference) rs.findPreference("tb2_AndroidKbd");
    tb2_SingleHand = (CheckBoxPreference) rs.findPreference("tb2_SingleHand");
    tb2_half_full = (CheckBoxPreference) rs.findPreference("tb2_half_full");
    tb2_def_pho = (CheckBoxPreference) rs.findPreference("tb2_def_pho");
    tb2_resend_edit = (CheckBoxPreference) rs.findPreference("tb2_resend_edit");
    tb2_pho_huge = (CheckBoxPreference) rs.findPreference("tb2_pho_huge");
    tb2_medium = (CheckBoxPreference) rs.findPreference("tb2_medium");
    tb2_big = (CheckBoxPreference) rs.findPreference("tb2_big");
    tb2_today = (CheckBoxPreference) rs.findPreference("tb2_today");
    tb2_femoji = (CheckBoxPreference) rs.findPreference("tb2_femoji");
    tb2_func = (CheckBoxPreference) rs.findPreference("tb2_func");
    tb2_ctrlF = (CheckBoxPreference) rs.findPreference("tb2_ctrlF");
    tb2_ctrlS = (CheckBoxPreference) rs.findPreference("tb2_ctrlS");
    tb2_ctrlO = (CheckBoxPreference) rs.findPreference("tb2_ctrlO");
    tb2_symbol1 = (CheckBoxPreference) rs.findPreference("tb2_symbol1");
    tb2_symbol2 = (CheckBoxPreference) rs.findPreference("tb2_symbol2");
    tb2_symbol3 = (CheckBoxPreference) rs.findPreference("tb2_symbol3");
    tb2_speak = (CheckBoxPreference) rs.findPreference("tb2_speak");
    tb2_tbSwitch = (CheckBoxPreference) rs.findPreference("tb2_tbSwitch");

    tb_CursorKbd_l = (CheckBoxPreference) rs.findPreference("tb_CursorKbd_l");
    tb_UserSymbols_l = (CheckBoxPreference) rs.findPreference("tb_UserSymbols_l");
    tb_Emoji_l = (CheckBoxPreference) rs.findPreference("tb_Emoji_l");
    tb_123Kbd_l = (CheckBoxPreference) rs.findPreference("tb_123Kbd_l");
    tb_Close_l = (CheckBoxPreference) rs.findPreference("tb_Close_l");
    tb_IM_switch_l = (CheckBoxPreference) rs.findPreference("tb_IM_switch_l");
    tb_Tools_l = (CheckBoxPreference) rs.findPreference("tb_Tools_l");
    tb_CM_l = (CheckBoxPreference) rs.findPreference("tb_CM_l");
    tb_Mic_l = (CheckBoxPreference) rs.findPreference("tb_Mic_l");
    tb_Paste_l = (CheckBoxPreference) rs.findPreference("tb_Paste_l");
    tb_Simplified_l = (CheckBoxPreference) rs.findPreference("tb_Simplified_l");
    tb_AndroidKbd_l = (CheckBoxPreference) rs.findPreference("tb_AndroidKbd_l");
    tb_SingleHand_l = (CheckBoxPreference) rs.findPreference("tb_SingleHand_l");
    tb_half_full_l = (CheckBoxPreference) rs.findPreference("tb_half_full_l");
    tb_def_pho_l = (CheckBoxPreference) rs.findPreference("tb_def_pho_l");
    tb_resend_edit_l = (CheckBoxPreference) rs.findPreference("tb_resend_edit_l");
    tb_pho_huge_l = (CheckBoxPreference) rs.findPreference("tb_pho_huge_l");
    tb_medium_l = (CheckBoxPreference) rs.findPreference("tb_medium_l");
    tb_big_l = (CheckBoxPreference) rs.findPreference("tb_big_l");
    tb_today_l = (CheckBoxPreference) rs.findPreference("tb_today_l");
    tb_femoji_l = (CheckBoxPreference) rs.findPreference("tb_femoji_l");
    tb_func_l = (CheckBoxPreference) rs.findPreference("tb_func_l");
    tb_ctrlF_l = (CheckBoxPreference) rs.findPreference("tb_ctrlF_l");
    tb_ctrlS_l = (CheckBoxPreference) rs.findPreference("tb_ctrlS_l");
    tb_ctrlO_l = (CheckBoxPreference) rs.findPreference("tb_ctrlO_l");
    tb_symbol1_l = (CheckBoxPreference) rs.findPreference("tb_symbol1_l");
    tb_symbol2_l = (CheckBoxPreference) rs.findPreference("tb_symbol2_l");
    tb_symbol3_l = (CheckBoxPreference) rs.findPreference("tb_symbol3_l");
    tb_speak_l = (CheckBoxPreference) rs.findPreference("tb_speak_l");
    single_hand_left = (CheckBoxPreference) rs.findPreference("single_hand_left");
    // This key uses hyphens while its field uses underscores. The same applies to the two gtab
    // list keys further down.
    gtab_unique_auto_send = (CheckBoxPreference) rs.findPreference("gtab-unique-auto-send");
    keyRBLabel = (CheckBoxPreference) rs.findPreference("keyRBLabel");
    picBGgrid = (CheckBoxPreference) rs.findPreference("picBGgrid");
    photoCrop = (CheckBoxPreference) rs.findPreference("photoCrop");
    always_portrait_kbd = (CheckBoxPreference) rs.findPreference("always_portrait_kbd");
    spaceDispClipboard = (CheckBoxPreference) rs.findPreference("spaceDispClipboard");
    toolbar_light = (CheckBoxPreference) rs.findPreference("toolbar_light");
    phonetic_huge_tab = (CheckBoxPreference) rs.findPreference("phonetic_huge_tab");
    sb = (CheckBoxPreference) rs.findPreference("sb");
    sbClosedForPhy = (CheckBoxPreference) rs.findPreference("sbClosedForPhy");
    en_pre_select = (CheckBoxPreference) rs.findPreference("en_pre_select");
    gtab_embed_cand = (CheckBoxPreference) rs.findPreference("gtab_embed_cand");
    keep_en_ch = (CheckBoxPreference) rs.findPreference("keep_en_ch");

    SWIPE_IM_SWITCH = (CheckBoxPreference) rs.findPreference("SWIPE_IM_SWITCH");
    SWIPE_USER_ROW4 = (CheckBoxPreference) rs.findPreference("SWIPE_USER_ROW4");
    SWIPE_CURSOR_KBD = (CheckBoxPreference) rs.findPreference("SWIPE_CURSOR_KBD");
    SWIPE_NUMBER_KBD = (CheckBoxPreference) rs.findPreference("SWIPE_NUMBER_KBD");
    SWIPE_QWERTY_BOTTOM = (CheckBoxPreference) rs.findPreference("SWIPE_QWERTY_BOTTOM");
    SWIPE_CLIPBOARD = (CheckBoxPreference) rs.findPreference("SWIPE_CLIPBOARD");
    SWIPE_SPACE_LR = (CheckBoxPreference) rs.findPreference("SWIPE_SPACE_LR");
    SWIPE_ANY_LR = (CheckBoxPreference) rs.findPreference("SWIPE_ANY_LR");
    SWIPE_EN_CHINESE_CLOSE = (CheckBoxPreference) rs.findPreference("SWIPE_EN_CHINESE_CLOSE");

    phy_kbd_disp_cand_key = (CheckBoxPreference) rs.findPreference("phy_kbd_disp_cand_key");
    speechCandidate = (CheckBoxPreference) rs.findPreference("speechCandidate");
    pho_no_tone = (CheckBoxPreference) rs.findPreference("pho_no_tone");
    pho_no_tone_phy_off = (CheckBoxPreference) rs.findPreference("pho_no_tone_phy_off");
    en_sym_auto_close = (CheckBoxPreference) rs.findPreference("en_sym_auto_close");
    shadowText = (CheckBoxPreference) rs.findPreference("shadowText");
    dispComposing = (CheckBoxPreference) rs.findPreference("dispComposing");
    gcin_punc_auto_send = (CheckBoxPreference) rs.findPreference("gcin_punc_auto_send");
    useUserTextColor = (CheckBoxPreference) rs.findPreference("useUserTextColor");
    useUserbgColor = (CheckBoxPreference) rs.findPreference("useUserbgColor");

    gtab_screen_digit_sel = (CheckBoxPreference) rs.findPreference("gtab_screen_digit_sel");
    speech_recog_set_lang = (CheckBoxPreference) rs.findPreference("speech_recog_set_lang");
    clipmanCleanFiles = (CheckBoxPreference) rs.findPreference("clipmanCleanFiles");
    gtab_embed_cand = (CheckBoxPreference) rs.findPreference("gtab_embed_cand");

    // Each list lookup is followed at once by set_auto_update. That call fails with a
    // NullPointerException if the key is missing from the XML.
    mPhoKbmPref = (ListPreference) rs.findPreference(getString(R.string.pho_kbm)); set_auto_update(mPhoKbmPref);

    mPhoneticSelKeyPref = (ListPreference) rs.findPreference("phonetic_sel_key"); set_auto_update(mPhoneticSelKeyPref);
    mTsinSpaceOptPref = (ListPreference) rs.findPreference("tsin_space_opt"); set_auto_update(mTsinSpaceOptPref);
    mIMToggleKeysPref = (ListPreference) rs.findPreference("im_toggle_keys_opt"); set_auto_update(mIMToggleKeysPref);
    mGtabPreSelect = (ListPreference) rs.findPreference("gtab_pre_select"); set_auto_update(mGtabPreSelect);
    mGtabDispPartialMatch = (ListPreference) rs.findPreference("gtab_disp_partial_match"); set_auto_update(mGtabDispPartialMatch);
    mtsin_chinese_english_toggle_key = (ListPreference) rs.findPreference("tsin_chinese_english_toggle_key"); set_auto_update(mtsin_chinese_english_toggle_key);
    gtab_auto_select_by_phrase = (ListPreference) rs.findPreference("gtab_auto_select_by_phrase"); set_auto_update(gtab_auto_select_by_phrase);
    msoft_kbd = (ListPreference) rs.findPreference("soft_kbd"); set_auto_update(msoft_kbd);
    key_height = (ListPreference) rs.findPreference("key_height"); set_auto_update(key_height);
    key_heightw = (ListPreference) rs.findPreference("key_heightw"); set_auto_update(key_heightw);
    cand_x_gap = (ListPreference) rs.findPreference("cand_x_gap"); set_auto_update(cand_x_gap);
    key_bg = (ListPreference) rs.findPreference("key_bg"); set_auto_update(key_bg);
    en_kbd = (ListPreference) rs.findPreference("en_kbd"); set_auto_update(en_kbd);
    gcin_screen_selN = (ListPreference) rs.findPreference("gcin_screen_selN"); set_auto_update(gcin_screen_selN);
    long_press_space = (ListPreference) rs.findPreference("long_press_space"); set_auto_update(long_press_space);
    kbd_key_font_size = (ListPreference) rs.findPreference("kbd_key_font_size"); set_auto_update(kbd_key_font_size);
    pho21_dur = (ListPreference) rs.findPreference("pho21_dur"); set_auto_update(pho21_dur);
    single_hand_shrinkW = (ListPreference) rs.findPreference("single_hand_shrinkW"); set_auto_update(single_hand_shrinkW);
    single_hand_shrinkH = (ListPreference) rs.findPreference("single_hand_shrinkH"); set_auto_update(single_hand_shrinkH);
    swipe_key_dist = (ListPreference) rs.findPreference("swipe_key_dist"); set_auto_update(swipe_key_dist);
    embed_edit = (ListPreference) rs.findPreference("embed_edit"); set_auto_update(embed_edit);
    vibrate_duration = (ListPreference) rs.findPreference("vibrate_duration"); set_auto_update(vibrate_duration);
    speechRecog = (ListPreference) rs.findPreference("speechRecog"); set_auto_update(speechRecog);
    swipe_pho_key = (ListPreference) rs.findPreference("swipe_pho_key"); set_auto_update(swipe_pho_key);
    gtab_space_auto_first = (ListPreference) rs.findPreference("gtab-space-auto-first");

    set_auto_update(gtab_space_auto_first);

    gtab_press_full_auto_send = (ListPreference) rs.findPreference("gtab-press-full-auto-send");
    set_auto_update(gtab_press_full_auto_send);
    displayUpwardShift = (ListPreference) rs.findPreference("displayUpwardShift"); set_auto_update(displayUpwardShift);
    keySpacing = (ListPreference) rs.findPreference("keySpacing"); set_auto_update(keySpacing);
    place = (ListPreference) rs.findPreference("place"); set_auto_update(place);
    row_height = (ListPreference) rs.findPreference("row_height"); set_auto_update(row_height);
    font_ratio = (ListPreference) rs.findPreference("font_ratio"); set_auto_update(font_ratio);
    gtab_bq = (ListPreference) rs.findPreference("gtab_bq"); set_auto_update(gtab_bq);
    pho41_layout = (ListPreference) rs.findPreference("pho41_layout"); set_auto_update(pho41_layout);
    qw_layout = (ListPreference) rs.findPreference("qw_layout"); set_auto_update(qw_layout);
    kbd_key_font_size_rb = (ListPreference) rs.findPreference("kbd_key_font_size_rb"); set_auto_update(kbd_key_font_size_rb);

    // This sets the listener on the screen object itself. onPreferenceChange below simply accepts
    // every change.
    rs.setOnPreferenceChangeListener(this);
    settings=new GSettings(this);

    // The views returned by MyAd.get are attached as a footer and a header around the preference
    // list. This must happen after the tree is loaded, since getListView belongs to this
    // activity's content.
    ListView lv=getListView();
    lv.addFooterView(MyAd.get(this));
    lv.addHeaderView(MyAd.get(this));

    // This must run after every field above has been assigned, because updateWidgets dereferences
    // each of them.
    updateWidgets();
  }

  /**
   * Refreshing on resume means the widgets show whatever the static GSettings fields hold when the
   * screen becomes visible again.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    updateWidgets();
  }

  /**
   * This adds no cleanup of its own. The settings are saved in onPause, not here.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Parses the stored string value of a list. If the value is null or not a decimal integer,
   * Integer.parseInt throws NumberFormatException and the rest of onPause does not run.
   */
  int get_list_int(ListPreference pref)
  {
    return Integer.parseInt(pref.getValue());
  }

  /**
   * Turns a checkbox into one bit of a mask, returning n when it is checked and 0 otherwise. With
   * flag values A and B and only those two boxes checked, ORing the terms gives A|B.
   */
  int bool2int(CheckBoxPreference pref, int n)
  {
    return (pref.isChecked()) ? n : 0;
  }

  /**
   * Saves the whole screen each time the activity leaves the foreground. It copies the widgets
   * into the static GSettings fields, builds the bitmasks, validates, writes back, resets the live
   * keyboard and reloads native state, then handles clipboard cleanup and the sound files.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // The booleans are plain copies of the checkbox states, with no cross-field rules here. Any
    // such rules would run later in LCheck.check.
    GSettings.mKeySound = mKeySoundPref.isChecked();
    GSettings.mVibrate = mVibratePref.isChecked();
    GSettings.gtab_disp_key_codes = mgtab_disp_key_codes.isChecked();
    GSettings.gtab_phrase_pre_select = mgtab_phrase_pre_select.isChecked();
    GSettings.tilt_keyboard = mtilt_keyboard.isChecked();

    GSettings.ini_tsin_pho_mode = mini_tsin_pho_mode.isChecked();
    GSettings.ch_key_en_kbd = mChKeyEnKbd.isChecked();
    GSettings.preview_enabled = preview_enabled.isChecked();
    GSettings.phonetic_speak = phonetic_speak.isChecked();
    GSettings.ch_kbd_remap_en = ch_kbd_remap_en.isChecked();
    GSettings.gtab_show_num_keys = gtab_show_num_keys.isChecked();
    GSettings.gcin_buffer_select_char_auto_right = gcin_buffer_select_char_auto_right.isChecked();
    GSettings.phonetic_char_dynamic_sequence = phonetic_char_dynamic_sequence.isChecked();
    GSettings.single_char_cand = single_char_cand.isChecked();
    GSettings.auto_repeat = auto_repeat.isChecked();
    GSettings.clipboard_man = clipboard_man.isChecked();
    GSettings.gcin_escape_clear_edit_buffer = gcin_escape_clear_edit_buffer.isChecked();
    GSettings.single_hand_left = single_hand_left.isChecked();
    GSettings.phy_kbd_disp_cand_key = phy_kbd_disp_cand_key.isChecked();
    GSettings.gtab_unique_auto_send = gtab_unique_auto_send.isChecked();
    GSettings.speechCandidate = speechCandidate.isChecked();
    GSettings.keyRBLabel = keyRBLabel.isChecked();
    GSettings.picBGgrid = picBGgrid.isChecked();
    GSettings.photoCrop = photoCrop.isChecked();
    GSettings.pho_no_tone = pho_no_tone.isChecked();
    GSettings.pho_no_tone_phy_off = pho_no_tone_phy_off.isChecked();
    GSettings.en_sym_auto_close = en_sym_auto_close.isChecked();
    GSettings.always_portrait_kbd = always_portrait_kbd.isChecked();
    GSettings.spaceDispClipboard = spaceDispClipboard.isChecked();
    GSettings.shadowText = shadowText.isChecked();
    GSettings.dispComposing = dispComposing.isChecked();
    GSettings.gcin_punc_auto_send = gcin_punc_auto_send.isChecked();
    GSettings.useUserTextColor = useUserTextColor.isChecked();
    GSettings.useUserbgColor = useUserbgColor.isChecked();

    GSettings.gtab_screen_digit_sel = gtab_screen_digit_sel.isChecked();
    GSettings.speech_recog_set_lang = speech_recog_set_lang.isChecked();
    GSettings.toolbar_light = toolbar_light.isChecked();
    GSettings.phonetic_huge_tab = phonetic_huge_tab.isChecked();
    GSettings.sb = sb.isChecked();
    GSettings.sbClosedForPhy = sbClosedForPhy.isChecked();
    GSettings.en_pre_select = en_pre_select.isChecked();

    GSettings.gtab_embed_cand = gtab_embed_cand.isChecked();
    GSettings.keep_en_ch = keep_en_ch.isChecked();

    // This state is read before any writing happens. It is used only after reload, in the
    // clipboard cleanup test.
    boolean cmclean = clipmanCleanFiles.isChecked();
    // If single_hand_startup is set, single_hand is forced on each time this runs. It is never
    // turned off here.
    if (GSettings.single_hand_startup)
      GSettings.single_hand = true;
    // List values are parsed from strings.
    GSettings.tsin_space_opt = get_list_int(mTsinSpaceOptPref);
    // Each of these reads the list's current value. After a change, that value was stored by the
    // set_auto_update listener, not by the framework.
    GSettings.key_height = get_list_int(key_height);
    GSettings.key_heightw = get_list_int(key_heightw);
    GSettings.cand_x_gap = get_list_int(cand_x_gap);
    GSettings.gtab_auto_select_by_phrase = get_list_int(gtab_auto_select_by_phrase);

    GSettings.im_toggle_keys = get_list_int(mIMToggleKeysPref);
    GSettings.gtab_pre_select = get_list_int(mGtabPreSelect);
    GSettings.gtab_disp_partial_match = get_list_int(mGtabDispPartialMatch);
    GSettings.tsin_chinese_english_toggle_key = get_list_int(mtsin_chinese_english_toggle_key);
    GSettings.soft_kbd = get_list_int(msoft_kbd);
    GSettings.key_bg = get_list_int(key_bg);
    GSettings.en_kbd = get_list_int(en_kbd);
    GSettings.gcin_screen_selN = get_list_int(gcin_screen_selN);
    GSettings.long_press_space = get_list_int(long_press_space);
    GSettings.kbd_key_font_size = get_list_int(kbd_key_font_size);
    GSettings.swipe_key_dist = get_list_int(swipe_key_dist);
    GSettings.embed_edit = get_list_int(embed_edit);
    GSettings.vibrate_duration = get_list_int(vibrate_duration);
    GSettings.speechRecog = get_list_int(speechRecog);
    GSettings.swipe_pho_key = get_list_int(swipe_pho_key);
    GSettings.gtab_space_auto_first = get_list_int(gtab_space_auto_first);
    GSettings.gtab_press_full_auto_send = get_list_int(gtab_press_full_auto_send);
    GSettings.displayUpwardShift = get_list_int(displayUpwardShift);
    GSettings.keySpacing = get_list_int(keySpacing);
    GSettings.place = get_list_int(place);
    GSettings.row_height = get_list_int(row_height);
    GSettings.font_ratio = get_list_int(font_ratio);
    GSettings.gtab_bq = get_list_int(gtab_bq);
    GSettings.pho41_layout = get_list_int(pho41_layout);
    GSettings.qw_layout = get_list_int(qw_layout);
    GSettings.kbd_key_font_size_rb = get_list_int(kbd_key_font_size_rb);

    // Each checked portrait toolbar box contributes its EDIT_TOOL_BAR_* bit, and unchecked ones
    // contribute 0. The trailing 0 lets every term end with the same "|". If no box is checked,
    // the mask is 0.
    GSettings.edit_tool_bar =
      bool2int(tb_CursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd)|
      bool2int(tb_UserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols)|
      bool2int(tb_Emoji, GSettings.EDIT_TOOL_BAR_Emoji)|
      bool2int(tb_123Kbd, GSettings.EDIT_TOOL_BAR_123)|
      bool2int(tb_Close, GSettings.EDIT_TOOL_BAR_Close)|
      bool2int(tb_IM_switch, GSettings.EDIT_TOOL_BAR_IM_switch)|
      bool2int(tb_CM, GSettings.EDIT_TOOL_BAR_CM)|
      bool2int(tb_Tools, GSettings.EDIT_TOOL_BAR_Tools)|
      bool2int(tb_Mic, GSettings.EDIT_TOOL_BAR_MIC)|
      bool2int(tb_Paste, GSettings.EDIT_TOOL_BAR_PASTE)|
      bool2int(tb_Simplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED)|
      bool2int(tb_AndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD)|
      bool2int(tb_SingleHand, GSettings.EDIT_TOOL_BAR_SINGLE_HAND)|
      bool2int(tb_half_full, GSettings.EDIT_TOOL_BAR_HALF_FULL)|
      bool2int(tb_def_pho, GSettings.EDIT_TOOL_BAR_DEF_PHO)|
      bool2int(tb_resend_edit, GSettings.EDIT_TOOL_BAR_RESEND_EDIT)|
      bool2int(tb_pho_huge, GSettings.EDIT_TOOL_BAR_PHO_HUGE)|
      bool2int(tb_medium, GSettings.EDIT_TOOL_BAR_MEDIUM)|
      bool2int(tb_big, GSettings.EDIT_TOOL_BAR_BIG)|
      bool2int(tb_today, GSettings.EDIT_TOOL_BAR_TODAY)|
      bool2int(tb_femoji, GSettings.EDIT_TOOL_BAR_FEMOJI)|
      bool2int(tb_func, GSettings.EDIT_TOOL_BAR_FUNC)|
      bool2int(tb_ctrlF, GSettings.EDIT_TOOL_BAR_CtrlF)|
      bool2int(tb_ctrlS, GSettings.EDIT_TOOL_BAR_CtrlS)|
      bool2int(tb_ctrlO, GSettings.EDIT_TOOL_BAR_CtrlO)|
      bool2int(tb_symbol1, GSettings.EDIT_TOOL_BAR_Symbol1)|
      bool2int(tb_symbol2, GSettings.EDIT_TOOL_BAR_Symbol2)|
      bool2int(tb_symbol3, GSettings.EDIT_TOOL_BAR_Symbol3)|
      bool2int(tb_speak, GSettings.EDIT_TOOL_BAR_Speak)|
      bool2int(tb_tbSwitch, GSettings.EDIT_TOOL_BAR_TB_SWITCH)|
      0;

    // The second toolbar mask uses the same bit constants as the first. A given button can
    // therefore be enabled on either toolbar, on both or on neither, independently.
    GSettings.edit_tool_bar2 =
      bool2int(tb2_CursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd)|
      bool2int(tb2_UserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols)|
      bool2int(tb2_Emoji, GSettings.EDIT_TOOL_BAR_Emoji)|
      bool2int(tb2_123Kbd, GSettings.EDIT_TOOL_BAR_123)|
      bool2int(tb2_Close, GSettings.EDIT_TOOL_BAR_Close)|
      bool2int(tb2_IM_switch, GSettings.EDIT_TOOL_BAR_IM_switch)|
      bool2int(tb2_CM, GSettings.EDIT_TOOL_BAR_CM)|
      bool2int(tb2_Tools, GSettings.EDIT_TOOL_BAR_Tools)|
      bool2int(tb2_Mic, GSettings.EDIT_TOOL_BAR_MIC)|
      bool2int(tb2_Paste, GSettings.EDIT_TOOL_BAR_PASTE)|
      bool2int(tb2_Simplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED)|
      bool2int(tb2_AndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD)|
      bool2int(tb2_SingleHand, GSettings.EDIT_TOOL_BAR_SINGLE_HAND)|
      bool2int(tb2_half_full, GSettings.EDIT_TOOL_BAR_HALF_FULL)|
      bool2int(tb2_def_pho, GSettings.EDIT_TOOL_BAR_DEF_PHO)|
      bool2int(tb2_resend_edit, GSettings.EDIT_TOOL_BAR_RESEND_EDIT)|
      bool2int(tb2_pho_huge, GSettings.EDIT_TOOL_BAR_PHO_HUGE)|
      bool2int(tb2_medium, GSettings.EDIT_TOOL_BAR_MEDIUM)|
      bool2int(tb2_big, GSettings.EDIT_TOOL_BAR_BIG)|
      bool2int(tb2_today, GSettings.EDIT_TOOL_BAR_TODAY)|
      bool2int(tb2_femoji, GSettings.EDIT_TOOL_BAR_FEMOJI)|
      bool2int(tb2_func, GSettings.EDIT_TOOL_BAR_FUNC)|
      bool2int(tb2_ctrlF, GSettings.EDIT_TOOL_BAR_CtrlF)|
      bool2int(tb2_ctrlS, GSettings.EDIT_TOOL_BAR_CtrlS)|
      bool2int(tb2_ctrlO, GSettings.EDIT_TOOL_BAR_CtrlO)|
      bool2int(tb2_symbol1, GSettings.EDIT_TOOL_BAR_Symbol1)|
      bool2int(tb2_symbol2, GSettings.EDIT_TOOL_BAR_Symbol2)|
      bool2int(tb2_symbol3, GSettings.EDIT_TOOL_BAR_Symbol3)|
      bool2int(tb2_speak, GSettings.EDIT_TOOL_BAR_Speak)|
      bool2int(tb2_tbSwitch, GSettings.EDIT_TOOL_BAR_TB_SWITCH)|
      0;

    // The landscape mask has one fewer term than the portrait masks. The TB_SWITCH bit is always 0
    // here, whatever was stored before.
    GSettings.edit_tool_bar_land =
      bool2int(tb_CursorKbd_l, GSettings.EDIT_TOOL_BAR_CursorKbd)|
      bool2int(tb_UserSymbols_l, GSettings.EDIT_TOOL_BAR_UserSymbols)|
      bool2int(tb_Emoji_l, GSettings.EDIT_TOOL_BAR_Emoji)|
      bool2int(tb_123Kbd_l, GSettings.EDIT_TOOL_BAR_123)|
      bool2int(tb_Close_l, GSettings.EDIT_TOOL_BAR_Close)|
      bool2int(tb_IM_switch_l, GSettings.EDIT_TOOL_BAR_IM_switch)|
      bool2int(tb_CM_l, GSettings.EDIT_TOOL_BAR_CM)|
      bool2int(tb_Tools_l, GSettings.EDIT_TOOL_BAR_Tools)|
      bool2int(tb_Mic_l, GSettings.EDIT_TOOL_BAR_MIC)|
      bool2int(tb_Paste_l, GSettings.EDIT_TOOL_BAR_PASTE)|
      bool2int(tb_Simplified_l, GSettings.EDIT_TOOL_BAR_SIMPLIFIED)|
      bool2int(tb_AndroidKbd_l, GSettings.EDIT_TOOL_BAR_ANDROID_KBD)|
      bool2int(tb_SingleHand_l, GSettings.EDIT_TOOL_BAR_SINGLE_HAND)|
      bool2int(tb_half_full_l, GSettings.EDIT_TOOL_BAR_HALF_FULL)|
      bool2int(tb_def_pho_l, GSettings.EDIT_TOOL_BAR_DEF_PHO)|
      bool2int(tb_resend_edit_l, GSettings.EDIT_TOOL_BAR_RESEND_EDIT)|
      bool2int(tb_pho_huge_l, GSettings.EDIT_TOOL_BAR_PHO_HUGE)|
      bool2int(tb_medium_l, GSettings.EDIT_TOOL_BAR_MEDIUM)|
      bool2int(tb_big_l, GSettings.EDIT_TOOL_BAR_BIG)|
      bool2int(tb_today_l, GSettings.EDIT_TOOL_BAR_TODAY)|
      bool2int(tb_femoji_l, GSettings.EDIT_TOOL_BAR_FEMOJI)|
      bool2int(tb_func_l, GSettings.EDIT_TOOL_BAR_FUNC)|
      bool2int(tb_ctrlF_l, GSettings.EDIT_TOOL_BAR_CtrlF)|
      bool2int(tb_ctrlS_l, GSettings.EDIT_TOOL_BAR_CtrlS)|
      bool2int(tb_ctrlO_l, GSettings.EDIT_TOOL_BAR_CtrlO)|
      bool2int(tb_symbol1_l, GSettings.EDIT_TOOL_BAR_Symbol1)|
      bool2int(tb_symbol2_l, GSettings.EDIT_TOOL_BAR_Symbol2)|
      bool2int(tb_symbol3_l, GSettings.EDIT_TOOL_BAR_Symbol3)|
      bool2int(tb_speak_l, GSettings.EDIT_TOOL_BAR_Speak)|
      0;

    // The swipe options are packed in the same way. For example, if only SWIPE_CLIPBOARD and
    // SWIPE_SPACE_LR are checked, swipe_flags equals GSettings.SWIPE_CLIPBOARD |
    // GSettings.SWIPE_SPACE_LR.
    GSettings.swipe_flags =
      bool2int(SWIPE_IM_SWITCH, GSettings.SWIPE_IM_SWITCH)|
      bool2int(SWIPE_USER_ROW4, GSettings.SWIPE_USER_ROW4)|
      bool2int(SWIPE_CURSOR_KBD, GSettings.SWIPE_CURSOR_KBD)|
      bool2int(SWIPE_NUMBER_KBD, GSettings.SWIPE_NUMBER_KBD)|
      bool2int(SWIPE_QWERTY_BOTTOM, GSettings.SWIPE_QWERTY_BOTTOM)|
      bool2int(SWIPE_CLIPBOARD, GSettings.SWIPE_CLIPBOARD)|
      bool2int(SWIPE_SPACE_LR, GSettings.SWIPE_SPACE_LR)|
      bool2int(SWIPE_ANY_LR, GSettings.SWIPE_ANY_LR)|
      bool2int(SWIPE_EN_CHINESE_CLOSE, GSettings.SWIPE_EN_CHINESE_CLOSE)|
      0;

    // These three list values are parsed after the masks, but before the check and writeBack
    // below. So all the GSettings fields are in place by the time validation runs.
    GSettings.pho21_dur = get_list_int(pho21_dur);
    GSettings.single_hand_shrinkW = get_list_int(single_hand_shrinkW);
    GSettings.single_hand_shrinkH = get_list_int(single_hand_shrinkH);

    // These two lists hold non-numeric values and are stored as strings rather than parsed. A null
    // value would throw a NullPointerException on toString.
    GSettings.mpho_kb = mPhoKbmPref.getValue().toString();
    GSettings.mphonetic_sel_key = mPhoneticSelKeyPref.getValue().toString();

    // Validation runs on the freshly copied static values before they are persisted. This lets it
    // act on them before writeBack.
    LCheck.check(settings, this);

    // Persisting comes after LCheck, so whatever LCheck leaves in the GSettings fields is what
    // gets written.
    settings.writeBack();

    // The keyboard instance is held in a static field that may be null when no input session
    // exists. In that case there is nothing to clear.
    if (Gcin.gcin!=null)
      Gcin.gcin.clear_all_kbd();

    // The native reload comes after writeBack, so the stored settings are already in place when it
    // runs.
    reload();
    // Cleanup happens only when the clipboard manager is now off and the clean-files box is
    // checked. Turning the manager off without that box keeps the files.
    if (!GSettings.clipboard_man && cmclean) Clipman.clean__file(this);
    if (GSettings.phonetic_speak) {	// need to unzip files
      // This is a new local GcinSound that shadows the gs field created in onCreate. Only its
      // dir_exist result is used.
      GcinSound gs = new GcinSound(this);
      // If the directory is missing, UnzipActivity is started by name. The directory is checked
      // again on every pause while phonetic_speak stays on.
      if (!gs.dir_exist())
        Util.start_activity(this, "UnzipActivity");
    }
  }

  /**
   * Checks the box when flag n is set in the portrait toolbar mask. For example, with a mask of 6
   * (binary 110) and n = 2, 6 & 2 = 2, which is non-zero, so the box is checked; with n = 1 the
   * result is 0 and the box is unchecked.
   */
  void set_ck(CheckBoxPreference pref, int n)
  {
    pref.setChecked((n&GSettings.edit_tool_bar)!=0);
  }

  /**
   * Same bit test as set_ck, but against edit_tool_bar2.
   */
  void set_ck2(CheckBoxPreference pref, int n)
  {
    pref.setChecked((n&GSettings.edit_tool_bar2)!=0);
  }

  /**
   * Same bit test, but against the landscape mask edit_tool_bar_land.
   */
  void set_ck_l(CheckBoxPreference pref, int n)
  {
    pref.setChecked((n&GSettings.edit_tool_bar_land)!=0);
  }

  /**
   * Same bit test, but against swipe_flags, for the SWIPE_* checkboxes.
   */
  void set_ck_sw(CheckBoxPreference pref, int n)
  {
    pref.setChecked((n&GSettings.swipe_flags)!=0);
  }

  /**
   * Mirror of onPause: it pushes every static GSettings value into its widget. Any field added to
   * one of these methods needs a matching line in the other, or the value will not survive a pause
   * and resume.
   */
  private void updateWidgets()
  {
    mKeySoundPref.setChecked(GSettings.mKeySound);
    mVibratePref.setChecked(GSettings.mVibrate);

    mgtab_disp_key_codes.setChecked(GSettings.gtab_disp_key_codes);
    mgtab_phrase_pre_select.setChecked(GSettings.gtab_phrase_pre_select);

    mChKeyEnKbd.setChecked(GSettings.ch_key_en_kbd);

    mtilt_keyboard.setChecked(GSettings.tilt_keyboard);
    mini_tsin_pho_mode.setChecked(GSettings.ini_tsin_pho_mode);
    preview_enabled.setChecked(GSettings.preview_enabled);
    phonetic_speak.setChecked(GSettings.phonetic_speak);
    ch_kbd_remap_en.setChecked(GSettings.ch_kbd_remap_en);
    gtab_show_num_keys.setChecked(GSettings.gtab_show_num_keys);
    gcin_buffer_select_char_auto_right.setChecked(GSettings.gcin_buffer_select_char_auto_right);
    phonetic_char_dynamic_sequence.setChecked(GSettings.phonetic_char_dynamic_sequence);
    single_char_cand.setChecked(GSettings.single_char_cand);
    auto_repeat.setChecked(GSettings.auto_repeat);
    clipboard_man.setChecked(GSettings.clipboard_man);
    gcin_escape_clear_edit_buffer.setChecked(GSettings.gcin_escape_clear_edit_buffer);

    single_hand_left.setChecked(GSettings.single_hand_left);
    phy_kbd_disp_cand_key.setChecked(GSettings.phy_kbd_disp_cand_key);
    gtab_unique_auto_send.setChecked(GSettings.gtab_unique_auto_send);
    speechCandidate.setChecked(GSettings.speechCandidate);
    keyRBLabel.setChecked(GSettings.keyRBLabel);
    picBGgrid.setChecked(GSettings.picBGgrid);
    photoCrop.setChecked(GSettings.photoCrop);
    pho_no_tone.setChecked(GSettings.pho_no_tone);
    pho_no_tone_phy_off.setChecked(GSettings.pho_no_tone_phy_off);
    en_sym_auto_close.setChecked(GSettings.en_sym_auto_close);

    always_portrait_kbd.setChecked(GSettings.always_portrait_kbd);
    spaceDispClipboard.setChecked(GSettings.spaceDispClipboard);
    shadowText.setChecked(GSettings.shadowText);
    dispComposing.setChecked(GSettings.dispComposing);

    gcin_punc_auto_send.setChecked(GSettings.gcin_punc_auto_send);
    useUserTextColor.setChecked(GSettings.useUserTextColor);
    useUserbgColor.setChecked(GSettings.useUserbgColor);

    gtab_screen_digit_sel.setChecked(GSettings.gtab_screen_digit_sel);
    speech_recog_set_lang.setChecked(GSettings.speech_recog_set_lang);
    toolbar_light.setChecked(GSettings.toolbar_light);
    phonetic_huge_tab.setChecked(GSettings.phonetic_huge_tab);
    sb.setChecked(GSettings.sb);
    sbClosedForPhy.setChecked(GSettings.sbClosedForPhy);
    en_pre_select.setChecked(GSettings.en_pre_select);
    gtab_embed_cand.setChecked(GSettings.gtab_embed_cand);
    keep_en_ch.setChecked(GSettings.keep_en_ch);

    // The portrait toolbar boxes are unpacked bit by bit from edit_tool_bar, using the same
    // constant for each box as onPause uses to pack it.
    set_ck(tb_CursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd);
    set_ck(tb_UserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols);
    set_ck(tb_Emoji, GSettings.EDIT_TOOL_BAR_Emoji);
    set_ck(tb_123Kbd, GSettings.EDIT_TOOL_BAR_123);
    set_ck(tb_Close, GSettings.EDIT_TOOL_BAR_Close);
    set_ck(tb_IM_switch, GSettings.EDIT_TOOL_BAR_IM_switch);
    set_ck(tb_CM, GSettings.EDIT_TOOL_BAR_CM);
    set_ck(tb_Tools, GSettings.EDIT_TOOL_BAR_Tools);
    set_ck(tb_Mic, GSettings.EDIT_TOOL_BAR_MIC);
    set_ck(tb_Paste, GSettings.EDIT_TOOL_BAR_PASTE);
    set_ck(tb_Simplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED);
    set_ck(tb_AndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD);
    set_ck(tb_SingleHand, GSettings.EDIT_TOOL_BAR_SINGLE_HAND);
    set_ck(tb_half_full, GSettings.EDIT_TOOL_BAR_HALF_FULL);
    set_ck(tb_def_pho, GSettings.EDIT_TOOL_BAR_DEF_PHO);
    set_ck(tb_resend_edit, GSettings.EDIT_TOOL_BAR_RESEND_EDIT);
    set_ck(tb_pho_huge, GSettings.EDIT_TOOL_BAR_PHO_HUGE);
    set_ck(tb_medium, GSettings.EDIT_TOOL_BAR_MEDIUM);
    set_ck(tb_big, GSettings.EDIT_TOOL_BAR_BIG);
    set_ck(tb_today, GSettings.EDIT_TOOL_BAR_TODAY);
    set_ck(tb_femoji, GSettings.EDIT_TOOL_BAR_FEMOJI);
    set_ck(tb_func, GSettings.EDIT_TOOL_BAR_FUNC);
    set_ck(tb_ctrlF, GSettings.EDIT_TOOL_BAR_CtrlF);
    set_ck(tb_ctrlS, GSettings.EDIT_TOOL_BAR_CtrlS);
    set_ck(tb_ctrlO, GSettings.EDIT_TOOL_BAR_CtrlO);
    set_ck(tb_symbol1, GSettings.EDIT_TOOL_BAR_Symbol1);
    set_ck(tb_symbol2, GSettings.EDIT_TOOL_BAR_Symbol2);
    set_ck(tb_symbol3, GSettings.EDIT_TOOL_BAR_Symbol3);
    set_ck(tb_speak, GSettings.EDIT_TOOL_BAR_Speak);
    set_ck(tb_tbSwitch, GSettings.EDIT_TOOL_BAR_TB_SWITCH);

    set_ck2(tb2_CursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd);
    set_ck2(tb2_UserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols);
    set_ck2(tb2_Emoji, GSettings.EDIT_TOOL_BAR_Emoji);
    set_ck2(tb2_123Kbd, GSettings.EDIT_TOOL_BAR_123);
    set_ck2(tb2_Close, GSettings.EDIT_TOOL_BAR_Close);
    set_ck2(tb2_IM_switch, GSettings.EDIT_TOOL_BAR_IM_switch);
    set_ck2(tb2_CM, GSettings.EDIT_TOOL_BAR_CM);
    set_ck2(tb2_Tools, GSettings.EDIT_TOOL_BAR_Tools);
    set_ck2(tb2_Mic, GSettings.EDIT_TOOL_BAR_MIC);
    set_ck2(tb2_Paste, GSettings.EDIT_TOOL_BAR_PASTE);
    set_ck2(tb2_Simplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED);
    set_ck2(tb2_AndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD);
    set_ck2(tb2_SingleHand, GSettings.EDIT_TOOL_BAR_SINGLE_HAND);
    set_ck2(tb2_half_full, GSettings.EDIT_TOOL_BAR_HALF_FULL);
    set_ck2(tb2_def_pho, GSettings.EDIT_TOOL_BAR_DEF_PHO);
    set_ck2(tb2_resend_edit, GSettings.EDIT_TOOL_BAR_RESEND_EDIT);
    set_ck2(tb2_pho_huge, GSettings.EDIT_TOOL_BAR_PHO_HUGE);
    set_ck2(tb2_medium, GSettings.EDIT_TOOL_BAR_MEDIUM);
    set_ck2(tb2_big, GSettings.EDIT_TOOL_BAR_BIG);
    set_ck2(tb2_today, GSettings.EDIT_TOOL_BAR_TODAY);
    set_ck2(tb2_femoji, GSettings.EDIT_TOOL_BAR_FEMOJI);
    set_ck2(tb2_func, GSettings.EDIT_TOOL_BAR_FUNC);
    set_ck2(tb2_ctrlF, GSettings.EDIT_TOOL_BAR_CtrlF);
    set_ck2(tb2_ctrlS, GSettings.EDIT_TOOL_BAR_CtrlS);
    set_ck2(tb2_ctrlO, GSettings.EDIT_TOOL_BAR_CtrlO);
    set_ck2(tb2_symbol1, GSettings.EDIT_TOOL_BAR_Symbol1);
    set_ck2(tb2_symbol2, GSettings.EDIT_TOOL_BAR_Symbol2);
    set_ck2(tb2_symbol3, GSettings.EDIT_TOOL_BAR_Symbol3);
    set_ck2(tb2_speak, GSettings.EDIT_TOOL_BAR_Speak);
    set_ck2(tb2_tbSwitch, GSettings.EDIT_TOOL_BAR_TB_SWITCH);

    // The landscape group has no tbSwitch box to restore, which matches its shorter mask in
    // onPause.
    set_ck_l(tb_CursorKbd_l, GSettings.EDIT_TOOL_BAR_CursorKbd);
    set_ck_l(tb_UserSymbols_l, GSettings.EDIT_TOOL_BAR_UserSymbols);
    set_ck_l(tb_Emoji_l, GSettings.EDIT_TOOL_BAR_Emoji);
    set_ck_l(tb_123Kbd_l, GSettings.EDIT_TOOL_BAR_123);
    set_ck_l(tb_Close_l, GSettings.EDIT_TOOL_BAR_Close);
    set_ck_l(tb_IM_switch_l, GSettings.EDIT_TOOL_BAR_IM_switch);
    set_ck_l(tb_CM_l, GSettings.EDIT_TOOL_BAR_CM);
    set_ck_l(tb_Tools_l, GSettings.EDIT_TOOL_BAR_Tools);
    set_ck_l(tb_Mic_l, GSettings.EDIT_TOOL_BAR_MIC);
    set_ck_l(tb_Paste_l, GSettings.EDIT_TOOL_BAR_PASTE);
    set_ck_l(tb_Simplified_l, GSettings.EDIT_TOOL_BAR_SIMPLIFIED);
    set_ck_l(tb_AndroidKbd_l, GSettings.EDIT_TOOL_BAR_ANDROID_KBD);
    set_ck_l(tb_SingleHand_l, GSettings.EDIT_TOOL_BAR_SINGLE_HAND);
    set_ck_l(tb_half_full_l, GSettings.EDIT_TOOL_BAR_HALF_FULL);
    set_ck_l(tb_def_pho_l, GSettings.EDIT_TOOL_BAR_DEF_PHO);
    set_ck_l(tb_resend_edit_l, GSettings.EDIT_TOOL_BAR_RESEND_EDIT);
    set_ck_l(tb_pho_huge_l, GSettings.EDIT_TOOL_BAR_PHO_HUGE);
    set_ck_l(tb_medium_l, GSettings.EDIT_TOOL_BAR_MEDIUM);
    set_ck_l(tb_big_l, GSettings.EDIT_TOOL_BAR_BIG);
    set_ck_l(tb_today_l, GSettings.EDIT_TOOL_BAR_TODAY);
    set_ck_l(tb_femoji_l, GSettings.EDIT_TOOL_BAR_FEMOJI);
    set_ck_l(tb_func_l, GSettings.EDIT_TOOL_BAR_FUNC);
    set_ck_l(tb_ctrlF_l, GSettings.EDIT_TOOL_BAR_CtrlF);
    set_ck_l(tb_ctrlS_l, GSettings.EDIT_TOOL_BAR_CtrlS);
    set_ck_l(tb_ctrlO_l, GSettings.EDIT_TOOL_BAR_CtrlO);
    set_ck_l(tb_symbol1_l, GSettings.EDIT_TOOL_BAR_Symbol1);
    set_ck_l(tb_symbol2_l, GSettings.EDIT_TOOL_BAR_Symbol2);
    set_ck_l(tb_symbol3_l, GSettings.EDIT_TOOL_BAR_Symbol3);
    set_ck_l(tb_speak_l, GSettings.EDIT_TOOL_BAR_Speak);

    set_ck_sw(SWIPE_IM_SWITCH, GSettings.SWIPE_IM_SWITCH);
    set_ck_sw(SWIPE_USER_ROW4, GSettings.SWIPE_USER_ROW4);
    set_ck_sw(SWIPE_CURSOR_KBD, GSettings.SWIPE_CURSOR_KBD);
    set_ck_sw(SWIPE_NUMBER_KBD, GSettings.SWIPE_NUMBER_KBD);
    set_ck_sw(SWIPE_QWERTY_BOTTOM, GSettings.SWIPE_QWERTY_BOTTOM);
    set_ck_sw(SWIPE_CLIPBOARD, GSettings.SWIPE_CLIPBOARD);
    set_ck_sw(SWIPE_SPACE_LR, GSettings.SWIPE_SPACE_LR);
    set_ck_sw(SWIPE_ANY_LR, GSettings.SWIPE_ANY_LR);
    set_ck_sw(SWIPE_EN_CHINESE_CLOSE, GSettings.SWIPE_EN_CHINESE_CLOSE);

    // Int settings go back into the lists as decimal strings, the inverse of get_list_int. A
    // number that matches no entry value is still stored, but then getEntry finds no label for it.
    mTsinSpaceOptPref.setValue(String.valueOf(GSettings.tsin_space_opt));
    gtab_auto_select_by_phrase.setValue(String.valueOf(GSettings.gtab_auto_select_by_phrase));

    // The two string-valued lists are restored directly, with no conversion.
    mPhoKbmPref.setValue(GSettings.mpho_kb);
    mPhoneticSelKeyPref.setValue(GSettings.mphonetic_sel_key);
    mIMToggleKeysPref.setValue(String.valueOf(GSettings.im_toggle_keys));
    msoft_kbd.setValue(String.valueOf(GSettings.soft_kbd));
    key_height.setValue(String.valueOf(GSettings.key_height));
    key_heightw.setValue(String.valueOf(GSettings.key_heightw));
    cand_x_gap.setValue(String.valueOf(GSettings.cand_x_gap));
    key_bg.setValue(String.valueOf(GSettings.key_bg));
    en_kbd.setValue(String.valueOf(GSettings.en_kbd));
    gcin_screen_selN.setValue(String.valueOf(GSettings.gcin_screen_selN));
    long_press_space.setValue(String.valueOf(GSettings.long_press_space));
    kbd_key_font_size.setValue(String.valueOf(GSettings.kbd_key_font_size));
    pho21_dur.setValue(String.valueOf(GSettings.pho21_dur));
    single_hand_shrinkW.setValue(String.valueOf(GSettings.single_hand_shrinkW));
    single_hand_shrinkH.setValue(String.valueOf(GSettings.single_hand_shrinkH));

    mGtabPreSelect.setValue(String.valueOf(GSettings.gtab_pre_select));
    mGtabDispPartialMatch.setValue(String.valueOf(GSettings.gtab_disp_partial_match));
    mtsin_chinese_english_toggle_key.setValue(String.valueOf(GSettings.tsin_chinese_english_toggle_key));
    swipe_key_dist.setValue(String.valueOf(GSettings.swipe_key_dist));
    embed_edit.setValue(String.valueOf(GSettings.embed_edit));
    vibrate_duration.setValue(String.valueOf(GSettings.vibrate_duration));
    speechRecog.setValue(String.valueOf(GSettings.speechRecog));
    swipe_pho_key.setValue(String.valueOf(GSettings.swipe_pho_key));

    gtab_space_auto_first.setValue(String.valueOf(GSettings.gtab_space_auto_first));
    gtab_press_full_auto_send.setValue(String.valueOf(GSettings.gtab_press_full_auto_send));
    displayUpwardShift.setValue(String.valueOf(GSettings.displayUpwardShift));
    keySpacing.setValue(String.valueOf(GSettings.keySpacing));
    place.setValue(String.valueOf(GSettings.place));
    row_height.setValue(String.valueOf(GSettings.row_height));
    font_ratio.setValue(String.valueOf(GSettings.font_ratio));
    gtab_bq.setValue(String.valueOf(GSettings.gtab_bq));
    pho41_layout.setValue(String.valueOf(GSettings.pho41_layout));
    qw_layout.setValue(String.valueOf(GSettings.qw_layout));
    kbd_key_font_size_rb.setValue(String.valueOf(GSettings.kbd_key_font_size_rb));
  }

  /**
   * Root-screen listener. Returning true lets every change through unchanged; the lists' own
   * listeners do the real work.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue)
  {
    return true;
  }

  /**
   * Both methods are implemented in native code. reload is called at the end of onPause's save
   * sequence.
   */
  public static native void reload();
  public static native void doExit();
}
