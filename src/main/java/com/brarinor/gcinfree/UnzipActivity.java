/*
 * Downloads a zip archive of voice files over HTTP and unpacks it into the sound directory
 * reported by `GcinSound`, showing progress while it runs. `onCreate` builds the progress bar and
 * calls `unzip`, which finishes at once if the directory already exists. Otherwise a background
 * thread runs `unzip_`, which returns null on success or an error message. Progress updates and
 * the error dialog are posted back to the UI thread, and the activity closes itself in every
 * outcome.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipActivity extends Activity {
    AlertDialog dialog_dl;
    String res;
    ProgressBar progressBar;
    final Handler handler = new Handler();
    GcinSound gs;
    /**
     * Holds 200.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unzip);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(MaxProgress);

        gs = new GcinSound(this);
        unzip(progressBar);
    }

    /**
     * Back presses are ignored, so the user cannot leave while the download runs; the activity
     * closes only through `finish` in `unzip`.
     */
    @Override
    public void onBackPressed() {
    }

    private final int BUFFER_SIZE = 4096;

    /**
     * Runs on the worker thread and returns null on success or a text describing the first step
     * that failed. Steps run in a fixed order: build the URL, open the connection, get the stream,
     * create the output directory, resolve its canonical path, then walk the entries.
     */
    private String unzip_() {
        if (gs.ogg_dir == null) {
            return "ogg_dir==null";
        }

        final String outdir = gs.ogg_dir;
        final String rdir = "http://voice-files.example/ogg.zip";
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        URL url;
        try {
            url = new URL(rdir);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "new URL " + rdir + "failed";
        }

        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return "openConnection " + rdir + "failed:" + e.getMessage();
        }

        connection.setDoInput(true);
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return "getInputStream " + rdir + " failed: " +e.getMessage();
        }


        File f = new File(outdir);
        if (!f.exists()) {
            f.mkdirs();
        }

        String path;
        try {
            // The canonical form of the output directory is the base for the containment check on
            // every entry, so both sides are compared in the same resolved form.
            path = f.getCanonicalFile().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "getCanonicalPath:" + e.getMessage();
        }

        ZipInputStream zis = new ZipInputStream(inputStream);
        ZipEntry ze;
        try {
            ze = zis.getNextEntry();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                zis.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return "getNextEntry " + rdir + "failed: " +e.getMessage();
        }

        final int total_files = 1198;
        int cnt = 0;
        while (ze != null) {
            // Entry names are taken relative to the canonical output directory; names containing
            // ".." resolve through `getCanonicalPath` before the check below.
            File file = new File(path, ze.getName());
            String entry_path;
            try {
                entry_path = file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                connection.disconnect();
                return "getCanonicalPath:" + e.getMessage();
            }

            // reject entries that would land outside the output directory
            if (!entry_path.equals(path) && !entry_path.startsWith(path + File.separator)) {
                connection.disconnect();
                return "extractFile failed: path!=" + path;
            }

            if (!ze.isDirectory()) {
                try {
                    extractFile(zis, entry_path);
                } catch (IOException e) {
                    e.printStackTrace();
                    connection.disconnect();
                    return "extractFile failed: " + e.getMessage();
                }
                // Only files are counted; directory entries add no progress.
                cnt++;
                final int progress = cnt;
                // The count is copied into a final local so the lambda can capture it. The bar's
                // maximum is 100, so the count is scaled by the fixed total of 1198 files; for
                // example, 599 files give 599*100/1198 = 50.
                runOnUiThread(() -> progressBar.setProgress(progress * 100 / total_files));
            } else {
                new File(entry_path).mkdirs();
            }
            try {
                zis.closeEntry();
            } catch (IOException e) {
                e.printStackTrace();
                connection.disconnect();
                return "closeEntry failed: " + e.getMessage();
            }
            try {
                ze = zis.getNextEntry();
            } catch (IOException e) {
                e.printStackTrace();
                connection.disconnect();
                return "getNextEntry " + rdir + " failed: " +e.getMessage();
            }
        }

        try {
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection.disconnect();
        return null;
    }

    /**
     * Copies the bytes of the current entry in 4096-byte chunks until the zip stream reports -1 at
     * the entry's end. It leaves the zip stream open, so the caller's loop can move on to the next
     * entry.
     */
    private void extractFile(ZipInputStream zipIn, String path) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    static final int MaxProgress = 100;

    void unzip(final ProgressBar copyProgress) {
        if (gs.dir_exist()) {
            finish();
            return;
        }

        Thread th = new Thread(() -> {
            // The result is stored in the field `res` so the UI-thread dialog lambda can read the
            // message.
            res = unzip_();
            if (res != null) {
                // A dialog must be shown on the UI thread, so it is posted there; pressing its
                // button closes the activity.
                runOnUiThread(() -> new AlertDialog.Builder(UnzipActivity.this)
                        .setTitle("下載語音檔出現錯誤")
                        .setMessage(res)
                        .setPositiveButton(android.R.string.yes, (d, which) -> {
                            finish();
                        })
                        .show());
            } else {
                finish();
            }
        });
        th.start();
    }
}
