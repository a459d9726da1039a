/*
 * Wraps one candidate bar: a view inflated through TBrow that holds a RowsView of candidate
 * strings, optional paging arrows, a close button and an optional top rule. Gcin calls
 * disp_candidate, which sets arrow visibility from the shift_flag bits and hands the strings to
 * the RowsView. openCandF swaps between this bar and the embedded edit view, then refreshes the
 * popup window.
 */
package com.brarinor.gcinfree;

import android.view.View;
import android.widget.ImageView;

public class CandRow {

    RowsView rowsView;
    View top;
    View hr_cand_top;

    void set_hr_cand_top_visible(boolean vis) {
        if (hr_cand_top == null)
            return;

        if (vis)
            hr_cand_top.setVisibility(View.VISIBLE);
        else
            hr_cand_top.setVisibility(View.GONE);
    }

    ImageView imageViewPrev;
    ImageView imageViewNext;
    /**
     * Shows or hides gcin.mCandF in place of the edit view. The edit view becomes INVISIBLE rather
     * than GONE, so it keeps its space while the candidate bar is open.
     */
    static void openCandF(Gcin gcin, boolean open) {

        if (open) {
            gcin.mCandF.top.setVisibility(View.VISIBLE);
            gcin.ll_edit_view.setVisibility(View.INVISIBLE);
        } else {
            gcin.mCandF.top.setVisibility(View.GONE);
            gcin.ll_edit_view.setVisibility(View.VISIBLE);
        }
        gcin.refresh_popupwin();
    }

    CandRow(Gcin gcin, RowsView.OnClickListener click_listener, int layout, int type) {

        top = TBrow.get_hrv(gcin, layout);

        hr_cand_top = top.findViewById(R.id.hr);

        rowsView = top.findViewById(R.id.rowsView);
        rowsView.set_listener(gcin, click_listener, null, null, type, gcin.sbm, "cand");

        imageViewPrev = top.findViewById(R.id.imageViewPrev);
        imageViewNext = top.findViewById(R.id.imageViewNext);
        ImageView imageViewClose = top.findViewById(R.id.imageViewClose);

        if (imageViewClose != null) {
            imageViewClose.setOnClickListener(view -> {
                openCandF(gcin, true);
                gcin.disp_candidate();
            });
        }

        // Layouts without paging arrows stop here. Layouts with them replace the close handler, so
        // the button closes the bar instead of opening it.
        if (imageViewPrev == null)
            return;

        // -1000 / 1000 page the candidates backward / forward
        imageViewPrev.setOnClickListener(view -> gcin.click_listener_cand.onClick(RowsView.PAGE_LEFT_IDX));
        imageViewNext.setOnClickListener(view -> gcin.click_listener_cand.onClick(RowsView.PAGE_RIGHT_IDX));
        ImageView im = top.findViewById(R.id.imageViewClose);
        im.setOnClickListener(view -> openCandF(gcin, false));
    }

    void update_font_size() {
        rowsView.update_font_size();
    }

    public void clear_candidate() {
        rowsView.clear();
    }

    void clear_all() {
        clear_candidate();
    }

    void disp_candidate(String[] candidate, int len, int cursor_idx, int shift_flag, boolean sym_ok) {
        if (len == 0) {
            clear_candidate();
            return;
        }

        if (imageViewPrev != null) {
            // Bit 1 of shift_flag shows the previous arrow and bit 2 the next one, so 3 shows both
            // and 2 shows only the next arrow.
            imageViewPrev.setVisibility(((shift_flag & 1) != 0) ? View.VISIBLE : View.INVISIBLE);
            imageViewNext.setVisibility(((shift_flag & 2) != 0) ? View.VISIBLE : View.INVISIBLE);
        }
        set_hr_cand_top_visible(true);
        // With symbols allowed and embedded editing on, the paging flags are cleared before they
        // reach the RowsView.
        if (sym_ok && rowsView.gcin.embed_edit_enabled())
            shift_flag = 0;
        rowsView.set_strs(candidate, len, 0, cursor_idx, shift_flag);
        rowsView.disp();
    }

    /**
     * The height adds the top rule's height, when the rule exists, to the rows' height. The width
     * is the RowsView's alone.
     */
    public RowsView.WH get_WH() {
        RowsView.WH wh = new RowsView.WH();
        RowsView.WH wh1 = rowsView.get_WH();
        wh.h = wh1.h;
        if (hr_cand_top != null)
            wh.h += hr_cand_top.getHeight();
        wh.w = wh1.w;
        return wh;
    }
};
