/*
 * Builds a clickable promotional view by inflating a layout; a tap on the whole view or on its
 * text view opens a store page through GcinTools.open_url.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MyAd {
    static View get(final Activity act) {
        LayoutInflater factory = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = null;
        // Inflation is tried up to three times and stops at the first success. If every attempt
        // fails, v stays null and the next findViewById call throws.
        for (int i = 0; i < 3 && v == null; i++) {
            try {
                v = factory.inflate(R.layout.myad, null);
            } catch (Exception e) {
            }
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View view) {
                GcinTools.open_url(act, "https://play.google.com/store/apps/details?id=com.brarinor.gcin");
            }
        };

        TextView tv = (TextView) v.findViewById(R.id.textView);
        // The same listener goes on both the text view and the root, so a tap on either opens the
        // page.
        tv.setOnClickListener(ocl);

        v.setOnClickListener(ocl);
        return v;
    }
}
