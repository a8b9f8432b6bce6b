/*
 * Shows the settings layout, stores the launching feed id in a static field (1 when absent), and
 * slides in from the right on entry and out on exit.
 */
package com.alremex.tvreader;

import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    public static Integer feedId;

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish so the exit animation replaces the default one.
        onLeaveThisActivity();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedId = getIntent().getIntExtra("feedId", 1);

        setContentView(R.layout.general_settings_fragment);

        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_right);
    }

    protected void onLeaveThisActivity() {
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_right);
    }
}
