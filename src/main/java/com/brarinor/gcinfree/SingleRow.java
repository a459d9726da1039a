/*
 * Wraps one inflated row that shows single-character candidates, with a separator view and a
 * "more" icon. display_single_char fills the row and shows the separator, and a count of zero
 * clears and hides it instead. get_WH reports the space the row needs, capped at the display
 * width.
 */
package com.brarinor.gcinfree;

import android.view.View;
import android.widget.ImageView;

public class SingleRow {
	Gcin gcin;
	RowsView rv_single_char;
	ImageView imageViewMore;
	View hr_single_char, top;

	SingleRow(Gcin gcin, RowsView.OnClickListener listener) {
		this.gcin = gcin;
		top = TBrow.get_hrv(gcin, R.layout.single_char_cand_hsv);
		hr_single_char = top.findViewById(R.id.hr);
		rv_single_char = top.findViewById(R.id.rv_single_char);
		// The row is registered as TypeSingleChar, with gcin.sbm passed as its flag.
		rv_single_char.set_listener(gcin, listener, null, null,
			RowsView.TypeSingleChar, gcin.sbm, "singleChar");
		imageViewMore = top.findViewById(R.id.imageViewClose);
	}

	void update_font_size() {
		rv_single_char.update_font_size();
	}

	void clear_single_char() {
		hr_single_char.setVisibility(View.GONE);
		rv_single_char.clear();
	}


	void clear_all() {
		clear_single_char();
	}


	void  display_single_char(String[] strs, int nstr) {
		if (nstr==0) {
			clear_single_char();
			return;
		}
		rv_single_char.set_strs(strs, nstr, 0, -1, 0);
		rv_single_char.disp();
		hr_single_char.setVisibility(View.VISIBLE);
		// The more icon's visibility follows rv_single_char.is_clipped, read 200 ms later so the
		// row has had time to lay out first.
		top.postDelayed(new Runnable() { public void run() {
			Util.set_vi(imageViewMore, rv_single_char.is_clipped);
		} }, 200);
	}

	/**
	 * An empty row (height 0) gives 0×0. Otherwise height is row plus separator, and width is
	 * capped to the display, e.g. 1200 wide on a 1080 display gives 1080.
	 */
	public RowsView.WH get_WH() {
		RowsView.WH hh = new RowsView.WH();
		RowsView.WH res = rv_single_char.get_WH();
		if (res.h > 0) {
			int h = hr_single_char.getHeight();
			hh.h += res.h + h;
			if (hh.w < res.w)
				hh.w = res.w;

			int dispW = RowsView.get_display_width(gcin);
			if (hh.w > dispW)
				hh.w = dispW;
		}
		return hh;
	}

}
