/*
 * Fetches one feed URL on a background thread and turns the response into a list of Articles. A
 * pull parser walks the document, fills an Article between each item's start tag and end tag, and
 * keeps the first image URL seen in that item. Any exception in the fetch or parse becomes a null
 * result. onPostExecute turns null into onError, and anything else into onTaskCompleted. A
 * listener has to be set through onFinish before the task completes.
 */
package com.alremex.tvreader;

import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads an RSS 2.0 feed off the main thread and parses its items into Articles. The result
 * reaches the listener set with onFinish on the main thread; a network or parse failure calls
 * onError instead.
 */
public class Parser extends AsyncTask<String, Void, ArrayList<Article>> {

    public interface OnTaskCompleted {
        void onTaskCompleted(ArrayList<Article> list);

        void onError();
    }

    /**
     * Only one listener is held. It is read once, in onPostExecute.
     */
    private OnTaskCompleted listener;

    public void onFinish(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<Article> doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is fetched.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Connecting and reading are each limited to 15 seconds. A timeout throws, and the
            // caller then sees onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The stream is closed by try-with-resources. The connection is disconnected in
            // finally, whether parsing returns or throws.
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Article> articles) {
        if (articles == null) {
            listener.onError();
        } else {
            listener.onTaskCompleted(articles);
        }
    }

    /**
     * Namespaces are not processed, so elements are matched by their usual prefixed names, such as
     * content:encoded and dc:creator.
     */
    ArrayList<Article> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // nextTag skips the prolog and whitespace to reach the root element.
        parser.nextTag();
        // A root other than rss (an Atom feed, for example) throws here and ends as onError.
        if (!"rss".equals(parser.getName())) {
            throw new XmlPullParserException("Not an RSS feed: " + parser.getName());
        }

        // Day and month names are English in this pattern, so Locale.US is needed for them to
        // parse on any device.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        ArrayList<Article> articles = new ArrayList<>();
        // The article stays null outside items, so channel-level title, link and description are
        // ignored.
        Article article = null;
        String image = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // An item's end tag is checked before non-start events are skipped. Here the image
            // collected for the item is attached, and the article is added in document order.
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                article.setImage(image);
                articles.add(article);
                article = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                article = new Article();
                image = null;
            } else if (article != null) {
                switch (name) {
                    case "title":
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the loop carries on from there.
                        article.setTitle(parser.nextText().trim());
                        break;
                    case "link":
                        article.setLink(parser.nextText().trim());
                        break;
                    case "pubDate":
                        try {
                            article.setPubDate(rfc822.parse(parser.nextText().trim()));
                        } catch (java.text.ParseException e) {
                            // The article keeps no date and shows the current time.
                        }
                        break;
                    case "description":
                        // description and content are not trimmed, unlike the other text fields.
                        article.setDescription(parser.nextText());
                        break;
                    case "content:encoded":
                        article.setContent(parser.nextText());
                        break;
                    case "author":
                    case "dc:creator":
                        article.setAuthor(parser.nextText().trim());
                        break;
                    case "category":
                        article.addCategory(parser.nextText().trim());
                        break;
                    case "enclosure":
                    case "media:content":
                    case "media:thumbnail":
                        String type = parser.getAttributeValue(null, "type");
                        String url = parser.getAttributeValue(null, "url");
                        // The first candidate wins, and only if it has no type or an image type.
                        // For example, an enclosure typed audio/mpeg is skipped, and a later
                        // media:thumbnail can then supply the image.
                        if (image == null && (type == null || type.startsWith("image"))) {
                            image = url;
                        }
                        break;
                }
            }
        }
        return articles;
    }
}
