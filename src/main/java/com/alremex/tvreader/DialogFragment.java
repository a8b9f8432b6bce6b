/*
 * Sets the feed stored in slot DialogActivity.feedId. The user can type a name and URL and press
 * save, or pick a preset from the feedName and feedUrl resource arrays. Both paths write name,
 * url, a channel of 0 and last_feed to shared preferences, then start MainActivity and finish the
 * activity. The numeric action ids connect the actions built in onCreateActions to the checks in
 * the click handlers.
 */
package com.alremex.tvreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.List;

/**
 * DialogFragment class providing dialog prompt to user.
 */

public class DialogFragment extends GuidedStepFragment {
    String[] mNameArray;
    String[] mUrlArray;
    private final String PREFS_NAME = "com.alremex.tvreader_preferences";

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        mNameArray = getResources().getStringArray(R.array.feedName);
        mUrlArray = getResources().getStringArray(R.array.feedUrl);

        ArrayList<GuidedAction> subActions = new ArrayList<>();

        for (String name : mNameArray) {
            // The current size of subActions is the index of the current name, which pairs each
            // name with the URL at the same position. The URL array must be at least as long as
            // the name array.
            String url = mUrlArray[subActions.size()];
            // All preset sub-actions share one id, so onSubGuidedActionClicked tells them apart by
            // title.
            subActions.add(new GuidedAction.Builder().id(2131362159L)
                    .title(name)
                    .description(url)
                    .build());
        }

        actions.add(new GuidedAction.Builder().id(2131362140L)
                .title(getString(R.string.settings_feedname_title))
                .descriptionEditable(true)
                .build());

        // Start URL add
        actions.add(new GuidedAction.Builder().id(2131362141L)
                .title(getString(R.string.settings_feedurl_title))
                .descriptionEditable(true)
                .build());

        actions.add(new GuidedAction.Builder().id(2131362145L)
                .title(getString(R.string.settings_save))
                .build());
        // This untitled, non-focusable action leaves a blank row between save and the preset list.
        actions.add(new GuidedAction.Builder()
                .title(null)
                .focusable(false)
                .build());

        actions.add(new GuidedAction.Builder().id(2131362146L)
                .title(getString(R.string.settings_select))
                .subActions(subActions)
                .build());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(
                getString(R.string.settings_addfeed),
                getString(R.string.settings_feed_description),
                "Feed#" + DialogActivity.feedId,
                getActivity().getDrawable(R.drawable.ic_rss_icon)
        );
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Throws NumberFormatException if the activity received no numeric slot. This runs on
        // every click, not only on save.
        int feedNumber = Integer.parseInt(DialogActivity.feedId);
        if (action.getId() == 2131362145) {
            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Retrieve name and url strings
            View nameView = getActionItemView(findActionPositionById(2131362140));
            EditText editTextName = nameView.findViewById(R.id.guidedactions_item_description);
            String nameString = editTextName.getText().toString();

            View urlView = getActionItemView(findActionPositionById(2131362141));
            EditText editTextURL = urlView.findViewById(R.id.guidedactions_item_description);
            String url = editTextURL.getText().toString();

            // All three checks run, so several toasts can appear. An empty URL fails both the
            // empty check and the validity check.
            Boolean validationError = false;
            if (TextUtils.isEmpty(nameString)) {
                Toast.makeText(getActivity(), R.string.settings_toast_name, Toast.LENGTH_SHORT).show();
                validationError = true;
            }
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(getActivity(), R.string.settings_toast_url, Toast.LENGTH_SHORT).show();
                validationError = true;
            }

            if (!URLUtil.isValidUrl(url)) {
                Toast.makeText(getActivity(), R.string.settings_toast_validurl, Toast.LENGTH_SHORT).show();
                validationError = true;
            }
            if (!validationError) {
                // Spaces are removed only after validation, so a URL typed with spaces is stored
                // without them.
                String noSpaceUrl = url.replaceAll(" ", "");
                settings.edit().putString("name" + feedNumber, nameString).apply();
                settings.edit().putString("url" + feedNumber, noSpaceUrl).apply();
                // A channel of 0 makes ChannelUpdate skip this slot until a channel id is stored
                // for it.
                settings.edit().putLong("channel" + feedNumber, 0).apply();
                // last_feed becomes this slot even when that lowers it. Saving slot 2 while
                // last_feed is 5 limits ChannelUpdate to slots 1 and 2.
                settings.edit().putInt("last_feed", feedNumber).apply();

                Intent returnIntent = new Intent(getActivity(), MainActivity.class);
                // MainActivity is started before this activity finishes, so the user lands on the
                // main screen.
                startActivityForResult(returnIntent, 1);

                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        mNameArray = getResources().getStringArray(R.array.feedName);
        mUrlArray = getResources().getStringArray(R.array.feedUrl);

        int numItems = mNameArray.length;

        // Feed slot being configured
        int feedNumber = Integer.parseInt(DialogActivity.feedId);
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (action.getId() == 2131362159) {
            for (int i = 0; i < numItems; i++) {
                // Each preset whose name equals the clicked title triggers the writes and another
                // MainActivity start. With unique names this happens once.
                if (action.getTitle().equals(mNameArray[i])) {
                    settings.edit().putString("name" + feedNumber, mNameArray[i]).apply();
                    settings.edit().putString("url" + feedNumber, mUrlArray[i]).apply();
                    settings.edit().putLong("channel" + feedNumber, 0).apply();
                    settings.edit().putInt("last_feed", feedNumber).apply();

                    Intent returnIntent = new Intent(getActivity(), MainActivity.class);
                    startActivityForResult(returnIntent, 1);

                    getActivity().finish();

                    Toast.makeText(getActivity(), "Added: " + mNameArray[i], Toast.LENGTH_SHORT).show();
                }

            }
        }

        // Returning true collapses the sub-action list.
        return true;
    }
}
