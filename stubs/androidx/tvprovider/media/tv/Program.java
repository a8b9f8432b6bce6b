/*
 * Stand-in for androidx.tvprovider.media.tv.Program (tvprovider is not served): a program row
 * read back from a cursor.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public final class Program {
    private final ContentValues values;

    private Program(ContentValues values) {
        this.values = values;
    }

    public static Program fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Program(values);
    }
}
