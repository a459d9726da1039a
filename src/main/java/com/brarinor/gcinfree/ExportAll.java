/*
 * Zips the app's files directory into an archive and offers it through a share chooser. export
 * gets the output file from UserSymbolEdit.iniExport and calls zip_list. zip_list opens the
 * archive and walks either the given top-level names or the whole base directory. zip_list_rec
 * recurses through subdirectories and writes each kept file as an entry named relative to the
 * base. An I/O failure shows a message and returns false, which stops the walk and skips sharing.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportAll {
	static String GinExportAll="GcinAllData.zip";

	/**
	 * Entry names are paths relative to base_dir_path: with dir "a", the file "b.txt" becomes
	 * "a/b.txt", and the subdirectory "c" becomes the empty entry "a/c/" before its contents are
	 * added.
	 */
	static boolean zip_list_rec(Activity ac, String base_dir_path, String dir, ZipOutputStream zos) {
		int buf_size = 1024;
		byte buf[] = new byte[buf_size];

		File fd;
		if (dir==null)
			fd = new File(base_dir_path);
		else
			fd = new File(base_dir_path + "/" + dir);

		File files[] = fd.listFiles();

		for (int i=0; i<files.length; i++) {
			File f = files[i];
			String name = f.getName();

			String dir_name;
			if (dir == null) {
				dir_name = name;
			} else {
				dir_name = dir + "/" + name;
			}

			if (f.isDirectory()) {

				// Directories named my_files are left out at every depth.
				if (name.equals("my_files"))
					continue;

				ZipEntry ze=new ZipEntry(dir_name + "/");
				try {
					zos.putNextEntry(ze);
				} catch (IOException e) {
					Util.err_msg(ac, "zos.putNextEntry", e.getMessage());
					e.printStackTrace();
					return false;
				}

				try {
					zos.closeEntry();
				} catch (IOException e) {
					Util.err_msg(ac, "zos.closeEntry b", e.getMessage());
					e.printStackTrace();
					return false;
				}

				if (!zip_list_rec(ac, base_dir_path, dir_name, zos))
					return false;
				continue;
			}

			// Executable files, non-regular files and temporary-looking names (ending in tmp or
			// containing temp) are skipped.
			if (f.canExecute())
				continue;

			if (!f.isFile())
				continue;

			if (name.endsWith("tmp"))
				continue;

			if (name.contains("temp"))
				continue;

			FileInputStream is = null;
			// add_me names the same file as f and is used only for its modification time.
			File add_me = new File(base_dir_path + "/" + dir_name);
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				Util.err_msg(ac, "FileInputStream", e.getMessage());
				e.printStackTrace();
				return false;
			}

			ZipEntry ze=new ZipEntry(dir_name);

			// The entry keeps the file's modification time only when Util.is_android8() is true.
			if (Util.is_android8()) {
				ze.setLastModifiedTime(FileTime.fromMillis(add_me.lastModified()));
			}

			try {
				zos.putNextEntry(ze);
			} catch (IOException e) {
				Util.err_msg(ac, "zos.putNextEntry", e.getMessage());
				e.printStackTrace();
				try { is.close(); } catch (IOException ee) { ee.printStackTrace(); }
				return false;
			}

			BufferedInputStream bis = new BufferedInputStream(is);

			int cc;
			try {
				while ((cc = bis.read(buf)) > 0) {
					zos.write(buf, 0, cc);
				}
			} catch (IOException e) {
				Util.err_msg(ac, "zos.write", e.getMessage());
				e.printStackTrace();
				// Closing bis also closes the wrapped FileInputStream.
				try { bis.close(); } catch (IOException ee) { ee.printStackTrace(); }
				return false;
			}
			try {
				bis.close();
			} catch (IOException e) {
				Util.err_msg(ac, "is.close", e.getMessage());
				e.printStackTrace();
				return false;
			}

			// closeEntry finishes the current entry so the next putNextEntry starts cleanly.
			try {
				zos.closeEntry();
			} catch (IOException e) {
				Util.err_msg(ac, "zos.closeEntry", e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * A null fnames means the whole base directory; otherwise the names are zipped in order and
	 * the first failure stops the rest. The stream is closed either way, and a failed close also
	 * returns false.
	 */
	static boolean zip_list(Activity ac, String base_dir_path, String fnames[], String out_path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(out_path));
		} catch (FileNotFoundException e) {
			Util.err_msg(ac, "FileOutputStream", e.getMessage());
			e.printStackTrace();
			return false;
		}

		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

		boolean ret= false;

		if (fnames != null) {
			ret= true;
			for (int i=0; i < fnames.length; i++) {
				if (!zip_list_rec(ac, base_dir_path, fnames[i], zos)) {
					ret= false;
					break;
				}
			}
		} else {
			if (zip_list_rec(ac, base_dir_path, null, zos))
				ret= true;
		}

		try {
			zos.close();
		} catch (IOException e) {
			Util.err_msg(ac, "zos.close", e.getMessage());
			e.printStackTrace();
			ret= false;
		}

		return ret;
	}

	static void export(Activity ctx) {
		File fp = UserSymbolEdit.iniExport(ctx, GinExportAll);
		if (fp == null)
			return;

		String files_dir = ctx.getFileStreamPath("").getAbsolutePath();
		if (!zip_list(ctx, files_dir, null, fp.getAbsolutePath()))
			return;

		// The authority must match a FileProvider declared in the app manifest, or getUriForFile
		// throws.
		Uri uri = FileProvider.getUriForFile(ctx, "com.brarinor.fileprovidergcinfree",  fp);

		// ACTION_SEND with EXTRA_STREAM and the application/zip type lets the chooser offer apps
		// that accept a zip attachment.
		Intent it = new Intent();
		it.setAction(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_STREAM, uri);
		it.setType("application/zip");
		it.putExtra(Intent.EXTRA_SUBJECT, Util.Rstr(ctx, R.string.GcinExportAll));
		ctx.startActivity(Intent.createChooser(it, ctx.getResources().getText(R.string.send_to)));
	}
}
