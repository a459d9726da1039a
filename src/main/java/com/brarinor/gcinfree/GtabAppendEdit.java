/*
 * Edits the append file of the current default .gtab input method. onCreate checks the method,
 * copies a bundled example into place if needed and loads the file's text into the editor, and
 * onClick writes the text back and closes.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class GtabAppendEdit extends Activity
{
	GSettings settings;
	EditText et;
	File out_fof;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new GSettings(this);

		setContentView(R.layout.gtab_append_edit);

		CopyFiles copyfile = new CopyFiles(this);

		// Other input methods have no append file here, so the activity closes with a message.
		if (!GSettings.mdefault_input_method.endsWith(".gtab")) {
			Util.msg(this, R.string.OnlyForgtabAppendEdit);
			finish();
			return;
		}

		LinearLayout ll = findViewById(R.id.llTop);
		et = findViewById(R.id.editText);

		// The file is named after the input method plus ".append", and the bundled example is
		// copied only when needed.
		out_fof = copyfile.
			copy_file_if_necessay(GSettings.mdefault_input_method + ".append", R.raw.gtab_append_example, CopyFiles.FLAG_COPY_USER);

		if (out_fof==null || !out_fof.exists())
			return;

		try {
			FileInputStream fof = new FileInputStream(out_fof);
			DataInputStream in = new DataInputStream(fof);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine, outt="";

			while ((strLine = br.readLine()) != null)
			{
				// Each line gets a "\n" back, so saving unchanged text ends with a newline.
				outt += strLine + "\n";
			}

			br.close();
			et.setText(outt);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Util.err_msg(this, "Error", e.getMessage()); 
			e.printStackTrace();
		}

		ClipmanActivity.addAdView(this, ll);
	}

	/**
	 * OK falls through to Cancel's finish after a successful save; a failed write breaks out and
	 * keeps the editor open.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.buttonOK:
			String ss = et.getText().toString();
			try (FileWriter fw = new FileWriter(out_fof)) {
				BufferedWriter bw = new BufferedWriter(fw);

				bw.write(ss);
				bw.close();
			} catch (Exception e) {
				Util.err_msg(this, "err", e.getMessage());
				break;
			}
		case R.id.buttonCancel:
			finish();
		}
	}
}
