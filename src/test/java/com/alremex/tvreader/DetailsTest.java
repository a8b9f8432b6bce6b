/*
 * Robolectric tests of the article details screen on a TV-shaped configuration. The first group
 * checks the text, date and colours shown for an article opened from a main-screen card, and the
 * dark scheme. The next group checks Article's own fallbacks for description, content and image.
 * Then the open-page and external-browser actions are tested. The bookmark tests add and remove
 * bookmarks, watch the main screen's bookmarks row, and check that a freed slot is reused. The
 * last test rebuilds an article from separate home-screen extras.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Television landscape qualifiers make the leanback layouts resolve as they do on a TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DetailsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);
    /**
     * This file name matches the one MainFragment builds from the package name for bookmarks.
     */
    private final SharedPreferences bookmarks = app.getSharedPreferences("com.alremex.tvreader_bookmarks", Context.MODE_PRIVATE);

    /**
     * The fixed timestamp keeps the date assertions stable. No image is set, so a placeholder is
     * used.
     */
    private static Article article(String title, String link) {
        Article article = new Article();
        article.setTitle(title);
        article.setLink(link);
        article.setFeedName("Local news");
        article.setPubDate(new Date(1781000000000L));
        article.setDescription("About " + title);
        article.setContent("<p>The whole story of " + title + "</p>");
        return article;
    }

    /**
     * Clicks the article's card on the main screen and opens the details screen it starts.
     */
    private static DetailsActivity openFromMainScreen(ActivityController<MainActivity> main, Article article) {
        // The view holder comes from CardPresenter, so the listener's cast to ImageCardView works.
        // The row arguments are never read for articles.
        MainFragment fragment = (MainFragment) main.get().getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        CardPresenter presenter = new CardPresenter();
        fragment.getOnItemViewClickedListener().onItemClicked(
                presenter.onCreateViewHolder(new FrameLayout(main.get())), article, null, null);
        return open(shadowOf(main.get()).getNextStartedActivity());
    }

    private static DetailsActivity open(Intent intent) {
        // visible() attaches the window so the action buttons exist and can be clicked. Idling the
        // main looper runs the tasks the details fragment posted.
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Collects the root and all of its descendants, depth first, with each parent ahead of its
     * children.
     */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The action button with the label, or null.
     */
    private static View action(DetailsActivity activity, int label) {
        // Buttons are matched by the shared action-button id and then by label, because every
        // action uses the same view id.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && view.getId() == R.id.lb_action_button
                    && ((TextView) view).getText().toString().equals(activity.getString(label))) {
                return view;
            }
        }
        return null;
    }

    private static void click(DetailsActivity activity, int label) {
        // The button is assumed to exist. The looper is idled afterwards so the effects of the
        // click are visible before asserting.
        action(activity, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardOnMainScreenOpensTitleShortDateAndContent() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Article article = article("Bridge reopens", "http://127.0.0.1:9/bridge");
        DetailsActivity activity = openFromMainScreen(main, article);

        assertEquals("Bridge reopens", text(activity, R.id.lb_details_description_title));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(1781000000000L)), text(activity, R.id.lb_details_description_subtitle));
        assertEquals("The whole story of Bridge reopens", text(activity, R.id.lb_details_description_body).trim());
        assertEquals(0xFF000000, ((TextView) activity.findViewById(R.id.lb_details_description_title)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.article_background),
                ((ColorDrawable) activity.findViewById(R.id.details_frame).getBackground()).getColor());
    }

    @Test
    public void darkSchemeGivesWhiteTextOnDarkBackground() {
        // Scheme value "2" is expected to give white body text on the dark background colour.
        prefs.edit().putString("settings_color_scheme", "2").commit();
        Intent intent = new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.ARTICLE, article("Night", null));
        DetailsActivity activity = open(intent);

        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.lb_details_description_body)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.article_background_dark),
                ((ColorDrawable) activity.findViewById(R.id.details_frame).getBackground()).getColor());
    }

    @Test
    public void articleFallsBackToDescriptionCutContentAndOnePlaceholder() {
        Article described = new Article();
        described.setDescription("<b>Short</b> summary");
        assertEquals("<b>Short</b> summary", described.getContent());
        assertEquals("Short summary", described.getDescription());

        Article long_ = new Article();
        StringBuilder content = new StringBuilder("<p>");
        for (int i = 0; i < 60; i++) {
            content.append("word").append(i).append(' ');
        }
        long_.setContent(content + "</p>");
        assertEquals(long_.stripHtml(content.substring(0, 300)).toString(), long_.getDescription());
        assertFalse(long_.getDescription().contains("<p>"));
        assertTrue(long_.getDescription().length() < 300);

        assertEquals("", new Article().getContent());
        String image = long_.getImage();
        assertTrue(image.startsWith("android.resource://com.alremex.tvreader/drawable/ph_"));
        assertEquals(image, long_.getImage());
    }

    @Test
    public void openPageShowsLinkInAppOrToastsWithoutLink() {
        DetailsActivity activity = open(new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.ARTICLE, article("Linked", "http://127.0.0.1:9/linked")));
        click(activity, R.string.open_page);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = (WebView) views(web.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof WebView).findFirst().get();
        assertEquals("http://127.0.0.1:9/linked", shadowOf(view).getLastLoadedUrl());

        DetailsActivity unlinked = open(new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.ARTICLE, article("Unlinked", null)));
        click(unlinked, R.string.open_page);
        assertNull(shadowOf(unlinked).getNextStartedActivity());
        assertEquals(app.getString(R.string.url_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalBrowserOnlyWhenAllowedAndToastWhenNoneCanOpen() {
        Intent intent = new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.ARTICLE, article("Linked", "http://127.0.0.1:9/linked"));
        assertNull(action(open(intent), R.string.open_browser));

        prefs.edit().putBoolean("settings_allow_external_browser", true).commit();
        DetailsActivity activity = open(intent);
        click(activity, R.string.open_browser);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:9/linked", view.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, R.string.open_browser);
        assertEquals(app.getString(R.string.open_browser_error), ShadowToast.getTextOfLatestToast());

        click(open(new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.ARTICLE, article("Unlinked", null))), R.string.open_browser);
        assertEquals(app.getString(R.string.url_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pausing and resuming runs MainFragment.onResume, which rebuilds the bookmarks row if it was
     * flagged. A missing row means no bookmarks.
     */
    private static List<String> bookmarkTitles(ActivityController<MainActivity> main) {
        main.pause().resume();
        ListRow row = MainActivityTest.row(main.get(), main.get().getString(R.string.main_bookmarks));
        return row == null ? List.of() : MainActivityTest.titles(row);
    }

    @Test
    public void bookmarkShowsOnMainScreenAndRemovalTakesItAway() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        DetailsActivity activity = openFromMainScreen(main, article("Keep me", "http://127.0.0.1:9/keep"));

        click(activity, R.string.add);
        assertEquals("http://127.0.0.1:9/keep", bookmarks.getString("url1", null));
        assertEquals(1, bookmarks.getInt("last_bookmark", 0));
        assertEquals(List.of("Keep me"), bookmarkTitles(main));
        assertEquals("Local news", ((Article) MainActivityTest.row(main.get(), main.get().getString(R.string.main_bookmarks))
                .getAdapter().get(0)).getFeedName());

        click(activity, R.string.remove);
        assertEquals(0, bookmarks.getInt("last_bookmark", -1));
        assertEquals(0, bookmarks.getInt("next_bookmark", -1));
        assertEquals(List.of(), bookmarkTitles(main));

        // Added again on the same screen, it is shown again.
        click(activity, R.string.add);
        assertEquals(List.of("Keep me"), bookmarkTitles(main));
        assertNotNull(action(activity, R.string.remove));
    }

    @Test
    public void freedBookmarkSlotIsReused() {
        Intent first = new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.ARTICLE, article("One", "http://127.0.0.1:9/1"));
        Intent second = new Intent(app, DetailsActivity.class).putExtra(DetailsActivity.ARTICLE, article("Two", "http://127.0.0.1:9/2"));
        click(open(first), R.string.add);
        click(open(second), R.string.add);
        assertEquals(2, bookmarks.getInt("last_bookmark", 0));

        click(open(first), R.string.remove);
        assertNull(bookmarks.getString("url1", null));
        assertEquals(1, bookmarks.getInt("next_bookmark", 0));
        assertEquals(2, bookmarks.getInt("last_bookmark", 0));

        click(open(new Intent(app, DetailsActivity.class)
                .putExtra(DetailsActivity.ARTICLE, article("Three", "http://127.0.0.1:9/3"))), R.string.add);
        assertEquals("http://127.0.0.1:9/3", bookmarks.getString("url1", null));
        assertEquals(0, bookmarks.getInt("next_bookmark", -1));
        assertEquals(2, bookmarks.getInt("last_bookmark", 0));
    }

    @Test
    public void homeScreenProgramIntentRebuildsArticleAndBackLeaves() {
        Article source = article("From home", "http://127.0.0.1:9/home");
        Intent intent = new Intent(app, DetailsActivity.class)
                .putExtra("feedname", "Local news").putExtra("title", source.getTitle())
                .putExtra("author", "Ann").putExtra("link", source.getLink())
                .putExtra("pubdate", source.getPubDate()).putExtra("description", source.getDescription())
                .putExtra("content", source.getContent()).putExtra("image", source.getImage())
                .putExtra("categories", "").putExtra("feedid", "1").putExtra("home", "home");
        // The device language changed after the program was made.
        Locale.setDefault(Locale.GERMANY);
        DetailsActivity activity = open(intent);

        assertEquals("From home", text(activity, R.id.lb_details_description_title));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.GERMANY)
                .format(new Date(1781000000000L)), text(activity, R.id.lb_details_description_subtitle));
        assertEquals("The whole story of From home", text(activity, R.id.lb_details_description_body).trim());
        click(activity, R.string.add);
        assertEquals("Local news", bookmarks.getString("feedname1", null));
        assertEquals(source.getPubDate(), bookmarks.getString("pubdate1", null));

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
