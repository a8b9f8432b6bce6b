/*
 * Stand-in for androidx.leanback.preference.LeanbackPreferenceFragment, which no registry serves:
 * a preference fragment whose start-screen and start-fragment callbacks go to the
 * LeanbackSettingsFragment that hosts it.
 */
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
