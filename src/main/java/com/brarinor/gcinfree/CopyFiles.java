/*
 * Copies bundled raw resources into app storage, either straight into the files directory as user
 * copies or into its "table" subdirectory, and decides for each file whether an existing copy can
 * be reused. The constructor reads the package's last-update time. resource_to_file stamps that
 * time onto every file it writes, so later checks can tell whether a copy predates an app update.
 * copy_files creates the table directory before any table-level copy, and the init_ methods
 * force-refresh selected user copies.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CopyFiles {
	Context context;
	/**
	 * Package lastUpdateTime in milliseconds; stays 0 if the package lookup fails, and then
	 * written files are not stamped.
	 */
	long ref_date;
	final String TABLE="table";
	CopyFiles(Context _context) {
		context = _context;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo appInfo =null;
		try {
			appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		ref_date = appInfo.lastUpdateTime;
	}

	/**
	 * Deletes the target first, then streams the resource in 32 KB chunks; on an IOException the
	 * partial file is deleted so a truncated copy is not left to pass the length checks.
	 */
	private void resource_to_file(int res, File fp) {
		try (InputStream is = context.getResources().openRawResource(res)) {
			int buf_size = 32768;
			byte buf[] = new byte[buf_size];
			fp.delete();
			try (FileOutputStream os = new FileOutputStream(fp)) {
				int cc;
				while ((cc = is.read(buf, 0, buf_size)) > 0) {
					os.write(buf, 0, cc);
				}
			}
			// Stamping with ref_date is what lets the table branch of copy_file_if_necessay later
			// treat this file as current.
			if (ref_date!=0)
				fp.setLastModified(ref_date);
		} catch (IOException e) {
			Log.e("exception ", e.toString());
			e.printStackTrace();
			fp.delete();
		}
	}

	/**
	 * Uses available() on the raw resource stream as its length; the -1 returned after an error
	 * can never equal a file length, so the caller recopies.
	 */
	long get_resource_size(int res) {
		try (InputStream is = context.getResources().openRawResource(res)) {
			return is.available();
		} catch (IOException e) {
			Util.msg(context, R.string.ResourceError);
		}
		return -1;
	}

	/**
	 * Every requested name is appended, including names copy_files requests twice, so listExist
	 * answers whether a name was requested at all.
	 */
	List<String> list= new ArrayList<String>();
	boolean listExist(String s) {
		for (String l: list) {
			if (l.equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Bit flags: USER selects the files directory instead of table/, and FORCE rewrites a user
	 * copy that already exists.
	 */
	static int FLAG_COPY_USER = 2, FLAG_COPY_FORCE = 4;

	/**
	 * Files of 0 or 1 bytes count as missing. User copies are kept unless FORCE is set. Table
	 * copies are rewritten when their length differs from the resource, or when their modification
	 * time is 1000 ms or more from ref_date. For example, an app update moves ref_date forward,
	 * the old stamp no longer matches, and the file is refreshed.
	 */
	File copy_file_if_necessay(String fname, int res, int flag) {
		list.add(fname);

		File fp;

		if ((flag & FLAG_COPY_USER) > 0) {
			fp = context.getFileStreamPath(fname);
			if (fp.exists() && fp.length() > 1) {
				if ((flag & FLAG_COPY_FORCE) != 0) {
					resource_to_file(res, fp);
				}
				return fp;
			}
			resource_to_file(res, fp);
			return fp;
		}

		String path = context.getFileStreamPath(TABLE).getPath() + "/" + fname;
		fp = new File(path);


		if (fp.exists() && fp.length() > 1) {
			if (fp.length() != get_resource_size(res)) {
				resource_to_file(res, fp);
				return fp;
			}
			if (Math.abs(fp.lastModified() - ref_date) < 1000)
				return fp;
			resource_to_file(res, fp);
			return fp;
		}

		resource_to_file(res, fp);

		return fp;
	}

	/**
	 * FORCE makes each init_ method overwrite the user copy even when it is already present.
	 */
	void init_pho() {
		copy_file_if_necessay("pho.tab2", R.raw.pho, FLAG_COPY_USER|FLAG_COPY_FORCE);
		if (GSettings.phonetic_huge_tab)
			copy_file_if_necessay("pho-huge.tab2", R.raw.pho_huge_tab2, FLAG_COPY_USER|FLAG_COPY_FORCE);
	}

	void init_tsin() {
		copy_file_if_necessay("tsin32", R.raw.tsin32, FLAG_COPY_USER|FLAG_COPY_FORCE);
		copy_file_if_necessay("tsin32.idx", R.raw.tsin32_idx, FLAG_COPY_USER|FLAG_COPY_FORCE);
	}

	void init_en() {
		copy_file_if_necessay("en-american", R.raw.en_american, FLAG_COPY_USER|FLAG_COPY_FORCE);
		copy_file_if_necessay("en-american.idx", R.raw.en_american_idx, FLAG_COPY_USER|FLAG_COPY_FORCE);
	}

	void init_gtab_list() {
		copy_file_if_necessay("gtab.list", R.raw.gtab_list, FLAG_COPY_USER|FLAG_COPY_FORCE);
	}

	public void copy_files() {

		// The table directory must exist before the table-level copies below, because
		// FileOutputStream does not create parent directories.
		String path = context.getFileStreamPath(TABLE).getPath();

		File fp = new File(path);
		if (!fp.exists()) {
			fp.mkdir();
		}

		// Several tables are copied twice: once as a user copy in the files directory, kept if
		// present, and once under table/, refreshed by size and timestamp.
		copy_file_if_necessay("tsin32", R.raw.tsin32, FLAG_COPY_USER);
		copy_file_if_necessay("tsin32.idx", R.raw.tsin32_idx, FLAG_COPY_USER);

		copy_file_if_necessay("tsin32", R.raw.tsin32, 0);
		copy_file_if_necessay("tsin32.idx", R.raw.tsin32_idx, 0);

		copy_file_if_necessay("en-american", R.raw.en_american, 0);
		copy_file_if_necessay("en-american.idx", R.raw.en_american_idx, 0);

		copy_file_if_necessay("en-american", R.raw.en_american, FLAG_COPY_USER);
		copy_file_if_necessay("en-american.idx", R.raw.en_american_idx, FLAG_COPY_USER);

		// Only one phonetic table variant is copied, chosen by GSettings.phonetic_huge_tab.
		if (GSettings.phonetic_huge_tab) {
			copy_file_if_necessay("pho-huge.tab2", R.raw.pho_huge_tab2, FLAG_COPY_USER);
			copy_file_if_necessay("pho-huge.tab2", R.raw.pho_huge_tab2, 0);
		} else {
			copy_file_if_necessay("pho.tab2", R.raw.pho, FLAG_COPY_USER);
			copy_file_if_necessay("pho.tab2", R.raw.pho, 0);
		}

		copy_file_if_necessay("pho21.kbm", R.raw.pho21, 0);
		copy_file_if_necessay("zo.kbm", R.raw.zo, 0);
		copy_file_if_necessay("et.kbm", R.raw.et, 0);
		copy_file_if_necessay("et26.kbm", R.raw.et26, 0);
		copy_file_if_necessay("hsu.kbm", R.raw.hsu,0);
		copy_file_if_necessay("t2s.dat", R.raw.t2s,0);
		copy_file_if_necessay("s2t.dat", R.raw.s2t,0);
		copy_file_if_necessay("pin-juyin.xlt", R.raw.pin_juyin,0);

		copy_file_if_necessay("gtab.list", R.raw.gtab_list,FLAG_COPY_USER);
		copy_file_if_necessay("pinyin-no-tone.kbm", R.raw.pinyin_no_tone, 0);
		copy_file_if_necessay("greek.gtab", R.raw.greek, 0);
		copy_file_if_necessay("pho-char.gtab", R.raw.pho_char, 0);
		copy_file_if_necessay("symbols.gtab", R.raw.symbols, 0);

		// The user_ text files use USER without FORCE, so edits to an existing copy survive.
		copy_file_if_necessay("user_symbol.txt", R.raw.user_symbol, FLAG_COPY_USER);
		copy_file_if_necessay("user_symbolw.txt", R.raw.user_symbolw, FLAG_COPY_USER);
		copy_file_if_necessay("user_medium.txt", R.raw.user_medium, FLAG_COPY_USER);
		copy_file_if_necessay("user_mediumw.txt", R.raw.user_mediumw, FLAG_COPY_USER);
		copy_file_if_necessay("user_big.txt", R.raw.user_big, FLAG_COPY_USER);
		copy_file_if_necessay("user_bigw.txt", R.raw.user_bigw, FLAG_COPY_USER);
		copy_file_if_necessay("phrase-ctrl.table", R.raw.phrase_ctrl,0);
	}
}
