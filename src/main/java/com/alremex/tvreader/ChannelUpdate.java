/*
 * Runs as a scheduled job that republishes each configured feed as preview programs on its Android
 * TV home-screen channel, and removes channels that no feed slot names. onStartJob walks feed
 * slots 1 to last_feed in preferences and records each slot's channel id in channelList. It starts
 * a Parser for each slot that has a channel, a name and a valid URL. Each successful parse
 * replaces that channel's programs with up to ten articles. pendingFeeds counts the parses still
 * open; the callback that brings it to zero calls jobFinished.
 */
package com.alremex.tvreader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelUpdate extends JobService {

    private final String PREFS_NAME = "com.alremex.tvreader_preferences";
    /**
     * A single table holds all preview programs. Each row names its channel through setChannelId.
     */
    private static final Uri PREVIEW_PROGRAMS_CONTENT_URI = Uri.parse("content://android.media.tv/preview_program");

    /**
     * Holds the channel id of every slot, including 0 for slots without a channel. checkChannels
     * keeps only the channels listed here.
     */
    List<Long> channelList = new ArrayList<>();

    /**
     * Feeds whose programs are still being fetched; the job is finished when the last one is done.
     */
    int pendingFeeds = 0;

    /**
     * Queries the channel table and deletes each returned channel whose id is not in channelList.
     * An empty or null cursor deletes nothing. It must run after channelList is filled, or
     * channels still in use would be removed.
     */
    public void checkChannels() {
        Uri channelsUri = TvContractCompat.Channels.CONTENT_URI;
        String[] CHANNELS_MAP_PROJECTION = {TvContractCompat.Channels._ID, TvContractCompat.Channels.COLUMN_DISPLAY_NAME, TvContractCompat.Channels.COLUMN_BROWSABLE,};
        Cursor cur = getContentResolver().query(channelsUri, CHANNELS_MAP_PROJECTION, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            do {
                Channel ch = Channel.fromCursor(cur);
                Long id = ch.getId();
                // Remove channels that no configured feed refers to
                if (!channelList.contains(id)) {
                    getContentResolver().delete(TvContractCompat.buildChannelUri(id), null, null);
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences settings = getBaseContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Store last job time
        Date currentTime = Calendar.getInstance().getTime();
        DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        String niceDate = df.format(currentTime);
        // Uses the same pattern and US locale as Article.getPubDate, so the value can be parsed
        // back with that pattern.
        settings.edit().putString("lastHomeScreenJob", niceDate).apply();

        int i;
        // Slots are numbered from 1. With the default of 1 only slot 1 is checked, and a last_feed
        // of 3 checks slots 1, 2 and 3.
        int last_feed = settings.getInt("last_feed", 1);

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        for (i = 1; i < last_feed+1; i++) {
            // A channel id of 0 means the slot has no channel, so nothing is published for it. The
            // 0 is still added to channelList.
            Long channelId = settings.getLong("channel" + i, 0);
            channelList.add(settings.getLong("channel" + i, 0));
            if (channelId != 0) {
                Parser parser = new Parser();

                String url = settings.getString("url" + i, null);
                String nameString = settings.getString("name" + i, null);
                // Copied into a local variable so the anonymous callback can capture the slot
                // number.
                int feedId = i;

                if (!TextUtils.isEmpty(nameString) && URLUtil.isValidUrl(url)) {
                    pendingFeeds++;
                    parser.execute(url);

                    CardPresenter cardPresenter = new CardPresenter();
                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);

                    HeaderItem header = new HeaderItem(i, nameString);
                    rowsAdapter.add(new ListRow(header, listRowAdapter));

                    // The callback runs when parsing completes. On failure the channel keeps its
                    // existing programs.
                    parser.onFinish(new Parser.OnTaskCompleted() {
                        @Override
                        public void onError() {
                            // A failed feed must still count down, otherwise jobFinished would
                            // never be reached.
                            if (--pendingFeeds == 0) {
                                jobFinished(params, false);
                            }
                        }

                        @Override
                        public void onTaskCompleted(ArrayList<Article> list) {
                            // Check list length
                            int listSize = 10;
                            // At most ten articles are published. A list of 25 publishes the first
                            // 10 and a list of 4 publishes all 4. An empty list publishes nothing
                            // but still clears the channel.
                            if (list.size() <= 10) {
                                listSize = list.size();
                            }

                            // The old programs are deleted first, so the channel shows only the
                            // new list rather than old and new together.
                            getContentResolver().delete(TvContractCompat.buildPreviewProgramsUriForChannel(channelId),
                                    null,
                                    null);
                            // Weights count down from listSize, so with ten articles the first
                            // gets 10 and the last gets 1, following the feed order. A failed
                            // insert does not use up a weight.
                            int weight = listSize;
                            // Publish the articles as preview programs of the channel
                            for (int article_no = 0; article_no < listSize; article_no++) {
                                Article currentArticle = list.get(article_no);
                                int articleId = currentArticle.getId();

                                // Intent that opens the article in DetailsActivity
                                Intent detailsIntent = new Intent(getBaseContext(), DetailsActivity.class);
                                // These extra keys match the ones DetailsActivity.onCreate reads.
                                // The "home" extra makes its Back key leave the app.
                                detailsIntent.putExtra("feedname", nameString);
                                detailsIntent.putExtra("title", currentArticle.getTitle());
                                detailsIntent.putExtra("author", currentArticle.getAuthor());
                                detailsIntent.putExtra("link", currentArticle.getLink());
                                detailsIntent.putExtra("pubdate", currentArticle.getPubDate());
                                detailsIntent.putExtra("description", currentArticle.getDescription());
                                detailsIntent.putExtra("content", currentArticle.getContent());
                                detailsIntent.putExtra("image", currentArticle.getImage());
                                detailsIntent.putExtra("categories", "");
                                detailsIntent.putExtra("feedid", String.valueOf(feedId));
                                detailsIntent.putExtra("home", "home");


                                DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                                Date pDate = null;

                                try {
                                    pDate = df.parse(currentArticle.getPubDate());
                                } catch (Exception e) {
                                    System.out.println(e);
                                }
                                // The short date in the device locale is stored as the program's
                                // author, or the raw string if parsing fails. The details intent
                                // is stored as an intent: URI so the program can start
                                // DetailsActivity.
                                String niceDate = pDate == null ? currentArticle.getPubDate() : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(pDate);
                                PreviewProgram previewProgram = new PreviewProgram.Builder()
                                        .setChannelId(channelId)
                                        .setTitle(currentArticle.getTitle())
                                        .setAuthor(niceDate)
                                        .setDescription(currentArticle.getDescription())
                                        .setPosterArtUri(Uri.parse(currentArticle.getImage()))
                                        .setIntentUri(Uri.parse(detailsIntent.toUri(Intent.URI_INTENT_SCHEME)))
                                        .setInternalProviderId(String.valueOf(articleId))
                                        .setWeight(weight)
                                        .setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
                                        .build();

                                Uri previewProgramsUri = getBaseContext().getContentResolver().insert(
                                        PREVIEW_PROGRAMS_CONTENT_URI,
                                        previewProgram.toContentValues());
                                if (previewProgramsUri != null && !previewProgramsUri.equals(Uri.EMPTY)) {
                                    weight--;
                                    // The returned row URI ends with the new program id, which is
                                    // stored on the in-memory article.
                                    currentArticle.setProgramId(ContentUris.parseId(previewProgramsUri));
                                }

                            }
                            // Only the last feed to finish ends the job. Reschedule is false
                            // because this run's work is done.
                            if (--pendingFeeds == 0) {
                                jobFinished(params, false);
                            }
                        }
                    });
                }
            }

        }
        checkChannels();
        // While feeds are being fetched the job goes on, until the last callback calls jobFinished.
        return pendingFeeds > 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again after it was stopped early.
        return true;
    }
}
