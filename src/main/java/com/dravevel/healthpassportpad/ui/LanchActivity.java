/*
 * Launch screen that shows its layout, passes false to ShareCookie.saveState, and then waits one
 * second on a background thread before opening MainActivity.
 */
package com.dravevel.healthpassportpad.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dravevel.healthpassportpad.R;
import com.dravevel.healthpassportpad.base.BaseActivity;
import com.dravevel.healthpassportpad.common.ShareCookie;

public class LanchActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lanch);
        ShareCookie.saveState(false);
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The one-second pause runs off the main thread so the layout stays drawn;
                    // finish() removes this screen, so Back from MainActivity does not return to
                    // it.
                    sleep(1000);
                    startActivity(new Intent(LanchActivity.this, MainActivity.class));
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
