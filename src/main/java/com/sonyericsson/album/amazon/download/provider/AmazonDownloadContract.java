package com.sonyericsson.album.amazon.download.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Contract class for the provider.
 */
public class AmazonDownloadContract {

    private static final String BASE_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE;
    private static final String BASE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE;
    /**
     * Subtype shared by every MIME type below, e.g.
     * "vnd.android.cursor.dir/vnd.sonyericsson.album.amazon.download.provider.downloads".
     */
    private static final String BASE_SUBTYPE = "vnd.sonyericsson.album.amazon.download.provider";

    /**
     * Gets the content authority to be used.
     *
     * @param context This shared context.
     * @return The content authority.
     */
    public static String getAuthority(Context context) {
        // For package "com.example" this gives
        // "com.example.download.provider.AmazonDownloadProvider". The provider matches URIs
        // against the authority it is registered with, so a different string here gives URIs that
        // match nothing.
        return context.getPackageName() + ".download.provider.AmazonDownloadProvider";
    }

    /**
     * Gets the content uri to be used in calls to the content resolver.
     * @param context This shared context.
     * @return The content URI for the provider.
     */
    public static Uri getContentUri(Context context) {
        return Uri.EMPTY.buildUpon().scheme(
                ContentResolver.SCHEME_CONTENT).authority(
                AmazonDownloadContract.getAuthority(context)).build();
    }

    /**
     * Downloads table.
     */
    public static final class Downloads implements DownloadsColumns {

        /**
         * Must equal AmazonDownloadProvider.Tables.DOWNLOADS, because the provider's UriMatcher is
         * built from that constant and not from this one.
         */
        private static final String NAME = "downloads";

        /**
         * Directory type for "downloads", single-row type for "downloads/<id>". Returned by
         * AmazonDownloadProvider.getType.
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + "." + NAME;
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + "." + NAME;

        /**
         * Holds only constants and static helpers, so it is never instantiated.
         */
        private Downloads() {
        }

        /**
         * Returns the content URI for this type.
         * @param context This shared context.
         * @return The content URI.
         */
        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDownloadContract.getContentUri(context), NAME);
        }
    }

    /**
     * Column definitions for Downloads table.
     */
    public interface DownloadsColumns {
        /**
         * Identifier for referring to values from a content provider.
         * [INTEGER PRIMARY KEY AUTOINCREMENT]
         */
        public static final String _ID = "_id";

        /**
         * The id of the transaction this download belongs to.
         * [INTEGER NOT NULL]
         */
        public static final String TRANSACTION_ID = "transaction_id";

        /**
         * The id of the node to download.
         * [TEXT NOT NULL]
         */
        public static final String NODE_ID = "node_id";

        /**
         * The status of the download.
         * [INTEGER DEFAULT -1]
         */
        public static final String DOWNLOAD_STATUS = "download_status";
        /**
         * No download status available.
         */
        public static final int DOWNLOAD_STATUS_UNKNOWN = -1;
        /**
         * Download is pending.
         */
        public static final int DOWNLOAD_STATUS_PENDING = 0;
        /**
         * Download is enqueued.
         */
        public static final int DOWNLOAD_STATUS_ENQUEUED = 1;
        /**
         * Download has failed.
         */
        public static final int DOWNLOAD_STATUS_FAILED = 2;
        /**
         * Download has completed.
         */
        public static final int DOWNLOAD_STATUS_COMPLETED = 3;

        /**
         * The size of the downloaded file.
         * [INTEGER DEFAULT -1]
         */
        public static final String FILE_SIZE = "file_size";
    }

    /**
     * Transactions table.
     */
    public static final class Transactions implements TransactionsColumns {

        /**
         * Must equal AmazonDownloadProvider.Tables.TRANSACTIONS. The column default of -1 for
         * STATUS equals TRANSACTION_STATUS_UNKNOWN.
         */
        private static final String NAME = "transactions";

        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + "." + NAME;
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + "." + NAME;

        private Transactions() {
        }

        /**
         * Returns the content URI for this type.
         * @param context This shared context.
         * @return The content URI.
         */
        public static Uri getContentUri(Context context) {
            return Uri.withAppendedPath(AmazonDownloadContract.getContentUri(context), NAME);
        }
    }

    /**
     * Column definitions for Transactions table.
     */
    public interface TransactionsColumns {

        /**
         * Identifier for referring to values from a content provider.
         * [INTEGER PRIMARY KEY AUTOINCREMENT]
         */
        public static final String _ID = "_id";

        /**
         * Status of the transaction.
         * [INTEGER DEFAULT -1]
         */
        public static final String STATUS = "status";

        /**
         * Flag for unknown transaction status.
         */
        public static final int TRANSACTION_STATUS_UNKNOWN = -1;

        /**
         * Flag for transaction status started.
         */
        public static final int TRANSACTION_STATUS_STARTED = 1;

        /**
         * Flag for transaction status paused.
         */
        public static final int TRANSACTION_STATUS_PAUSED = 2;

        /**
         * Flag for transaction status canceled.
         */
        public static final int TRANSACTION_STATUS_CANCELED = 3;

        /**
         * Flag for transaction status completed.
         */
        public static final int TRANSACTION_STATUS_COMPLETED = 4;
    }
}
