/*
 * Translates a character code into an Android key code for cursor, editing and function keys. kmap
 * entries give a key and whether it moves the cursor, and kmap_ctrl entries give a letter key
 * meant to be sent with Ctrl.
 */
package com.brarinor.gcinfree;

import android.view.KeyEvent;

public class CursorKeymap {
	int code;
	boolean move;
	boolean ctrlkey;
	/**
	 * Columns: input character, key code, and 1 if the key moves the cursor.
	 */
	static int kmap[][]= {
		{'7', KeyEvent.KEYCODE_MOVE_HOME, 1},
		{'8', KeyEvent.KEYCODE_DPAD_UP, 1},
		{'9', KeyEvent.KEYCODE_PAGE_UP, 1},
		{'4', KeyEvent.KEYCODE_DPAD_LEFT, 1},
		{'6', KeyEvent.KEYCODE_DPAD_RIGHT, 1},
		{'1', KeyEvent.KEYCODE_MOVE_END, 1},
		{'2', KeyEvent.KEYCODE_DPAD_DOWN, 1},
		{'3', KeyEvent.KEYCODE_PAGE_DOWN, 1},
		{'0', KeyEvent.KEYCODE_INSERT, 0},
		{'.', KeyEvent.KEYCODE_FORWARD_DEL, 0},
		{'\n',KeyEvent.KEYCODE_ENTER, 0},
		{'=', KeyEvent.KEYCODE_F1, 0},
		{'>', KeyEvent.KEYCODE_F2, 0},
		{'?', KeyEvent.KEYCODE_F3, 0},
		{'@', KeyEvent.KEYCODE_F4, 0},
		{'A', KeyEvent.KEYCODE_F5, 0},
		{'B', KeyEvent.KEYCODE_F6, 0},
		{'C', KeyEvent.KEYCODE_F7, 0},
		{'D', KeyEvent.KEYCODE_F8, 0},
		{'E', KeyEvent.KEYCODE_F9, 0},
		{'F', KeyEvent.KEYCODE_F10, 0},
		{'G', KeyEvent.KEYCODE_F11, 0},
		{'H', KeyEvent.KEYCODE_F12, 0},
		{'I', KeyEvent.KEYCODE_ESCAPE, 0},
		{'J', KeyEvent.KEYCODE_TAB, 0},
	};

	/**
	 * Codes 1 to 4 are below every character in kmap, so the two tables never match the same code.
	 */
	static int kmap_ctrl[][]= {
		{1, KeyEvent.KEYCODE_C},
		{2, KeyEvent.KEYCODE_X},
		{3, KeyEvent.KEYCODE_V},
		{4, KeyEvent.KEYCODE_A},
	};

	/**
	 * kmap is searched first. For example, '8' yields KEYCODE_DPAD_UP with move true, 3 yields
	 * KEYCODE_V with ctrlkey true, and an unlisted code returns null.
	 */
	static CursorKeymap get_kmap(int code) {
		CursorKeymap ret= new CursorKeymap();
		for(int i=0;i<kmap.length;i++)  {
			if (kmap[i][0] == code) {
				ret.code = kmap[i][1];
				ret.move = kmap[i][2] > 0;
				return ret;
			}
		}
		for(int i=0;i<kmap_ctrl.length;i++)  {
			if (kmap_ctrl[i][0] == code) {
				ret.code = kmap_ctrl[i][1];
				ret.ctrlkey = true;
				return ret;
			}
		}

		return null;
	}
}
