/*
 * Enforces free-version limits on settings. It counts the set bits in three toolbar bitmasks and
 * clears those past the limit, and it clamps two clipboard counts to 10. Each time a limit is hit,
 * a formatted message is shown. isFree is set to true in the static block and is not read here.
 */
package com.brarinor.gcinfree;

import android.content.Context;

public class LCheck {
	static boolean isFree;
	static {
		isFree = true;
	}

	/**
	 * The string resource is passed to String.format with n, so it must hold one integer
	 * placeholder.
	 */
	static void llim(Context context, int resid, int n) {
		Util.msg(context, String.format(Util.Rstr(context, resid), n));
	}


	static void check(GSettings gsettings, Context context) {

		int cnt = 0;
		// Bit 0x40 is skipped, so it never counts toward the limit of 4 and is never cleared.
		// Example: with bits 0x1 to 0x20 set, bit 0x10 is the fifth, so 0x10 is cleared. Bit 0x20
		// is the sixth, and since 0x10 is already clear, 0x20 itself is cleared, leaving 0xF. A
		// message is shown for each.
		for (int i=0; i < 32; i++) {
			int m = 1 << i;
			if ((m & 0x40) != 0)
				continue;
			if ((gsettings.edit_tool_bar & m)!=0 && ++cnt > 4) {
				int free_lim = 4;
				int prim_btn = 0x10;
				llim(context, R.string.ToolBarLim, free_lim);
				if ((gsettings.edit_tool_bar & prim_btn)!=0)
					gsettings.edit_tool_bar ^= prim_btn;
				else
					gsettings.edit_tool_bar ^= m;
			}
		}
		cnt = 0;
		for (int i=0; i < 32; i++) {
			int m = 1 << i;
			// No bit is skipped here, and each set bit after the second is cleared with its own
			// message.
			if ((gsettings.edit_tool_bar2 & m)!=0 && ++cnt > 2) {
				int free_lim = 2;
				llim(context, R.string.ToolBar2Lim, free_lim);
				gsettings.edit_tool_bar2 ^= m;
			}
		}

		cnt = 0;
		for (int i=0; i < 32; i++) {
			int m = 1 << i;
			if ((m & 0x40) != 0)
				continue;
			if ((gsettings.edit_tool_bar_land & m)!=0 && ++cnt > 4) {
				int free_lim = 4;
				int prim_btn = 0x10;
				llim(context, R.string.ToolBarLim, free_lim);
				if ((gsettings.edit_tool_bar_land & prim_btn)!=0)
					gsettings.edit_tool_bar_land ^= prim_btn;
				else
					gsettings.edit_tool_bar_land ^= m;
			}
		}

		if (gsettings.clipboard_man_keep_n > 10) {
			gsettings.clipboard_man_keep_n = 10;
			llim(context, R.string.KeepCellLim, 10);
		}

		if (gsettings.clipboard_man_history_n > 10) {
			gsettings.clipboard_man_history_n = 10;
			llim(context, R.string.HistCell20, 10);
		}
	}
}
