/*
 * Exports all user data through the tools screen's menu into a shared zip and imports it back
 * through ImportAllActivity. A launcher activity is made before each test. export() follows the
 * chooser to the SEND intent and returns the zip's URI. importZip() picks a document and presses
 * OK. The tests check which files the zip holds, that the import restores files changed after the
 * export, and that entries leading out of the files folder stop the unzip.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Export all (GcinTools menu) into a shared zip, and ImportAllActivity unzipping one back. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	GcinTools t;

	@Before
	public void launcher() {
		// FileProvider keeps its roots per process; each test has its own files folder.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		t = Robolectric.buildActivity(GcinTools.class).create().get();
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the menu's Export all and returns the shared URI. */
	Uri export() {
		// The menu starts a chooser, and the SEND intent is the chooser's EXTRA_INTENT.
		shadowOf(t).clickMenuItem(R.id.menuExportAll);
		Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	ImportAllActivity importZip(Uri zip) {
		shadowOf(t).clickMenuItem(R.id.menuImportAll);
		ImportAllActivity a = Robolectric.buildActivity(ImportAllActivity.class, shadowOf(t).getNextStartedActivity()).setup().get();
		a.findViewById(R.id.buttonFile).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
		a.findViewById(R.id.buttonOK).performClick();
		return a;
	}

	@Test
	public void exportAll() throws Exception {
		File d = t.getFilesDir();
		// Seeds a user symbol file, and saves the big setting as 1 so it should appear as
		// config/big.
		write(new File(d, "user_symbol.txt"), "-101\tA\tB\n");
		GSettings.big = 1;
		t.settings.writeBack();
		// A .tmp file, a temp file, an executable file and anything under my_files are all seeded;
		// the loop below checks none of them is exported.
		write(new File(d, "a.tmp"), "x");
		write(new File(d, "temp1"), "x");
		write(new File(d, "run.sh"), "x");
		new File(d, "run.sh").setExecutable(true);
		write(new File(d, "my_files/old.txt"), "x");

		Uri u = export();
		assertEquals("com.brarinor.fileprovidergcinfree", u.getAuthority());
		Map<String, String> z = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(t.getContentResolver().openInputStream(u))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; )
				z.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("-101\tA\tB\n", z.get("user_symbol.txt"));
		assertEquals("1", z.get("config/big"));
		// Folders are stored as entries of their own, as "config/" shows.
		assertTrue(z.keySet().toString(), z.containsKey("config/") && z.containsKey("table/greek.gtab") && z.containsKey("gtab.list"));
		for (String k : z.keySet())
			assertFalse(k, k.startsWith("my_files") || k.equals("a.tmp") || k.equals("temp1") || k.equals("run.sh"));
		// Storage full (/dev/full): a small zip stays buffered until the close, whose write fails.
		write(new File(d, "my_files/small/a.txt"), "x");
		assertFalse(ExportAll.zip_list(t, new File(d, "my_files/small").getPath(), null, "/dev/full"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("zos.close: "));
	}

	@Test
	public void importAllRestores() throws Exception {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		File d = t.getFilesDir();
		// Records the files as exported and then changes them. The import must bring back the
		// exported text.
		String list = read(new File(d, "gtab.list")), sym = read(new File(d, "user_symbol.txt"));
		Uri zip = export();
		write(new File(d, "gtab.list"), "詞音 1 !TSIN a.png\n");
		write(new File(d, "user_symbol.txt"), "-101\tZ\n");
		write(new File(d, "config/big"), "2");

		ImportAllActivity a = importZip(zip);
		assertEquals("GcinAllData.zip", ((Button) a.findViewById(R.id.buttonFile)).getText().toString());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(list, read(new File(d, "gtab.list")));
		assertEquals(sym, read(new File(d, "user_symbol.txt")));
		// config/big was never saved in this test, so the import brings back the "0" that was
		// exported.
		assertEquals("0", read(new File(d, "config/big")));
		// -53 shows a keyboard whose labels come from the restored gtab.list.
		h.gcin.onKey(-53, null);
		String labels = "";
		for (MKeyboard.Key k : h.gcin.mInputView.getKeyboard().getKeys())
			labels += k.label + " ";
		assertTrue(labels, labels.contains("希臘字母"));
	}

	@Test
	public void importRefusesPathOutsideFolder() throws Exception {
		File d = t.getFilesDir(), zip = new File(d, "my_files/bad.zip"), txt = new File(d, "my_files/bad.txt");
		// The .txt document is refused before any unzip, and the screen stays open.
		write(txt, "x");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../files_x/b.txt" resolves to a sibling folder whose name starts with the files
			// folder's name. The unzip stops at that entry.
			for (String n : new String[] {"ok.txt", "../files_x/b.txt", "c.txt"}) {
				z.putNextEntry(new ZipEntry(n));
				z.write(n.getBytes());
				z.closeEntry();
			}
		}
		ImportAllActivity a = importZip(FileProvider.getUriForFile(t, UserSymbolEdit.FP_AUTH, txt));
		assertEquals(".zip only", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		a.findViewById(R.id.buttonFile).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(t, UserSymbolEdit.FP_AUTH, zip)));
		a.findViewById(R.id.buttonOK).performClick();
		String canon = d.getCanonicalPath();
		assertEquals("extractFile failed: path" + canon + "_x/b.txt!=" + canon, ShadowToast.getTextOfLatestToast());
		// Entries before the refused one are written, and the ones after it are not.
		assertTrue(new File(d, "ok.txt").exists());
		assertFalse(new File(d.getParentFile(), "files_x").exists());
		assertFalse(new File(d, "c.txt").exists());
		assertFalse(a.isFinishing());
	}
}
