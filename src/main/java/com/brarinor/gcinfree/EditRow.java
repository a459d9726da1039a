/*
 * Builds and drives an input method's edit row: a composing-text RowsView overlaid on a bar of
 * tool buttons, both inflated from layouts into one FrameLayout. The constructor wires the row's
 * listeners, builds the tool bar and starts in the cleared state. display_edit shows composing
 * strings and makes llEdit visible. clear_edit empties the row and makes llEdit invisible so the
 * tools show, and finish also hides the separator. The tool bar is rebuilt only when the
 * orientation's bar bits or the font size setting change.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class EditRow {
	Gcin context;
  FrameLayout top = null;
	View hr;
	RowsView rowsView = null;
	MyKeyboardView keyboardView;

	LinearLayout llEdit, llTools;
	int middle_gap=4;
	int fontSz;
	boolean cur_gb_output;

	EditRow(Gcin _context, RowsView.OnClickListener _leftButtonClick, RowsView.OnClickListener _rightButtonClick, RowsView.OnSwipeListener _swipe) {
		context = _context;

		top = (FrameLayout)get_hrv(context, R.layout.hr_rowsview_edit);

		hr = top.findViewById(R.id.hr);
		llEdit = top.findViewById(R.id.llEdit);
		rowsView = top.findViewById(R.id.rowsView);
		rowsView.id="EditRow";
		rowsView.set_listener(context, _leftButtonClick, _rightButtonClick, _swipe, RowsView.TypeEdit, context.sbm, "EditRow");

		int hr_h = (int)context.getResources().getDimension(R.dimen.hr_rowsview_edit);
		// Every tool button gets this height, e.g. a separator dimension of 2 px and a rowH of 40
		// give 42 px.
		int rsw_h = hr_h + (int)rowsView.rowH;

		set_vi_all();

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  rsw_h);
		 params1.weight = 1.0f;
		 params1.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  rsw_h);
		 params2.weight = 0.0f;
		 params2.gravity = Gravity.CENTER;

		// The tools button keeps its own width (weight 0), and the other buttons share the rest
		// (weight 1). Every button is hr_rowsview_edit plus the row height.
		if (llTools != null) {
			for (int i=0; i < llTools.getChildCount(); i++) {
				View v = llTools.getChildAt(i);
				v.setLayoutParams(v.getId() == R.id.imageButtonTools ? params2 : params1);
			}
		}

		clear_edit();
	}

	/**
	 * Inflates with no parent, so the caller must attach the view; on null it shows a message and
	 * still returns null.
	 */
	static View get_hrv(Context c, int id) {
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(id, null);
		if (v == null)
			Util.msg(c, R.string.MemeoryError);
		return v;
	}

	// tool button id and its bit in the edit tool bar setting
	int vi_arr[][] = {
		{R.id.imageButtonCursorKbd, GSettings.EDIT_TOOL_BAR_CursorKbd},
		{R.id.imageButtonUserSymbols, GSettings.EDIT_TOOL_BAR_UserSymbols},
		{R.id.buttonEmoji, GSettings.EDIT_TOOL_BAR_Emoji},
		{R.id.button123, GSettings.EDIT_TOOL_BAR_123},
		{R.id.imageButtonClose, GSettings.EDIT_TOOL_BAR_Close},
		{R.id.imageButtonIM_switch, GSettings.EDIT_TOOL_BAR_IM_switch},
		{R.id.imageButtonTools, GSettings.EDIT_TOOL_BAR_Tools},
		{R.id.buttonCM, GSettings.EDIT_TOOL_BAR_CM},
		{R.id.imageButtonMic, GSettings.EDIT_TOOL_BAR_MIC},
		{R.id.buttonPaste, GSettings.EDIT_TOOL_BAR_PASTE},
		{R.id.buttonSimplified, GSettings.EDIT_TOOL_BAR_SIMPLIFIED},
		{R.id.imageButtonAndroidKbd, GSettings.EDIT_TOOL_BAR_ANDROID_KBD},
	};

	/**
	 * Drops the button from llTools when its bit is clear in the current orientation's bar
	 * setting.
	 */
	void set_vi(int id, int bit) {
		View v = top.findViewById(id);
		if ((bit & (Gcin.is_portrait(context)?GSettings.edit_tool_bar:GSettings.edit_tool_bar_land))==0)
			llTools.removeView(v);
	}

	int current_edit_tool_bar;
	int font_size;

	/**
	 * Skips the rebuild when neither the bar bits nor the font size changed since the last build.
	 */
	void set_vi_all() {
		int bar = Gcin.is_portrait(context)?GSettings.edit_tool_bar:GSettings.edit_tool_bar_land;
		if (current_edit_tool_bar == bar && font_size == GSettings.font_size)
			return;

		boolean remove = llTools != null;
		if (remove)
			top.removeView(llTools);

		// A fresh bar resets button colors and cur_gb_output, so the next disp_gb_output recolors
		// the simplified button.
		llTools = (LinearLayout)get_hrv(context, R.layout.hr_rowsview_edit_lltools);
		for (int i=0; i < txtButtons.length; i++) {
			Button btn= llTools.findViewById(txtButtons[i]);
			btn.setTextColor(defcolor);
		}
		cur_gb_output = false;

		current_edit_tool_bar = bar;
		font_size = GSettings.font_size;
		// Index 0 puts the bar first in the FrameLayout, so llEdit and later children draw over
		// it.
		top.addView(llTools, 0);

		for (int i=0; i < vi_arr.length; i++) {
			int[]v=vi_arr[i];
			set_vi(v[0], v[1]);
		}

		Button btn = llTools.findViewById(R.id.buttonEmoji);
		if (btn != null)
			btn.setText("\uD83D\uDE03"); // smiley face

		// After a rebuild, waits 200 ms for layout, then sets the frame height to the larger of
		// llEdit's height and rowsView.actualH, e.g. 30 and 45 give 45; a height of 0 or less is
		// skipped.
		if (remove) {
			top.postDelayed(new Runnable(){public void run() {
				int h = llEdit.getHeight();
				if (h < rowsView.actualH)
					h = rowsView.actualH;
				if (h <= 0)
					return;

				LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
				top.setLayoutParams(params);
			}}, 200);
		}
	}

	void setInputView(MyKeyboardView v) {
		 keyboardView = v;
	}

	void update_font_size() {
		rowsView.update_font_size();
	}

	/**
	 * The separator is shown only when embedded editing is enabled and the keyboard view is
	 * visible; INVISIBLE keeps its space.
	 */
	void clear_edit() {
		boolean kbd_view_visible = keyboardView != null && keyboardView.getVisibility()==View.VISIBLE;
		rowsView.clear();
		hr.setVisibility(Gcin.embed_edit_enabled(context)&&kbd_view_visible?View.VISIBLE:View.INVISIBLE);
		show_llTools();
	}

	final int defcolor = Color.WHITE;

	/**
	 * GONE, unlike INVISIBLE in clear_edit, frees the separator's space.
	 */
	void finish() {
		rowsView.clear();
		hr.setVisibility(View.GONE);
		hide_llTools();
	}

	void clear_all() {
		clear_edit();
	}

	final int txtButtons[] = {R.id.button123, R.id.buttonPaste, R.id.buttonSimplified, R.id.buttonCM};
	/**
	 * Compares with the cached flag so the color is set only on a change; red marks simplified
	 * output on.
	 */
	void disp_gb_output() {
		if (context.gb_output == cur_gb_output)
			return;

		cur_gb_output = context.gb_output;

		Button btn= llTools.findViewById(R.id.buttonSimplified);
		if (btn != null)
			btn.setTextColor(cur_gb_output ? Color.RED : defcolor);
	}

	void show_llTools() {
		set_vi_all();
		llEdit.setVisibility(View.INVISIBLE);
		disp_gb_output();
	}

	void hide_llTools() {
		llEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * No strings means nothing to compose, so the tool bar comes back instead.
	 */
	void display_edit(String strs[], int n_strs, int cursor_idx, int cursor_color) {
		if (n_strs == 0) {
			clear_edit();
			return;
		}
		hide_llTools();

		rowsView.set_strs(strs, n_strs, cursor_color, cursor_idx, 0);
		rowsView.disp();
		hr.setVisibility(View.VISIBLE);
	}

	/**
	 * Height adds the separator's height to the row's, e.g. 40 and 2 give 42; width is the row's
	 * alone.
	 */
	public RowsView.WH get_WH () {
		RowsView.WH wh = new RowsView.WH();
		RowsView.WH wh1 = rowsView.get_WH();
		wh.h = wh1.h + hr.getHeight();
		wh.w = wh1.w;
		return wh;
	}

	View edit_cursor_row;
}
