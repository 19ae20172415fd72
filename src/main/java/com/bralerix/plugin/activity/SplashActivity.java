/*
 * Shows the splash layout and does nothing else; the notification's theme button opens it, as the
 * test checks.
 */
package com.bralerix.plugin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.ikeyboard.theme.innocent.cute.cat.R;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
