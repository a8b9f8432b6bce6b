/*
 * Robolectric tests of Parser against feeds served by FeedServer. The parse helper starts a Parser
 * on a URL, attaches a completion listener and runs the main looper until the listener reports
 * articles or an error. One test checks the fields taken from three RSS items in order. The other
 * checks that a refused connection, an HTML page and an Atom document all end in onError.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * Runs a Parser on the URL and returns its articles, or null when it called onError.
     */
    private static List<Article> parse(String url) throws InterruptedException {
        // Holders for the callback's result, a list and a one-element array, because the anonymous
        // listener can only use effectively final locals.
        List<List<Article>> result = new ArrayList<>();
        boolean[] error = {false};
        Parser parser = new Parser();
        parser.execute(url);
        // The listener is attached after execute is called; results are collected only while
        // Idle.until runs the main looper.
        parser.onFinish(new Parser.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(ArrayList<Article> list) {
                result.add(list);
            }

            @Override
            public void onError() {
                error[0] = true;
            }
        });
        Idle.until(() -> !result.isEmpty() || error[0]);
        // A null return marks an error, so callers tell errors apart from a parsed empty feed.
        return error[0] ? null : result.get(0);
    }

    @Test
    public void itemsComeInOrderWithTheirFields() throws Exception {
        // The first item carries content, dc and media namespaced elements plus an audio
        // enclosure; the second has a plain author, an image enclosure and a media:content; the
        // third has only a title.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>T</title>"
                + "<item><title>First</title><link>http://127.0.0.1:9/first</link>"
                + "<pubDate>Tue, 15 Dec 2026 11:00:00 +0000</pubDate><description>One &amp; only</description>"
                + "<content:encoded><![CDATA[<p>Full <b>text</b></p>]]></content:encoded><dc:creator>Ann</dc:creator>"
                + "<category>Town</category><category>Roads</category>"
                + "<enclosure url=\"http://127.0.0.1:9/a.mp3\" type=\"audio/mpeg\"/>"
                + "<media:thumbnail url=\"http://127.0.0.1:9/first.jpg\"/></item>"
                + "<item><title>Second</title><author>bob@127.0.0.1 (Bob)</author>"
                + "<enclosure url=\"http://127.0.0.1:9/second.png\" type=\"image/png\"/>"
                + "<media:content url=\"http://127.0.0.1:9/other.png\"/></item>"
                + "<item><title>Third</title></item></channel></rss>";
        try (FeedServer server = new FeedServer(feed)) {
            List<Article> articles = parse(server.url());

            assertEquals(3, articles.size());
            Article first = articles.get(0);
            assertEquals("First", first.getTitle());
            assertEquals("http://127.0.0.1:9/first", first.getLink());
            // The expected text comes from Date.toString, so both sides are formatted in the JVM's
            // default time zone.
            assertEquals(new Date(1797332400000L).toString(), first.getPubDate());
            // The &amp; entity is decoded; the CDATA content below is kept as raw HTML.
            assertEquals("One & only", first.getDescription());
            assertEquals("<p>Full <b>text</b></p>", first.getContent());
            assertEquals("Ann", first.getAuthor());
            assertEquals(List.of("Town", "Roads"), first.getCategories());
            // The image comes from media:thumbnail; the audio enclosure is not used as an image.
            assertEquals("http://127.0.0.1:9/first.jpg", first.getImage());

            Article second = articles.get(1);
            assertEquals("Second", second.getTitle());
            assertEquals("bob@127.0.0.1 (Bob)", second.getAuthor());
            // The image/png enclosure is chosen over the media:content URL.
            assertEquals("http://127.0.0.1:9/second.png", second.getImage());
            // An item without category elements yields null, not an empty list.
            assertNull(second.getCategories());
            assertEquals("Third", articles.get(2).getTitle());
            // An item without any image gets a default image given as an android.resource URI.
            assertTrue(articles.get(2).getImage().startsWith("android.resource://"));
        }
    }

    @Test
    public void unreachableUrlAndNonFeedDocumentCallOnError() throws Exception {
        int port;
        // Binding port 0 finds a free port; closing the socket right away leaves nothing listening
        // there, so the connection below fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(parse("http://127.0.0.1:" + port + "/feed.xml"));

        try (FeedServer server = new FeedServer("<html><body><p>Not a feed</body></html>")) {
            // An HTML page with unclosed tags must end in onError rather than an empty article
            // list.
            assertNull(parse(server.url()));
        }
        // A well-formed XML document whose root is not an RSS root must also end in onError.
        try (FeedServer server = new FeedServer("<?xml version=\"1.0\"?><feed><title>Atom</title></feed>")) {
            assertNull(parse(server.url()));
        }
    }
}
