package com.alremex.tvreader;

import android.app.Activity;

/**
 * Purchase screen. Nothing opens it, and it unlocks nothing.
 */
public class PurchaseActivity extends Activity {
}
