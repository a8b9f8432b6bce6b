/*
 * Builds a Leanback details screen for one article. onCreate takes the article from the launching
 * intent, or otherwise assembles one from static fields of DetailsActivity, then scans the
 * bookmark preferences to learn whether the article's link is already saved. It then creates the
 * overview row with its image and actions, registers the presenter that handles action clicks,
 * attaches the adapter and loads the parallax cover background. The bookmark action reads and
 * writes numbered keys such as url1 and title1 in a separate preferences file, using last_bookmark
 * as the highest slot and next_bookmark as a free slot to reuse. It also flags MainFragment so
 * that screen can refresh.
 */
package com.alremex.tvreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Details screen for a single article with actions to open it, open it in a browser
 * and bookmark it.
 */
public class FeedDetailsFragment extends DetailsFragment {
    private static final String TAG = "FeedDetailsFragment";

    /**
     * Action ids that the action click listener compares against; each row holds at most one
     * action with each id.
     */
    private static final int ACTION_OPEN_PAGE = 1;
    private static final int ACTION_OPEN_BROWSER = 2;
    private static final int ACTION_BOOKMARK = 3;

    /**
     * Size in dp of the overview card image; it is converted to pixels before being given to Glide
     * as the target size.
     */
    private static final int DETAIL_THUMB_WIDTH = 623;
    private static final int DETAIL_THUMB_HEIGHT = 350;
    /**
     * Preferences file read for the external browser and color scheme settings, separate from the
     * bookmark file opened in onCreate.
     */
    private final String PREFS_NAME = "com.alremex.tvreader_preferences";

    private Article mSelectedArticle;

    private ArrayObjectAdapter mAdapter;
    private ClassPresenterSelector mPresenterSelector;

    private DetailsFragmentBackgroundController mDetailsBackground;
    private String       mHomeArticle;
    private Drawable     mDefaultCardImage;

    /**
     * Actions shown on the overview row, kept as a field so the bookmark handler can refresh them
     * after changing a label and icon.
     */
    ArrayObjectAdapter   actionAdapter;

    Date                 formattedDate;

    /**
     * articleBookmarked is set in onCreate when a stored url matches the article link and is
     * flipped by each bookmark click; allowBrowser is read in setupDetailsOverviewRow and checked
     * again when the browser action is clicked.
     */
    Boolean              articleBookmarked = false,
                         allowBrowser = false;

    /**
     * Assigned in onCreate to the bookmark preferences file; every bookmark read or write goes
     * through it, so all of them must run after onCreate.
     */
    SharedPreferences    bookmarks = null;

    /**
     * lastBookmark mirrors the stored last_bookmark, the highest slot in use (0 when none);
     * bookmarkIndex is the slot holding this article; nextBookmarkIndex is a freed slot to reuse,
     * with 0 meaning none, so slots are numbered from 1.
     */
    int                  lastBookmark = 0,
                         bookmarkIndex = 0,
                         nextBookmarkIndex = 0;

