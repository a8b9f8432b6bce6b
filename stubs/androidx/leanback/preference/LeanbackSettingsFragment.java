/*
 * Stand-in for androidx.leanback.preference.LeanbackSettingsFragment, which no registry serves:
 * a framework Fragment that hosts the preference fragments in one frame, with only the members
 * that the app calls or overrides.
 */
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback {
    // The frame comes first in this fragment's views, so the lookup of this id finds it before
    // any view of the preference fragments inside it.
    private static final int CONTAINER_ID = android.R.id.list_container;

    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root takes the id of a <fragment> tag, so the frame is a child of it.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        root.addView(frame);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /**
     * Shows the fragment in place of the current one; Back returns to the one it replaced.
     */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(CONTAINER_ID) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER_ID, fragment).commit();
    }
}
