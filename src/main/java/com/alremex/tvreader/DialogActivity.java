/*
 * Hosts DialogFragment as a guided-step screen for one feed slot, whose number arrives in the
 * extra keyed "1".
 */
package com.alremex.tvreader;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

/**
 * Dialog activity class that loads {@link DialogFragment}
 */
public class DialogActivity extends Activity {
    /**
     * DialogFragment reads this to know which slot to write. Each onCreate overwrites it.
     */
    public static String feedId;
    public static final String FEED = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.selected_background)));

        feedId = getIntent().getStringExtra(FEED);

        // Skipped on recreation, when the existing fragment is restored instead.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new DialogFragment(), android.R.id.content);
        }
    }
}
