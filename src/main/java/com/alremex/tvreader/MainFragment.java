/*
 * Builds the leanback browse screen from stored preferences. Feed slots in the preferences file
 * become one row of article cards per feed, each filled later by a Parser task. Bookmark slots in
 * a second preferences file become a bookmarks row. A last row holds a settings card for each feed
 * plus an add-feed card. Clicks open the details screen for articles, or start the card's stored
 * intent. Other screens set the static bookmarkUpdate flag, and the next onResume rebuilds the
 * bookmarks row from it.
 */
package com.alremex.tvreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Main screen: a row per configured feed, the bookmarks row, and a row of cards that open each
 * feed's settings and the dialog that adds a feed.
 */
public class MainFragment extends BrowseFragment {
    /**
     * The tests write feed slots to this same file name, as name1/url1 pairs plus last_feed.
     */
    private static final String PREFS_NAME = "com.alremex.tvreader_preferences";

    /**
     * Set after a bookmark changed; the next resume rebuilds the bookmarks row.
     */
    private static Boolean bookmarkUpdate = false;

    /**
     * Holds the rows in this order: feed rows by slot number, then the bookmarks row while it has
     * cards, then the settings row last.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * One adapter is kept for the fragment's whole life, so loadBookmarks can clear and refill it
     * without building a new row.
     */
    private final ArrayObjectAdapter mBookmarkAdapter = new ArrayObjectAdapter(new CardPresenter());
    /**
     * The same row object is kept so that indexOf can tell whether it is currently shown, before
     * it is added or removed.
     */
    private ListRow mBookmarkRow;

    public static void setBookmarkUpdate(Boolean update) {
        bookmarkUpdate = update;
    }

    /**
     * The rows are built once here. Later changes reach the screen only through loadBookmarks on
     * resume.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_ENABLED);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.default_background));

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Cards are added in slot order while the loop runs, and the add-feed card is added after
        // them, so it is always the last card.
        ArrayObjectAdapter settingsAdapter = new ArrayObjectAdapter(new SettingsCardPresenter());

        // Feeds live in slots 1..last_feed; a slot without a name or a valid URL gets no row.
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default of 1 makes an empty file check slot 1 alone, find no name, and show no feed
        // rows.
        int lastFeed = prefs.getInt("last_feed", 1);
        // This becomes true for a slot that has a name even if its URL is invalid and the slot
        // gets no row. Such a slot still pushes the add-feed slot past last_feed.
        boolean feedStored = false;
        for (int i = 1; i <= lastFeed; i++) {
            String name = prefs.getString("name" + i, null);
            String url = prefs.getString("url" + i, null);
            feedStored |= !TextUtils.isEmpty(name);
            if (!TextUtils.isEmpty(name) && URLUtil.isValidUrl(url)) {
                addFeedRow(i, name, url);
                settingsAdapter.add(new SettingsCard(getString(R.string.main_feed_settings, name),
                        new Intent(getActivity(), SettingsActivity.class).putExtra("feedId", i)));
            }
        }
        // The add-feed dialog gets its slot number as a String. With last_feed=1 and name1 set, it
        // gets "2". With empty preferences, lastFeed defaults to 1, no name is found, and it gets
        // "1".
        settingsAdapter.add(new SettingsCard(getString(R.string.settings_addfeed),
                new Intent(getActivity(), DialogActivity.class)
                        .putExtra(DialogActivity.FEED, String.valueOf(feedStored ? lastFeed + 1 : 1))));
        // The settings row is added after every feed row, so it ends up last. loadBookmarks relies
        // on this when it inserts the bookmarks row at size()-1.
        mRowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.main_settings)), settingsAdapter));

        // The row must exist before loadBookmarks runs, because that method inserts it or removes
        // it by identity.
        mBookmarkRow = new ListRow(new HeaderItem(getString(R.string.main_bookmarks)), mBookmarkAdapter);
        loadBookmarks();

        // The adapter is set only once every row has been added.
        setAdapter(mRowsAdapter);
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rebuild runs only when the flag is set, and the flag is cleared afterwards. A plain
        // return to the screen keeps the current row.
        if (bookmarkUpdate) {
            loadBookmarks();
            bookmarkUpdate = false;
        }
    }

    /**
     * The row is added at once, still empty, with the slot number as its header id, so rows keep
     * slot order however late each feed loads.
     */
    private void addFeedRow(int feedId, final String name, String url) {
        final ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenter());
        mRowsAdapter.add(new ListRow(new HeaderItem(feedId, name), listRowAdapter));

