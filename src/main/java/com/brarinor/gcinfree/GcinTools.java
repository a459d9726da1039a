/*
 * Runs the app's main tool screen. onCreate loads the native client library, the settings and the
 * bundled files. Each onResume then either shows the overlay-permission screen, for a limited
 * number of resumes, or one second later checks that the Gcin input method is enabled and default,
 * prompting for settings or the picker before showing the tool buttons with ad views. Menu items
 * and buttons start other activities, reset tables, pick colors, fonts and background photos, or
 * export data through native calls. Picker results come back through onActivityResult, keyed by
 * the request-code fields, and are stored in static GSettings and GcinDef fields and saved.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/////////////////////////////////////////////////////////////
//"Gcin" main activity
public class GcinTools extends Activity
{
	CopyFiles copyfile;
	GcinDef def;
	Button button_edit, button_exit; // not used anymore
	/**
	 * Runs the delayed enable_im call that onResume posts.
	 */
	Handler handler = new Handler();
	/**
	 * Set by enable_im; isInputMethodEnabled returns false while it is still null, and
	 * set_default_im depends on it having been set first.
	 */
	private InputMethodManager imm;
	GSettings settings;

	/**
	 * Reads the system's default input method setting, a flattened component name, and compares it
	 * with the Gcin service component of this package.
	 */
	public static boolean isDefaultInputMethod(Activity activity) {
		ComponentName ret = ComponentName.unflattenFromString(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));
		ComponentName cn = new ComponentName(activity, Gcin.class);

		return cn.equals(ret);
	}

	public boolean isInputMethodEnabled() {
		if (imm == null)
			return false;

		List<InputMethodInfo> infolist = imm.getEnabledInputMethodList();
		if (infolist == null)
			return false;

		for (InputMethodInfo i : infolist) {
			String imeid = i.getServiceName();
			String gcinimeid = Gcin.class.toString();

			// Gcin.class.toString() gives "class com.brarinor.gcinfree.Gcin", so an enabled
			// service named com.brarinor.gcinfree.Gcin is found at index 6 and counts as a match,
			// while a service name not contained in that string gives -1.
			int u = gcinimeid.indexOf(imeid);
			if (u>=0)
				return true;
		}
		return false;
	}

	/**
	 * Called only once the method is known to be enabled; shows the tool screen and opens the
	 * system picker unless Gcin is already the default.
	 */
	void set_default_im() {
		show_gcintools();

		if (!isDefaultInputMethod(this))
			imm.showInputMethodPicker();
	}

	/**
	 * Returns false when no permission is needed; otherwise swaps in an explanation screen whose
	 * OK button opens the overlay settings for this package, and the next onResume checks again.
	 */
	private boolean requestOverlayPermission() {
		if (!needOverlay())
			return false;

		setContentView(R.layout.overlay_permission);
		Button button = findViewById(R.id.buttonOK);
		button.setOnClickListener(view-> {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						   Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
			});
		return true;
	}

	/**
	 * True only when Util.is_android6 holds and this app may not yet draw overlays.
	 */
	boolean needOverlay() {
		return Util.is_android6() && !Settings.canDrawOverlays(this);
	}

	/**
	 * When Gcin is not among the enabled methods, the screen shows a button to the input method
	 * settings; coming back from there resumes the activity and runs this check again.
	 */
	void enable_im() {
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (!isInputMethodEnabled()) {
			setContentView(R.layout.enable_gcin);
			Button button = findViewById(R.id.buttonOK);
			button.setOnClickListener(view->
						  startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
		} else
			set_default_im();
	}

	private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
	/**
	 * Counts overlay prompts across resumes of this activity instance, so a recreated activity
	 * starts again from zero.
	 */
	int overlayN = 0;
	@Override
	public void onResume() {
		super.onResume();

		// ask for the overlay permission a limited number of times, then go on
		int tries = Util.eq_android81() ? 2 : 10;
		// With 10 tries, a user who keeps declining sees the permission screen on ten resumes
		// (overlayN 0 to 9), and the eleventh resume moves on to enable_im after the one-second
		// delay.
		if (needOverlay() && overlayN < tries) {
			requestOverlayPermission();
			overlayN++;
		} else
			handler.postDelayed(()-> enable_im(), 1000);
	}

	/**
	 * The library has to be loaded before the native setGcinFile can be called; it receives the
	 * path of the app's private files directory.
	 */
	static void load_so(Context context) {
		System.loadLibrary("gcinimclient");
		setGcinFile(context.getFileStreamPath("").getPath());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Loaded first because the native methods of this activity depend on it.
		load_so(this);

		settings = new GSettings(this);
		def = new GcinDef(this);
		copyfile = new CopyFiles(this);
		copyfile.copy_files();

		if (GSettings.clipboard_man)
			Clipman.start_svc(this);

		setContentView(R.layout.gcintools);
	}

	/**
	 * Export depends on the separate ts_edit library, so it is loaded here and pointed at the same
	 * files directory.
	 */
	static void ll_ts_edit(Context context) {
		System.loadLibrary("ts_edit");
		setGcinFileTs(context.getFileStreamPath("").getPath());
	}

	boolean is_wide_screen() {
		return Gcin.is_wide_screen(this);
	}

	/**
	 * Null until onCreateOptionsMenu runs; display_chFontPath checks for this.
	 */
	MenuItem mitem_chFontPath;
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gcin_tools, menu);

		mitem_chFontPath = menu.findItem(R.id.chFontPath);
		display_chFontPath();
		return true;
	}

	/**
	 * en picks en-american.src, otherwise tsin.src. A null file from iniExport stops the export;
	 * otherwise native Export writes into it and the file is offered to other apps as plain text
	 * through a content URI from the FileProvider authority.
	 */
	void export(boolean en)
	{
		ll_ts_edit(this);

		File f = UserSymbolEdit.iniExport(this, en ? "en-american.src" : "tsin.src");
		if (f == null)
			return;

		Export(f.getAbsolutePath(), en);

		Uri u = FileProvider.getUriForFile(this, "com.brarinor.fileprovidergcinfree", f);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, u);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "gcin export");
		startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
	}

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the pickers' results apart.
	 */
	final int SELECT_PHOTO = 1;
	final int ColorSel = 2;
	final int PICK_SRC = 3;
	final int PICK_FONT = 4;
	final int bgColorSel = 5;
	/**
	 * A persistable grant is requested so that onActivityResult can keep the chosen image readable
	 * later; if no document picker exists, a message is shown instead.
	 */
	void pickPhoto()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("image/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
		startActivityForResult(intent, SELECT_PHOTO);
		} catch (Exception e) {
		   Util.msg(this, R.string.PhotoPickNotFound);
		}
	}

	void exportAll()
	{
		Util.msg(this, R.string.Processing);
		ExportAll.export(this);
	}

	void importAll()
	{
		Intent i = new Intent(this, ImportAllActivity.class);
		startActivity(i);
	}

	static void sponsor(Context context)
	{
		GcinTools.open_url(context, "https://play.google.com/store/apps/details?id=com.brarinor.gcin");
	}


	/**
	 * Every table reset except the phonetic one asks for confirmation first, and each reset
	 * reloads the IME settings. Every handled item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.initTsin:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.AlertTsinTable)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(android.R.string.no, (x,y)->{})
						.setPositiveButton(android.R.string.yes, (x,y)-> {
								copyfile.init_tsin();
								GcinIMESettingsActivity.reload();
							}).show();
				}
				break;
			case R.id.initEn:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.AlertEnPhrase)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(android.R.string.no, (x,y)->{})
						.setPositiveButton(android.R.string.yes, (x,y)-> {
								copyfile.init_en();
								GcinIMESettingsActivity.reload();
							}).show();
				}
				break;
			case R.id.initPhoTab:
				copyfile.init_pho();
				GcinIMESettingsActivity.reload();
				break;
			case R.id.initGtabList:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.AlertInitGtabList)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton(android.R.string.no, (x,y)->{})
						.setPositiveButton(android.R.string.yes, (x,y)-> {
								copyfile.init_gtab_list();
								GcinIMESettingsActivity.reload();
							}).show();
				}
				break;
			case R.id.menuPhraseLearn:
				{
					Intent i = new Intent(this, PhraseLearn.class);
					startActivity(i);
				}
				break;
			case R.id.menuContrib:
				{
					Intent i = new Intent(this, PhraseEdit.class);
					i.putExtra("ts_edit_type", PhraseEdit.TS_CONTRIB);
					startActivity(i);
				}
				break;
			case R.id.menuContribEN:
				{
					Intent i = new Intent(this, PhraseEdit.class);
					i.putExtra("ts_edit_type", PhraseEdit.TS_CONTRIB_EN);
					startActivity(i);
				}
				break;
			// Both color items open the same color activity: text color allows alpha and returns
			// under ColorSel, background color does not and returns under bgColorSel.
			case R.id.keybgColor:
			case R.id.keyTextColor:
				{
					Intent i = new Intent(this, RGBColorActivity.class);
					if (item.getItemId() == R.id.keyTextColor) {
						i.putExtra(RGBColorActivity.COLOR, GSettings.userTextColor);
						i.putExtra(RGBColorActivity.ALPHA, true);
						startActivityForResult(i, ColorSel);
					} else {
						i.putExtra(RGBColorActivity.COLOR, GSettings.userbgColor);
						i.putExtra(RGBColorActivity.ALPHA, false);
						startActivityForResult(i, bgColorSel);
					}
				}
				break;
			case R.id.menuExportAll:
				exportAll();
				break;
			case R.id.menuImportAll:
				importAll();
				break;
			case R.id.chFontPath:
				chooseFont();
				break;
			// Resets to the default font: deletes the copied font file, clears and saves the path,
			// refreshes the menu title and clears the keyboards of a running Gcin instance.
			case R.id.chFontPathDef:
				clearFont();
				GcinDef.chFontPath = null;
				def.save(this);
				display_chFontPath();
				if (Gcin.gcin != null)
					Gcin.gcin.clear_all_kbd();
				break;
			case R.id.gtabAppendEdit:
				Intent i = new Intent(this, GtabAppendEdit.class);
				startActivity(i);
				return true;

			case R.id.TBsymbol:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				LayoutInflater inflater = getLayoutInflater();

				View vv = inflater.inflate(R.layout.tbsymbol, null);

				// The limit -1 keeps trailing empty fields, so "a\t\t" splits into "a", "", "" and
				// every edit box gets a value; the setting must hold at least three tab-separated
				// fields, since index 2 is read.
				String[] tb = GSettings.tbsymbol.split("\t", -1);
				EditText edit = vv.findViewById(R.id.editText1);
				edit.setText(tb[0]);
				EditText edit2 = vv.findViewById(R.id.editText2);
				edit2.setText(tb[1]);
				EditText edit3 = vv.findViewById(R.id.editText3);
				edit3.setText(tb[2]);

				builder.setView(vv)
					.setPositiveButton(android.R.string.ok, (xx,yy)-> {
								// Rejoined with tabs in the same order, so the next split gives
								// back the three fields.
								GSettings.tbsymbol = edit.getText().toString() + "\t" + edit2.getText().toString() + "\t" + edit3.getText().toString();
								settings.save_tbsymbol();
							})
					.setNegativeButton(android.R.string.cancel, (xx,yy)->{});
				builder.show();
				break;
			default:
				return super.onOptionsItemSelected(item);	

		}
		return true;
	}

	/**
	 * Deletes out first, then copies in 1024-byte chunks until read returns 0 or -1; an
	 * IOException is only printed, so the caller carries on with whatever was written.
	 */
	private void copy_file(Uri u, File out) {
		try (InputStream is = getContentResolver().openInputStream(u))
		{
			byte b[] = new byte[1024];
			int len;
			out.delete();
			try (FileOutputStream fos = new FileOutputStream(out)) {
				while ((len = is.read(b, 0, 1024)) > 0)
					fos.write(b, 0, len);
			}
		} catch (IOException e) {
		   e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Cancelled pickers and results without data change nothing.
		if (resultCode != RESULT_OK)
			return;

		if (data == null)
			return;

		switch(reqCode)
		{
			case SELECT_PHOTO:
				Uri u = data.getData();
				if (u != null) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Taking the grant keeps the URI readable later, when MyKeyboardView loads
						// the background.
						getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// The URI string, not a file path, is stored under the wide-screen or the
					// normal key, depending on the current screen.
					String path = u.toString();

					if (is_wide_screen())
						GSettings.keyboard_backgroundW = path;
					else
						GSettings.keyboard_background = path;

					settings.writeBack();
					MyKeyboardView.load_bg_photo(this);
				} else
					Util.msg(this, "Selected photo failed");
				break;
			case ColorSel:
			case bgColorSel:
				// Falls back to 0 if no color came back; choosing a color also turns on the
				// matching use flag before saving.
				int color = data.getIntExtra(RGBColorActivity.COLOR, 0);
				if (reqCode == ColorSel) {
					GSettings.userTextColor = color;
					GSettings.useUserTextColor = true;
					Util.msg(this, Util.Rstr(this, R.string.EnableSetting)+ " "+ Util.Rstr(this, R.string.useUserTextColor));
				} else {
					GSettings.userbgColor = color;
					GSettings.useUserbgColor = true;
					Util.msg(this, Util.Rstr(this, R.string.EnableSetting)+ " "+ Util.Rstr(this, R.string.useUserbgColor));
				}
				settings.writeBack();
				break;
			case PICK_FONT:
				{
					Uri fontUri = data.getData();
					String path = null;

					Cursor returnCursor =
						getContentResolver().query(fontUri, null, null, null, null);
					// The display name decides both acceptance and the local file name; a name
					// containing none of .ttf, .ttc or .otf is rejected before anything is copied.
					if (returnCursor != null && returnCursor.moveToFirst()) {
						int nameIdx= returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						path = returnCursor.getString(nameIdx);
						if (path.indexOf(".ttf")<0 && path.indexOf(".ttc")<0 && path.indexOf(".otf")<0) {
							returnCursor.close();
							Util.msg(this, ".ttf .ttc .otf only");
							return;
						}
					}
					if (returnCursor != null)
						returnCursor.close();
					// Without a row from the provider, path stays null and the current font is
					// kept.
					if (path == null)
						return;

					// The old font is deleted before the new one is copied into the files
					// directory under its display name, and that absolute path becomes the saved
					// font.
					File out = getFileStreamPath(path);
					clearFont();
					copy_file(fontUri, out);
					GcinDef.chFontPath = out.getAbsolutePath();
					def.save(this);
					display_chFontPath();
				}
				break;
			case PICK_SRC:
				Uri srcUri = data.getData();
				// Used as the local name when the provider returns no row; a named file must
				// contain .src.
				String path = "ttt.src";

				Cursor returnCursor =
					getContentResolver().query(srcUri, null, null, null, null);
				if (returnCursor != null && returnCursor.moveToFirst()) {
					int nameIdx= returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					path = returnCursor.getString(nameIdx);
					if (path.indexOf(".src") < 0) {
						returnCursor.close();
						Util.msg(this, ".src only");
						return;
					}
				}
				if (returnCursor != null)
					returnCursor.close();

				// The copy is temporary: native Import reads it and it is deleted afterwards.
				File out = getFileStreamPath(path);
				copy_file(srcUri, out);

				Import(out.getAbsolutePath());

				out.delete();
				break;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets any Context, not only an activity, start the viewer; a failure
	 * is shown as a message with the URL appended.
	 */
	static void open_url(Context context, String url)
	{
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Util.msg(context, e.getMessage()+ " " +url);
		}
	}

	void open_url(String url)
	{
		open_url(this, url);
	}

	private void start_trans(int cmd)
	{
		Intent i = new Intent(this, Sim2TradActivity.class);
		i.putExtra("sim2trad", cmd);
		startActivity(i);
	}

	static void rate(Activity activity)
	{
		String url = "https://play.google.com/store/apps/details?id=com.brarinor.gcinfree";
		open_url(activity, url);
	}

	/**
	 * When subject is null it is neither added as an extra nor shown as the chooser title.
	 */
	static void share_text(Activity activity, String subject, String txt)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		if (subject != null)
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
		activity.startActivity(Intent.createChooser(sendIntent, subject));
	}

	void start_act(Class<?> act)
	{
		Intent i = new Intent(this, act);
		startActivity(i);
	}

	/**
	 * The layout is always reset, but ad views are added only when Gcin is the default input
	 * method: one in portrait, two in landscape, side by side in a horizontal row with weight 1
	 * each so they split the width equally.
	 */
	void show_gcintools()
	{
		setContentView(R.layout.gcintools);
		LinearLayout ll = findViewById(R.id.llTop);

		if (!isDefaultInputMethod(this))
			return;

		if (Gcin.is_portrait(this)) {
			ll.addView(MyAd.get(this));
		} else {
			LinearLayout ll2 = (LinearLayout)getLayoutInflater().inflate(R.layout.ll_h2, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1.0f;
			View av1 = MyAd.get(this);
			ll2.addView(av1);
			View av2 = MyAd.get(this);
			ll2.addView(av2);
			av1.setLayoutParams(lp);
			av2.setLayoutParams(lp);
			ll.addView(ll2);
		}
	}

	/**
	 * Click handler for the tool layout's buttons; the three conversion buttons open the same
	 * activity with different modes.
	 */
	public void ButtonOnClick(View view) {
		switch(view.getId()) {
			case R.id.buttonSettings:
				start_act(GcinIMESettingsActivity.class);
				break;
			case R.id.buttonManual:
				open_url("https://docs.example/gcin-android-manual.pdf");
				break;
			case R.id.buttonChanges:
				rate(this);
				break;
			case R.id.buttonTheme:
				start_act(KbdThemeActivity.class);
				break;
			case R.id.ButtonSim2Trad:
				start_trans(Sim2TradActivity.Sim2Trad);
				break;
			case R.id.ButtonTrad2Sim:
				start_trans(Sim2TradActivity.Trad2Sim);
				break;
			case R.id.ButtonJuyinLearn:
				start_trans(Sim2TradActivity.Juyin);
				break;
			case R.id.ButtonInmdList:
				start_act(InmdListEdit.class);
				break;
			case R.id.buttonShare:
				share_text(this, Util.Rstr(this, R.string.ShareGcin), "https://play.google.com/store/apps/details?id=com.brarinor.gcinfree");
				break;
			case R.id.buttonEdit:
				{
					Intent i = new Intent(this, PhraseEdit.class);
					i.putExtra("ts_edit_type", PhraseEdit.TS_EDIT);
					startActivity(i);
				}
				break;
			case R.id.buttonEditEn:
				{
					Intent i = new Intent(this, PhraseEdit.class);
					i.putExtra("ts_edit_type", PhraseEdit.TS_EDIT_EN);
					startActivity(i);
				}
				break;
			case R.id.buttonEditUserSymbol:
				{
					Intent i = new Intent(this, UserSymbolEdit.class);
					startActivity(i);
				}
				break;
			case R.id.buttonBgPic:
				pickPhoto();
				break;
		}
	}

	/**
	 * Deletes the copied font file if one is set; callers then reset or replace
	 * GcinDef.chFontPath.
	 */
	void clearFont()
	{
		if (GcinDef.chFontPath != null)
			new File(GcinDef.chFontPath).delete();
	}

	/**
	 * The picker accepts any type, and onActivityResult checks the extension; on Android 8 and
	 * later it starts in the public Downloads folder.
	 */
	void chooseFont()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (Util.is_android8())
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
					Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
		startActivityForResult(intent, PICK_FONT);
	}

	/**
	 * Shows the current font's file name as the menu title, or the default label when no font is
	 * set.
	 */
	void display_chFontPath()
	{
		String ss;

		if (mitem_chFontPath == null || GcinDef.chFontPath==null)
			ss = Util.Rstr(this, R.string.chFontPath);
		else {
			File ff = new File(GcinDef.chFontPath);
			ss = ff.getName();
		}

		if (mitem_chFontPath != null)
			mitem_chFontPath.setTitle(ss);
	}

	/**
	 * Implemented in the libraries loaded by load_so and ll_ts_edit, which have to be loaded
	 * before any of these is called.
	 */
	public static native void setGcinFile(String path);
	public static native void setGcinFileTs(String path);
	public native void Export(String fname, boolean en_only);
	public native void Import(String fname);
}
