/*
 * Builds a vertical container that holds the inflated edit-cursor row and wires its five buttons
 * to one listener supplied by the caller; get_WH reports the space the row takes for layout.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class CursorRow {
	LinearLayout top=null;
	Context context;
	/**
	 * This is a flag only; the show and hide methods do not change the view's visibility.
	 */
	boolean visible;
	View edit_cursor_row;

	CursorRow(Context _context, View.OnClickListener ol) {
		context = _context;

		top = new LinearLayout(context);
		top.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		edit_cursor_row = inflater.inflate(R.layout.edit_cursor_row, null);
		top.addView(edit_cursor_row);

		int ids[] = {
			R.id.buttonDel,
			R.id.buttonLeft,
			R.id.buttonRight,
			R.id.imageButtonBS,
			R.id.buttonAddPhrase,
		};

		// All buttons share ol, so the listener has to tell them apart by view id.
		for (int i=0; i < ids.length;i++) {
			View v = edit_cursor_row.findViewById(ids[i]);
			v.setOnClickListener(ol);
		}
	}

	void show_edit_cursor_row() {
		visible = true;
	}

	void hide_edit_cursor_row() {
		visible = false;
	}

	boolean isVisible() {
		return visible;
	}

	public RowsView.WH get_WH() {
		RowsView.WH wh = new RowsView.WH();
		// The size follows the view's actual visibility, not the visible flag; a row that is not
		// shown returns the WH as constructed.
		if (edit_cursor_row.getVisibility() != View.VISIBLE) {
			return wh;
		}
		wh.h = (int)context.getResources().getDimension(R.dimen.edit_cursor_row_height);
		wh.w = RowsView.get_display_width(context);
		return wh;
	}

}
