/*
 * Shows the common-questions layout under a title bar titled with that string; tapping the bar's
 * left image finishes the activity.
 */
package com.sylatia.respeed.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.sylatia.respeed.R;

/**
 * 常见问题
 *
 */
public class QuestionActivity extends Activity {

    /**
     * 标题栏
     */
    private TopTitleBar topTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        topTitleBar = (TopTitleBar) findViewById(R.id.topTitleBar);
        topTitleBar.setLeftImageAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish removes this activity, so the screen below it on the back stack is shown
                // again.
                finish();

            }
        });
        topTitleBar.setTitleText(R.string.common_question);
    }
}
