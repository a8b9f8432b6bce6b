/*
 * Binds Article objects to Leanback ImageCardView cards in browse rows. onCreateViewHolder loads
 * the background colors into static fields shared by all instances and builds a card that repaints
 * itself when its selection changes. onBindViewHolder fills in the title, a date-and-text block
 * and the main image, sized by the tile-size preference it reads on every bind. onUnbindViewHolder
 * clears the images when a card is recycled.
 */
package com.alremex.tvreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CardPresenter extends Presenter {
    private static final String TAG = "CardPresenter";
    /**
     * The three presets map tile-size values "1", "2" and "3" to image sizes of 400x226, 510x288
     * and 620x350.
     */
    private static final int CARD_HEIGHT1 = 226;
    private static final int CARD_HEIGHT2 = 288;
    private static final int CARD_HEIGHT3 = 350;

    private static final int CARD_WIDTH1 = 400;
    private static final int CARD_WIDTH2 = 510;
    private static final int CARD_WIDTH3 = 620;

    /**
     * Overwritten from preferences on each bind. It starts at the same default "2" that is used
     * when the preference is missing.
     */
    String tileSize = "2";

    private static int sDefaultBackgroundColor;
    private static int sSelectedBackgroundColor;
    private Drawable mDefaultCardImage;

    /**
     * Colors both the card and its info area, so the whole card shows the selection state.
     */
    private static void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        // The static colors are reloaded each time a view holder is created, so every card uses
        // the colors from the most recent context.
        sDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        sSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background);
        mDefaultCardImage = ContextCompat.getDrawable(parent.getContext(), R.drawable.ph_red);

        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Article article = (Article) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        SharedPreferences prefs = MainActivity.getActivityOfApplication().getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);
        // Read on every bind, so a changed setting applies to cards bound afterwards without
        // recreating the presenter.
        tileSize = prefs.getString("settings_tile_size", "2");


        Log.d(TAG, "onBindViewHolder");
        if (article.getImage() != "") {
            cardView.setTitleText(article.getTitle());
            cardView.setContentText(article.getDescription());

            TextView titleTextView = cardView.findViewById(R.id.title_text);
            // This is only a starting size. The tile-size branches below replace it with 16, 18 or
            // 20, and a value outside "1" to "3" keeps 20 along with the card's default image
            // size.
            titleTextView.setTextSize(20);
            titleTextView.setMaxLines(3);

            TextView contentTextView = cardView.findViewById(R.id.content_text);
            String spanString = Html.fromHtml(article.getDescription()).toString();
            Date date = null;
            // Parses the string from Article.getPubDate back with the same pattern and locale,
            // then reformats it as a short date and time in the device locale. If parsing fails,
            // the raw string is shown.
            DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                date = df.parse(article.getPubDate());
            } catch (Exception e) {
                System.out.println(e);
            }
            String niceDate = date == null ? article.getPubDate() : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);

            // Articles whose author is "bookmark" get their feed name as an extra first line.
            // Other articles show only the date and the text.
            if (article.getAuthor() != null &&
                    article.getAuthor().equals("bookmark")) {
                contentTextView.setText(String.format("%s\n%s\n%s", article.getFeedName(), niceDate, spanString));
            } else {
                contentTextView.setText(String.format("%s\n%s", niceDate, spanString));
            }
            contentTextView.setEllipsize(TextUtils.TruncateAt.END);
            contentTextView.setMaxLines(3);
            // setLines holds the block at three lines, so cards keep the same height even when
            // their text is short.
            contentTextView.setLines(3);

            if (tileSize.equals("1")) {
                cardView.setMainImageDimensions(CARD_WIDTH1, CARD_HEIGHT1);
                titleTextView.setTextSize(16);
            }
            if (tileSize.equals("2")) {
                cardView.setMainImageDimensions(CARD_WIDTH2, CARD_HEIGHT2);
                titleTextView.setTextSize(18);
            }
            if (tileSize.equals("3")) {
                cardView.setMainImageDimensions(CARD_WIDTH3, CARD_HEIGHT3);
                titleTextView.setTextSize(20);
            }

            cardView.setCardType(ImageCardView.CARD_TYPE_INFO_UNDER_WITH_EXTRA);

            if (article.getImage().equals("red")) {
                mDefaultCardImage = ContextCompat.getDrawable(viewHolder.view.getContext(), R.drawable.ph_red);
            }

            // The error drawable is used only if loading fails. The image string may be a web URL
            // or the android.resource placeholder URI from Article.getImage.
            Glide.with(viewHolder.view.getContext()).load(article.getImage()).centerCrop().error(mDefaultCardImage).into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Clearing the images stops a recycled card from showing the previous article's picture
        // while the next one loads.
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