    /**
     * Scales dp by screen density and rounds, e.g. 623 dp at density 2.0 gives 1246 px.
     */
    private int convertDpToPixel(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Loads the article image as a centre-cropped bitmap into the parallax background, falling
     * back to bg_placeholder when loading fails.
     */
    private void initializeBackground(Article data) {
        mDetailsBackground.enableParallax();

        Glide.with(getActivity())
                .load(data.getImage())
                .asBitmap()
                .centerCrop()
                .error(R.drawable.bg_placeholder)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap,
                            GlideAnimation<? super Bitmap> glideAnimation) {
                        mDetailsBackground.setCoverBitmap(bitmap);
                        // The bitmap arrives asynchronously, after the adapter is set, so all rows
                        // are notified to rebind.
                        mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
                    }
                });
    }

    /**
     * Builds the single overview row: a transparent image until Glide delivers the real one, the
     * red placeholder when the image string has no http, and an action list whose browser entry
     * depends on the setting and whose bookmark entry reflects articleBookmarked.
     */
    private void setupDetailsOverviewRow() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        allowBrowser = prefs.getBoolean("settings_allow_external_browser", false);

        Log.d(TAG, "setupDetailsOverviewRow: " + mSelectedArticle.toString());
        final DetailsOverviewRow row = new DetailsOverviewRow(mSelectedArticle);

        // Kept in a field because it serves both as the no-image fallback and as Glide's error
        // drawable.
        mDefaultCardImage = ContextCompat.getDrawable(
            getActivity().getApplicationContext(),
            R.drawable.ph_red
        );

        // Show a blank image until real image is fetched
        row.setImageDrawable(
            ContextCompat.getDrawable(
                getActivity().getApplicationContext(),
                R.drawable.ph_transparent
            )
        );

        // If there is no cover art, use the placeholder
        if (!mSelectedArticle.getImage().toLowerCase().contains("http")) {
            // The test is a case-insensitive substring check, so any image string containing http
            // anywhere keeps the transparent image and waits for Glide.
            row.setImageDrawable(mDefaultCardImage);
        }

        // Glide scales to these pixel sizes, so the card image matches the dp layout on any screen
        // density.
        int width = convertDpToPixel(getActivity().getApplicationContext(), DETAIL_THUMB_WIDTH);
        int height = convertDpToPixel(getActivity().getApplicationContext(), DETAIL_THUMB_HEIGHT);

        Glide.with(getActivity())
                .load(mSelectedArticle.getImage())
                .centerCrop()
                .error(mDefaultCardImage)
                .into(new SimpleTarget<GlideDrawable>(width, height) {
                    @Override
                    public void onResourceReady(GlideDrawable drawable,
                            GlideAnimation<? super GlideDrawable> glideAnimation) {
                        Log.d(TAG, "details overview card image url ready: " + drawable);
                        // This callback runs after the row was already added to mAdapter, so the
                        // adapter is notified below to rebind it.
                        row.setImageDrawable(drawable);
                        mAdapter.notifyArrayItemRangeChanged(0, mAdapter.size());
                    }
                });

        actionAdapter = new ArrayObjectAdapter();

        actionAdapter.add(new Action(ACTION_OPEN_PAGE, getResources().getString(R.string.open_page)));

        // The browser action is added only when the setting is on, so the bookmark action sits at
        // position 1 or 2.
        if (allowBrowser)
            actionAdapter.add(new Action(ACTION_OPEN_BROWSER, getResources().getString(R.string.open_browser)));

        // Both branches use id ACTION_BOOKMARK; only the label and icon show whether the article
        // is saved, and the click handler swaps them in place.
        if (articleBookmarked) {
            actionAdapter.add(
                new Action(
                    ACTION_BOOKMARK,
                    getResources().getString(R.string.remove),
                    null,
                    getResources().getDrawable(R.drawable.ic_bookmark_added)
                )
            );
        } else {
            actionAdapter.add(
                new Action(
                    ACTION_BOOKMARK,
                    getResources().getString(R.string.add),
                    null,
                    getResources().getDrawable(R.drawable.ic_bookmark)
                )
            );
        }

        row.setActionsAdapter(actionAdapter);

        // mAdapter must already exist here, which is why onCreate creates it before calling this
        // method.
        mAdapter.add(row);
    }

    /**
     * Registers the full-width presenter for DetailsOverviewRow in mPresenterSelector, so it must
     * run after onCreate creates the selector.
     */
    private void setupDetailsOverviewRowPresenter() {
        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter());

        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The color scheme is stored as a string; "2" selects the dark background, and any other
        // value or a missing key selects the default.
        String colorScheme = prefs.getString("settings_color_scheme", "1");

        if (colorScheme.equals("2"))
            detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.article_background_dark));
        else
            detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.article_background));

        // Ties the overview image to DetailsActivity.SHARED_ELEMENT_NAME so the enter transition
        // animates from the card that was tapped.
        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();

        helper.setSharedElementEnterTransition(
            getActivity(),
            DetailsActivity.SHARED_ELEMENT_NAME
        );

        detailsPresenter.setListener(helper);
        detailsPresenter.setParticipatingEntranceTransition(true);

        // Each branch tests the action id on its own; since the ids differ, a click runs at most
        // one branch.
        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override public void onActionClicked(Action action) {
                if (action.getId() == ACTION_OPEN_PAGE) {
                        String link = mSelectedArticle.getLink();
                        if (link == null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.url_error,
                                        Toast.LENGTH_SHORT
                                ).show();
                        } else {
                                // Opens the link in the in-app WebViewActivity, passing along the
                                // feed id held statically on DetailsActivity.
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                intent.putExtra("link", link);
                                intent.putExtra("feedid", DetailsActivity.feedid);
                                getActivity().startActivity(intent);
                        }
                }

                // Also requires allowBrowser, the same condition under which the action was added.
                if (action.getId() == ACTION_OPEN_BROWSER && allowBrowser) {
                        // A missing link shows the same error as the open page action.
                        if (mSelectedArticle.getLink() == null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.url_error,
                                        Toast.LENGTH_SHORT
                                ).show();
                        } else try {
                                // When no app handles ACTION_VIEW for the uri, startActivity
                                // throws ActivityNotFoundException, which is caught below and
                                // shown as a long toast.
                                Uri uri = Uri.parse(mSelectedArticle.getLink());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                                Toast.makeText(
                                    getActivity(),
                                    R.string.open_browser_error,
                                    Toast.LENGTH_LONG
                                ).show();
                                e.printStackTrace();
                        }
                }

                if (action.getId() == ACTION_BOOKMARK) {
                    if (articleBookmarked) {
                        action.setLabel1(getResources().getString(R.string.add));
                        action.setIcon(getResources().getDrawable(R.drawable.ic_bookmark));

                        // Removing clears all seven keys of this slot, leaving a gap at
                        // bookmarkIndex.
                        bookmarks.edit().remove("url" + bookmarkIndex).apply();
                        bookmarks.edit().remove("feedname" + bookmarkIndex).apply();
                        bookmarks.edit().remove("title" + bookmarkIndex).apply();
                        bookmarks.edit().remove("description" + bookmarkIndex).apply();
                        bookmarks.edit().remove("image" + bookmarkIndex).apply();
                        bookmarks.edit().remove("pubdate" + bookmarkIndex).apply();
                        bookmarks.edit().remove("timestamp" + bookmarkIndex).apply();

                        // The freed slot becomes the next one to fill. If it was the top slot,
                        // last_bookmark instead drops by exactly one, e.g. with slots 1 to 3 in
                        // use, removing 3 gives last 2, and next_bookmark is left as stored.
                        nextBookmarkIndex = bookmarkIndex;
                        if (bookmarkIndex == lastBookmark) {
                            lastBookmark = bookmarkIndex - 1;
                            bookmarks.edit().putInt("last_bookmark", lastBookmark).apply();
                        } else
                            bookmarks.edit().putInt("next_bookmark", nextBookmarkIndex).apply();

                        // Scans slots 1 to lastBookmark for any url; if none is found, both stored
                        // counters reset to 0 so numbering restarts at 1.
                        Boolean anyBookmarks = false;
                        for (int i = 1; i <= lastBookmark; ++i)
                            if (bookmarks.getString("url" + i, null) != null) {
                                anyBookmarks = true;

                                break;
                            }

                        if (!anyBookmarks) {
                            bookmarks.edit().putInt("last_bookmark", 0).apply();
                            bookmarks.edit().putInt("next_bookmark", 0).apply();
                        }

                        articleBookmarked = false;

                        Toast.makeText(
                                getActivity(),
                                R.string.bookmark_removed,
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        action.setLabel1(getResources().getString(R.string.remove));
                        action.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_added));

                        // Reuses the freed slot when one is known, otherwise appends after
                        // lastBookmark. E.g. with last 4 and next 0 the article takes slot 5,
                        // while next 2 gives slot 2 and clears the stored next_bookmark.
                        if (nextBookmarkIndex == 0)
                            bookmarkIndex = lastBookmark + 1;
                        else {
                            bookmarkIndex = nextBookmarkIndex;
                            bookmarks.edit().putInt("next_bookmark", 0).apply();
                        }

                        // Each field is written with its own apply; url is the key the scans in
                        // this class test to decide whether a slot is in use.
                        bookmarks.edit().putString("url" + bookmarkIndex, mSelectedArticle.getLink()).apply();
                        bookmarks.edit().putString("feedname" + bookmarkIndex, mSelectedArticle.getFeedName()).apply();
                        bookmarks.edit().putString("title" + bookmarkIndex, mSelectedArticle.getTitle()).apply();
                        bookmarks.edit().putString("description" + bookmarkIndex, mSelectedArticle.getDescription()).apply();
                        bookmarks.edit().putString("image" + bookmarkIndex, mSelectedArticle.getImage()).apply();
                        bookmarks.edit().putString("pubdate" + bookmarkIndex, mSelectedArticle.getPubDate()).apply();
                        // Records when the bookmark was saved, in epoch milliseconds.
                        bookmarks.edit().putLong("timestamp" + bookmarkIndex, System.currentTimeMillis()).apply();

                        // Only an appended slot raises last_bookmark; a reused slot is already
                        // below it.
                        if (bookmarkIndex > lastBookmark) {
                            bookmarks.edit().putInt("last_bookmark", bookmarkIndex).apply();

                            lastBookmark = bookmarkIndex;
                        }

                        // Later matches overwrite earlier ones, so the stored next_bookmark ends
                        // as the highest empty slot, e.g. with 5 slots where 2 and 4 are empty it
                        // becomes 4.
                        for (int i = 1; i <= lastBookmark; ++i) {
                            if (bookmarks.getString("url" + i, null) == null) {
                                bookmarks.edit().putInt("next_bookmark", i).apply();
                            }
                        }

                        articleBookmarked = true;

                        Toast.makeText(
                                getActivity(),
                                R.string.bookmark_added,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    // Rebinds the first three action positions, which covers the bookmark action
                    // whether or not the browser action is present.
                    actionAdapter.notifyItemRangeChanged(0, 3);

                    // Static flag telling MainFragment that the bookmark data has changed.
                    MainFragment.setBookmarkUpdate(true);
                }
            }
        });

        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
    }

    /**
     * Reads a JSON list of strings stored under the key who in the bookmark preferences; Gson
     * returns null when the key is missing.
     */
    public ArrayList<String> getBookmarks(String who) {
        Gson gson = new Gson();
        String json = bookmarks.getString(who, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Counterpart of getBookmarks: serialises the list to JSON and stores it under who.
     */
    public void saveBookmarks(ArrayList<String> thisBookMark, String who) {
        Gson gson = new Gson();
        String json = gson.toJson(thisBookMark);
        bookmarks.edit().putString(who, json).apply();
    }

    /**
     * Everything is built before the fragment's views exist. Order matters because the row and
     * presenter setup need the adapter, the selector and the bookmark state read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate DetailsFragment");
        super.onCreate(savedInstanceState);

        mDetailsBackground = new DetailsFragmentBackgroundController(this);

        // An Article passed as a serializable extra takes priority; otherwise the article is
        // assembled from DetailsActivity's static fields.
        mSelectedArticle = (Article) getActivity().getIntent().getSerializableExtra(DetailsActivity.ARTICLE);

        if (mSelectedArticle == null) {
            Article article = new Article();

            // The pattern matches Date.toString output in the US locale; a parse failure is
            // printed and leaves the date null.
            DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            Date date = null;
            try {
                date = formatter.parse(DetailsActivity.pubdate);
            } catch (Exception e) {
                System.out.println(e);
            }

            article.setFeedName(DetailsActivity.feedname);
            article.setTitle(DetailsActivity.title);
            article.setAuthor(DetailsActivity.author);
            article.setLink(DetailsActivity.link);
            article.setPubDate(date);
            // Strips HTML markup so the overview shows the description as plain text.
            article.setDescription(Html.fromHtml(DetailsActivity.description).toString());
            article.setContent(DetailsActivity.content);
            article.setImage(DetailsActivity.image);
            article.addCategory(null);

            mSelectedArticle = article;
        }

        if (mSelectedArticle != null) {
            // Bookmarks live in their own preferences file named after the package, apart from the
            // settings file.
            bookmarks = getActivity().getSharedPreferences(getActivity().getPackageName() + "_bookmarks", Context.MODE_PRIVATE);
            lastBookmark = bookmarks.getInt("last_bookmark", 0);
            nextBookmarkIndex = bookmarks.getInt("next_bookmark", 0);

            // A case-insensitive url match marks the article as bookmarked; if several slots
            // match, the last one becomes bookmarkIndex.
            for (int i = 1; i <= lastBookmark; ++i) {
                String bookmarkUrl = bookmarks.getString("url" + i, null);
                if (bookmarkUrl != null && bookmarkUrl.equalsIgnoreCase(mSelectedArticle.getLink())) {
                    articleBookmarked = true;
                    bookmarkIndex = i;
                }
            }

            // Selector first, then adapter, then row and presenter, then setAdapter: each step
            // uses what the step before it created.
            mPresenterSelector = new ClassPresenterSelector();
            mAdapter = new ArrayObjectAdapter(mPresenterSelector);
            setupDetailsOverviewRow();
            setupDetailsOverviewRowPresenter();
            setAdapter(mAdapter);
            initializeBackground(mSelectedArticle);
            setOnItemViewClickedListener(new ItemViewClickedListener());
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);

            startActivity(intent);
        }
    }

    /**
     * Handles clicks on Article items by launching DetailsActivity with a shared-element
     * transition from the card image.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof Article) {
                Log.d(TAG, "Item: " + item.toString());
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                intent.putExtra(DetailsActivity.ARTICLE, String.valueOf(mSelectedArticle));

                // The clicked view is cast to ImageCardView, and its main image becomes the shared
                // element.
                Bundle bundle =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                ((ImageCardView) itemViewHolder.view).getMainImageView(),
                                DetailsActivity.SHARED_ELEMENT_NAME)
                                .toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }
    }
}
