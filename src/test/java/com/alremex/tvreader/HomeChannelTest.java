/*
 * Robolectric tests of the home-screen channel kept for a feed in the system TV provider. setUp
 * registers a TvProvider under the TvContract authority and reports the live-TV feature, so the
 * app's inserts and these tests' queries go to the same provider. One test toggles the settings
 * switch on and off. Another checks that without the feature the switch is hidden and only raises
 * a toast. A third runs the ChannelUpdate job twice against a local feed whose body changes in
 * between. Feeds load on background threads, so the tests wait for provider contents through
 * Idle.until.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.android.providers.tv.TvProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeChannelTest {
    private Context app;
    private ContentResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        prefs = app.getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);
        // Without this provider every channel and program query here would have no backing store.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        // Set per test; the hidden-switch test turns it off again before opening settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
    }

    /**
     * Shared with the settings tests: it opens SettingsActivity for one slot and returns the
     * preference fragment nested in its SettingsFragment.
     */
    static SettingsFragment.PrefFragment openSettings(int feedId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("feedId", feedId);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        // The preference fragment lives in the child fragment manager under
        // android.R.id.list_container, not in the activity's fragment manager.
        return (SettingsFragment.PrefFragment) settings.getChildFragmentManager().findFragmentById(android.R.id.list_container);
    }

    /**
     * Display names of every channel in the provider, in the order the cursor returns them.
     */
    private List<String> channelNames() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContractCompat.Channels.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow(TvContract.Channels.COLUMN_DISPLAY_NAME)));
            }
        }
        return names;
    }

    /**
     * Title and weight of each preview program of the channel, in insertion order.
     */
    private List<String> programs(long channelId) {
        List<String> programs = new ArrayList<>();
        try (Cursor cursor = resolver.query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each entry reads like "Story 1/10", title and weight joined by a slash, so a
                // whole channel compares as one list.
                programs.add(cursor.getString(cursor.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_TITLE)) + "/"
                        + cursor.getInt(cursor.getColumnIndexOrThrow(TvContract.PreviewPrograms.COLUMN_WEIGHT)));
            }
        }
        return programs;
    }

    /**
     * For example, titles("Story", 3) gives "Story 1", "Story 2", "Story 3".
     */
    private static String[] titles(String prefix, int count) {
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            titles[i] = prefix + " " + (i + 1);
        }
        return titles;
    }

    @Test
    public void switchOnAddsChannelWithTenWeightedProgramsAndOffRemovesIt() throws Exception {
        // Twelve items are served, two more than the channel is expected to keep.
        try (FeedServer server = new FeedServer(FeedServer.rss(titles("Story", 12)))) {
            prefs.edit().putString("name1", "Local news").putString("url1", server.url()).putInt("last_feed", 1).commit();
            SettingsFragment.PrefFragment settings = openSettings(1);

            settings.findPreference("settings_home_channel").performClick();
            // The channel ID is read right after the click, before any idling, so the click must
            // store channel1 synchronously.
            long channelId = prefs.getLong("channel1", 0);
            // Programs are filled asynchronously; Idle.until waits for all ten.
            Idle.until(() -> programs(channelId).size() == 10);

            assertEquals(List.of("Local news"), channelNames());
            Intent browsable = shadowOf(settings.getActivity()).getNextStartedActivity();
            // After creating the channel the screen asks the system to make it browsable, with the
            // new channel's ID in the request.
            assertEquals(TvContractCompat.ACTION_REQUEST_CHANNEL_BROWSABLE, browsable.getAction());
            assertEquals(channelId, browsable.getLongExtra(TvContractCompat.EXTRA_CHANNEL_ID, 0));
            try (Cursor cursor = resolver.query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null, null, null)) {
                cursor.moveToFirst();
                // Each program's intent URI carries the feed name, the article title and a "home"
                // marker as extras.
                Intent details = Intent.parseUri(cursor.getString(cursor.getColumnIndexOrThrow(
                        TvContract.PreviewPrograms.COLUMN_INTENT_URI)), Intent.URI_INTENT_SCHEME);
                assertEquals("Local news", details.getStringExtra("feedname"));
                assertEquals("Story 1", details.getStringExtra("title"));
                assertEquals("home", details.getStringExtra("home"));
            }
            // Only the first ten items are kept, and the weights fall from 10 to 1 in feed order,
            // so the first item ranks highest.
            assertEquals(List.of("Story 1/10", "Story 2/9", "Story 3/8", "Story 4/7", "Story 5/6",
                    "Story 6/5", "Story 7/4", "Story 8/3", "Story 9/2", "Story 10/1"), programs(channelId));

            // A second click turns the switch off, which deletes the channel together with its
            // programs and the channel1 key.
            settings.findPreference("settings_home_channel").performClick();

            assertEquals(List.of(), channelNames());
            assertEquals(List.of(), programs(channelId));
            assertFalse(prefs.contains("channel1"));
            assertEquals(app.getString(R.string.settings_remove_channel_success), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void switchWithoutLiveTvIsHiddenAndOnlyTellsSo() {
        // Turned off before opening settings, since visibility is decided when the screen is
        // built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, false);
        prefs.edit().putString("name1", "Local news").putString("url1", "http://127.0.0.1:9/feed.xml").commit();
        SettingsFragment.PrefFragment settings = openSettings(1);

        // The preference is only hidden, so a click can still be delivered directly.
        assertFalse(settings.findPreference("settings_home_channel").isVisible());
        settings.findPreference("settings_home_channel").performClick();

        assertEquals(app.getString(R.string.settings_not_leanback), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), channelNames());
        assertFalse(prefs.contains("channel1"));
    }

    @Test
    public void jobReplacesProgramsAndDeletesOrphanChannels() throws Exception {
        // Both channels are inserted directly as preview channels; only the first is linked to
        // slot 1 below.
        Channel.Builder builder = new Channel.Builder().setType(TvContractCompat.Channels.TYPE_PREVIEW);
        long feedChannel = Long.parseLong(resolver.insert(TvContractCompat.Channels.CONTENT_URI,
                builder.setDisplayName("Local news").build().toContentValues()).getLastPathSegment());
        // Linked to no slot, this channel is expected to be deleted by the job.
        resolver.insert(TvContractCompat.Channels.CONTENT_URI, builder.setDisplayName("Removed feed").build().toContentValues());

        try (FeedServer server = new FeedServer(FeedServer.rss("Old story"))) {
            prefs.edit().putString("name1", "Local news").putString("url1", server.url())
                    .putLong("channel1", feedChannel).putInt("last_feed", 1).commit();
            ChannelUpdate job = Robolectric.buildService(ChannelUpdate.class).create().get();
            // onStartJob gets null parameters here, and the first run needs only its effect on the
            // provider.
            job.onStartJob(null);
            Idle.until(() -> programs(feedChannel).equals(List.of("Old story/1")));
            // Only the linked channel survives the first job run.
            assertEquals(List.of("Local news"), channelNames());

            server.setBody(FeedServer.rss("New story", "Newer story"));
            ChannelUpdate next = Robolectric.buildService(ChannelUpdate.class).create().get();
            // True means the job keeps working after onStartJob returns; the test then waits for
            // it to report itself finished.
            assertTrue(next.onStartJob(null));
            // The old program is replaced, not kept; with two items the weights are 2 and 1, the
            // count minus the index.
            Idle.until(() -> programs(feedChannel).equals(List.of("New story/2", "Newer story/1")));
            assertTrue(shadowOf(next).getIsJobFinished());
            // Each run leaves a non-empty value under lastHomeScreenJob.
            assertTrue(prefs.getString("lastHomeScreenJob", "").length() > 0);
        }
    }
}
