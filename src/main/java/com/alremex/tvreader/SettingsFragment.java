/*
 * Shows the Leanback settings screen for one feed, chosen by the shared SettingsActivity.feedId,
 * and keeps the feed list in a private SharedPreferences file. Each slot i has the keys "name"+i,
 * "url"+i and "channel"+i, and "last_feed" holds the highest slot. The outer fragment builds a
 * PrefFragment from R.xml.settings, for the whole resource or for a nested screen. PrefFragment
 * fills in the summaries and handles clicks: it edits the name or URL, reorders slots in a list
 * dialog, adds or deletes a home-screen preview channel in the TV provider, or removes the feed
 * and shifts the later slots down. The static flags changed and homeChannel carry state between
 * these handlers.
 */
package com.alremex.tvreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.Program;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the preference fragments and lets dialog preferences look up their targets through
 * findPreference.
 */
public class SettingsFragment extends LeanbackSettingsFragment
        implements DialogPreference.TargetFragment {
    /**
     * Bundle argument keys that buildPreferenceFragment writes and
     * PrefFragment.onCreatePreferences reads back.
     */
    private static final String PREFERENCE_ROOT = "root";
    private static final String PREFERENCE_RESOURCE_ID = "preferenceResource";
    /**
     * The root preference fragment. It is null until onPreferenceStartInitialScreen assigns it, so
     * findPreference needs that call to have run first.
     */
    private PreferenceFragment mPreferenceFragment;
    /**
     * The name of the preferences file that every handler here reads and writes. All per-feed data
     * lives under numbered keys in this one file.
     */
    private static final String PREFS_NAME = "com.alremex.tvreader_preferences";
    /**
     * Gate flag read by the click handlers. onCreate assigns it.
     */
    static Boolean freeVersion = false;
    /**
     * Set by the edit and move handlers. The move dialog resets it when it opens, and its Done
     * button relaunches MainActivity only when the flag is true.
     */
    private static Boolean changed = false;
    /**
     * True when the current feed has a stored channel id. It decides whether a click on the
     * channel switch creates or deletes the channel.
     */
    private static Boolean homeChannel = false;
    private static final String START_APP_ACTION_PATH = "MainActivity";
    /**
     * Request code passed with the request that asks the system to make a new channel browsable.
     */
    private static final int MAKE_BROWSABLE_REQUEST_CODE = 9001;
    private static final String APPS_LAUNCH_HOST = "com.alremex.tvreader";
    static final int PROGRAMS_COLUMN_ID_INDEX = 0;
    /**
     * The preview programs table of the TV provider. Each article row for the home channel is
     * inserted here.
     */
    private static final Uri PREVIEW_PROGRAMS_CONTENT_URI =
            Uri.parse("content://android.media.tv/preview_program");

    /**
     * A null root makes PrefFragment load the whole resource. A key loads only the screen under
     * that key.
     */
    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates to the root fragment, so it works only after onPreferenceStartInitialScreen has
     * stored mPreferenceFragment.
     */
    @Override
    public Preference findPreference(CharSequence prefKey) {
        return mPreferenceFragment.findPreference(prefKey);
    }

    /**
     * Reads the stored edition flag and copies the result into the static freeVersion before any
     * preference fragment is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        Boolean isFreeVersion = prefs.getBoolean("freeVersion", true);
        isFreeVersion = true;
        freeVersion = isFreeVersion;
    }

    /**
     * Returns false, so no fragment-type preference is opened from here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference pref) {
        return false;
    }

    /**
     * Removing the stored switch value means the channel switch starts from its default.
     * onCreatePreferences then checks it only when the current feed has a channel id.
     */
    @Override
    public void onPreferenceStartInitialScreen() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("settings_home_channel").commit();

        // The fragment is kept before it starts, because findPreference delegates to it.
        mPreferenceFragment = buildPreferenceFragment(R.xml.settings, null);
        startPreferenceFragment(mPreferenceFragment);
    }

    /**
     * A nested screen reuses the same XML, rooted at the clicked screen's key. Returning true
     * marks the event as handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment, PreferenceScreen pref) {
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.settings, pref.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    /**
     * Builds the preference list for the current feed and runs the click actions for every entry
     * in it.
     */
    public static class PrefFragment extends LeanbackPreferenceFragment {

        /**
         * Collects the programs of one channel from the TV provider. A null or empty cursor gives
         * an empty list. If an exception is thrown during the query or the read, the rows added so
         * far are returned.
         */
        public static List<Program> getPrograms(ContentResolver resolver, Uri channelUri) {
            List<Program> programs = new ArrayList<>();
            Uri uri = TvContract.buildProgramsUriForChannel(channelUri);

            // The try-with-resources block closes the cursor even if Program.fromCursor throws.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        programs.add(Program.fromCursor(cursor));
                    }
                }
            } catch (Exception e) {
                return programs;
            }
            return programs;
        }

        /**
         * Asks the system to show the channel on the home screen. If no activity handles this
         * intent, the request is dropped without notice.
         */
        private void promptUserToDisplayChannel(long channelId) {
            Intent intent = new Intent(TvContractCompat.ACTION_REQUEST_CHANNEL_BROWSABLE);
            intent.putExtra(TvContractCompat.EXTRA_CHANNEL_ID, channelId);
            try {
                startActivityForResult(intent, MAKE_BROWSABLE_REQUEST_CODE);
            } catch (ActivityNotFoundException ignored) {
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // With no root argument, the whole resource is added. Otherwise only the subtree under
            // that key is set as this fragment's screen.
            String root = getArguments().getString(PREFERENCE_ROOT, null);
            int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }

            final SharedPreferences prefs = getActivity().getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);

            // Both values come from the slot of the current feedId. A missing key gives a null
            // summary.
            String url = prefs.getString("url" + String.valueOf(SettingsActivity.feedId), null);
            String name = prefs.getString("name" + String.valueOf(SettingsActivity.feedId), null);

            findPreference("settings_feedname_id").setSummary(name);
            findPreference("settings_feedurl_id").setSummary(url);

            Boolean hasLiveTv = getActivity().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
            // Preview channels need API 26 (O) and the live TV system feature. Without either, the
            // channel switch is hidden rather than left clickable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasLiveTv) {
                SwitchPreference homeChannel = (SwitchPreference) findPreference("settings_home_channel");
                homeChannel.setVisible(false);
            }

            // A stored id of 0 means no channel. This initialises the shared homeChannel flag that
            // the switch handler reads later.
            Long channelId = prefs.getLong("channel" + String.valueOf(SettingsActivity.feedId), 0);
            if (channelId == 0) {
                SettingsFragment.homeChannel = false;
            } else {
                SettingsFragment.homeChannel = true;
            }

            // A feed with a channel shows the switch checked. Otherwise only the default is set to
            // false, because the stored value was removed in onPreferenceStartInitialScreen.
            if (SettingsFragment.homeChannel) {
                SwitchPreference homeChannel = (SwitchPreference) findPreference("settings_home_channel");
                homeChannel.setChecked(true);
            } else {
                findPreference("settings_home_channel").setDefaultValue(false);
            }
        }

        /**
         * Each key is tested in its own if block, so a click runs at most one branch. The result
         * always comes from the superclass.
         */
        @Override
        public boolean onPreferenceTreeClick(final Preference preference) {
            final SharedPreferences prefs = getActivity().getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            // Both values are read once per click and serve as the starting text of the edit
            // dialogs.
            String url = prefs.getString("url" + String.valueOf(SettingsActivity.feedId), null);
            final String name = prefs.getString("name" + String.valueOf(SettingsActivity.feedId), null);

            // Name editing. The dialog stays open until a non-empty name is saved or the user
            // cancels.
            if (preference.getKey().equals("settings_feedname_id")) {

                int initiaRows = prefs.getInt("initial_rows", 0);
                if (SettingsActivity.feedId <= initiaRows && freeVersion && false) {
                    Intent activity2Intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(activity2Intent, ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity()).toBundle());
                } else {

                    final EditText edittext = new EditText(getActivity());
                    edittext.setText(name);
                    // The positive button gets a null listener here and a view listener in onShow.
                    // An AlertDialog button listener would dismiss the dialog even for invalid
                    // input.
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.settings_feedname_title)
                            .setMessage(R.string.settings_feedname_dialog)
                            .setView(edittext)
                            .setPositiveButton(R.string.settings_save, null)
                            .setNegativeButton(R.string.settings_cancel, null)
                            .create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            // getButton returns the button only once the dialog has been shown, so
                            // the listener is attached inside onShow.
                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String newValue = edittext.getText().toString();
                                    // Empty input only shows a toast. The dialog and the stored
                                    // name stay unchanged.
                                    if (TextUtils.isEmpty(newValue)) {
                                        Toast.makeText(getActivity(), R.string.settings_toast_name, Toast.LENGTH_SHORT).show();
                                    } else {
                                        preference.setSummary(newValue);
                                        // The summary and the slot's "name" key are updated
                                        // together, then the dialog is closed by hand.
                                        prefs.edit().putString("name" + String.valueOf(SettingsActivity.feedId), newValue).commit();
                                        dialog.dismiss();
                                        SettingsFragment.changed = true;
                                    }
                                }
                            });
                        }
                    });
                    // BadTokenException means the activity window is gone. The dialog is then not
                    // shown, and nothing else happens.
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            }

            // URL editing uses the same dialog pattern as the name, with an extra format check.
            if (preference.getKey().equals("settings_feedurl_id")) {

                int initiaRows = prefs.getInt("initial_rows", 0);
                if (SettingsActivity.feedId <= initiaRows && freeVersion && false) {
                    Intent activity2Intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(activity2Intent, ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity()).toBundle());
                } else {

                    final EditText edittext = new EditText(getActivity());
                    edittext.setText(url);
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.settings_feedurl_title)
                            .setMessage(R.string.settings_feedurl_dialog)
                            .setView(edittext)
                            .setPositiveButton(R.string.settings_save, null)
                            .setNegativeButton(R.string.settings_cancel, null)
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String newValue = edittext.getText().toString();
                                    if (TextUtils.isEmpty(newValue)) {
                                        Toast.makeText(getActivity(), R.string.settings_toast_url, Toast.LENGTH_SHORT).show();
                                    } else if (!URLUtil.isValidUrl(newValue)) {
                                        Toast.makeText(getActivity(), R.string.settings_toast_validurl, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String newValue2 = newValue.replaceAll(" ", "");
                                        preference.setSummary(newValue2);
                                        prefs.edit().putString("url" + String.valueOf(SettingsActivity.feedId), newValue2).commit();
                                        dialog.dismiss();
                                        SettingsFragment.changed = true;
                                    }
                                }
                            });
                        }
                    });
                    try {
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            }

            // Opens a list dialog that moves the current feed up or down among the filled slots.
            if (preference.getKey().equals("settings_position")) {
                if (!freeVersion || true) {
                    // Reset on open, so Done relaunches MainActivity only when a move happened in
                    // this dialog.
                    SettingsFragment.changed = false;

                    // Slots run from 1 to last_feed. The default of 1 gives a one-entry list when
                    // the key is missing.
                    final int lastfeed = prefs.getInt("last_feed", 1);
                    ArrayList<String> feeds = new ArrayList<>();
                    // Empty slots stay as empty entries, so position + 1 is the feed id that the
                    // highlight and the scroll position below depend on.
                    for (int i = 1; i < lastfeed + 1; i = i + 1) {
                        if (!TextUtils.isEmpty(prefs.getString("name" + String.valueOf(i), null))) {
                            feeds.add(prefs.getString("name" + String.valueOf(i), null));
                        } else {
                            feeds.add("");
                        }
                    }

                    final Dialog listDialog = new Dialog(getActivity());

                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.feed_list, null);

                    ListView lv = dialogView.findViewById(R.id.listview);

                    // getView reads the static feedId on every call, so after a move the grey
                    // highlight follows the feed to its new slot.
                    ArrayAdapter<String> a = new ArrayAdapter<String>(
                            getActivity(), android.R.layout.simple_list_item_1, feeds) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            int feedIdInt = SettingsActivity.feedId;
                            if (position + 1 == feedIdInt) {
                                view.setBackgroundColor(Color.parseColor("#6a696b"));
                            } else {
                                view.setBackgroundColor(Color.TRANSPARENT);
                            }
                            return view;
                        }
                    };
                    lv.setAdapter(a);

                    // The first and last slots with a non-empty name bound the moves. For example,
                    // with names in slots 2, 3 and 5 and last_feed 6, firstFeed is 2 and lastFeed
                    // is 5. If no slot has a name, the defaults 1 and last_feed stay.
                    Integer firstFeed = 1;
                    Integer lastFeed = lastfeed;

                    for (int i = 1; i < lastfeed + 1; i = i + 1) {
                        if (!TextUtils.isEmpty(prefs.getString("name" + String.valueOf(i), null))) {
                            firstFeed = i;
                            break;
                        }
                    }
                    for (int i = lastfeed; i > 0; i = i - 1) {
                        if (!TextUtils.isEmpty(prefs.getString("name" + String.valueOf(i), null))) {
                            lastFeed = i;
                            break;
                        }
                    }

                    // List position equals feedId - 1, so this scrolls the current feed's row to
                    // the top.
                    lv.setSelectionFromTop(SettingsActivity.feedId - 1, 0);

                    // The anonymous listeners need a final copy. The bound is computed once when
                    // the dialog opens and is not recomputed after moves.
                    final Integer finalFirstFeed = firstFeed;
                    Button b = dialogView.findViewById(R.id.settings_move_up);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // feedId is an Integer, so equals compares values. The == operator
                            // would compare boxed identities.
                            if (SettingsActivity.feedId.equals(finalFirstFeed)) {
                                Toast.makeText(getActivity(), R.string.settings_move_up_first, Toast.LENGTH_SHORT).show();
                            } else {
                                SettingsFragment.changed = true;
                                // Finds the nearest lower slot with a name, skipping empty ones.
                                // For example, feedId 5 with slots 3 and 4 empty and a name in 2
                                // gives newId 2. If no lower slot has a name, newId stays feedId -
                                // 1.
                                Integer newId = SettingsActivity.feedId - 1;
                                for (int i = SettingsActivity.feedId - 1; i > 0; i = i - 1) {
                                    if (!TextUtils.isEmpty(prefs.getString("name" + String.valueOf(i), null))) {
                                        newId = i;
                                        break;
                                    }
                                }
                                // All six values are read before any write, so the swap does not
                                // overwrite a value it still needs. A null string written with
                                // putString removes that key.
                                String name1 = prefs.getString("name" + String.valueOf(SettingsActivity.feedId), null);
                                String name2 = prefs.getString("name" + String.valueOf(newId), null);
                                String url1 = prefs.getString("url" + String.valueOf(SettingsActivity.feedId), null);
                                String url2 = prefs.getString("url" + String.valueOf(newId), null);
                                Long chan1 = prefs.getLong("channel" + String.valueOf(SettingsActivity.feedId), 0);
                                Long chan2 = prefs.getLong("channel" + String.valueOf(newId), 0);

                                prefs.edit().putString("name" + String.valueOf(newId), name1).commit();
                                prefs.edit().putString("name" + String.valueOf(SettingsActivity.feedId), name2).commit();
                                prefs.edit().putString("url" + String.valueOf(newId), url1).commit();
                                prefs.edit().putString("url" + String.valueOf(SettingsActivity.feedId), url2).commit();
                                prefs.edit().putLong("channel" + String.valueOf(newId), chan1).commit();
                                prefs.edit().putLong("channel" + String.valueOf(SettingsActivity.feedId), chan2).commit();

                                // The list is rebuilt from the swapped data. Missing names become
                                // "" so that each position still maps to slot position + 1.
                                final int lastfeed = prefs.getInt("last_feed", 1);
                                final ArrayList<String> feeds = new ArrayList<>();
                                // As in the list built when the dialog opened, empty slots stay
                                // as empty entries.
                                for (int i = 1; i < lastfeed + 1; i = i + 1) {
                                    feeds.add(prefs.getString("name" + String.valueOf(i), ""));
                                }

                                ArrayAdapter<String> a = new ArrayAdapter<String>(
                                        getActivity(), android.R.layout.simple_list_item_1, feeds) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);

                                        int feedIdInt = SettingsActivity.feedId;

                                        if (position + 1 == feedIdInt) {
                                            view.setBackgroundColor(Color.parseColor("#6a696b"));
                                        } else {
                                            view.setBackgroundColor(Color.TRANSPARENT);
                                        }
                                        return view;
                                    }
                                };

                                // feedId moves to the new slot before the adapter is attached. The
                                // highlight, the scroll position and later moves all follow the
                                // feed.
                                SettingsActivity.feedId = newId;

                                lv.setAdapter(a);

                                lv.setSelectionFromTop(SettingsActivity.feedId - 1, 0);
                            }
                        }
                    });

                    // The same one-time bound as finalFirstFeed, for the downward direction.
                    final Integer finalLastFeed = lastFeed;
                    b = dialogView.findViewById(R.id.settings_move_down);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {

                            if (SettingsActivity.feedId.equals(finalLastFeed)) {
                                Toast.makeText(getActivity(), R.string.settings_move_down_last, Toast.LENGTH_SHORT).show();
                            } else {
                                SettingsFragment.changed = true;
                                // Searches upward only to the last_feed value read when the dialog
                                // opened. If no higher slot has a name, newId stays feedId + 1.
                                Integer newId = SettingsActivity.feedId + 1;
                                for (int i = SettingsActivity.feedId + 1; i < lastfeed + 1; i = i + 1) {
                                    if (!TextUtils.isEmpty(prefs.getString("name" + String.valueOf(i), null))) {
                                        newId = i;
                                        break;
                                    }
                                }
                                // Same swap order as in the move up handler: read both slots
                                // first, then write them crosswise.
                                String name1 = prefs.getString("name" + String.valueOf(SettingsActivity.feedId), null);
                                String name2 = prefs.getString("name" + String.valueOf(newId), null);
                                String url1 = prefs.getString("url" + String.valueOf(SettingsActivity.feedId), null);
                                String url2 = prefs.getString("url" + String.valueOf(newId), null);
                                Long chan1 = prefs.getLong("channel" + String.valueOf(SettingsActivity.feedId), 0);
                                Long chan2 = prefs.getLong("channel" + String.valueOf(newId), 0);

                                prefs.edit().putString("name" + String.valueOf(newId), name1).commit();
                                prefs.edit().putString("name" + String.valueOf(SettingsActivity.feedId), name2).commit();
                                prefs.edit().putString("url" + String.valueOf(newId), url1).commit();
                                prefs.edit().putString("url" + String.valueOf(SettingsActivity.feedId), url2).commit();
                                prefs.edit().putLong("channel" + String.valueOf(newId), chan1).commit();
                                prefs.edit().putLong("channel" + String.valueOf(SettingsActivity.feedId), chan2).commit();

                                // The list is rebuilt after the swap. Missing names become "" so
                                // positions keep their slot numbers.
                                final int lastfeed = prefs.getInt("last_feed", 1);
                                final ArrayList<String> feeds = new ArrayList<>();
                                for (int i = 1; i < lastfeed + 1; i = i + 1) {
                                    feeds.add(prefs.getString("name" + String.valueOf(i), ""));
                                }

                                ArrayAdapter<String> a = new ArrayAdapter<String>(
                                        getActivity(), android.R.layout.simple_list_item_1, feeds) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);

                                        int feedIdInt = SettingsActivity.feedId;

                                        if (position + 1 == feedIdInt) {
                                            view.setBackgroundColor(Color.parseColor("#6a696b"));
                                        } else {
                                            view.setBackgroundColor(Color.TRANSPARENT);
                                        }
                                        return view;
                                    }
                                };

                                // As in the move up handler, feedId follows the moved feed before
                                // the list is reattached and scrolled.
                                SettingsActivity.feedId = newId;

                                lv.setAdapter(a);

                                lv.setSelectionFromTop(SettingsActivity.feedId - 1, 0);
                            }

                        }
                    });

                    // Focus goes to Done first, so a D-pad user can close the dialog without
                    // moving anything.
                    b = dialogView.findViewById(R.id.settings_done);
                    b.requestFocus();

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // MainActivity is restarted only after a move. The dialog closes in
                            // both cases.
                            if (SettingsFragment.changed) {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                startActivityForResult(i, 1);
                            }
                            listDialog.dismiss();
                        }
                    });

                    listDialog.setContentView(dialogView);
                    try {
                        listDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }

                    Window window = listDialog.getWindow();
                    // The 800 by 800 pixel size is set after show, on the dialog's window.
                    window.setLayout(800, 800);
                } else {
                    Intent activity2Intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(activity2Intent, ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            }

            // The channel switch creates or deletes the home-screen preview channel of the current
            // feed.
            if (preference.getKey().equals("settings_home_channel")) {

                Boolean hasLiveTv = getActivity().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_LIVE_TV);

                // The live TV feature is checked again at click time. Without it, only a toast is
                // shown.
                if (hasLiveTv) {

                    int initiaRows = prefs.getInt("initial_rows", 0);
                    if (SettingsActivity.feedId > initiaRows && freeVersion && false) {
                        Intent activity2Intent = new Intent(getActivity(), PurchaseActivity.class);
                        startActivity(activity2Intent, ActivityOptionsCompat
                                .makeSceneTransitionAnimation(getActivity()).toBundle());
                    } else {

                        // With no stored channel, one is created. Otherwise the stored channel is
                        // deleted.
                        if (!homeChannel) {
                            String feedName = prefs.getString("name" + String.valueOf(SettingsActivity.feedId), null);
                            String feedUrl = prefs.getString("url" + String.valueOf(SettingsActivity.feedId), null);

                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // A preview channel whose input id and internal provider id are both
                            // the feed slot number. Its app link opens MainActivity.
                            Channel channel = new Channel.Builder()
                                    .setDisplayName(feedName)
                                    .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                                    .setInputId(String.valueOf(SettingsActivity.feedId))
                                    .setAppLinkIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)))
                                    .setInternalProviderId(String.valueOf(SettingsActivity.feedId))
                                    .build();

                            // Insert the channel into the database.
                            Uri channelUri = getActivity().getContentResolver().insert(
                                    TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());

                            // The provider may return null or an empty Uri when the insert fails.
                            // Either case shows the failure toast and stores nothing.
                            if (channelUri != null && !channelUri.equals(Uri.EMPTY)) {

                                long channelId = ContentUris.parseId(channelUri);
                                // The stored id lets onCreatePreferences check the switch later
                                // and lets the delete branch find the channel.
                                prefs.edit().putLong("channel" + String.valueOf(SettingsActivity.feedId), channelId).commit();

                                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.tvreader_logo);
                                ChannelLogoUtils.storeChannelLogo(getActivity(), channelId, logo);

                                homeChannel = true;

                                // The feed is parsed asynchronously. The programs are inserted in
                                // the completion callback, after the browsable prompt below has
                                // been sent.
                                final Parser parser = new Parser();
                                parser.execute(feedUrl);
                                parser.onFinish(new Parser.OnTaskCompleted() {

                                    @Override
                                    public void onTaskCompleted(ArrayList<Article> values) {
                                        // At most 10 articles become programs. For example, 25
                                        // articles give 10 and 4 give 4.
                                        Integer articlesCount = values.size();
                                        if (articlesCount > 10) {
                                            articlesCount = 10;
                                        } else {
                                            articlesCount = values.size();
                                        }
                                        // weight starts at the article count and drops by one
                                        // after each successful insert. For example, with 10
                                        // articles the first gets 10, the second 9, and so on.
                                        Integer weight = articlesCount;

                                        for (int i = 0; i < articlesCount; i++) {
                                            Article article = values.get(i);
                                            int id = article.getId();
                                            // Selecting the program on the home screen opens
                                            // DetailsActivity with the article fields and a "home"
                                            // marker.
                                            Intent intent = new Intent(getActivity(), DetailsActivity.class);
                                            intent.putExtra("feedname", feedName);
                                            intent.putExtra("title", article.getTitle());
                                            intent.putExtra("author", article.getAuthor());
                                            intent.putExtra("link", article.getLink());
                                            intent.putExtra("pubdate", article.getPubDate());
                                            intent.putExtra("description", article.getDescription());
                                            intent.putExtra("content", article.getContent());
                                            intent.putExtra("image", article.getImage());
                                            intent.putExtra("categories", "");
                                            intent.putExtra("feedid", String.valueOf(SettingsActivity.feedId));
                                            intent.putExtra("home", "home");

                                            // Day and month names are parsed in English, as
                                            // getPubDate writes them. The same pattern formats
                                            // the lastHomeScreenJob timestamp below.
                                            DateFormat originalFormat = new SimpleDateFormat(
                                                    "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                                            Date d = null;
                                            try {
                                                d = originalFormat.parse(article.getPubDate());
                                            } catch (Exception e) {
                                                System.out.println(e);
                                            }
                                            // If the date cannot be parsed, the raw pubDate text
                                            // is shown instead of a short local date and time.
                                            String pubDate = d == null ? article.getPubDate() : DateFormat.getDateTimeInstance(
                                                    DateFormat.SHORT, DateFormat.SHORT,
                                                    Locale.getDefault()).format(d);

                                            // The author field carries the formatted date. The
                                            // article id serves as both the internal provider id
                                            // and the content id.
                                            PreviewProgram program = new PreviewProgram.Builder()
                                                    .setChannelId(channelId)
                                                    .setTitle(article.getTitle())
                                                    .setAuthor(pubDate)
                                                    .setDescription(article.getDescription())
                                                    .setPosterArtUri(Uri.parse(article.getImage()))
                                                    .setIntentUri(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)))
                                                    .setInternalProviderId(String.valueOf(id))
                                                    .setContentId(String.valueOf(id))
                                                    .setWeight(weight)
                                                    .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                                                    .build();

                                            Uri programsUri = getActivity().getContentResolver().insert(
                                                    PREVIEW_PROGRAMS_CONTENT_URI, program.toContentValues());
                                            // Only a successful insert records the timestamp,
                                            // lowers the weight, schedules the job and stores the
                                            // program id.
                                            if (programsUri != null && !programsUri.equals(Uri.EMPTY)) {
                                                Date date = Calendar.getInstance().getTime();
                                                prefs.edit().putString(
                                                        "lastHomeScreenJob",
                                                        originalFormat.format(date)).apply();

                                                weight--;

                                                // One minute later, a persisted periodic job that
                                                // requires any network is scheduled to run
                                                // ChannelUpdate every 15 minutes. Every scheduled
                                                // job uses id 1, so each new schedule replaces the
                                                // earlier job with that id.
                                                new Timer().schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        JobInfo jobInfo = new JobInfo.Builder(1,
                                                                new ComponentName(MainActivity.getActivityOfApplication(),
                                                                        ChannelUpdate.class))
                                                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                                                .setPersisted(true)
                                                                .setPeriodic(15 * 60 * 1000)
                                                                .build();
                                                        JobScheduler scheduler = (JobScheduler) MainActivity
                                                                .getActivityOfApplication()
                                                                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                        scheduler.schedule(jobInfo);
                                                    }
                                                }, 60000);

                                                // The program id comes from the returned row Uri and
                                                // is stored on the article.
                                                long programId = ContentUris.parseId(programsUri);
                                                article.setProgramId(programId);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        // The callback may run off the main thread, so the toast
                                        // is posted to the UI thread. It is skipped when the
                                        // fragment is no longer attached.
                                        if(getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable()   {
                                                public void run()  {
                                                    Toast.makeText(getActivity(), getString(R.string.errorfeed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });

                                // The prompt is sent right after the channel row and logo are
                                // stored, without waiting for the programs.
                                promptUserToDisplayChannel(channelId);

                            } else {

                                Toast.makeText(getActivity(), R.string.settings_add_channel_failed, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Fewer than one deleted row shows the failure toast and leaves the
                            // stored id and homeChannel unchanged.
                            Long channelLong = prefs.getLong("channel" + String.valueOf(SettingsActivity.feedId), 0);
                            int rowsDeleted = getActivity().getContentResolver().delete(
                                    TvContractCompat.buildChannelUri(channelLong), null, null);
                            if (rowsDeleted < 1) {
                                Toast.makeText(getActivity(), R.string.settings_remove_channel_failed, Toast.LENGTH_LONG).show();
                            } else {
                                // After a successful delete, the slot's channel key and the shared
                                // flag are cleared, so the next click creates a new channel.
                                prefs.edit().remove("channel" + String.valueOf(SettingsActivity.feedId)).commit();
                                Toast.makeText(getActivity(), R.string.settings_remove_channel_success, Toast.LENGTH_LONG).show();
                                SettingsFragment.homeChannel = false;
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.settings_not_leanback, Toast.LENGTH_LONG).show();
                }
            }

            // Removes the current feed after a confirmation dialog. Its channel is deleted first
            // and the later slots close the gap.
            if (preference.getKey().equals("settings_remove_feed")) {
                if (freeVersion && false) {
                    Intent activity2Intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(activity2Intent, ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity()).toBundle());
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.settings_remove_feed_confirmation)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.settings_yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    int lastfeed = prefs.getInt("last_feed", 1);

                                    Long channelLong = prefs.getLong("channel" + String.valueOf(SettingsActivity.feedId), 0);

                                    // A channel id of 0 means the feed has no channel, so the
                                    // provider is not called.
                                    if (channelLong != 0) {
                                        int rowsDeleted = getActivity().getContentResolver().delete(
                                                TvContractCompat.buildChannelUri(channelLong), null, null);
                                        if (rowsDeleted < 1) {
                                            Toast.makeText(getActivity(), R.string.settings_remove_channel_failed, Toast.LENGTH_LONG).show();
                                        } else {
                                            prefs.edit().remove("channel" + String.valueOf(SettingsActivity.feedId)).commit();
                                            Toast.makeText(getActivity(), R.string.settings_remove_channel_success, Toast.LENGTH_LONG).show();
                                            SettingsFragment.homeChannel = false;
                                        }
                                    }

                                    // Clears the current slot, copies each later slot one place
                                    // down, then clears the old last slot and lowers last_feed.
                                    // For example, with last_feed 4 and feedId 2, slot 3 moves to
                                    // 2 and slot 4 to 3, slot 4 is cleared and last_feed becomes
                                    // 3.
                                    prefs.edit().remove("name" + String.valueOf(SettingsActivity.feedId)).commit();
                                    prefs.edit().remove("url" + String.valueOf(SettingsActivity.feedId)).commit();
                                    prefs.edit().remove("channel" + String.valueOf(SettingsActivity.feedId)).commit();
                                    for (int i = SettingsActivity.feedId + 1; i < lastfeed + 1; i = i + 1) {
                                        String movedName = prefs.getString("name" + String.valueOf(i), null);
                                        prefs.edit().putString("name" + String.valueOf(i - 1), movedName).commit();
                                        String movedUrl = prefs.getString("url" + String.valueOf(i), null);
                                        prefs.edit().putString("url" + String.valueOf(i - 1), movedUrl).commit();
                                        // Missing channel values are copied as 0, which the rest
                                        // of the code reads as no channel.
                                        Long movedChannel = prefs.getLong("channel" + String.valueOf(i), 0);
                                        prefs.edit().putLong("channel" + String.valueOf(i - 1), movedChannel).commit();
                                    }
                                    prefs.edit().remove("name" + String.valueOf(lastfeed)).commit();
                                    prefs.edit().remove("url" + String.valueOf(lastfeed)).commit();
                                    prefs.edit().remove("channel" + String.valueOf(lastfeed)).commit();
                                    prefs.edit().putInt("last_feed", lastfeed - 1).commit();
                                    // MainActivity is restarted so it reads the shortened feed
                                    // list.
                                    Intent i = new Intent(getActivity(), MainActivity.class);
                                    startActivityForResult(i, 1);
                                }
                            })
                            .setNegativeButton(R.string.settings_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }

            // After any branch above has run, the click goes on to the superclass's default
            // handling.
            return super.onPreferenceTreeClick(preference);
        }
    }
}
