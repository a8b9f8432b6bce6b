/*
 * Stand-in for androidx.tvprovider.media.tv.TvContractCompat (tvprovider is not served): the
 * constants and URI builders that the app uses, handed on to android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TvContractCompat {
    public static final String ACTION_REQUEST_CHANNEL_BROWSABLE = TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE;
    public static final String EXTRA_CHANNEL_ID = TvContract.EXTRA_CHANNEL_ID;

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /**
     * This calls the platform TvContract method, which exists only from API 26, whereas the
     * library builds the same URI itself on older API levels too.
     */
    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static final class Channels implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME;
        public static final String COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    public static final class PreviewProgramColumns {
        public static final int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;

        private PreviewProgramColumns() {
        }
    }
}
