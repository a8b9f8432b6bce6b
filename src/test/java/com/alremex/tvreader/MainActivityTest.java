package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Context;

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
     * The row headed by the name, or null.
     */
    static ListRow row(MainActivity activity, String name) {
        ObjectAdapter rows = ((MainFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_browse_fragment)).getAdapter();
        for (int r = 0; r < rows.size(); r++) {
            ListRow row = (ListRow) rows.get(r);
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
        Idle.until(() -> row(activity, name) != null && row(activity, name).getAdapter().size() > 0);
        return row(activity, name);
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
