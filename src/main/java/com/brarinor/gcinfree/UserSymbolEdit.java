/*
 * Edits per-key symbol strings for a grid of on-screen buttons, backed by a `UserSymbolFile`
 * chosen by the size setting `big` and by whether the screen is wide. `init` loads the file,
 * remembers its text in `old` and builds the grid through `redisp`. Tapping a button swaps the
 * Save/Quit bar for a four-field edit cell, and OK writes the fields back into the in-memory map.
 * Save writes the file and ends the process. Quit, and switching size from the menu, first compare
 * the map with `old` and ask before dropping changes. The menu also imports a .txt file through
 * the document picker and exports the current file through a share intent and `FileProvider`.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class UserSymbolEdit extends Activity {
    /**
     * Indexed [row][col], sized by `init` to `rowsN` x `colN`.
     */
    MyButton[][] mybut;
    /**
     * Set by `init` to 6 rows on wide screens and 7 otherwise; `rows_id` lists seven row ids to
     * cover both.
     */
    byte rowsN = 6, colN;
    MyButton current_button;
    EditText [] et = new EditText[4];
    LinearLayout ll_savequit, top, edit_cell;
    int[] rows_id = {
            R.id.row0,
            R.id.row1,
            R.id.row2,
            R.id.row3,
            R.id.row4,
            R.id.row5,
            R.id.row6
    };

    UserSymbolFile usl;
    int big;
    /**
     * Text color of the selected button before it was turned red, put back by `restore`.
     */
    int current_color;
    /**
     * Serialized map at load time, the baseline used to detect unsaved edits.
     */
    String old;
    GSettings settings;

    View.OnClickListener blisten = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any earlier selection is restored first, so only one edit cell is on screen at a
            // time.
            if (current_button != null)
                restore();

            current_button = (MyButton)v;
            current_color = current_button.getTextColors().getDefaultColor();
            current_button.setTextColor(Color.RED);
            top.removeView(ll_savequit);
            // A fresh edit cell is inflated on each tap, so fields beyond the length of the stored
            // array start empty.
            edit_cell = (LinearLayout) getLayoutInflater().inflate(R.layout.user_symbol_edit_cell, null);
            top.addView(edit_cell);

            String[] ss = usl.kstr(current_button.keycode);

            int[] resid = new int[] {R.id.editTextCell0,R.id.editTextCell1,R.id.editTextCell2,R.id.editTextCell3};
            for(int i=0;i<et.length;i++) {
                et[i]=findViewById(resid[i]);
                if (ss!=null && i<ss.length)
                    et[i].setText(ss[i]);
            }
            et[0].requestFocus();
            et[0].requestFocusFromTouch();

            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // Forces the soft keyboard up so the first field can be typed into at once.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    };

    Paint mPaint = new Paint();
    final float testfontsize = 64;

    /**
     * Picks a size from the text's width measured at 64 px. The ratio width/64 above 4 gives 8sp,
     * above 1 gives 12sp, and otherwise 20sp. Rows of three or fewer columns double it; for
     * example, a 100 px string gives a ratio of about 1.56, so 12sp, or 24sp in a three-column
     * row.
     */
    void setTextSize(MyButton butt, int cols) {
        String s = butt.getText().toString();
        float len = mPaint.measureText(s);

        float ele = len / testfontsize;
        if (ele>4)
            len = 8;
        else if (ele>1)
            len = 12;
        else
            len = 20;

        if (cols <= 3)
            len = len*2;

        butt.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)len);
    }

    void redisp() {
        LinearLayout ll[] = new LinearLayout[rowsN];
        for(int row=0;row<rowsN;row++)
            ll[row]=findViewById(rows_id[row]);

        // Key codes are negative and decrease across the grid row by row from -101. In the narrow
        // Small layout that is 6*10 + 3 = 63 buttons, with codes -101 to -163.
        int kc = -101;
        byte cols;
        for(int row=0;row<rowsN;row++) {
            LinearLayout llT = ll[row];
            llT.removeAllViews();
            llT.setPadding(0,0,0,0);
            // In the Small size, the last row has only three buttons.
            if (row==rowsN-1 && big==0)
                cols=3;
            else
                cols=colN;

            for(int col=0;col<cols;col++,kc--) {
                MyButton butt = new MyButton(this, kc);
                butt.setTransformationMethod(null);
                butt.cN = cols;

                String s = usl.totab(kc);
                LinearLayout.LayoutParams llpb =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

                // Negative side margins pull neighbouring buttons together.
                llpb.setMargins(RowsView.dp2px(this, -3), 1, RowsView.dp2px(this, -3), 0);
                butt.setPadding(0, 0, 0, 0);
                butt.setLayoutParams(llpb);

                butt.setText(s);

                butt.setOnClickListener(blisten);
                setTextSize(butt, cols);
                llT.addView(butt);
                mybut[row][col] = butt;
            }
        }
    }

    private boolean is_wide;

    /**
     * Rebuilds the whole screen for the current `big`, and is called again after a size change or
     * an import. It reloads the file and resets `old`, so the new content becomes the baseline for
     * unsaved-change checks.
     */
    void init() {
        setTitle(Util.Rstr(this, sizeStr[big]));
        getActionBar().setIcon(icons[big]);
        is_wide=Gcin.is_wide_screen(this);
        rowsN = (byte)(is_wide? 6:7);

        top = (LinearLayout)getLayoutInflater().inflate(
                is_wide ? R.layout.user_symbol_editw:
                        R.layout.user_symbol_edit, null);
        setContentView(top);

        usl = new UserSymbolFile(this, big, is_wide);
        old = usl.to_str();

        ll_savequit = findViewById(R.id.SaveQuit);
        current_button = null;

        // Column count by size: Big has 4 (wide) or 3, Medium 8 or 6, and Small 12 or 10.
        if (big == 2) {
            colN = (byte) (is_wide ? 4 : 3);
        }
        else if (big == 1)
            colN = (byte) (is_wide ? 8 : 6);
        else
            colN = (byte) (is_wide ? 12 : 10);
        mybut = new MyButton[rowsN][colN];
        redisp();

        // The ad view is added only on narrow screens, at index 0 so it sits above the rows.
        if (!is_wide) {
            View product_adView = MyAd.get(this);
            top.addView(product_adView,0);
        }
    }

    int[] sizeStr={R.string.Small, R.string.Medium, R.string.Big};
    int[] icons = {android.R.drawable.btn_star_big_off,
            R.drawable.btn_star_big_on_disable,
            android.R.drawable.btn_star_big_on};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new GSettings(this);
        // `big` is read from the static field after `GSettings` is constructed.
        big = GSettings.big;

        mPaint.setTextSize(testfontsize);
        init();
    }

    /**
     * Ending the process makes the input method's keyboard read the saved file anew.
     */
    private void my_exit() {
        finish();
        System.exit(0);
    }

    private void restore() {
        top.removeView(edit_cell);
        top.addView(ll_savequit);
        current_button.setTextColor(current_color);
        current_button = null;
    }

    final static String MY_FILES = "my_files";
    /**
     * Returns a file of the given name in the app's private "my_files" directory, creating the
     * directory if needed. It shows a message and returns null when the directory cannot be made.
     */
    static File iniExport(Activity activity, String filename) {
        File fdir = new File(activity.getFilesDir(), MY_FILES);
        if (!fdir.exists()) {
            if (!fdir.mkdirs()) {
                Util.msg(activity, "mkdirs failed");
                return null;
            }
        }
        return new File(fdir, filename);
    }

    final static String FP_AUTH = "com.brarinor.fileprovidergcinfree";

    /**
     * Copies the current size's file into the private export directory and shares it as text/plain
     * through a content URI from `FP_AUTH`. The subject line tells wide and narrow files apart.
     */
    void export_f() {
        File outf = iniExport(this, usl.filename);
        copy_file(usl.filename_full, outf);
        Uri uri;
        uri = FileProvider.getUriForFile(this,FP_AUTH, outf);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT, is_wide? "gcin usersymbol wide": "gcin usersymbol");        startActivity(Intent.createChooser(share, getResources().getText(R.string.send_to)));
    }

    final int PICK_USF = 1;
    void import_f() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // The picker's starting folder is set to Downloads only on Android 8 and later.
        if (Util.is_android8())
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
        startActivityForResult(intent, PICK_USF);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the import picker are handled, and only when the user picked
        // something.
        if ((requestCode == PICK_USF) && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // Any display name without ".txt" somewhere in it is rejected. When the cursor
                    // is null or empty, no name check is made and the copy still runs.
                    if (displayName.indexOf(".txt")<0) {
                        Util.msg(this, displayName+" select .txt only");
                        cursor.close();
                        return;
                    }
                }
                if (cursor != null)
                    cursor.close();
                // Overwrites the current size's file and shows it.
                copy_file(uri, usl.filename_full);
                // Reloads from the overwritten file, which also makes the imported text the new
                // `old` baseline.
                init();
            }
        }
    }

    public void ButtonOnClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSave: {
                // Writes the file, then ends the process through `my_exit`.
                usl.save();
                my_exit();
                break;
            }
            case R.id.buttonQuit: {
                // Quits directly when the map text still equals the baseline; otherwise the
                // process ends only if the user confirms.
                if (!usl.to_str().equals(old)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.ContentModified)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(android.R.string.no, (d, which) -> {
                            })
                            .setPositiveButton(android.R.string.yes, (d, which) -> my_exit())
                            .show();
                    return;
                }
                my_exit();
                break;
            }
            case R.id.buttonOK: {
                String [] ss = new String[et.length];
                for(int i=0;i<et.length;i++) {
                    ss[i]=et[i].getText().toString();
                    // Only the first two fields are kept as they are; non-empty third or fourth
                    // fields trigger `LCheck.llim` and are stored as empty strings.
                    if (i>=2 && ss[i].length()>0) {
                        LCheck.llim(this, R.string.UserSymbol2Free, 2);
                        ss[i]="";
                    }
                }

                usl.set(current_button.keycode, ss);
                current_button.setText(usl.totab(current_button.keycode));
                // Resizes the text using the column count saved on the button, since the new text
                // may be longer or shorter.
                setTextSize(current_button, current_button.cN);
            }
            // OK has no break and falls into this case, so after storing the fields the edit cell
            // is closed and the Save/Quit bar comes back.
            case R.id.buttonCancel:
                restore();
                break;
            default:
                break;
        }
    }

    private void copy_file(String from, File to) {
        FileChannel src=null, dst=null;

        try {
            src = new FileInputStream(from).getChannel();
            dst = new FileOutputStream(to).getChannel();
        } catch (Exception e) {
            e.printStackTrace();
            Util.msg(this,e);
            return;
        }

        try {
            // Copies the whole source file in one channel transfer, starting at offset 0 for
            // `size()` bytes.
            src.transferTo(0, src.size(), dst);
            src.close();
            dst.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the picked document into the target path in 1 KB chunks until `read` returns 0 or
     * -1.
     */
    private void copy_file(Uri uri, String to) {
        try {
            InputStream inputStream;
            inputStream = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[1024];
            OutputStream outputStream = new FileOutputStream(to);
            int length;
            while ((length = inputStream.read(buffer, 0, 1024)) > 0)
                outputStream.write(buffer, 0, length);

            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid button that carries its key code (negative, matching `UserSymbolFile` indexing) and the
     * column count of its row, which `setTextSize` needs.
     */
    private class MyButton extends Button {
        public int keycode;
        byte cN;

        public MyButton(Context context, int key) {
            super(context);
            keycode = key;
            setMinWidth(Util.dp2px(this.getContext(), 70));
        }
    }

    /**
     * Rebuilds the screen for the new size first, then stores the size in the static setting and
     * writes the settings back.
     */
    void init_save_big(int new_big) {
        big = new_big;
        init();
        GSettings.big = big;
        settings.writeBack();
    }

    /**
     * Returns true when unsaved changes exist and a confirm dialog was shown; the size switch then
     * happens only in the dialog's yes handler. Returns false when nothing changed, so the caller
     * switches at once.
     */
    boolean checkMod(int new_big) {
        if (!usl.to_str().equals(old)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ContentModified)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.no, (d, which) -> {
                    })
                    .setPositiveButton(android.R.string.yes, (d, which) -> init_save_big(new_big))
                    .show();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_symbol_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.Small:
                // Choosing the size already shown does nothing.
                if (big == 0) break;
                if (checkMod(0)) break;
                init_save_big(0);
                init();
                break;
            case R.id.Medium:
                if (big == 1)
                    break;
                if (checkMod(1))
                    break;
                init_save_big(1);
                break;
            case R.id.Big:
                if (big == 2)
                    break;
                if (checkMod(2))
                    break;
                init_save_big(2);
                break;
            case R.id.Import:
                import_f();
                break;

            case R.id.Export:
                export_f();
                break;

            case R.id.menuSponsorGcin:
                GcinTools.sponsor(this);
                break;

            default:
                break;
        }
        return true;
    }
}
