/*
 * Lets the user browse, search, select, delete, download into and save a phrase table held by
 * native code, one page at a time. onCreate builds 50 checkbox rows. Each onResume posts a task
 * that trims the rows to the visible area, calls tsEditInit with the remaining count, and then
 * disp_page fills the rows from tsGetPage. Selections are kept in selSet as absolute row offsets
 * (page_ofs plus the row index), so they survive paging and are handed to tsDelete as an int
 * array. onPause, onBackPressed and my_exit call freeTsin, and the next onResume loads the table
 * again.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class PhraseEdit extends Activity {
	LinearLayout top, disp, edit, find;
	public native boolean tsEditInit(int ed, int n);

	public native int tsDownload(Thread th_dl);
	public native boolean tsFind(String inStr);
	public native int tsGetPage();
	public native int tsPageUpDown(int updown);
	final Handler handler = new Handler();
	public native void tsSave();
	public native void tsDelete(int row[]);
	public static final int TS_EDIT = 0;
	public static final int TS_CONTRIB = 1;
	public static final int TS_EDIT_EN = 2;
	public static final int TS_CONTRIB_EN = 3;
	static final int[] ts_res = {100, 200};
	int ts_edit_type;
	public static native void reloadDB();
	public static native void freeTsin();

	public class MyRow {
		TextView tv;
		CheckBox cb;
		LinearLayout ll;
		MyRow(Context ct) {
			tv = new TextView(ct);
			cb = new CheckBox(ct);
			ll = new LinearLayout(ct);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(cb);
			ll.addView(tv);
		}
	}
	MyRow []arr;
	int arrN;

	/**
	 * Most cases that call into the native table first call stop_dl, which blocks until any
	 * running download thread has ended.
	 */
	public void ButtonOnClick(View v) {
		switch(v.getId()) {
		case R.id.buttonClose:
			top.removeView(find);
			top.addView(edit);
			break;
		case R.id.imageButtonFind:
			stop_dl();
			top.removeViewInLayout(edit);

			// The find panel is inflated anew each time it opens and takes the place of the edit
			// panel; buttonClose swaps them back.
			find = (LinearLayout)getLayoutInflater().inflate(R.layout.phrase_edit_find, null);
			top.addView(find);

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

			break;
		case R.id.buttonFindOK:
			stop_dl();
			EditText ed = findViewById(R.id.editTextFind);
			String fstr = ed.getText().toString();

			if (!tsFind(fstr))
				Util.err_msg(this, R.string.NotFound, fstr);
			else
				disp_page();
			break;
		case R.id.imageButtonDownload:
			// The button stays disabled until the download thread's UI callback enables it again,
			// so this button starts one download at a time.
			final ImageButton b = (ImageButton)v;
			b.setEnabled(false);

			// The result of tsDownload is ignored. Once it returns, the callback reloads the
			// database and redisplays the page on the UI thread.
			th_dl = new Thread(new Runnable()  {  
					public void run()  { 
						tsDownload(th_dl);
						runOnUiThread(new Runnable() {  
								public void run() {
									reloadDB();
									b.setEnabled(true);
									disp_page();
								}  
							});  
					}  
				});     
			th_dl.start();

			Util.msg(this, R.string.Downloading);
			break;
		case R.id.buttonSave:
		case R.id.imageButtonSave:
			stop_dl();
			tsSave();
			reloadDB();
			finish();
			break;
		case R.id.buttonRowEnd:
			stop_dl();
			// Passes 10 to tsPageUpDown, where a fling passes 1 or -1; buttonRow1 passes -10.
			tsPageUpDown(10);
			disp_page();
			break;
		case R.id.buttonRow1:
			stop_dl();
			tsPageUpDown(-10);
			disp_page();
			break;
		case R.id.imageButtonDelete:
		case R.id.buttonDelete:
			stop_dl();
			// Copies the selected absolute offsets into an int array for the native call, then
			// clears the selection and redisplays before reloading the database.
			final int N = selSet.size();
			int []sel = new int [N];
			for(int i = 0; i < N; i++)
				sel[i] = selSet.get(i);
			tsDelete(sel);
			selSet.clear();
			disp_page();
			reloadDB();
			break;
		}
	}

	private ArrayList<Integer> selSet = new ArrayList<Integer>();

	Thread th_dl;
	/**
	 * Interrupts a live download thread and waits for it with join on the caller's thread; a null
	 * or finished thread returns at once.
	 */
	void stop_dl() {
		if (th_dl == null)
			return;
		if (!th_dl.isAlive())
			return;
		th_dl.interrupt();
		try {
			th_dl.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// drop rows that are cut off by the visible area, then load the first page
	Runnable run = new Runnable() {
			public void run() {
				// The first row's height is the reference. A row shorter than it is removed from
				// disp and not counted, and arrN becomes the number of full-height rows passed to
				// tsEditInit.
				int yy = arr[0].ll.getHeight();
				int a_n = 0;
				for(int i = 0; i < arrN; i++) {
					if (arr[i].ll.getHeight() < yy)
						disp.removeView(arr[i].ll);
					else
						a_n++;
				}
				arrN = a_n;
				// On failure the error is shown and no page is drawn.
				if (!tsEditInit(ts_edit_type, arrN)) {
					Util.err_msg(PhraseEdit.this, "Error", "Cannot load");
					return;
				}
				disp_page();
			}
		};

	void del_run() {
		handler.removeCallbacks(run);
	}

	int page_ofs;
	int str_rowsN;
	final int MAX_ROW = 64;
	String[] str_rows = new String [MAX_ROW];
	/**
	 * Fills the first str_rowsN rows from str_rows and ticks each checkbox whose absolute offset
	 * is in selSet. Rows from there up to arrN are blanked, and their checkbox is made invisible
	 * but keeps its space. Example: with arrN 12 and tsGetPage returning 5, rows 0 to 4 show text
	 * and rows 5 to 11 are blank.
	 */
	private void disp_page() {
		str_rowsN = tsGetPage();
		int i;

		for(i = 0; i < str_rowsN; i++) {
			int r_ofs = page_ofs + i;
			MyRow m = arr[i];
			m.cb.setChecked(selSet.contains(r_ofs));
			m.tv.setText(str_rows[i]);
			m.cb.setVisibility(View.VISIBLE);
		}

		for(; i < arrN; i++) {
			MyRow m = arr[i];
			m.tv.setText("");
			m.cb.setVisibility(View.INVISIBLE);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GcinTools.ll_ts_edit(this);
		GcinTools.load_so(this);
		new CopyFiles(this).copy_files();
		// The intent extras must carry ts_edit_type. TS_EDIT and TS_EDIT_EN pick the edit layout,
		// and any other value picks the contribution layout.
		ts_edit_type = getIntent().getExtras().getInt("ts_edit_type");
		int layout_id;
		switch(ts_edit_type) {
		case TS_EDIT:
		case TS_EDIT_EN:
			layout_id = R.layout.phrase_edit;
			break;
		default:
			layout_id = R.layout.phrase_edit_contrib;
			break;
		}

		top = (LinearLayout)getLayoutInflater().inflate(layout_id, null);

		boolean is_portrait = Gcin.is_portrait(this);
		// Portrait puts one ad above the content and one below it; landscape appends a row of two
		// ads side by side, each with weight 1.
		if (is_portrait) {
			top.addView(MyAd.get(this), 0);
			top.addView(MyAd.get(this));
		} else {
			LinearLayout h_ll = (LinearLayout)getLayoutInflater().inflate(R.layout.ll_h2, null);

			LinearLayout.LayoutParams p_h = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			p_h.weight = 1;
			View v1 = MyAd.get(this);
			h_ll.addView(v1);
			View v2 = MyAd.get(this);
			h_ll.addView(v2);
			v1.setLayoutParams(p_h);
			v2.setLayoutParams(p_h);
			top.addView(h_ll);
		}

		setContentView(top);

		disp = findViewById(R.id.PhraseDisp);
		edit = findViewById(R.id.PhraseEdit);

		int rowsN = 50;
		arr = new MyRow[rowsN];
		for(int i = 0; i < arr.length; i++) {
			MyRow m = new MyRow(this);
			arr[i] = m;
			disp.addView(m.ll);
			// row_i is captured so the listener maps the box to its absolute offset at click time,
			// using the page_ofs current then.
			final int row_i = i;
			m.cb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int ofs = page_ofs + row_i;
						if (((CheckBox)v).isChecked())
							selSet.add(ofs);
						else {
							// Unticking removes only the first matching offset from selSet.
							int k = 0;
							while(k < selSet.size() && selSet.get(k) != ofs)
								k++;
							if (k < selSet.size())
								selSet.remove(k);
						}
					}  
				});
		}
		arrN = rowsN;

		GestureDetector mygd = new GestureDetector(new MyGestureDetector());
		// Returns the opposite of the detector's result, so a fling it handles is reported as not
		// consumed.
		disp.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent ev) {
					return !(mygd.onTouchEvent(ev));
				}
			});
	}

	@Override
	public void onBackPressed() {
		stop_dl();
		reloadDB();
		my_exit();
	}

	public void onResume() {
		super.onResume();
		// Removing first leaves at most one pending init task. run reads row heights, which stay
		// zero until layout has run, and the 100 ms delay allows for that.
		del_run();
		handler.postDelayed(run, 100);
	}

	protected void onPause() {
		super.onPause();
		// Cancels a pending init, stops any download and frees the native table; onResume loads it
		// again.
		del_run();
		stop_dl();
		reloadDB();
		freeTsin();
	}

	protected void onDestroy() {
		super.onDestroy();
		del_run();
		freeTsin();
	}

	private void page_up() {
		tsPageUpDown(-1);
		disp_page();
	}

	private void page_down() {
		tsPageUpDown(1);
		disp_page();
	}

	private void my_exit() {
		freeTsin();
		finish();
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)  {
			// A fling needs more than 30 pixels of vertical travel, with vertical speed above
			// horizontal speed. Example: e1.y 200 to e2.y 260 gives yy 60, a downward swipe, so
			// page_up runs; 260 to 200 runs page_down.
			int yy = (int)(e2.getY() - e1.getY());
			int ay = Math.abs(yy);
			float avx = Math.abs(velocityX);
			float avy = Math.abs(velocityY);

			if (ay > 30 && avy > avx) {
				if (yy > 0)
					page_up();
				else
					page_down();
				return true;
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