        Parser parser = new Parser();
        // The listener is set after execute. This still works because onPostExecute is posted to
        // the main thread, and that thread is busy running this method until it returns.
        parser.execute(url);
        parser.onFinish(new Parser.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<Article> list) {
                for (Article article : list) {
                    // The parser does not know the feed's name, so each article is stamped with it
                    // here for the details and bookmark screens.
                    article.setFeedName(name);
                }
                // Inserting at position 0 puts the parsed list ahead of any cards already in the
                // row, keeping feed order within the list.
                listRowAdapter.addAll(0, list);
            }

            @Override
            public void onError() {
                // The fetch may end after the fragment has left its activity. getActivity() is
                // then null, and no toast can be shown.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.errorfeed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fills the bookmarks row from the slots that FeedDetailsFragment writes. The row stands just
     * above the settings row while it holds any bookmark.
     */
    private void loadBookmarks() {
        // The file name is the package name plus "_bookmarks". Bookmarks are stored in numbered
        // slots up to last_bookmark.
        SharedPreferences bookmarks = getActivity().getSharedPreferences(
                getActivity().getPackageName() + "_bookmarks", Context.MODE_PRIVATE);
        // The pattern is the one Date.toString() produces. Locale.US keeps English day and month
        // names parseable whatever the device language is.
        DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

        mBookmarkAdapter.clear();
        // A default of 0 means no loop runs and the row stays empty.
        int lastBookmark = bookmarks.getInt("last_bookmark", 0);
        for (int i = 1; i <= lastBookmark; i++) {
            String url = bookmarks.getString("url" + i, null);
            // A slot freed by a removal has no url and is skipped, so the slot numbers can have
            // gaps.
            if (url == null) {
                continue;
            }
            Article article = new Article();
            article.setLink(url);
            article.setFeedName(bookmarks.getString("feedname" + i, null));
            article.setTitle(bookmarks.getString("title" + i, null));
            article.setDescription(bookmarks.getString("description" + i, null));
            article.setImage(bookmarks.getString("image" + i, null));
            // A missing pubdate falls back to "", which fails to parse. The article then keeps no
            // date, and the exception is only printed.
            try {
                article.setPubDate(df.parse(bookmarks.getString("pubdate" + i, "")));
            } catch (Exception e) {
                System.out.println(e);
            }
            article.setAuthor("bookmark");
            mBookmarkAdapter.add(article);
        }

        // Example: rows [feed1, settings] with one bookmark found gives index -1, so the row is
        // inserted at 1, giving [feed1, bookmarks, settings]. An empty adapter removes the row if
        // it is shown. In every other case the rows stay as they are.
        int index = mRowsAdapter.indexOf(mBookmarkRow);
        if (mBookmarkAdapter.size() == 0 && index >= 0) {
            mRowsAdapter.removeItems(index, 1);
        } else if (mBookmarkAdapter.size() > 0 && index < 0) {
            mRowsAdapter.add(mRowsAdapter.size() - 1, mBookmarkRow);
        }
    }

    /**
     * Articles open the details screen with the card image as the shared element; settings cards
     * start their activity.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Article) {
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                // The whole Article goes in as an extra, so the details screen needs no lookup to
                // find it.
                intent.putExtra(DetailsActivity.ARTICLE, (Article) item);

                // The listener assumes the clicked view is an ImageCardView. Its main image
                // becomes the shared element named by DetailsActivity.
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        DetailsActivity.SHARED_ELEMENT_NAME).toBundle();
                // The activity is started through getActivity() so that the transition bundle is
                // applied.
                getActivity().startActivity(intent, bundle);
            } else if (item instanceof SettingsCard) {
                // Settings cards carry a finished intent, built in onActivityCreated.
                startActivity(((SettingsCard) item).intent);
            }
        }
    }

    /**
     * Pairs a card's label with the intent that clicking it starts.
     */
    private static final class SettingsCard {
        final String title;
        final Intent intent;

        SettingsCard(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }
    }

    /**
     * Shows a settings card as an ImageCardView with its title under the feed icon.
     */
    private static final class SettingsCardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView cardView = new ImageCardView(parent.getContext());
            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            cardView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.default_background));
            // The image area is set to 313 by 176 pixels.
            cardView.setMainImageDimensions(313, 176);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(((SettingsCard) item).title);
            cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_rss_icon));
        }

        /**
         * The drawable is dropped when a card is unbound, so a recycled view holds no image until
         * it is bound again.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((ImageCardView) viewHolder.view).setMainImage(null);
        }
    }
}
