/*
 * Holds one feed article as a serializable bean and hands out display-ready values. Text getters
 * fill gaps instead of returning null: content falls back to description, description falls back
 * to the start of content with HTML removed, and a missing image becomes a randomly chosen
 * placeholder that is then kept. The publication date is handed out only as a formatted string.
 */
package com.alremex.tvreader;

import android.text.Html;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Article implements Serializable {

    /**
     * Fixed serialization version, so serialized articles can still be read while the class stays
     * compatible.
     */
    static final long serialVersionUID = 727566175075960653L;

    private static long count = 0;
    private int id;
    private String feedName;
    private String title;
    private String author;
    private String link;
    private long programId;
    private Date pubDate;
    private String description;
    private String dateStr;
    private String content;
    private String image;
    /**
     * Null until the first addCategory call, and getCategories returns that null as is.
     */
    private List<String> categories;

    public void addCategory(String category) {
        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }
        this.categories.add(category);
    }

    public String getAuthor() {
        return this.author;
    }

    public List<String> getCategories() {
        return this.categories;
    }

    /**
     * Falls back to the raw description, with HTML left in, and then to an empty string, so
     * callers never get null.
     */
    public String getContent() {
        if (this.content == null) {
            if (this.description == null)
                return "";
            else
                return this.description;
        }
        return this.content;
    }

    /**
     * Description comes first and content second, and both go through stripHtml. Only the first
     * 300 characters of content are used, and the cut happens before tags are removed, so a long
     * HTML body yields at most 300 characters and usually fewer once the markup is gone.
     */
    public String getDescription() {
        if (this.description == null) {
            if (this.content == null) {
                return "";
            } else {
                if (content.length() <= 300) {
                    return stripHtml(this.content).toString();
                } else {
                    return stripHtml(this.content.substring(0, 300)).toString();
                }
            }
        }

        return stripHtml(this.description).toString();
    }

    public String getFeedName() {
        return feedName;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        // nextInt(7) gives an index from 0 to 6 into the seven names. The resulting URI is stored
        // through setImage, so later calls on the same article return the same placeholder.
        if (this.image == null) {
            String[] imgs = {"red", "blue", "green", "grey", "black", "brown", "yellow"};
            this.setImage("android.resource://com.alremex.tvreader/drawable/ph_" + imgs[new Random().nextInt(7)]);
        }
        return this.image;
    }

    public String getLink() {
        return link;
    }

    public long getProgramId() {
        return this.programId;
    }

    /**
     * Always returns the "EEE MMM dd HH:mm:ss zzz yyyy" pattern with English names, whatever the
     * device language, which the presenters and ChannelUpdate parse back with the same pattern. A
     * missing date is reported as the current time.
     */
    public String getPubDate() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        SimpleDateFormat inputFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

        if (pubDate == null) {
            return inputFormat.format(new Date());
        }

        return inputFormat.format(pubDate);
    }

    public String getTitle() {
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Converts HTML to plain text, turns newlines and the two other listed characters into spaces,
     * and trims the ends. For example, "<p>A &amp; B</p>\n" becomes "A & B".
     */
    public CharSequence stripHtml(String str) {
        return Html.fromHtml(str).toString()
                .replace('\n', ' ')
                .replace((char) 160, ' ')
                .replace('\uFFFC', ' ')
                .trim();
    }

    @Override
    public String toString() {
        return "Article{" +
                "id='" + id + '\'' +
                ", feedname='" + feedName + '\'' +
                ", title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", link='" + link + '\'' +
                ", pubDate=" + pubDate +
                ", description='" + description + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                ", categories=" + categories +
                '}';
    }
}
