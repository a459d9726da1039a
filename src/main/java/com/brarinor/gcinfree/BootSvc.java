/*
 * On any received broadcast, loads the settings and starts the clipboard service only if the
 * clipboard manager option is on.
 */
package com.brarinor.gcinfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootSvc extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // loads the settings into GSettings' static fields
    new GSettings(context);

    if (GSettings.clipboard_man) {
      Clipman.start_svc(context);
    }
  }
}
