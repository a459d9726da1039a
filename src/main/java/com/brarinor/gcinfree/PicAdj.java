/*
 * Adds a bar for adjusting the keyboard's background photo to the edit view and wires its buttons
 * to zoom and move calls on gcin.mInputView; OK removes the bar and has the keyboard view save the
 * result.
 */
package com.brarinor.gcinfree;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class PicAdj
{
	/**
	 * Reports whether a view with id photo_adj exists under v; show returns early when it does.
	 */
	static boolean visible(View v) {
		View adj = v.findViewById(R.id.photo_adj);

		if (adj == null)
			return false;

		return true;
	}

	static void show(final Gcin gcin) {
		boolean is_wide = Gcin.is_wide_screen(gcin);


		// A needed background photo and the photoCrop setting are both required; without either, a
		// message is shown and no bar is added.
		if (!MyKeyboardView.need_load_bg_photo(gcin, is_wide) || !GSettings.photoCrop) {
			Util.msg(gcin, R.string.MustEnablePic);
			return;
		}

		if (visible(gcin.ll_edit_view))
			return;

		final View bar = TBrow.get_hrv(gcin, R.layout.photo_adj);
		bar.setBackgroundColor(Color.BLACK);

		// Index 0 puts the bar first in ll_edit_view.
		gcin.ll_edit_view.addView(bar, 0);

		final MyKeyboardView mk = gcin.mInputView; 

		Button b = bar.findViewById(R.id.buttonOK);
		b.setOnClickListener(new View.OnClickListener() {
				// Removes the bar, then saves the current adjustment through the keyboard view.
				public void onClick(View v) {
					gcin.ll_edit_view.removeView(bar);
					mk.save(gcin);
				}   
			});

		ImageButton bm = bar.findViewById(R.id.imageButtonMinus);
		bm.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.zoomOut();
				}   
			});

		ImageButton bp = bar.findViewById(R.id.imageButtonPlus);
		bp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.zoomIn();
				}   
			});

		Button bl = bar.findViewById(R.id.buttonLeft);
		bl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.moveLeft();
				}
			});
		Button br = bar.findViewById(R.id.buttonRight);
		br.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.moveRight();
				}
			});

		Button bu = bar.findViewById(R.id.buttonUp);
		bu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.moveUp();
				}
			});

		Button bd = bar.findViewById(R.id.buttonDown);
		bd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mk.moveDown();
				}
			});
	}
}
