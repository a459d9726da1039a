/*
 * Lets the user pick a zip archive with the system document picker and unpack it into the app's
 * private files directory, then reloads settings and the phrase database. The file button starts
 * listZip, onActivityResult keeps the chosen Uri in furi and shows its display name on that
 * button, and the OK button later reads that button text and furi to call unzip. unzip returns an
 * error message or null on success, and only success finishes the activity with RESULT_OK.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportAllActivity extends Activity {
	Button buttonFile;
	AlarmManager alarmManager;
	final int PICK_ZIP = 1;
	/**
	 * Set by onActivityResult and read by the OK button, so OK only works after a pick has
	 * returned.
	 */
	Uri furi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_activity);
		buttonFile=findViewById(R.id.buttonFile);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Copies the current entry's bytes from the shared zip stream into filename, then copies the
	 * entry's timestamp onto the new file.
	 */
	private void extractFile(ZipEntry zipEntry, ZipInputStream in, String filename) throws IOException {
		File fileout = new File(filename);
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileout))) {
			int n;
			byte[] buf = new byte[1024];

			// On a ZipInputStream, -1 marks the end of the current entry, not of the archive, so
			// this copies exactly one entry.
			while((n = in.read(buf)) != -1)
				bufferedOutputStream.write(buf, 0, n);
		}
		// getLastModifiedTime needs API 26, so older devices keep the extraction time.
		if (Util.is_android8()) {
			long uxtime = zipEntry.getLastModifiedTime().toMillis();
			fileout.setLastModified(uxtime);
		}
	}

	/**
	 * Each step that fails returns its own message at once, so an archive may be left partly
	 * extracted.
	 */
	private String unzip(Uri zipuri, String dirname) {
		InputStream fis = null;
		try {
			fis = getContentResolver().openInputStream(zipuri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "FileInputStream failed: "+e.getMessage();
		}

		File d = new File(dirname);
		if (!d.exists())
			d.mkdirs();

		try {
			// Canonicalising the base makes the prefix test below compare like with like, for
			// example when the files directory is reached through a symbolic link.
			dirname = d.getCanonicalFile().getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return "getCanonicalPath:"+e.getMessage();
		}

		ZipInputStream zipStream = new ZipInputStream(fis);

		ZipEntry zipEntry;
		try {
			zipEntry = zipStream.getNextEntry();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				zipStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return "getNextEntry failed: "+e.getMessage();
		}

		while (zipEntry != null) {
			// For example, with dirname "/data/files", an entry "a/b.txt" resolves to
			// "/data/files/a/b.txt" and is extracted, while "../x" resolves to "/data/x" and stops
			// the import.
			File ef = new File(dirname, zipEntry.getName());
			String filename;

			try {
				filename = ef.getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
				return "getCanonicalPath:"+e.getMessage();
			}

			// reject entries that resolve outside the target directory
			if (!filename.equals(dirname) && !filename.startsWith(dirname + File.separator))
				return "extractFile failed: path"+filename+"!="+dirname;

			if (!zipEntry.isDirectory()) {
				try {
					extractFile(zipEntry, zipStream, filename);
				} catch (IOException e) {
					e.printStackTrace();
					return "extractFile failed: "+e.getMessage();
				}
			} else {
				// Directory entries only create the folder; their parents come from mkdirs as
				// well.
				ef = new File(filename);
				ef.mkdirs();
			}

			try {
				zipStream.closeEntry();
			} catch (IOException e) {
				e.printStackTrace();
				return "closeEntry failed: "+e.getMessage();
			}

			try {
				zipEntry = zipStream.getNextEntry();
			} catch (IOException e) {
				e.printStackTrace();
				return "getNextEntry failed: "+e.getMessage();
			}
		} //end while

		try {
			zipStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == PICK_ZIP && resultCode == RESULT_OK) {
			if (resultData != null) {
				furi = resultData.getData();
				// Fallback name used when the provider gives no row; it contains ".zip", so the
				// pick is still accepted.
				String fn = "t.zip";

				Cursor cursor = getContentResolver()
					.query(furi, null, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					fn = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
				if (cursor != null)
					cursor.close();

				// A substring test, so any display name containing ".zip" passes; a rejected pick
				// leaves the button text unchanged.
				if (fn.indexOf(".zip")<0) {
					Util.msg(this, ".zip only");
					return;
				}

				// The button text doubles as the record of the accepted pick, which the OK case
				// checks again.
				buttonFile.setText(fn);
			} //resultData
		} //resultCode
	}

	void listZip() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		if (Util.is_android8()) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
				Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
		}
		startActivityForResult(intent, PICK_ZIP);
	}

	public void buttonOnClick(View v) {
		String t = ((Button)v).getText().toString();

		switch (v.getId()) {
			case R.id.buttonFile:
				listZip();
				break;
			case R.id.buttonOK:
				String fn = buttonFile.getText().toString();
				if (fn.indexOf(".zip")<0)
					break;
				// getFileStreamPath("") resolves to the app's private files directory, the same
				// place the other screens read their tables from.
				String dirname = getFileStreamPath("").getAbsoluteFile().toString();

				String err = unzip(furi, dirname);

				if (err!=null)
					Util.msg(this, err);
				else {
					// The reloads run only after every entry is written, so they see the complete
					// import.
					GcinIMESettingsActivity.reload();
					PhraseEdit.reloadDB();
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}
				break;
		}
	}
}
