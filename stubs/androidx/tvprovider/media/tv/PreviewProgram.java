/*
 * Stand-in for androidx.tvprovider.media.tv.PreviewProgram (tvprovider is not served): a preview
 * program row kept as the TvContract column values that the app sets.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {
    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /**
     * Only the setters the app calls are here; the library's Builder also has many others, such as
     * setDurationMillis and setPreviewVideoUri, and a constructor that copies an existing
     * PreviewProgram.
     */
    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setAuthor(String author) {
            values.put(PreviewPrograms.COLUMN_AUTHOR, author);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setInternalProviderId(String internalProviderId) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, internalProviderId);
            return this;
        }

        public Builder setContentId(String contentId) {
            values.put(PreviewPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public Builder setType(int type) {
            values.put(PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
