package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idles the main looper until the row headed by the name holds articles, for at most 10 s.
     */
    static ListRow waitForRow(MainActivity activity, String name) throws InterruptedException {
        MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ObjectAdapter rows = fragment.getAdapter();
            for (int r = 0; r < rows.size(); r++) {
                ListRow row = (ListRow) rows.get(r);
                if (row.getHeaderItem().getName().equals(name) && row.getAdapter().size() > 0) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + name);
    }

    static List<String> titles(ListRow row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            titles.add(((Article) row.getAdapter().get(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void showsFeedRowWithArticleTitles() throws Exception {
        try (FeedServer server = new FeedServer(FeedServer.rss("First story", "Second story"))) {
            RuntimeEnvironment.getApplication().getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE)
                    .edit().putString("name1", "Local news").putString("url1", server.url()).putInt("last_feed", 1).commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListRow row = waitForRow(activity, "Local news");

            assertEquals(List.of("First story", "Second story"), titles(row));
            assertTrue(((Article) row.getAdapter().get(0)).getFeedName().equals("Local news"));
        }
    }
}
