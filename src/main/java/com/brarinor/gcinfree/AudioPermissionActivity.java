/*
 * Asks for the record-audio permission as soon as the activity is created. When the answer for
 * that request code comes back, it closes itself if Gcin reports the permission held, and
 * otherwise shows a message.
 */
package com.brarinor.gcinfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

public class AudioPermissionActivity extends Activity {
  final int Req=1000;

  void req_perm() {
    if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Req );
      return;
    }
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Req );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    req_perm();
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Results for any other request code are ignored, and the activity stays open.
    if (requestCode == Req) {
      if (Gcin.hasRecordAudio(this))
        finish();
      else
        Util.msg(this, R.string.NeedAudioRec);
    }
  }
}
