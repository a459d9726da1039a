/*
 * Shows a clipboard manager with two lists, recent history files and a fixed number of numbered
 * keep slots, where picking an entry puts its text on the system clipboard and closes the screen.
 * disp() rebuilds both lists from the files on disk, and each button reads its file again when
 * tapped. A long press shows a short preview row for three seconds; the edit button in that row
 * swaps in an edit layout and sets llHistory to null. Delete, the key handler and the edit buttons
 * check that null to tell edit mode from list mode. Delete and Insert keep the slots contiguous by
 * renaming slot files up or down.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClipmanActivity extends Activity {
    /**
     * Loaded in onCreate; used to read and persist the chosen write slot.
     */
    GSettings settings;
    LayoutInflater layoutInflater;
    /**
     * Last text this screen put on the clipboard, shared across instances because it is static.
     */
    static String clipstr;
    EditText editText;
    TextView textView;
    Button buttonOK;
    ClipboardManager clipman;
    /**
     * Indexed like the lists they show, so histBut[0] stays unset because history starts at index
     * 1.
     */
    Button[] keepBut, histBut;
    File[] history_list;
    /**
     * keep_file is the directory that holds one file per keep slot, named by its index; edit_file
     * is the entry being previewed or edited, or null when none is.
     */
    File keep_file, edit_file;
    LinearLayout llHistory, llKeep, editRow;
    ScrollView scrollViewKeep, scrollViewHistory;
    ImageButton ib_edit;
    /**
     * Normal button text colour, used by Find to clear the yellow highlight.
     */
    int defcolor;
    /**
     * Radio button of the current write slot, so a long press can uncheck it before checking
     * another.
     */
    RadioButton rad;
    /**
     * Tells Delete whether the entry being edited is a history file (true) or the keep slot
     * idx_2edit (false).
     */
    boolean edit_hist = false;
    int idx_2edit;
    View adView;
    MenuItem Insert, Setting, Share, Find, ModTime;

    static View newAdView(Activity activity) {
        return MyAd.get(activity);
    }

    static View addAdView(Activity activity, LinearLayout ll) {
        View adView = newAdView(activity);
        ll.addView(adView);
        return adView;
    }

    /**
     * Reads in 1024-byte chunks and stops once the total reaches max_len, so it can return up to
     * max_len + 1023 bytes; for example, max_len 200 on a 5000-byte file stops after the first
     * 1024-byte read. A max_len of zero or less reads the whole file. A missing file, null or read
     * error yields "" rather than null. Bytes decode with the platform default charset.
     */
    static String file_to_string(Context ctx, File file, int max_len) {
        if (file == null || !file.exists())
            return "";

        FileInputStream fin;
        try {
            fin = new FileInputStream(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            return "";
        }

        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int rr, len = 0;
            do {
                if ((rr = fin.read(buffer)) == -1)
                    break;
                tmp.write(buffer, 0, rr);
                len += rr;
            } while (max_len <= 0 || len < max_len);
        } catch (IOException e) {
            // A read error is reported to the user and the partial text is dropped.
            Util.err_msg(ctx, "error", e.getMessage());
            e.printStackTrace();
            return "";
        }
        try {
            fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmp.toString();
    }

    static String file_to_string(Context ctx, File file) {
        return file_to_string(ctx, file, 0);
    }

    String file_to_string(File file) {
        return file_to_string(this, file);
    }

    String file_to_string(File file, int max_len) {
        return file_to_string(this, file, max_len);
    }

    // collapse blank lines and trim to max
    String clip_str(String str, int max) {
        // One pass replaces each pair of newlines, so three newlines in a row become two.
        str = str.replace("\n\n", "\n");
        CharSequence s = MyKeyboard.trim_by_max(str, max);
        return s.toString();
    }

    Runnable runnable_edit = new Runnable() {
        public void run() {
            show_editRow(false);
        }
    };

    /**
     * Any hide still pending from an earlier preview is cancelled first, so the row stays up a
     * full 3000 ms from this call. The hide also clears edit_file. Text over 200 characters shows
     * only its first 100, so a 250-character entry displays 100.
     */
    void show_tv(final File file) {
        editRow.removeCallbacks(runnable_edit);

        String str = file_to_string(file);
        edit_file = file;
        show_editRow(true);
        textView.setText((str.length() > 200) ? str.substring(0, 100) : str);

        editRow.postDelayed(runnable_edit, 3000);
    }

    /**
     * Labels are only added when the setting is on and a physical keyboard is present, matching
     * the digit and letter keys handled in onKeyDown.
     */
    boolean dispCandidateKey() {
        if (!GSettings.phy_kbd_disp_cand_key)
            return false;
        return Gcin.has_physical_kbd(this);
    }

    /**
     * Slot i is the file named i inside the keep directory; for example, slot 3 is "<keep dir>/3".
     */
    File keepIdx2File(int i) {
        return new File(keep_file.getAbsolutePath() + "/" + i);
    }

    /**
     * Closing the screen right after setting the clipboard is what a pick means here.
     */
    void set_clip(String str) {
        clipman.setText(str);
        clipstr = str;
        finish();
    }

    /**
     * Rebuilds both lists from scratch each time, so it can run again after deletes, inserts or
     * edits.
     */
    void disp() {
        llHistory = findViewById(R.id.llHistory);
        llKeep = findViewById(R.id.llKeep);

        llHistory.removeAllViews();
        llKeep.removeAllViews();

        history_list = Clipman.get_history_flist(this);

        final boolean dispCandKey = dispCandidateKey();

        if (history_list != null) {
            // Index 0 is never listed. For example, with the history setting at 10 and 15 files,
            // lim is 11 and entries 1 to 10 are shown.
            int lim = Math.min(history_list.length, GSettings.clipboard_man_history_n + 1);
            histBut = new Button[lim];

            for (int i = 1; i < lim; i++) {
                File file = history_list[i];
                String str = file_to_string(file, 200);
                Button but = new Button(this);
                histBut[i] = but;
                but.setGravity(Gravity.START);

                str = clip_str(str, 40);
                if (dispCandKey) {
                    // The label is i % 10, so entry 10 shows "0", matching the digit handling in
                    // onKeyDown.
                    char c = (char) ('0' + (i % 10));
                    str = Character.toString(c) + " " + str;
                }
                but.setText(str);
                llHistory.addView(but);
                but.setTransformationMethod(null);
                // The click reads the whole file, unlike the 200-byte read used for the label.
                but.setOnClickListener(v-> set_clip(file_to_string(file)));
                final int idx = i;
                but.setOnLongClickListener(v-> {
                    edit_hist = true;
                    idx_2edit = idx;
                    show_tv(file);
                    return true;
                });
            }
            llHistory.addView(newAdView(this));
        }

        keep_file = Clipman.get_keep_file(this);
        // One row per configured slot, whether or not its file exists; a missing file gives an
        // empty button.
        keepBut = new Button[GSettings.clipboard_man_keep_n];
        for (int i = 0; i < GSettings.clipboard_man_keep_n; i++) {
            File file = keepIdx2File(i);
            View child = layoutInflater.inflate(R.layout.clipman_ui_row, null);
            Button but = child.findViewById(R.id.buttonKeep);
            but.setGravity(Gravity.START);
            final RadioButton radio = child.findViewById(R.id.radioButton);
            llKeep.addView(child);

            but.setTransformationMethod(null);

            if (i == Clipman.write_slot) {
                radio.setChecked(true);
                rad = radio;
            }

            String str = file_to_string(this, file, 200);
            str = clip_str(str, 35);

            if (dispCandKey) {
                // Slot 0 is labelled 'a', slot 1 'b', and so on, matching the letter keys in
                // onKeyDown.
                char c = (char) ('a' + i);
                str = Character.toString(c) + " " + str;
            }

            if (str != null)
                but.setText(str);

            but.setOnClickListener(v->set_clip(file_to_string(file)));
            keepBut[i] = but;
            final int idx = i;
            but.setOnLongClickListener(v-> {
                edit_hist = false;
                idx_2edit = idx;
                show_tv(file);
                return true;
            });

            // A plain tap chooses the write slot and closes the screen.
            radio.setOnClickListener(v-> {
                Clipman.write_slot = idx;
                settings.SaveConfInt("write_slot", Clipman.write_slot);
                finish();
            });
            // A long press changes the write slot but keeps the screen open, so the radio state is
            // switched by hand.
            radio.setOnLongClickListener(v-> {
                if (rad != null)
                    rad.setChecked(false);
                Clipman.write_slot = idx;
                settings.SaveConfInt("write_slot", Clipman.write_slot);
                RadioButton rd = (RadioButton)v;
                rd.setChecked(true);
                rad = rd;
                return true;
            });
        } // for

        llKeep.addView(newAdView(this));
        // Reads slot 0, so at least one keep slot is required here.
        defcolor = keepBut[0].getCurrentTextColor();
    }

    void set_vi(View view, boolean vi) {
        Util.set_vi(view, vi);
    }

    /**
     * Hiding the row also ends the preview by clearing edit_file.
     */
    void show_editRow(boolean vi) {
        set_vi(editRow, vi);
        if (!vi)
            edit_file = null;
    }

    /**
     * Builds the list layout and re-finds its views; called again by ui_disp when leaving edit
     * mode.
     */
    void set_layout_ui() {
        LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.clipman_ui, null);
        setContentView(ll);
        adView = addAdView(this, ll);

        editRow = findViewById(R.id.editRow);
        textView = findViewById(R.id.textView);
        ib_edit = findViewById(R.id.imageButtonEdit);
        scrollViewKeep = findViewById(R.id.scrollViewKeep);
        scrollViewHistory = findViewById(R.id.scrollViewHistory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        settings = new GSettings(this);
        // The write slot is restored from saved settings before any list is drawn.
        Clipman.write_slot = settings.GetConfInt("write_slot", 0);

        set_layout_ui();

        if (GSettings.clipboard_man)
            Clipman.start_svc(this);

        clipman = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a preview or edit is active, the screen is not rebuilt, so returning to it keeps
        // the edit layout.
        if (edit_file == null)
            disp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clipman, menu);
        Insert = menu.findItem(R.id.Insert);
        Setting = menu.findItem(R.id.Settings);
        Share = menu.findItem(R.id.Share);
        Find = menu.findItem(R.id.Find);
        ModTime = menu.findItem(R.id.ModTime);

        return true;
    }

    /**
     * In edit mode only Share and ModTime apply to the open entry; list mode shows the other items
     * instead.
     */
    void editMenu(boolean vi) {
        if (vi) {
            Insert.setVisible(false);
            Setting.setVisible(false);
            Share.setVisible(true);
            Find.setVisible(false);
            ModTime.setVisible(true);
        } else {
            Insert.setVisible(true);
            Setting.setVisible(true);
            Share.setVisible(false);
            Find.setVisible(true);
            ModTime.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.Delete:
            new AlertDialog.Builder(this).setMessage(R.string.SureToDelete)
              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  }
              })
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      int idx;
                      // A null llHistory means the edit layout is showing.
                      if (llHistory == null) { // in edit view
                          if (edit_hist) {
                              // A history file is simply deleted, with no renumbering.
                              edit_file.delete();
                              history_list = Clipman.get_history_flist(ClipmanActivity.this);
                              ui_disp();
                              disp();
                              return;
                          }
                          idx = idx_2edit;
                      } else {
                          // In list mode Delete acts on the current write slot.
                          idx = Clipman.write_slot;
                      }

                      File fil = keepIdx2File(idx);
                      if (fil.exists())
                          fil.delete();

                      // shift the following slots up by one
                      for (int i = idx; i < GSettings.clipboard_man_keep_n; i++) {
                          File f1 = keepIdx2File(i);
                          File f2 = keepIdx2File(i + 1);
                          f2.renameTo(f1);
                      }
                      // Leaves edit mode before redrawing so the lists exist again.
                      if (llHistory == null)
                        ui_disp();
                      disp();
                  }
              }).show();
            break;
        case R.id.Share:
            GcinTools.share_text(this, null, editText.getText().toString());
            break;
        case R.id.Find:
            final View view_find = layoutInflater.inflate(R.layout.clip_find, null);
            new AlertDialog.Builder(this).setView(view_find)
              .setNegativeButton(android.R.string.no, (d,which)->{})
              .setPositiveButton(android.R.string.yes, (d,which)->{
                  EditText editText = view_find.findViewById(R.id.editText);
                  String goal = editText.getText().toString();
                  if (goal.length() == 0)
                      return;
                  goal = goal.toLowerCase(Locale.ENGLISH);
                  boolean scroll_done = false;
                  for (int i = 0; i < GSettings.clipboard_man_keep_n; i++) {
                      String str = file_to_string(this, keepIdx2File(i), 2000000);

                      if (str == null)
                          continue;

                      str = str.toLowerCase(Locale.ENGLISH);
                      Button but = keepBut[i];
                      if (!str.contains(goal)) {
                          but.setTextColor(defcolor);
                      } else {
                          if (!scroll_done) {
                              View p = (View) but.getParent();
                              // Scrolls to the row holding the button, because keep buttons sit
                              // inside inflated rows.
                              scrollViewKeep.scrollTo(0, p.getTop());
                              scroll_done = true;
                          }
                          but.setTextColor(Color.YELLOW);
                      }
                  }

                  if (history_list == null)
                      return;

                  int lim = Math.min(history_list.length,
                                     GSettings.clipboard_man_history_n + 1);
                  scroll_done = false;
                  for (int i = 1; i < lim; i++) {
                      String str = file_to_string(this, history_list[i], 2000000);

                      if (str == null)
                          continue;

                      str = str.toLowerCase(Locale.ENGLISH);
                      Button but = histBut[i];
                      if (!str.contains(goal)) {
                          but.setTextColor(defcolor);
                      } else {
                          if (but != null) {
                              if (!scroll_done) {
                                  // History buttons are direct children of the list, so their own
                                  // top is used.
                                  scrollViewHistory.scrollTo(0, but.getTop());
                                  scroll_done = true;
                              }
                              but.setTextColor(Color.YELLOW);
                          }
                      }
                  }
              }).show();
            break;

        case R.id.Insert:
            // Moves each slot file from index keep_n + 3 down to the write slot up by one,
            // deleting the target first so the rename has a free name. For example, with 5 slots
            // and write slot 2, 9 is removed, 8 goes to 9 and so on down to 2 going to 3, which
            // leaves slot 2 empty for the next write.
            for (int i = GSettings.clipboard_man_keep_n + 3; i >= Clipman.write_slot; i--) {
                File f1 = keepIdx2File(i + 1);
                if (f1.exists())
                    f1.delete();
                File f2 = keepIdx2File(i);
                f2.renameTo(f1);
            }
            disp();
            break;

        case R.id.ModTime:
            // Only reachable in edit mode, where edit_file is set.
            Date dd = new Date(edit_file.lastModified());
            SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            Util.msg(this, sd.format(dd));
            break;

        case R.id.Settings:
            startActivity(new Intent(this, ClipmanSettingsActivity.class));
            break;

        case R.id.menuSponsorGcin:
            GcinTools.sponsor(this);
            break;
        }

        return true;
    }

    /**
     * Returns from edit mode to the list layout and menu.
     */
    void ui_disp() {
        set_layout_ui();
        disp();
        editMenu(false);
    }

    /**
     * Handles button clicks from both the list and edit layouts, told apart by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonOK:
            if (edit_file == null)
                break;

			String str = editText.getText().toString();
			int slen = str.length();
			// Text over 50 characters is cut to its first 50 after the notice, so a 60-character
			// edit saves 50.
			if (slen > 50) {
				LCheck.llim(this, R.string.ClipManCellLim, 50);
        	    str = str.substring(0, 50);
			}

            InputMethodManager imm =
		    (InputMethodManager)
		    getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // An empty edit is ignored and the screen stays in edit mode.
            if (str.length() == 0)
                break;

			// The file is written only when the text differs from what is stored.
			if (!file_to_string(edit_file).equals(str))
				Clipman.save_string_file(this, str, edit_file);
            ui_disp();
            break;

        case R.id.buttonCancel:
            // Compares the editor with the file so that unsaved changes need a confirmation before
            // being dropped.
            if (!file_to_string(edit_file).equals(editText.getText().toString())) {
                new AlertDialog.Builder(this).setMessage(R.string.ContentModified)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.no, (dialog, which)->{})
                    .setPositiveButton(android.R.string.yes, (dialog, which)->ui_disp())
                    .show();
            } else
                ui_disp();
            break;

        case R.id.imageButtonEdit:
            if (edit_file == null)
                break;
            editRow.removeCallbacks(runnable_edit);

            String strs = file_to_string(edit_file);
            // Swapping the content view leaves the list views detached, which is why llHistory is
            // set to null below.
            LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.clipman_ui_edit, null);
            setContentView(ll);
            ll.addView(newAdView(this));

            editText = findViewById(R.id.editText);
            buttonOK = findViewById(R.id.buttonOK);
            editText.setText(strs);
            llHistory = null;
            editMenu(true);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent event) {
        if (key_code == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        // Keys with Alt, Shift or Ctrl held are left to the system.
        if ((event.getMetaState() &
             (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON
              | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON
              | KeyEvent.META_CTRL_LEFT_ON | KeyEvent.META_CTRL_RIGHT_ON)) > 0
            )
            return false;

        if (llHistory != null) {
            if (key_code >= KeyEvent.KEYCODE_0 && key_code <= KeyEvent.KEYCODE_9) {
                // A digit key picks the history entry labelled with it: 1..9, and 0 for entry 10.
                int idx = (key_code - KeyEvent.KEYCODE_0 + 9) % 10 + 1;

                // With 4 history files, for example, only keys 1 to 3 select entries; other digits
                // fall through unhandled.
                if (history_list == null || idx >= history_list.length)
                    return false;
                File file = history_list[idx];
                String str = file_to_string(file);
                // Unlike set_clip, this path does not update clipstr.
                clipman.setText(str);
                finish();
                return true;
            }
        }

        if (key_code >= KeyEvent.KEYCODE_A && key_code <= KeyEvent.KEYCODE_Z) {
            // The letter picks the slot directly: 'a' is slot 0 and 'z' is slot 25.
            String fname = keep_file.getAbsolutePath() + "/" + (key_code - KeyEvent.KEYCODE_A);

            File file = new File(fname);
            String str = file_to_string(file);
            // An empty or missing slot leaves the key unhandled and the screen open.
            if (str.length() == 0)
                return false;

            clipman.setText(str);
        } else {
            // Other keys are consumed without closing the screen.
            return true;
        }
        finish();
        return true;
    }
	
}
