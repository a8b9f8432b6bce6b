package com.alremex.tvreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric on a 1920x1080 television screen: the feed URLs of the "feeds"
 * property (comma-separated) are stored as slots 1, 2, ... first; then it waits for the feeds,
 * prints each row with its card titles and saves a screenshot to the "screenshot" property's path.
 * Not part of the test run: start it with -Dtest=TvReaderLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvReaderLauncher {

    @Test
    public void start() throws Exception {
        String[] urls = System.getProperty("feeds", "").split(",");
        SharedPreferences.Editor prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE).edit();
        int slot = 0;
        for (String url : urls) {
            if (!url.isEmpty()) {
                slot++;
                prefs.putString("name" + slot, "Feed " + slot).putString("url" + slot, url.trim());
            }
        }
        prefs.putInt("last_feed", Math.max(slot, 1)).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        ObjectAdapter rows = fragment.getAdapter();
        // Waits up to 20 s until every feed row holds its articles.
        for (int i = 0; i < 400 && !feedsLoaded(rows, slot); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Focus moves from the headers to the rows, so the cards of the selected row show their
        // titles; then the images get a moment to load.
        fragment.startHeadersTransition(false);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        FrameLayout parent = new FrameLayout(activity);
        for (int r = 0; r < rows.size(); r++) {
            ListRow row = (ListRow) rows.get(r);
            System.out.println("Row: " + row.getHeaderItem().getName());
            for (int c = 0; c < row.getAdapter().size(); c++) {
                Object item = row.getAdapter().get(c);
                Presenter presenter = row.getAdapter().getPresenter(item);
                Presenter.ViewHolder holder = presenter.onCreateViewHolder(parent);
                presenter.onBindViewHolder(holder, item);
                System.out.println("  Card: " + ((ImageCardView) holder.view).getTitleText());
            }
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    private static boolean feedsLoaded(ObjectAdapter rows, int feeds) {
        for (int r = 0; r < Math.min(feeds, rows.size()); r++) {
            if (((ListRow) rows.get(r)).getAdapter().size() == 0) {
                return false;
            }
        }
        return true;
    }
}
