/*
 * Stand-in for the TV's own TV provider (content authority android.media.tv), which the host
 * system holds and these machines lack. It stores home-screen channels and their preview programs
 * in an in-memory SQLite database, with only what the app uses: insert into channel and
 * preview_program, delete of one channel (with its programs) and of a channel's preview programs,
 * and query of channels and of preview programs by channel. The app's manifest does not declare
 * it: a run under Robolectric registers it with Robolectric.setupContentProvider.
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public class TvProvider extends ContentProvider {
    private static final String CHANNELS_TABLE = "channels";
    private static final String PREVIEW_PROGRAMS_TABLE = "preview_programs";
    private static final String CHANNEL_PARAMETER = "channel";

    private static final int MATCH_CHANNEL = 1;
    private static final int MATCH_CHANNEL_ID = 2;
    private static final int MATCH_PREVIEW_PROGRAM = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", MATCH_CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", MATCH_CHANNEL_ID);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", MATCH_PREVIEW_PROGRAM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " (" + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Channels.COLUMN_DISPLAY_NAME + " TEXT, " + Channels.COLUMN_TYPE + " TEXT, "
                        + Channels.COLUMN_INPUT_ID + " TEXT, " + Channels.COLUMN_APP_LINK_INTENT_URI + " TEXT, "
                        + Channels.COLUMN_INTERNAL_PROVIDER_ID + " TEXT, "
                        + Channels.COLUMN_BROWSABLE + " INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE " + PREVIEW_PROGRAMS_TABLE + " (" + PreviewPrograms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + PreviewPrograms.COLUMN_CHANNEL_ID + " INTEGER NOT NULL, " + PreviewPrograms.COLUMN_TITLE + " TEXT, "
                        + PreviewPrograms.COLUMN_AUTHOR + " TEXT, " + PreviewPrograms.COLUMN_SHORT_DESCRIPTION + " TEXT, "
                        + PreviewPrograms.COLUMN_POSTER_ART_URI + " TEXT, " + PreviewPrograms.COLUMN_INTENT_URI + " TEXT, "
                        + PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID + " TEXT, " + PreviewPrograms.COLUMN_CONTENT_ID + " TEXT, "
                        + PreviewPrograms.COLUMN_WEIGHT + " INTEGER, " + PreviewPrograms.COLUMN_TYPE + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = MATCHER.match(uri) == MATCH_CHANNEL ? CHANNELS_TABLE
                : MATCHER.match(uri) == MATCH_PREVIEW_PROGRAM ? PREVIEW_PROGRAMS_TABLE : null;
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = helper.getWritableDatabase().insert(table, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case MATCH_CHANNEL_ID:
                String[] channel = {uri.getLastPathSegment()};
                db.delete(PREVIEW_PROGRAMS_TABLE, PreviewPrograms.COLUMN_CHANNEL_ID + " = ?", channel);
                return db.delete(CHANNELS_TABLE, Channels._ID + " = ?", channel);
            case MATCH_PREVIEW_PROGRAM:
                return db.delete(PREVIEW_PROGRAMS_TABLE, PreviewPrograms.COLUMN_CHANNEL_ID + " = ?",
                        new String[]{uri.getQueryParameter(CHANNEL_PARAMETER)});
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case MATCH_CHANNEL:
                // Selection, arguments and sort order are ignored here, so every channel always
                // comes back in _ID order, while the system TV provider applies them.
                return db.query(CHANNELS_TABLE, projection, null, null, null, null, Channels._ID);
            case MATCH_PREVIEW_PROGRAM:
                return db.query(PREVIEW_PROGRAMS_TABLE, projection, PreviewPrograms.COLUMN_CHANNEL_ID + " = ?",
                        new String[]{uri.getQueryParameter(CHANNEL_PARAMETER)}, null, null, PreviewPrograms._ID);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The system TV provider returns the MIME type of the matched table, but this stub returns
        // null for every URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the system TV provider updates channel and program rows.
        throw new UnsupportedOperationException("The app updates no rows");
    }
}
