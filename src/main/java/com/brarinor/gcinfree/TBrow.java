/*
 * Builds the keyboard's top bar, a FrameLayout that stacks an edit row (rowsView inside llEdit)
 * over a tool bar (llTools). Only one of the two is shown at a time: display_edit shows the edit
 * text, and clear_edit brings the tool bar back. Which tool buttons exist is set by a bit mask
 * from GSettings for the current orientation. The tool bar is rebuilt only when that mask, the
 * font size or the light-theme setting changes. After construction, set_cb must run before the
 * rowsView methods are used, because it finds rowsView and builds llTools. Button clicks are
 * routed through onClick to actions on Gcin.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TBrow implements View.OnClickListener {
	Gcin gcin;
	View hr;
	RowsView rowsView;
	FrameLayout top;
	Button buttonHalfFull, buttonPhoHuge, buttonResendEdit,
		buttonSimplified, buttonSpeak;
	ImageView imageViewMor;
	LinearLayout llTools, llEdit;
	MyKeyboardView keyboardView;
	/**
	 * Text color of buttonSimplified captured when the bar is built, restored when simplified
	 * output is off.
	 */
	int defcolor = -1;
	/**
	 * toolbar_light value the current llTools was built with, compared in set_vi_all.
	 */
	boolean otoolbar_light;

	// button id, tool bar bit mask, description shown on long click
	int edit_icon[][] = {
		{ R.id.imageButtonCursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd, R.string.CursorKbd },
		{ R.id.imageButtonUserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols, R.string.UserSymbols },
		{ R.id.buttonEmoji, GSettings.EDIT_TOOL_BAR_Emoji, R.string.Emoji },
		{ R.id.button123, GSettings.EDIT_TOOL_BAR_123, R.string.NumberKeypad },
		{ R.id.imageButtonClose, GSettings.EDIT_TOOL_BAR_Close, R.string.Close },
		{ R.id.imageButtonIM_switch, GSettings.EDIT_TOOL_BAR_IM_switch, R.string.IM_switch },
		{ R.id.imageButtonTools, GSettings.EDIT_TOOL_BAR_Tools, R.string.Tools },
		{ R.id.buttonCM, GSettings.EDIT_TOOL_BAR_CM, R.string.Clipman },

		{ R.id.imageButtonMic, GSettings.EDIT_TOOL_BAR_MIC, R.string.SpeechRecog },
		{ R.id.buttonPaste, GSettings.EDIT_TOOL_BAR_PASTE, R.string.Paste },
		{ R.id.buttonSimplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED, R.string.SimplifiedChineseOutput },
		{ R.id.imageButtonAndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD, R.string.AndroidKbd },
		{ R.id.imageButtonSingleHand, GSettings.EDIT_TOOL_BAR_SINGLE_HAND, R.string.SingleHand },
		{ R.id.buttonHalfFull, GSettings.EDIT_TOOL_BAR_HALF_FULL, R.string.HalfFull },
		{ R.id.buttonDefPho, GSettings.EDIT_TOOL_BAR_DEF_PHO, R.string.tb_def_pho },
		{ R.id.buttonResendEdit,  GSettings.EDIT_TOOL_BAR_RESEND_EDIT, R.string.ResendEdit },

		{ R.id.buttonPhoHuge ,  GSettings.EDIT_TOOL_BAR_PHO_HUGE, R.string.PhoHugeTB },
		{ R.id.imageButtonUserMedium ,  GSettings.EDIT_TOOL_BAR_MEDIUM, R.string.MediumUserSymbols },
		{ R.id.imageButtonBig ,  GSettings.EDIT_TOOL_BAR_BIG, R.string.BigUserSymbols },
		{ R.id.buttonToday ,  GSettings.EDIT_TOOL_BAR_TODAY, R.string.today },

		{ R.id.buttonFemoji ,  GSettings.EDIT_TOOL_BAR_FEMOJI, R.string.femoji },
		{ R.id.buttonFunc ,  GSettings.EDIT_TOOL_BAR_FUNC, R.string.func },
		{ R.id.buttonCtrlF ,  GSettings.EDIT_TOOL_BAR_CtrlF, R.string.ctrlF },
		{ R.id.buttonCtrlO ,  GSettings.EDIT_TOOL_BAR_CtrlO, R.string.ctrlO },

		{ R.id.buttonCtrlS ,  GSettings.EDIT_TOOL_BAR_CtrlS, R.string.ctrlS },
		{ R.id.buttonSymbol1 ,  GSettings.EDIT_TOOL_BAR_Symbol1, R.string.symbol1 },
		{ R.id.buttonSymbol2 ,  GSettings.EDIT_TOOL_BAR_Symbol2, R.string.symbol2 },
		{ R.id.buttonSymbol3 ,  GSettings.EDIT_TOOL_BAR_Symbol3, R.string.symbol3 },

		{ R.id.buttonSpeak ,  GSettings.EDIT_TOOL_BAR_Speak, R.string.phonetic_speak },
		{ R.id.buttonTBswitch ,  GSettings.EDIT_TOOL_BAR_TB_SWITCH, R.string.TBswitch }
	};

	/**
	 * A button's position in this array is what gets stored in GSettings.big.
	 */
	final static int users[] = { R.id.imageButtonUserSymbols, R.id.imageButtonUserMedium, R.id.imageButtonBig };

	/**
	 * Inflates with no parent. A null result only shows a message, and null is still returned.
	 */
	static View get_hrv(Context th, int id)
	{
		LayoutInflater inflater = (LayoutInflater) th.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(id, null);
		if (view==null)
			Util.msg(th, R.string.MemeoryError);
		return view;
	}

	/**
	 * mask is the tool bar setting and bit the button's bit; a button whose bit is clear is removed
	 * from llTools. Long click shows the edit_icon description.
	 */
	void set_vi(int mask, int bid, int bit)
	{
		View v = top.findViewById(bid);
		// A removed button is no longer found by findViewById on llTools, which is why the cached
		// button fields are null-checked later.
		if ((mask & bit) == 0) {
			llTools.removeView(v);
		} else {
			v.setOnClickListener(this);
			v.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					int bid = v.getId();

					for (int i=0; i<edit_icon.length; i++) {
						if (edit_icon[i][0] == bid) {
							Util.msg(gcin, edit_icon[i][2]);
						}
					}
					return true;
				}});
		}
	}

	/**
	 * Entry i corresponds to the i-th tab-separated field of GSettings.tbsymbol.
	 */
	final int[] buttonSymbol = { R.id.buttonSymbol1, R.id.buttonSymbol2, R.id.buttonSymbol3 };
	/**
	 * font_size and current_edit_tool_bar hold the settings the current llTools was built for.
	 */
	int font_size;
	int current_edit_tool_bar;

	/**
	 * In portrait, tb_switch chooses between the two portrait masks. In landscape,
	 * edit_tool_bar_land is always used.
	 */
	int get_tool_bar()
	{
		return
			Gcin.is_portrait(gcin) ?
				GSettings.tb_switch ? GSettings.edit_tool_bar2 : GSettings.edit_tool_bar :
				GSettings.edit_tool_bar_land;
	}

	void set_vi_all()
	{
		int this_tool_bar = get_tool_bar();

		// show_llTools calls this every time, so an unchanged configuration returns at once
		// without rebuilding.
		if (current_edit_tool_bar == this_tool_bar &&
			font_size == GSettings.font_size &&
			otoolbar_light == GSettings.toolbar_light)
				return;

		// set_vi removes unwanted buttons from the layout for good, so showing a different set
		// needs a freshly inflated bar.
		if (llTools!= null)
			top.removeView(llTools);

		otoolbar_light = GSettings.toolbar_light;

		// The theme wrapper makes the inflated buttons use the light theme or the app theme.
		Context th = new ContextThemeWrapper(gcin, GSettings.toolbar_light ?
			android.R.style.Theme_Light : R.style.AppTheme);
		llTools = (LinearLayout) get_hrv(th, R.layout.hr_rowsview_edit_lltools);

		current_edit_tool_bar = this_tool_bar; font_size = GSettings.font_size;

		// At index 0 the tool bar is the frame's first child, so it is drawn beneath the later
		// children.
		top.addView(llTools, 0);

		for (int i=0; i<edit_icon.length; i++)
			set_vi(this_tool_bar, edit_icon[i][0], edit_icon[i][1]);

		// These lookups return null for buttons the mask removed.
		buttonSimplified = llTools.findViewById(R.id.buttonSimplified);
		if (buttonSimplified!=null)
			defcolor = buttonSimplified.getCurrentTextColor();

		buttonHalfFull = llTools.findViewById(R.id.buttonHalfFull);
		buttonPhoHuge = llTools.findViewById(R.id.buttonPhoHuge);
		buttonResendEdit = llTools.findViewById(R.id.buttonResendEdit);
		if (buttonResendEdit != null) {
			buttonResendEdit.setPadding(0,0,0,0);
		}
		buttonSpeak = llTools.findViewById(R.id.buttonSpeak);

		Button bt = llTools.findViewById(R.id.buttonEmoji);
		if (bt != null)
			bt.setText("\uD83D\uDE03");

		// move the single hand and tool bar switch buttons to the side of the hand
		if (llTools.getChildCount() > 1) {
			final int ids[] = { R.id.imageButtonSingleHand, R.id.buttonTBswitch, };
			for (int id: ids) {
				View v = llTools.findViewById(id);
				if (v != null) {
					llTools.removeView(v);
					if (GSettings.single_hand_left)
						llTools.addView(v, 0);
					else
						llTools.addView(v);
				}
			}
		}

		View v_single_hand = null;

		// The spacer's width is the display width minus single_hand_shrinkW percent, e.g. 1080
		// with 30 gives 1080 − 324 = 756. It goes on the side away from the hand buttons.
		if (GSettings.single_hand) {
			int dispW = RowsView.get_display_width(gcin);
			dispW -= GSettings.single_hand_shrinkW * dispW / 100;
			LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(dispW, ViewGroup.LayoutParams.MATCH_PARENT);
			v_single_hand = new View(gcin);
			v_single_hand.setLayoutParams(llParam);
			if (GSettings.single_hand_left)
				llTools.addView(v_single_hand);
			else
				llTools.addView(v_single_hand, 0);
		}

		// Every child, spacer included, gets the same height (row height plus the dimen) and zero
		// margins. The tools button gets weight 0 so it doesn't stretch.
		int h = (int) (rowsView.rowH + (int) gcin.getResources().getDimension(R.dimen.hr_rowsview_edit));
		for (int i=0; i < llTools.getChildCount(); i++) {
			View v = llTools.getChildAt(i);
			// The cast relies on every child carrying LinearLayout params, which is why the spacer
			// was given them explicitly.
			LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) v.getLayoutParams();
			lparam.height = h;
			lparam.gravity = Gravity.CENTER;
			lparam.bottomMargin = lparam.topMargin = lparam.rightMargin = lparam.leftMargin = 0;
			if (v != v_single_hand && v.getId() == R.id.imageButtonTools)
				lparam.weight = 0;
		}

		// Each symbol button shows at most the first two characters of its field, e.g. "abc" shows
		// "ab", while a click sends the whole field. Fields beyond the three buttons are ignored.
		String tbsym[] = GSettings.tbsymbol.split("\t");

		// set text on symbol buttons
		for (int i=0; i < tbsym.length && i < buttonSymbol.length; i++) {
			Button button = llTools.findViewById(buttonSymbol[i]);
			if (button == null)
				continue;
			String s = tbsym[i];
			int n =s.length();
			if (n > 2)
				n = 2;
			button.setText(s.substring(0, n));
		}
	}


	/**
	 * type TypeEdit tags the rows view "Edit", anything else "Candidate". Nothing is set up if the
	 * layout has no rowsView.
	 */
	void set_cb(
		Gcin gcin,
		RowsView.OnClickListener click_listener, RowsView.OnClickListener longclick_listener,
		RowsView.OnSwipeListener swipe_listener, boolean sbm, int type)
	{
		rowsView = top.findViewById(R.id.rowsView);
		if (rowsView == null)
			return;
		// The rows view is tagged "Edit" or "Candidate" by type.
		rowsView.id = "TBrow";
		rowsView.set_listener(
			gcin,
			click_listener, longclick_listener, swipe_listener,
			type, sbm, type == RowsView.TypeEdit ? "Edit" : "Candidate"
			);
		// clear_edit ends in show_llTools, whose set_vi_all call returns early because the bar was
		// just built.
		set_vi_all();
		clear_edit();

		// Tapping the icon calls CandRow.openCandF with true and then redraws the candidates.
		imageViewMor = llEdit.findViewById(R.id.imageViewMor);
		 if (imageViewMor!=null) {
			imageViewMor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CandRow.openCandF(gcin, true);
					gcin.disp_candidate();
				}});
		}
	}

	/**
	 * Only clear_edit reads this. A null view counts as hidden, which hides hr.
	 */
	void setInputView(MyKeyboardView keyboardView) {
		this.keyboardView = keyboardView;
	}

	/**
	 * rowsView and llTools stay null until set_cb runs. hr's clicks go to this object's onClick.
	 */
	TBrow(Gcin gcin)
	{
		this.gcin = gcin;
		top = (FrameLayout) get_hrv(gcin, R.layout.hr_rowsview_edit);
		hr = top.findViewById(R.id.hr);
		hr.setOnClickListener(this);
		llEdit = top.findViewById(R.id.llEdit);
	}

	void update_font_size()
	{
		rowsView.update_font_size();
	}

	void clear_edit()
	{
		// hr is shown only when embedded editing is enabled and the keyboard is visible. INVISIBLE
		// rather than GONE keeps its space.
		boolean visible = keyboardView != null && (keyboardView.getVisibility() == View.VISIBLE);

		rowsView.clear();
		hr.setVisibility((!gcin.embed_edit_enabled() || !visible) ? View.INVISIBLE : View.VISIBLE);
		show_llTools();
	 }

	/**
	 * Empties the edit row and shows llEdit in place of the tool bar.
	 */
	void finish()
	{
		rowsView.clear();
		hide_llTools();
	}

	void clear_all() { clear_edit(); }

	void disp_gb_output() {
		if (buttonSimplified!= null)
			buttonSimplified.setTextColor(gcin.gb_output? Color.RED : defcolor);
	}

	void disp_half_full() {
		if (buttonHalfFull!= null)
			buttonHalfFull.setText(gcin.gcinIMClientGetHalfFull()? "全" : "半");
	}

	void disp_phoHuge() {
		if (buttonPhoHuge!= null)
			buttonPhoHuge.setText(GSettings.phonetic_huge_tab ? "大" : "小");
	}

	void disp_add_resend() {
		if (buttonResendEdit!= null) {
			buttonResendEdit.setText(Util.Rstr(gcin, gcin.sbm ? R.string.AddPhrase : R.string.ResendEditTB ));
		}
	}

	void disp_speak() {
		if (buttonSpeak!= null) {
			buttonSpeak.setText(GSettings.phonetic_speak ? "\uD83D\uDD0A" : "\uD83D\uDD08");
		}
	}

	/**
	 * Whatever Util.set_vi does, llEdit ends INVISIBLE, so it keeps its space in the frame. The
	 * button labels are refreshed after a possible rebuild because rebuilt buttons start with
	 * their layout text.
	 */
	void show_llTools() {
		Util.set_vi(llTools, true);
		Util.set_vi(llEdit, false);
		set_vi_all();
		llEdit.setVisibility(View.INVISIBLE);
		disp_gb_output();
		disp_half_full();
		disp_phoHuge();
		disp_add_resend();
		disp_speak();
	}

	void hide_llTools() {
		Util.set_vi(llEdit, true);
		llTools.setVisibility(View.INVISIBLE);
	}

	/**
	 * Zero strings brings the tool bar back instead. Note that set_strs takes the cursor color
	 * before the cursor index.
	 */
	void display_edit(String[] strs, int nstr, int cursor_idx, int cursor_color)
	{
		if (nstr==0) {
			clear_edit();
			return;
		}
		hide_llTools();
		rowsView.set_strs(strs, nstr, cursor_color, cursor_idx, 0);
		rowsView.disp();
		hr.setVisibility(View.VISIBLE);
	}

	/**
	 * Height is the row plus hr. The width is the row's own and is not capped here.
	 */
	public RowsView.WH get_WH()
	{
		RowsView.WH hh =  new RowsView.WH();

		RowsView.WH res = rowsView.get_WH();
		hh.h = res.h + hr.getHeight();

		hh.w = res.w;
		return hh;
	}

	void set_imageViewMore(boolean on) {
		Util.set_vi(imageViewMor, on);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageButtonCursorKbd:
				gcin.open_CursorKbd(); break;
			case R.id.imageButtonUserSymbols:
			case R.id.imageButtonUserMedium:
			case R.id.imageButtonBig:
				// The tapped button's index in users becomes GSettings.big, e.g. imageButtonBig
				// gives 2, and it is written back only when it changes.
				int bi = v.getId();
				for (int i=0; i<users.length; i++) {
					if (users[i] == bi) {
						if (GSettings.big != i) {
							GSettings.big = i;
							Gcin.settings.writeBack();
						}
						break;
					}
				}
				gcin.switch_to_UserRow4Keyboard(); break;
			case R.id.buttonEmoji:
				gcin.switch_to_EmojiKeyboard(); break;
			case R.id.button123:
				gcin.switch_mNumberKeyboard(); break;
			case R.id.imageButtonClose:
				gcin.handleClose(); break;
			case R.id.imageButtonIM_switch:
				gcin.im_switch_keyboard(); break;
			case R.id.imageButtonTools:
				gcin.start_GcinTools(); break;
			case R.id.buttonCM:
				gcin.start_clipboard_man(); break;
			case R.id.imageButtonMic:
				gcin.init_sr(); break;
			case R.id.buttonPaste:
				gcin.paste();
				gcin.vibrate();
				break;
			case R.id.buttonSimplified:
				gcin.toggle_simplified();
				disp_gb_output();
				break;
			case R.id.imageButtonAndroidKbd:
				gcin.showInputMethodPicker(); break;
			case R.id.imageButtonSingleHand:
				gcin.singleHand();
				break;
			case R.id.buttonHalfFull:
				gcin.toggleHalfFull();
				disp_half_full();
				break;
			case R.id.buttonDefPho:
				gcin.toggleDefPho();
				gcin.display_edit_candidate();
				// A saved keyboard takes precedence over the current Chinese one. If its wide flag
				// no longer matches the screen, the keyboards are rebuilt and the new current
				// Chinese keyboard is used.
				MyKeyboard kbd = (gcin.mSavedKeyboard!=null) ? gcin.mSavedKeyboard : gcin.mCurKeyboard_ch;
				if (kbd!=null && kbd.wide != gcin.is_wide_screen()) {
					gcin.update_keyboard(true);
					kbd = gcin.mCurKeyboard_ch;
				}
				gcin.setKeyboard(kbd);
				break;

			case R.id.buttonResendEdit:
				gcin.resendEdit(); break;
			case R.id.buttonToday:
				// Sends the current date as four-digit year, month and day separated by slashes,
				// using the device's default time zone.
				Date date = new Date(System.currentTimeMillis());
				SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
				gcin.send_text(f.format(date));
				break;
			case R.id.buttonFemoji:
				gcin.switch_to_femoji(); break;
			case R.id.buttonFunc:
				gcin.open_FuncKbd(); break;
			case R.id.buttonCtrlF:
				gcin.ctrlKey(KeyEvent.KEYCODE_F); gcin.vibrate(); break;
			case R.id.buttonCtrlO:
				gcin.ctrlKey(KeyEvent.KEYCODE_O); gcin.vibrate(); break;
			case R.id.buttonCtrlS:
				gcin.ctrlKey(KeyEvent.KEYCODE_S); gcin.vibrate(); break;
			case R.id.buttonPhoHuge:
				// The flipped setting is saved before the files are copied and the phonetic table
				// reloaded, and then the candidates and label are redrawn.
				GSettings.phonetic_huge_tab = !GSettings.phonetic_huge_tab;
				Gcin.settings.writePhoHuge();
				new CopyFiles(gcin).copy_files();
				gcin.reloadPho();
				gcin.display_edit_candidate();
				disp_phoHuge();
				break;
			case R.id.buttonSpeak:
				// Both settings change what the bar shows, speak the label and tb_switch the
				// portrait mask, so show_llTools refreshes or rebuilds it.
				Gcin.settings.toggle_phonetic_speak();
				show_llTools();
				break;
			case R.id.buttonTBswitch:
				Gcin.settings.tb_switch_next();
				show_llTools();
				break;
			case R.id.buttonSymbol1:
			case R.id.buttonSymbol2:
			case R.id.buttonSymbol3:
				int id = v.getId();
				for (int i=0; i < buttonSymbol.length; i++) {
					if (buttonSymbol[i] == id) {
						// The setting is split again at click time, so the current value is sent.
						// A button with no matching field sends nothing.
						String tbsym[] = GSettings.tbsymbol.split("\t");

						if (i < tbsym.length) {
							gcin.send_text(tbsym[i]);
							gcin.vibrate();
						}
						break;
					}
				}
				break;
		}
	}
}
