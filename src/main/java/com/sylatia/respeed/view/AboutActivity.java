/*
 * Shows the about screen by loading its layout; it holds no other behavior.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.os.Bundle;

import com.sylatia.respeed.R;

public class AboutActivity extends Activity {
    private TopTitleBar topTitleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
