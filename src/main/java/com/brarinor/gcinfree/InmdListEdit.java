/*
 * Edits the list of input methods stored in the gtab.list file in the app's private files
 * directory, one row per line. load_inmd rebuilds the rows from the file on every resume,
 * mark_valid_color checks which table files exist, and the buttons add, download, delete or save
 * rows. Save writes the rows back in screen order, stores the selected default method in GSettings
 * and ends the whole process. The per-row widgets are reached through MRow, which looks them up by
 * id from a row view each time. Picking a new table copies it into the files directory and asks
 * the native gtabCname for its display name.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class InmdListEdit extends Activity {
	LinearLayout top, llscroll;
	LinearLayout ll_SaveQuit, ll_add;
	Button button_select, button_download;
	String sel_fname;
	ScrollView scrollView;
	TextView tv;
	GSettings settings;

	/**
	 * Must be created in onCreate before load_inmd runs from onResume, because add_row asks it
	 * whether a list exists.
	 */
	CopyFiles cpf;

	/**
	 * Builds one row from a gtab.list line; the radio button marks the current default method, and
	 * a name containing "!" marks a Tsin entry that shows no checkbox.
	 */
	void add_row(String name, String key, String fname, String png) {
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.inmd_list_row, null);
		MRow row = new MRow(ll);
		row.editTextKey.setText(key);
		row.editTextName.setText(name);
		row.textViewFname.setText(fname);
		row.textViewPNG.setText(png);
		row.radioButton.setChecked(fname.equals(GSettings.mdefault_input_method));

		boolean isTsin = fname.contains("!");

		row.checkBox.setVisibility(isTsin || cpf.listExist(fname) ? View.INVISIBLE : View.VISIBLE);

		llscroll.addView(ll);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new GSettings(this);

		// These calls come before the rows are built; copy_files runs before onResume lists the
		// tables.
		GcinTools.load_so(this);

		GcinTools.ll_ts_edit(this);

		cpf = new CopyFiles(this);
		cpf.copy_files();

		top = (LinearLayout)getLayoutInflater().inflate(R.layout.inmd_list, null);
		setContentView(top);

		llscroll = findViewById(R.id.llscroll);
		ll_SaveQuit = findViewById(R.id.SaveQuit);
		button_download = findViewById(R.id.buttonDownload);
		scrollView = findViewById(R.id.scrollView);
		// Lifts StrictMode checks for this thread, so disk reads such as load_inmd's do not
		// trigger StrictMode on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// In landscape two ad views share one horizontal row, each with weight 1 so they split the
		// width equally.
		if (!Gcin.is_portrait(this)) {
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.ll_h2, null);
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			plp.weight = 1;
			View ad1 = MyAd.get(this);
			ll.addView(ad1);
			View ad2 = MyAd.get(this);
			ll.addView(ad2);
			ad1.setLayoutParams(plp);
			ad2.setLayoutParams(plp);
			top.addView(ll);
		} 
	} //onCreate

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on every resume discards unsaved edits and shows the file's current contents.
		load_inmd();
		scrollView.smoothScrollTo(0,0);
	}

	@Override
	public void onPause() {
		super.onPause();

		GcinIMESettingsActivity.reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void my_exit() {
		finish();
		// finish alone would leave the process and its loaded state alive; exiting forces the next
		// start to read the saved list afresh.
		System.exit(0); // also end the process
	}

	private File get_gtab_list() {
		return getFileStreamPath("gtab.list");
	}

	/**
	 * Returns null instead of throwing, so short lines yield null for the missing fields.
	 */
	String nextToken(StringTokenizer st) {
		if (!st.hasMoreTokens())
			return null;
		return st.nextToken();
	}

	/**
	 * A line such as "Name a x.gtab a.png" gives name "Name", key "a", file "x.gtab" and icon
	 * "a.png"; lines with fewer than three fields are skipped. A missing file shows an error and
	 * leaves the list empty.
	 */
	private void load_inmd(){
		File gtab_list_f = get_gtab_list();
		llscroll.removeAllViews();
		try (InputStream instream = new FileInputStream(gtab_list_f)) {
			DataInputStream in = new DataInputStream(instream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() <= 0)
					continue;
				StringTokenizer st = new StringTokenizer(line, " ");
				String name = nextToken(st);
				String key = nextToken(st);
				String fname = nextToken(st);
				String png  = nextToken(st);
				if (fname==null)
					continue;
				add_row(name, key, fname, png);
			}
			br.close();
		} catch (FileNotFoundException e) {
			Util.err_msg(this, "Error: ", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Util.err_msg(this, "Error: ", e.getMessage());
			e.printStackTrace();
		}

		mark_valid_color();
	}

	private String get_gtab_path(String f) {
		// Joins with "/" so callers can pass a subpath such as "table/x.gtab".
		return getFileStreamPath("").getPath()+"/"+f;
	}

	/**
	 * Returns null on success or a message naming the failed step. The body is written to
	 * __tmp__.gtab first and only renamed into the table subdirectory after the write and close
	 * succeed, so the final name never holds a half-written download.
	 */
	private String download_gtab(String gtab_fname) {
		String http = "https://downloads.example/gtab/"+gtab_fname;

		URL url;
		try {
			url = new URL(http);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "new URL "+http+"failed";
		}

		HttpURLConnection urlConnection;

		try {
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			return "openConnection "+http+"failed:"+e.getMessage();
		}
		urlConnection.setDoInput(true);

		InputStream in;
		try {
			in = urlConnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return "getInputStream "+http+"failed: "+e.getMessage();
		}
			
		File outputFile = new File(get_gtab_path("__tmp__.gtab"));
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "FileOutputStream "+http+"failed: "+e.getMessage();
		}

		int r, sz = 32768;
		byte []buf = new byte[sz];

		try {
			// Stops on 0 as well as -1; the rename afterwards assumes the table directory already
			// exists.
			while ((r=in.read(buf,0, sz)) > 0)
				fos.write(buf,0,r);
		} catch (IOException e) {
			e.printStackTrace();
			try { fos.close(); } catch (IOException ee) { ee.printStackTrace(); }
			urlConnection.disconnect();
			return "in.read or fos.write "+http+"failed"+e.getMessage();
		}

		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return "fos.close() "+http+"failed: "+e.getMessage();
		}
		urlConnection.disconnect();
		String np = get_gtab_path("table/"+gtab_fname);
		if (!outputFile.renameTo(new File(np)))
			return "rename "+outputFile.getAbsolutePath()+" to "+np+"failed.";

		return null;
	}

	/**
	 * Yields 0 both for a missing file and for one that cannot be read, so callers treat both as
	 * absent.
	 */
	private long readable_size(String fname) {
		String fn = get_gtab_path(fname);
		File gf = new File(fn);
		if(gf.canRead())
			return gf.length();
		return 0;
	}

	/**
	 * Only rows whose file name contains ".gtab" are checked, first in the files directory and
	 * then in table/. The name turns green if either copy is non-empty, and the default radio
	 * button is offered only for files over 100000 bytes, so a 50000-byte table shows green but
	 * cannot be chosen as default. All checked boxes are cleared afterwards.
	 */
	private void mark_valid_color() {
		for (int i=0;i<llscroll.getChildCount();i++) {
			MRow row = new MRow(llscroll.getChildAt(i));
			String fname = row.textViewFname.getText().toString();
			if (fname.indexOf(".gtab")<0)
				continue;

			boolean exist;
			long sz = readable_size(fname);
			if (sz>0)
				exist = true;
			else {
				sz = readable_size("table/"+fname);
				if (sz>0)
					exist = true;
				else
					exist = false;
			}

			row.textViewFname.setTextColor(exist ? Color.GREEN : Color.RED);
			row.radioButton.setVisibility((exist && sz>100000) ? View.VISIBLE : View.INVISIBLE);

			row.checkBox.setChecked(false);
		}
	}

	/**
	 * The radio buttons sit in separate row layouts, so they are not in one RadioGroup; this
	 * unchecks every other row to keep a single selection.
	 */
	public void radioButtonOnClick(View v) {
		for (int i=0;i<llscroll.getChildCount();i++) {
			LinearLayout ll = (LinearLayout)llscroll.getChildAt(i);
			RadioButton rb = ll.findViewById(R.id.radioButton);
			if (rb!=v)
				rb.setChecked(false);
		}
	}

	public void ButtonOnClick(View v) {
		switch (v.getId()) {
			case R.id.buttonAdd:
				// The Save and Quit bar is swapped for the add panel; ButtonOnClickAdd swaps it
				// back.
				top.removeView(ll_SaveQuit);
				ll_add = (LinearLayout)getLayoutInflater().inflate(R.layout.inmd_add, null);
				top.addView(ll_add);
				button_select = findViewById(R.id.buttonSelect);
				tv = findViewById(R.id.textViewAdd);
				break;
			case R.id.buttonDownload:
				// Downloads run off the UI thread, on the rows checked at the press. Messages, the
				// default selection and the recolouring are posted back with runOnUiThread.
				final List<MRow> dl_list = new ArrayList<MRow>();
				for (int i=0;i<llscroll.getChildCount();i++) {
					MRow row = new MRow(llscroll.getChildAt(i));
					if (row.checkBox.isChecked())
						dl_list.add(row);
				}
				new Thread(new Runnable() {
					public void run() {
						for (MRow row : dl_list) {
							String fname = row.textViewFname.getText().toString();
							if (fname.indexOf(".gtab")<0)
								continue;
							// Each successful download makes its row the default, so after several
							// downloads the last success ends up selected.
							String err = download_gtab(fname);
							if (err!=null) {
								runOnUiThread(new Runnable() {
									public void run() {
										Util.msg(InmdListEdit.this, fname+" 下載出現錯誤"+err);
									}
								});
							} else
								set_default(row);
						} //for
						
						runOnUiThread(new Runnable() {
							public void run() {
								mark_valid_color();
							}
						});
					}
				}).start();
				break;
			case R.id.buttonDelete:
				// Views are collected first and removed after the loop, because removing inside it
				// would shift the child indexes and skip rows.
				List<View> remove_list = new ArrayList<View>();
				for (int i=0;i<llscroll.getChildCount();i++) {
					View view = llscroll.getChildAt(i);
					MRow row = new MRow(view);
					if (!row.checkBox.isChecked())
						continue;

					remove_list.add(view);
					String fname = row.textViewFname.getText().toString();
					// Only the copy under table/ is deleted; the row itself disappears from the
					// file only after Save.
					if (fname.indexOf(".gtab")>0) {
						String fn = get_gtab_path("table/"+fname);
						File f = new File(fn);
						f.delete();
					}
				}

				for (int j=0;j<remove_list.size();j++)
					llscroll.removeView(remove_list.get(j));
				break;
			case R.id.buttonQuit:
				GcinIMESettingsActivity.reload();
				my_exit();
				break;
			case R.id.buttonSave:
				boolean have_default=false;
				File gtab_list_f = get_gtab_list();
				try (FileOutputStream fout = new FileOutputStream(gtab_list_f)) {
					DataOutputStream out = new DataOutputStream(fout);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));

					for (int i=0;i<llscroll.getChildCount();i++) {
						MRow row = new MRow(llscroll.getChildAt(i));
						String fname = row.textViewFname.getText().toString();
						String key = row.editTextKey.getText().toString();
						// Only the first character of the key is stored, and an empty key becomes
						// "9", so each line keeps four fields.
						if (key.length()<1)
							key="9";
						bw.write(row.editTextName.getText().toString()+" "+key.substring(0,1)+" "+
							 fname +" "+row.textViewPNG.getText().toString()+"\n");
						if (row.radioButton.isChecked()) {
							GSettings.mdefault_input_method = fname;
							have_default = true;
						}
					}
					bw.close();
				} catch (IOException e) {
					Util.msg(this, e.getMessage());
					e.printStackTrace();
					break;
				}
				// With no row selected, the default falls back to the "!TSIN" entry.
				if (!have_default)
					GSettings.mdefault_input_method = "!TSIN";

				// The default is written only after gtab.list was written, because the IOException
				// case leaves with break and skips it.
				settings.writeBack();

				GcinIMESettingsActivity.reload();
				my_exit();
				break;
		}
	}

	/**
	 * Runs on the UI thread because the download thread calls it; rows are matched by their radio
	 * button instance.
	 */
	void set_default(MRow selected_row) {
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i=0;i<llscroll.getChildCount();i++) {
					MRow row = new MRow(llscroll.getChildAt(i));
					row.radioButton.setChecked((row.radioButton==selected_row.radioButton));
				}
				Util.msg(InmdListEdit.this, "按「儲存」就可以使用");
			}
		});
	}

	public void ButtonOnClickAdd(View v) {
		switch (v.getId()) {
			case R.id.buttonSave:
				String cname = tv.getText().toString();
				// Both a display name and a picked file name containing "." are needed; otherwise
				// the add panel stays open.
				if (cname==null || cname.equals(""))
					break;
				String fname = button_select.getText().toString();
				if (fname.indexOf(".")<0)
					break;
				// New rows get key "9" and icon "a.png" and are not saved until the main Save
				// button is pressed.
				add_row(cname, "9", fname, "a.png");
				mark_valid_color();
			// Save falls through to here, so a successful add also closes the panel.
			case R.id.buttonCancel:
				top.removeView(ll_add);
				top.addView(ll_SaveQuit);
				break;
			case R.id.buttonSelect:
				listGtab();
				break;
		}
	}

	/**
	 * Deletes the destination first so the new copy replaces it. I/O errors are only logged, and
	 * a partial copy is deleted.
	 */
	private void copy_file(Uri furi, File dfile) {
		try (InputStream in = getContentResolver().openInputStream(furi)) {

			int r, sz = 1024;
			byte buf[] = new byte[sz];

			dfile.delete();

			try (FileOutputStream fout = new FileOutputStream(dfile)) {
				while ((r=in.read(buf,0,sz))>0)
					fout.write(buf, 0, r);
			}
		} catch (IOException e) {
			e.printStackTrace();
			dfile.delete();
		}
	}
	/**
	 * Shares the value 1 with nothing else here, so onActivityResult can tell this request apart
	 * only by this code.
	 */
	final int PICK_GTAB = 1;
	void listGtab() {
		Intent intent  = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (Util.is_android8()) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, 
				Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
		}
		startActivityForResult(intent, PICK_GTAB);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == PICK_GTAB && resultCode == RESULT_OK) {
			if (resultData != null) {
				Uri furi = resultData.getData();
				// Used as the file name when the provider returns no row, so the copy still has a
				// ".gtab" name.
				String fn = "tt.gtab";

				Cursor cursor = getContentResolver()
					.query(furi, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					fn = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					if (fn.indexOf(".gtab")<0)  {
						cursor.close();
						Util.msg(this, ".gtab only");
						return;
					}
					if (fn != null && button_select!=null)
						button_select.setText(fn);
				}
				if (cursor != null)
					cursor.close();

				// The copy lands in the files directory under its display name, which
				// mark_valid_color checks before table/.
				File dfile = getFileStreamPath(fn);

				copy_file(furi, dfile);

				// The native call reads the copied file, so the copy has to finish first.
				String cname = gtabCname(dfile.getAbsolutePath());
				tv.setText(cname);
			} //resultData
		} //resultCode
	}

	public native String gtabCname(String fname);

	/**
	 * Holds no state of its own; creating one per child view is how the screen reads and writes a
	 * row.
	 */
	class MRow {
		EditText editTextName, editTextKey;
		CheckBox checkBox;
		TextView textViewFname, textViewPNG;
		RadioButton radioButton;
		MRow (View view) {
			editTextName = view.findViewById(R.id.editTextName);
			editTextKey = view.findViewById(R.id.editTextKey);
			checkBox = view.findViewById(R.id.checkBox);
			textViewFname = view.findViewById(R.id.textViewFname);
			textViewPNG = view.findViewById(R.id.textViewPNG);
			radioButton = view.findViewById(R.id.radioButton);
		}
	}

}
