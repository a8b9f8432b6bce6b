/*
 * Fills the Leanback details description area for an Article: the title, the localized publication
 * date as subtitle, and the HTML content as body. The text color follows the color-scheme
 * preference, which is read through the context that DetailsActivity stores.
 */
package com.alremex.tvreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Layout;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        Article article = (Article) item;
        String colorScheme = "1";

        // Requires DetailsActivity.onCreate to have run, because getContext returns null before
        // that.
        SharedPreferences prefs = DetailsActivity.getContext().getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);
        colorScheme = prefs.getString("settings_color_scheme", "1");

        // A null item leaves the views unchanged.
        if (article != null) {
            // Turns the US-pattern string from Article.getPubDate into a short date and time in
            // the device locale, or keeps the raw string if parsing fails.
            Date date = null;
            DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            try {
                date = df.parse(article.getPubDate());
            } catch (Exception e) {
                System.out.println(e);
            }
            String niceDate = date == null ? article.getPubDate() : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);

            vh.getTitle().setText(article.getTitle());
            vh.getSubtitle().setText(niceDate);
            vh.getBody().setTextSize(18);
            if (colorScheme.equals("2")) {
                // White text for scheme "2", black for any other value.
                vh.getTitle().setTextColor(Color.WHITE);
                vh.getBody().setTextColor(Color.WHITE);
                vh.getSubtitle().setTextColor(Color.WHITE);
            } else {
                vh.getTitle().setTextColor(Color.BLACK);
                vh.getBody().setTextColor(Color.BLACK);
                vh.getSubtitle().setTextColor(Color.BLACK);
            }

            // Inter-word justification exists only from API 26 onward. Older devices keep the
            // default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vh.getBody().setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            // getContent never returns null, so fromHtml always gets a string. With neither
            // content nor description, the body is empty.
            vh.getBody().setText(Html.fromHtml(article.getContent()));
        }
    }
}
