/*
 * Lets the user pick a span of text and add it as a phrase through native calls. update takes the
 * text from the istr intent extra, which sets userAdd, or else from the clipboard after
 * stripIllegal. updatePhrase runs phraseMark and hands the text, with cofs, clen and cN, to the
 * LText view. The Begin and End buttons set state, and then taps on the view or the L and R
 * buttons move phBegin or phEnd. Add checks the span and shows spinners for its readings or letter
 * case; OK saves the choices with save or saveEn, then clears the span and redraws.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class PhraseLearn extends Activity {
	final static String ISTR = "istr";
	LText ltext;
	String text;
	ClipboardManager clipman;
	int cN;
	final int MAX_MARK = 1000;
	int[] cofs = new int [ MAX_MARK ];
	byte[] clen = new byte [ MAX_MARK ];
	/**
	 * state tells taps and the L and R buttons which end of the span to move; Add sets it back to
	 * S_NONE.
	 */
	final byte S_NONE = 0;
	final byte S_BEGIN = 1;
	final byte S_END = 2;
	final byte S_ADD = 3;
	byte state = S_NONE;

	final String TXT = "TXT";
	final String USER_ADD = "userAdd";

	public native String stripIllegal(String str, byte lbound, byte rbound);
	public native void phraseMark(String str);
	public native String phoLookup(String chars);
	public native boolean init();
	public native boolean save(int[] sel, int origsel);
	public native boolean saveEn(String str);

	void updatePhrase() {
		phraseMark(text);
		ltext.setText(text, cofs, clen, cN);
		ltext.disp();
	}

	static boolean isLetter(char c){
		return (c>='A' && c<='Z' ) ||
			(c>='a' && c<='z');
	}

	/**
	 * Longest span allowed: 6 characters for a non-ASCII phrase and 30 for English.
	 */
	final byte MAX_CH = 6;
	final byte MAX_CH_EN = 30;

	void update() {
		Bundle extras = getIntent().getExtras();
		String istr;
		if (extras != null)
			istr = extras.getString(ISTR);
		else
			istr = null;

		text = istr;

		// Text from the intent marks the phrase as user-added, which later makes OK pass origsel
		// 2. When the clipboard holds no text, a resource prompt is shown instead.
		if (text != null && text.length() != 0) {
			userAdd = true;
		} else {
			clipman = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence cs = clipman.getText();

			text = (cs == null)? Util.Rstr(this, R.string.CopyToClipboard):cs.toString();
			// stripIllegal is called here with bounds 1 and 4; text from the intent skips this
			// call.
			text = stripIllegal(text, (byte)1, (byte)4);
		}

		updatePhrase();
	}

	LinearLayout llCancelOK, llMark, llPhraseDisp, llsvPhraseDisp;
	HorizontalScrollView svPhraseDisp;

	void clear_llPhraseDisp() {
		llPhraseDisp.removeAllViews();
	}

	String phEnBody;
	boolean userAdd;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GcinTools.load_so(this);
		GcinTools.ll_ts_edit(this);
		new CopyFiles(this).copy_files();

		setContentView(R.layout.phrase_learn);

		init();

		llsvPhraseDisp = findViewById(R.id.llsvPhraseDisp);
		llPhraseDisp = findViewById(R.id.llPhraseDisp);
		llCancelOK = findViewById(R.id.llCancelOK);
		llMark = findViewById(R.id.llMark);
		ltext = findViewById(R.id.LText);
		svPhraseDisp = findViewById(R.id.svPhraseDisp);

		// On recreation, the text and userAdd come back from the bundle, so the clipboard is not
		// read again.
		if (savedInstanceState == null)
			update();
		else {
			text = savedInstanceState.getString(TXT);
			userAdd = savedInstanceState.getBoolean(USER_ADD);
			updatePhrase();
		}

		// x from the view is used as a character index into text.
		ltext.set_listener(x -> {
					if (state == S_BEGIN) {
						// Begin is clamped to 0..length-2 so that at least two characters follow
						// it; text shorter than two characters returns without change. End is
						// pushed to at least begin+2, and it is reset to begin+2 when the span is
						// over the limit: 30 if the first character is ASCII, else 6. Example:
						// with length 10, a tap at 9 gives begin 8 and end 10.
						if (x < 0) x = 0;
						if (x > text.length() - 2)
							x = (short)(text.length() - 2);
						if (x < 0)
							return;
						ltext.phBegin = x;
						if (ltext.phEnd < ltext.phBegin + 2)
							ltext.phEnd = ltext.phBegin + 2;
						int limit = MAX_CH;
						if (RowsView.isPureAscii(text.substring(ltext.phBegin, ltext.phBegin + 1)))
							limit = MAX_CH_EN;
						if (ltext.phEnd - ltext.phBegin > limit)
							ltext.phEnd = ltext.phBegin + 2;
						if (ltext.phEnd > text.length())
							ltext.phEnd = text.length();
					} else if (state == S_END) {
						// A tap at or before begin leaves end unchanged, unless end lies before begin
						// (-1 after an add): then it moves to begin, an empty span.
						if (x > ltext.phBegin)
							ltext.phEnd = x;
						else if (ltext.phEnd < ltext.phBegin)
							ltext.phEnd = ltext.phBegin;
						// Here the limit depends on the whole span being ASCII, and a span that is
						// too long falls back to two characters.
						int limit = MAX_CH;
						if (RowsView.isPureAscii(text.substring(ltext.phBegin, ltext.phEnd)))
							limit = MAX_CH_EN;
						if (ltext.phEnd - ltext.phBegin > limit)
							ltext.phEnd = ltext.phBegin + 2;
						if (ltext.phEnd > text.length())
							ltext.phEnd = text.length();
					}
					ltext.invalidate();
			});
	}

	@Override
	public void onBackPressed() {
		PhraseEdit.reloadDB();
		my_exit();
	}


	/**
	 * init runs in onCreate and again in each onResume, after onPause has freed the native table
	 * with PhraseEdit.freeTsin.
	 */
	public void onResume() {
		super.onResume();
		init();
	}

	protected void onPause() {
		super.onPause();
		PhraseEdit.reloadDB();
		PhraseEdit.freeTsin();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	private void my_exit() {
		finish();
	}

	Spinner spinnerEn;
	final String[] phEnMenu = new String [2];

	static boolean isEn(String img) {
		if (img == null)
			return false;
		for(int i = 0; i < img.length(); i++) {
			char c = img.charAt(i);
			if (c < 32 || c > 127)
				return false;
		}
		return true;
	}

	boolean phEn;

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonBegin:
			state = S_BEGIN;
			break;
		case R.id.buttonEnd:
			state = S_END;
			break;
		case R.id.buttonCancel:
			Util.set_vi(llMark, true);
			Util.set_vi(llCancelOK, false);
			Util.set_vi(svPhraseDisp, false);
			break;
		case R.id.buttonL:
			// L moves begin down but not below 0, or moves end down while the span keeps at least
			// one character.
			if (state == S_BEGIN) {
				if (ltext.phBegin > 0)
					ltext.phBegin--;
			} else
				if (state == S_END) {
					if (ltext.phEnd > ltext.phBegin + 1)
						ltext.phEnd--;
				}
			ltext.invalidate();
			break;
		case R.id.buttonR:
			if (state == S_BEGIN) {
				// R moves begin up to at most length-1, or moves end up to at most length.
				if (ltext.phBegin < text.length() - 1)
					ltext.phBegin++;
			} else
				if (state == S_END) {
					if (ltext.phEnd < text.length())
						ltext.phEnd++;
				}
			ltext.invalidate();
			break;
		case R.id.buttonAdd:
			{
				state = S_NONE;

				// A span of one character or less is ignored, and state has already been cleared.
				int ln = ltext.phEnd - ltext.phBegin;
				if (!(ln > 1))
					break;

				String span = text.substring(ltext.phBegin, ltext.phEnd);
				int xl = span.length();
				// A rejected span returns with the mark controls still shown.
				if (span.charAt(0) == ' ') {
					Util.msg(this, "cannot begin with ' '");
					return;
				}
				// isEn treats a span as English when every character is in 32..127. Any other
				// character makes it a Chinese phrase, which may hold at most six characters, none
				// of them accepted by RowsView.isPureAscii.
				phEn = isEn(span);
				if (!phEn) {
					if (xl > MAX_CH) {
						Util.msg(this, "max 6");
						return;
					}
					for(int i = 0; i < span.length(); i++) {
						if (RowsView.isPureAscii(span.substring(i, i + 1))) {
							Util.msg(this, R.string.ChineseOnly);
							return;
						}
					}
				} else {
					if (xl > MAX_CH_EN) {
						Util.msg(this, "English max " + MAX_CH_EN);
						return;
					}
					if (xl < 2) {
						Util.msg(this, "English min 2");
						return;
					}
				}

				Util.set_vi(llMark, false);
				Util.set_vi(llCancelOK, true);
				Util.set_vi(svPhraseDisp, true);
				int k;

				// For English, the spinner offers the first letter as typed and with its case
				// flipped, and the rest of the span stays fixed. Example: "hello" gives the
				// choices h and H before "ello".
				if (phEn) {
					clear_llPhraseDisp();
					String s1 = span.substring(0, 1);
					phEnMenu[0] = s1;
					char cc = phEnMenu[0].charAt(0);
					if (cc >= 'A' && cc <= 'Z') {
						phEnMenu[0] = s1;
						phEnMenu[1] = s1.toLowerCase(Locale.ENGLISH);
					} else {
						phEnMenu[0] = s1;
						phEnMenu[1] = s1.toUpperCase(Locale.ENGLISH);
					}                   
					Spinner s = new Spinner(this);
					spinnerEn = s;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, phEnMenu);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s.setAdapter(adapter);
					llPhraseDisp.addView(s);
					TextView ev = new TextView(this);
					phEnBody = span.substring( 1 );
					ev.setText(phEnBody);
					llPhraseDisp.addView(ev);
				} else {
					// The phoLookup result is split on tabs into one group per spinner, and each
					// group is split on spaces into its choices. Example: "a b\tc" gives two
					// spinners, one with a and b and one with c.
					String ch = phoLookup(span);
					String[] sch = ch.split("\t");

					clear_llPhraseDisp();

					for(k = 0; k < sch.length; k++) {
						String[] schl = sch[k].split(" ");
						Spinner s = new Spinner(this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, schl);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						s.setAdapter(adapter);

						llPhraseDisp.addView(s);
					}
				}
				Util.set_vi(svPhraseDisp, true);
			}
			break;
		case R.id.buttonOK:
			{
				boolean ret;
				if (phEn) {
					// Reuses phEn, spinnerEn and phEnBody as set by the last Add.
					int selection = spinnerEn.getSelectedItemPosition();
					String ss = phEnMenu[selection];
					ret = (saveEn( ss + phEnBody ));
				} else {
					// Every child here is a Spinner, because the Chinese path clears the layout
					// before adding them; sel holds each chosen index in order.
					int nch = llPhraseDisp.getChildCount();
					int []sel = new int [nch];

					for(int i = 0; i < nch; i++) {
						Spinner s = (Spinner)llPhraseDisp.getChildAt(i);
						int selection = s.getSelectedItemPosition();
						sel[i] = selection;
					}
					// origsel is 2 when userAdd is set and 0 otherwise.
					int origsel = (userAdd)?2:0;
					ret = save(sel, origsel);
				}
				// A false result from save or saveEn is reported as an existing phrase.
				Util.msg(this, (ret)?R.string.added:R.string.exist);
			}

			Util.set_vi(llMark, true);
			Util.set_vi(llCancelOK, false);
			Util.set_vi(svPhraseDisp, false);

			// Setting phEnd to -1 clears the span before the redraw; a later End tap at or before
			// begin then moves end to begin.
			ltext.phEnd = -1;
			updatePhrase();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.phrase_learn, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch(mi.getItemId()) {
		case R.id.Get:
			update();
			break;
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Keeps the text and userAdd across recreation, and onCreate reads them back.
		icicle.putString(TXT, text);
		icicle.putBoolean(USER_ADD, userAdd);
	}
}
