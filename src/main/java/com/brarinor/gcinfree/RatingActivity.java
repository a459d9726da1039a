/*
 * Shows the rating prompt and records it as shown as soon as it opens, so that holds even if the
 * user just leaves. Yes calls GcinTools.rate and closes; No only closes.
 */
package com.brarinor.gcinfree;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class RatingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);
        SettingsRate sRate = new SettingsRate(this);
        sRate.showed = true;
        sRate.save();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonYes:
                GcinTools.rate(this);
                finish();
                break;
            case R.id.buttonNo:
                finish();
                break;
        }
    }
}
