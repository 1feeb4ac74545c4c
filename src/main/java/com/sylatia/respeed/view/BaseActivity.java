/*
 * Base activity that removes the window title bar; subclasses must call super.onCreate before
 * setContentView, because the title feature must be requested first.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
