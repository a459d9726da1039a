/*
 * Keeps a clipboard history on disk while it runs as a service. onStart registers a listener on
 * the system clipboard. Each new, non-empty text clip is written as a file named by the current
 * time in hex under clipman/history. The clip is also stored in a numbered keep slot unless the
 * same text is already kept. The static clipman field doubles as the running flag: start_svc skips
 * starting when it is set, onStart registers only once, and onDestroy unregisters and clears it.
 */
package com.brarinor.gcinfree;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;

public class Clipman extends Service {

    static ClipboardManager clipman;
    static int write_slot;

    String old_text;
    int lineN;

    ClipboardManager.OnPrimaryClipChangedListener pccl;

    String file_to_string(File file) {
        return ClipmanActivity.file_to_string(this, file);
    }

    static void clean_folder(File file) {
        File[] flist = file.listFiles();
        if (flist == null)
            return;
        for (File f : flist)
            f.delete();
    }

    /**
     * Deletes the files in both folders but keeps the folders themselves. The service is stopped
     * only while a listener is registered.
     */
    static void clean__file(Context ctx) {
        clean_folder(get_history_file(ctx));
        clean_folder(get_keep_file(ctx));

        if (clipman != null) {
            Intent intent = new Intent(ctx, Clipman.class);
            ctx.stopService(intent);
        }
    }


    static File get_clipman_file(Context ctx) {
        return ctx.getFileStreamPath("clipman");
    }

    static File get_history_file(Context ctx) {
        return new File(get_clipman_file(ctx)+"/history");
    }

    static File get_keep_file(Context ctx) {
        return new File(get_clipman_file(ctx)+"/keep");
    }

    static File[] get_history_flist(Context ctx) {

        File hf = get_history_file(ctx);

        if (!hf.exists())
            return null;

        File[] flist = hf.listFiles();

        // newest first: file names are hex timestamps
        Arrays.sort(flist, new Comparator<File>() {
            // Reverse name order puts the newest file first, because hex names of equal length
            // sort the same way as their numeric values.
            public int compare(File file1, File file2) {
                return file2.getName().compareTo(file1.getName());
            }
        });
        return flist;
    }

    void compact_history() {
    }


    /**
     * Any write error is shown to the user through Util.err_msg instead of being thrown.
     */
    static void save_string_file(Context ctx, String str, File fn) {
        try (FileWriter fstream = new FileWriter(fn)) {
            BufferedWriter out = new BufferedWriter(fstream);

            out.write(str);

            out.close();
        } catch (Exception e) {
            Util.err_msg(ctx, "Error", e.getMessage());
        }
    }

    void save_string_file(String str, File fn) {
        save_string_file(this, str, fn);
    }

    /**
     * Keep slot i is a file named by i in decimal, for example slot 3 is clipman/keep/3.
     */
    static File get_keep_file_at(Context ctx, int i) {
        File keep_file = get_keep_file(ctx);
        return new File(keep_file.getAbsolutePath()+"/"+Integer.toString(i));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        GSettings sets = new GSettings(this);
        // The slot is read again on every start, even when the listener already exists.
        write_slot = sets.GetConfInt("write_slot", 0);

        if (clipman != null)
            return;

        clipman = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);

        pccl = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {

                if (clipman == null)
                    return;

                ClipData clip = null;

                try {
                    clip = clipman.getPrimaryClip();
                } catch (Exception e) {
                }

                if (clip == null)
                    return;

                ClipData.Item item = clip.getItemAt(0);
                if (item == null)
                    return;

                if (item.getText() == null)
                    return;

                String str = item.getText().toString();

                if (str == null || str.length()==0)
                    return;

                // A clip equal to the last one this service saw is ignored, so repeated change
                // events for the same text write nothing.
                if (old_text != null && str.equals(old_text))
                    return;

                old_text = str;


                File hist_folder = get_history_file(Clipman.this);
                if (!hist_folder.exists())
                    hist_folder.mkdirs();

                File keep_folder = get_keep_file(Clipman.this);
                if (!keep_folder.exists())
                    keep_folder.mkdirs();

                File[] flist = get_history_flist(Clipman.this);
                if (flist != null) {
                    int i;
                    for (i=0; i<flist.length; i++) {
                        File f = flist[i];
                        String fstr = file_to_string(f);
                        // A clip already in the history has its old file deleted, so the new file
                        // written below moves it to the front.
                        if (fstr.equals(str)) {
                            f.delete();
                            break;
                        }
                    }
                    // Trimming runs only when no duplicate was found. With clipboard_man_history_n
                    // at 3 and 5 files, indices 3 and 4, the oldest, are deleted, which leaves 4
                    // files after the new write.
                    if (i == flist.length && flist.length > GSettings.clipboard_man_history_n) {
                        for (int j=GSettings.clipboard_man_history_n; j<flist.length; j++) {
                            flist[j].delete();
                        }
                    }
                }

                File file = new File(hist_folder.getAbsolutePath()+"/"+Long.toHexString(System.currentTimeMillis()));

                save_string_file(str, file);

                File[] keep_flist = get_keep_file(Clipman.this).listFiles();

                int i;
                for (i=0; i<keep_flist.length; i++) {
                    File f = keep_flist[i];
                    String fstr = file_to_string(f);
                    if (fstr.equals(str))
                        return;
                }
                // Text not found in any keep file overwrites the file at write_slot.
                save_string_file(str, get_keep_file_at(Clipman.this, write_slot));
            }
        };

        clipman.addPrimaryClipChangedListener(pccl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipman == null)
            return;

        if (pccl == null)
            return;

        clipman.removePrimaryClipChangedListener(pccl);
        clipman = null;
    }

    /**
     * Exceptions from startService are swallowed, so a failed start gives no message.
     */
    static void start_svc(Context ctx) {
        if (clipman != null)
            return;

        Intent intent = new Intent(ctx, Clipman.class);

        try {
            ctx.startService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
