/*
 * Checks the download and unzip features against a local DownloadServer whose served files sit in
 * a map that the tests edit. The server is started before each test and stopped after it. A test
 * removes or replaces a file to force a failure, then puts the bytes back and repeats the run.
 * await() polls the main looper while background downloads run, and after a table download the
 * bound input method types with the new table.
 */
package com.brarinor.gcinfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The download jobs against the server stand-in (stubs/server), and phonetic speak. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	DownloadServer srv;

	@Before
	public void up() throws Exception {
		srv = DownloadServer.start();
	}

	@After
	@SuppressWarnings("removal")
	public void down() {
		srv.stop();
		// Removes any security manager installed during the test, so the next test does not run
		// under it.
		System.setSecurityManager(null);
	}

	/** Runs the main looper until done holds, for at most 20 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 50 ms cap the wait at 20 s. The last idle runs work that was posted just
		// as the condition turned true.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		Host.idle();
	}

	@Test
	public void tableDownloadBecomesDefault() throws Exception {
		InmdListEdit a = Robolectric.buildActivity(InmdListEdit.class).setup().get();
		InmdListEdit.MRow cj = null;
		// Finds the list row whose file name is cj.gtab.
		for (int i = 0; i < a.llscroll.getChildCount(); i++) {
			InmdListEdit.MRow r = a.new MRow(a.llscroll.getChildAt(i));
			if (r.textViewFname.getText().toString().equals("cj.gtab"))
				cj = r;
		}
		View dl = a.findViewById(R.id.buttonDownload);
		// Taking the table out of the server map makes the first download fail; the bytes are kept
		// so they can be put back.
		byte[] table = srv.files.remove("/gtab/cj.gtab");
		cj.checkBox.setChecked(true);
		dl.performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith("cj.gtab 下載出現錯誤getInputStream https://downloads.example/gtab/cj.gtabfailed: "));
		// After a failed download the row's radio button stays invisible.
		assertEquals(View.INVISIBLE, cj.radioButton.getVisibility());

		srv.files.put("/gtab/cj.gtab", table);
		ShadowToast.reset();
		cj.checkBox.setChecked(true);
		dl.performClick();
		final InmdListEdit.MRow row = cj;
		await(() -> row.radioButton.getVisibility() == View.VISIBLE);
		assertEquals("按「儲存」就可以使用", ShadowToast.getTextOfLatestToast());
		assertTrue(cj.radioButton.isChecked());
		// The saved table has the same byte length as the bytes served.
		assertEquals(table.length, new File(a.getFilesDir(), "table/cj.gtab").length());
		// Save ends the process with exit 0. trapExit turns that exit into an exception, which
		// arrives wrapped twice in an IllegalStateException.
		Host.trapExit();
		try {
			a.findViewById(R.id.buttonSave).performClick();
		} catch (IllegalStateException e) {
			assertEquals("exit 0", e.getCause().getCause().getMessage());
		}

		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		// With the downloaded table in use, the keys a, b and 1 commit one character.
		for (char c : "ab1".toCharArray())
			h.gcin.onKey(c, null);
		Host.idle();
		assertEquals("明", h.text());
	}

	@Test
	public void voiceFilesUnzip() throws Exception {
		ActivityController<GcinIMESettingsActivity> c = Robolectric.buildActivity(GcinIMESettingsActivity.class).setup();
		((CheckBoxPreference) c.get().findPreference("phonetic_speak")).setChecked(true);
		// Pausing after phonetic_speak is ticked starts UnzipActivity with the intent that is
		// reused below.
		c.pause();
		Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UnzipActivity.class.getName(), in.getComponent().getClassName());
		// An entry leading out of the folder, also into a sibling whose name begins with the folder's,
		// stops the unzip with the code's message.
		String sib = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getName() + "_x/";
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			for (String n : new String[] {"../" + sib, "../" + sib + "a.ogg", "../x.ogg"})
				z.putNextEntry(new ZipEntry(n));
		}
		// Map.put returns the old value, which is the real voice zip, so it can be put back for
		// the second run.
		byte[] zip = srv.files.put("/ogg.zip", bo.toByteArray());
		UnzipActivity u = Robolectric.buildActivity(UnzipActivity.class, in).setup().get();
		await(() -> ShadowDialog.getLatestDialog() != null);
		TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("extractFile failed: path!=" + new File(u.gs.ogg_dir).getCanonicalPath(), msg.getText().toString());
		// The refused entries leave nothing outside the voice folder.
		assertFalse(new File(u.gs.ogg_dir, "../x.ogg").exists());
		assertFalse(new File(u.gs.ogg_dir + "_x").exists());

		srv.files.put("/ogg.zip", zip);
		u = Robolectric.buildActivity(UnzipActivity.class, in).setup().get();
		// A good zip finishes the activity with the progress bar at 100 and 1198 files unpacked.
		await(u::isFinishing);
		assertEquals(100, u.progressBar.getProgress());
		File ogg = u.gs.ogg_ogg_f();
		assertEquals(1198, ogg.list().length);
		assertTrue(AudioSystem.getAudioFileFormat(new File(ogg, "3105.ogg")).getFrameLength() > 0);
	}

	@Test
	public void phoneticKeySpeaks() throws Exception {
		Host h = Host.bind(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		ActivityController<GcinIMESettingsActivity> c = Robolectric.buildActivity(GcinIMESettingsActivity.class).setup();
		// The free version keeps four toolbar buttons: the microphone makes room for speak.
		((CheckBoxPreference) c.get().findPreference("tb_Mic")).setChecked(false);
		((CheckBoxPreference) c.get().findPreference("tb_speak")).setChecked(true);
		c.pause();
		h.start();
		File ogg = new GcinSound(h.gcin).ogg_ogg_f(), f = new File(ogg, "3105.ogg");
		ogg.mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(DownloadServer.wav());
		}
		// MediaPlayer under Robolectric plays the sources it is told of: this one, a readable audio file.
		int ms = (int) (AudioSystem.getAudioFileFormat(f).getFrameLength() / 8);
		assertEquals(10, ms);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		h.gcin.mTB.buttonSpeak.performClick();
		// The voice file is already in place, so the speak button starts no download activity.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// In speak mode the key types nothing. It loads 3105.ogg into the media player and starts
		// it.
		h.gcin.onKey('1', null);
		assertEquals("", h.text());
		MediaPlayer mp = h.gcin.mp;
		assertEquals(DataSource.toDataSource(f.getPath()), shadowOf(mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
	}

	@Test
	public void contributedPhrases() throws Exception {
		File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		cfg.mkdirs();
		// Points the phrase download at the local server through the ts-download-host config file.
		Files.write(new File(cfg, "ts-download-host").toPath(), "localhost:80\n".getBytes());
		for (int type : new int[] {PhraseEdit.TS_CONTRIB, PhraseEdit.TS_CONTRIB_EN}) {
			Intent in = new Intent().putExtra("ts_edit_type", type);
			PhraseEdit p = Robolectric.buildActivity(PhraseEdit.class, in).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String before = rows(p);
			p.findViewById(R.id.imageButtonDownload).performClick();
			await(() -> !p.th_dl.isAlive());
			// CONTRIB holds index 0 for TS_CONTRIB and index 1 for the English type. The first tab
			// field of each line is the phrase, which must be missing before the download and
			// listed after it.
			for (String l : DownloadServer.CONTRIB[type == PhraseEdit.TS_CONTRIB ? 0 : 1].split("\n")) {
				String w = l.split("\t")[0];
				assertFalse(before.contains(w));
				assertTrue(rows(p) + " lacks " + w, rows(p).contains(w));
			}
		}
	}

	/**
	 * Joins the text of the first str_rowsN rows, one per line.
	 */
	static String rows(PhraseEdit p) {
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < p.str_rowsN; i++)
			r.append(p.arr[i].tv.getText()).append('\n');
		return r.toString();
	}
}
