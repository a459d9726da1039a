/*
 * Holds one size's user symbol table in memory and reads and writes it as text, one line per key:
 * a negative key code, then tab-separated symbols. The constructor picks one of six file names
 * from the size and the wide flag, then loads it. Edits go through `set`, `save` writes `to_str`
 * and reloads, and `totab` and `to_str` turn the map back into text.
 */
package com.brarinor.gcinfree;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UserSymbolFile {
    Context context;

    public String filename;
    public File file;

    public String filename_full;

    private void dbg(String s) {
        Log.e("gcin", s);
    }

    static final int MN=2;
    // indexed by the negated key code
    String[][] kmap = new String[0x100][];

    /**
     * Both accessors negate the key code to get the array index, so codes must lie between 0 and
     * -255.
     */
    public String[] kstr(int keycode) { return kmap[- keycode]; }
    public String[] set(int keycode, String[] str) { return kmap[-keycode] = str; }

    public void load_file() {
        // The map is cleared before reading, so keys missing from the file become empty; a missing
        // file leaves the whole map empty.
        kmap = new String[0x100][];
        try {
            FileInputStream fstream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                if (strLine.length() <= 0)
                    continue;
                StringTokenizer st = new StringTokenizer(strLine, "\t");
                // Starting at 1 means a line whose first token is not a number stops the read,
                // just like a positive key.
                int key = 1;
                try {
                    key = Integer.parseInt(st.nextToken());
                }  catch (Exception e) {
                }

                if (key >0) {
                    break;
                }

                List<String> strlist = new ArrayList<>();
                // A key with no symbols stays empty.
                if (st.hasMoreTokens()) {
                    while (st.hasMoreTokens()) {
                        strlist.add(st.nextToken());
                        // When `LCheck.isFree` is set, at most `MN` symbols are kept per key; for
                        // example, "-101\ta\tb\tc" becomes ["a","b"].
                        if (LCheck.isFree && strlist.size()>=MN)
                            break;
                    }
                    kmap[-key] = strlist.toArray(new String[0]);
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Util.err_msg(context, "Error", e.getMessage());
            e.printStackTrace();
        }
    }

    public UserSymbolFile(Context context_, int big, boolean is_wide) {
        context = context_;
        if (big==2) {
            filename = is_wide ? "user_bigw.txt" : "user_big.txt";
            file = context.getFileStreamPath(filename);
        }
        else
        if (big==1) {
            filename = is_wide ? "user_mediumw.txt":"user_medium.txt";
            file = context.getFileStreamPath(filename);
        }
        else {
            filename = is_wide ? "user_symbolw.txt":"user_symbol.txt";
            file = context.getFileStreamPath(filename);
        }
        filename_full = file.getAbsolutePath();
        load_file();
    }

    /**
     * Joins a key's symbols with tabs, and returns "" for a key with no entry.
     */
    String totab(int k) {
        k=-k;
        String r="";
        if (kmap[k]==null)
            return r;

        r=kmap[k][0];
        for(int i=1;i<kmap[k].length;i++)
            r+="\t"+kmap[k][i];
        return r;
    }

    /**
     * Emits one line for each of the 256 indices as "-i", a tab, then the joined symbols, so keys
     * with no symbols still give a line ending in a tab.
     */
    String to_str() {
        String r="";
        for(int i=0;i<kmap.length;i++) {
            String t=totab(-i);
            if (t==null)
                continue;
            r+="-"+i+"\t"+t+"\n";
        }
        return r;
    }

    public boolean save() {
        try {
            // `FileWriter` replaces the file's contents.
            FileWriter fstream = new FileWriter(filename_full);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(to_str());
            out.close();
        } catch (Exception e) {
            Util.err_msg(context, "err", e.getMessage());
        }
        // Reloading after the write makes the map match what `load_file` will read next, including
        // the symbol cap in free mode. The method returns true even when writing failed.
        load_file();
        return true;
    }
}
