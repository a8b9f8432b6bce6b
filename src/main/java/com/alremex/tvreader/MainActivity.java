package com.alremex.tvreader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity holding MainFragment. The running instance is kept so other classes can
 * reach the application's preferences and services through it.
 */
public class MainActivity extends Activity {
    private static MainActivity activity;

    public static MainActivity getActivityOfApplication() {
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);
    }
}
