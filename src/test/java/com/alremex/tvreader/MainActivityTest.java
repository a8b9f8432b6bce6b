/*
 * Robolectric tests of the main browse screen. Each test seeds slot preferences, builds
 * MainActivity and reads the rows from MainFragment's adapter, waiting through Idle.until while
 * feeds load in the background. Rows are ListRows found by header name; their items are Articles,
 * or in the settings row the entries that start other activities. The static helpers row and
 * waitForRow are reused by the settings tests.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The row headed by the name, or null.
     */
    static ListRow row(MainActivity activity, String name) {
        // Every row in the adapter is assumed to be a ListRow; any other row type would fail the
        // cast.
        ObjectAdapter rows = ((MainFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_browse_fragment)).getAdapter();
        for (int r = 0; r < rows.size(); r++) {
            ListRow row = (ListRow) rows.get(r);
            // The first row whose header matches wins, so duplicate names return the earliest row.
            if (row.getHeaderItem().getName().equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Waits until the row headed by the name holds articles.
     */
    static ListRow waitForRow(MainActivity activity, String name) throws InterruptedException {
        // The row may appear before its articles, so both its presence and a non-empty adapter are
        // checked; Idle.until gives up with an AssertionError after 200 rounds.
        Idle.until(() -> row(activity, name) != null && row(activity, name).getAdapter().size() > 0);
        return row(activity, name);
    }

    static List<String> titles(ListRow row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            // Rows searched by a feed name must hold Articles only; the settings row would fail
            // this cast.
            titles.add(((Article) row.getAdapter().get(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void showsFeedRowWithArticleTitles() throws Exception {
        try (FeedServer server = new FeedServer(FeedServer.rss("First story", "Second story"))) {
            // Slot 2 has an empty name and slot 3 a URL without a scheme; last_feed is 3 so all
            // three are considered.
            RuntimeEnvironment.getApplication().getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE)
                    .edit().putString("name1", "Local news").putString("url1", server.url())
                    .putString("name2", "").putString("url2", server.url())
                    .putString("name3", "Not a URL").putString("url3", "127.0.0.1/feed.xml")
                    .putInt("last_feed", 3).commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListRow row = waitForRow(activity, "Local news");

            assertEquals(List.of("First story", "Second story"), titles(row));
            assertTrue(((Article) row.getAdapter().get(0)).getFeedName().equals("Local news"));
            // Two rows means one for the valid feed plus the settings row; slots 2 and 3 get none.
            assertEquals(2, ((MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment))
                    .getAdapter().size());

            // The settings row: the feed's settings, then adding a feed in the next slot.
            ListRow settings = row(activity, activity.getString(R.string.main_settings));
            MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
            // The click listener is called with null view holders, so it must decide using only
            // the item and the row.
            fragment.getOnItemViewClickedListener().onItemClicked(null, settings.getAdapter().get(0), null, settings);
            Intent feedSettings = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), feedSettings.getComponent().getClassName());
            assertEquals(1, feedSettings.getIntExtra("feedId", 0));
            fragment.getOnItemViewClickedListener().onItemClicked(null, settings.getAdapter().get(1), null, settings);
            // With last_feed 3 the new feed goes to slot 4, passed as a string extra.
            assertEquals("4", shadowOf(activity).getNextStartedActivity().getStringExtra(DialogActivity.FEED));
        }
    }

    @Test
    public void unreachableFeedShowsErrorToast() throws Exception {
        // No last_feed key is written, so this test relies on slot 1 being read when last_feed is
        // absent.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE)
                .edit().putString("name1", "Gone").putString("url1", "http://127.0.0.1:9/feed.xml").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toast arrives from background loading, so the test waits for any toast before
        // checking its text.
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.errorfeed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Collects every ImageCardView found under the root, in the order DetailsTest.views yields
     * them.
     */
    private static List<ImageCardView> cards(View root) {
        List<ImageCardView> cards = new ArrayList<>();
        for (View view : DetailsTest.views(root)) {
            if (view instanceof ImageCardView) {
                cards.add((ImageCardView) view);
            }
        }
        return cards;
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    public void tileSizeSetsCardImageSize() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);
        // Each row is a tile-size setting followed by the expected image width and height in
        // pixels on this xhdpi television screen.
        int[][] sizes = {{1, 400, 226}, {2, 510, 288}, {3, 620, 350}};
        try (FeedServer server = new FeedServer(FeedServer.rss("Only story"))) {
            prefs.edit().putString("name1", "Local news").putString("url1", server.url()).putInt("last_feed", 1).commit();
            for (int[] size : sizes) {
                // Written before each new activity is built, so each activity reads one size.
                prefs.edit().putString("settings_tile_size", String.valueOf(size[0])).commit();
                // visible() attaches and lays out the window, so the cards exist in the view tree
                // for the search below.
                MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
                waitForRow(activity, "Local news");
                // getTitleText returns a CharSequence, so contentEquals compares the text rather
                // than the object.
                Idle.until(() -> cards(activity.getWindow().getDecorView()).stream()
                        .anyMatch(card -> "Only story".contentEquals(card.getTitleText())));
                ImageCardView card = cards(activity.getWindow().getDecorView()).stream()
                        .filter(c -> "Only story".contentEquals(c.getTitleText())).findFirst().get();
                ViewGroup.LayoutParams params = card.getMainImageView().getLayoutParams();
                assertEquals(size[1], params.width);
                assertEquals(size[2], params.height);
            }
        }
    }
}
