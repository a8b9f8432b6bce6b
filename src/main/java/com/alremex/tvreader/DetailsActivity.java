/*
 * Shows a single article whose data arrives as intent extras. onCreate copies the extras into
 * public static fields and keeps the application context in a static field, then inflates the
 * layout. Anything that layout creates reads the current article from these statics. When the
 * screen is opened with the "home" extra, the Back key sends the app to the background.
 */
package com.alremex.tvreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Objects;

/**
 * Activity showing the details of a single article.
 */
public class DetailsActivity extends Activity {
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String ARTICLE = "Article";
    /**
     * Built from ARTICLE, which gives "ArticleHome".
     */
    public static String feedString = ARTICLE + "Home";

    /**
     * The intent extras are copied into the static fields below, which hold key names until the
     * first onCreate.
     */
    public static String feedname = "feedname";
    public static String title = "title";
    public static String author = "author";
    public static String link = "link";
    public static String pubdate = "pubdate";
    public static String description = "description";
    public static String content = "content";
    public static String image = "image";
    public static String categories = "categories";
    public static String feedid = "feedid";
    /**
     * Starts empty, so Back behaves normally until an intent carries "home". Each onCreate
     * overwrites it, with null when the extra is absent.
     */
    public static String home = "";
    public static String id = "id";

    private static Context context;


    public static Context getContext() {
        return DetailsActivity.context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before setContentView, so anything the layout creates can already call
        // getContext.
        DetailsActivity.context = getApplicationContext();
        feedname = getIntent().getStringExtra("feedname");
        title = getIntent().getStringExtra("title");
        author = getIntent().getStringExtra("author");
        link = getIntent().getStringExtra("link");
        pubdate = getIntent().getStringExtra("pubdate");
        description = getIntent().getStringExtra("description");
        content = getIntent().getStringExtra("content");
        image = getIntent().getStringExtra("image");
        categories = getIntent().getStringExtra("categories");
        feedid = getIntent().getStringExtra("feedid");
        home = getIntent().getStringExtra("home");

        setContentView(R.layout.activity_details);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes this screen and moves the whole task to the background, rather than
            // returning to another activity of the app.
            if (Objects.equals(DetailsActivity.home, "home")) {
                finish();
                moveTaskToBack(true);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

}
