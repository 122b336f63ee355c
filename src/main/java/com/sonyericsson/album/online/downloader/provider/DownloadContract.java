package com.sonyericsson.album.online.downloader.provider;

import android.net.Uri;

import com.sonyericsson.album.common.Config;

/**
 * API contract for the Album Download Provider.
 */
public class DownloadContract {

    /**
     * MIME types are built as base type, slash, subtype and table suffix, e.g.
     * "vnd.android.cursor.dir/vnd.sonyericsson.album.online.downloader.download".
     */
    private static final String BASE_DIR_TYPE = "vnd.android.cursor.dir";
    private static final String BASE_ITEM_TYPE = "vnd.android.cursor.item";
    private static final String BASE_SUBTYPE = "vnd.sonyericsson.album.online.downloader";
    /**
     * Content authority used by the Album Download Provider.
     */
    public static final String AUTHORITY =
            Config.generateAuthority(".online.downloader.provider.AlbumDownloadProvider");

    /**
     * Base URI for the Album Download Provider authority.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Rows of the "downloads" table. A single row is addressed by appending its _id to
     * CONTENT_URI; the handler reads the last path segment as the id.
     */
    public static final class Downloads implements DownloadsColumns {
        /**
         * Table directory.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "downloads");

        /**
         * Mime type of all rows in a set of rows in the table.
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/" + BASE_SUBTYPE + ".download";

        /**
         * Mime type of a single row in the table.
         */
        public static final String CONTENT_ITEM_TYPE
                = BASE_ITEM_TYPE + "/" + BASE_SUBTYPE + ".download";

        /**
         * Holds constants only and is never instantiated.
         */
        private Downloads() {
        }
    }

    /**
     * Every column name here needs an entry in the downloads projection map of UriHandlerFactory.
     * Otherwise a query that lists it in its projection is rejected as an invalid column.
     */
    interface DownloadsColumns {
        /**
         * Identifier row for the download package.
         */
        String _ID = "_id";

        /**
         * Transaction ID to group a set of downloads together.
         * <p>
         * Data type is string.
         * </p>
         */
        String TRANSACTION_ID = "transaction_id";

        /**
         * The ID of the download in the Download Manager.
         * <p>
         * Data type is long.
         * </p>
         */
        String DOWNLOAD_ID = "download_id";

        /**
         * Unknown status constant for {@link #DOWNLOAD_STATUS}.
         */
        int DOWNLOAD_STATUS_UNKNOWN = -1;

        /**
         * Pending status constant for {@link #DOWNLOAD_STATUS}.
         */
        int DOWNLOAD_STATUS_PENDING = 0;

        /**
         * Enqueued status constant for {@link #DOWNLOAD_STATUS}.
         */
        int DOWNLOAD_STATUS_ENQUEUED = 1;

        /**
         * Paused status constant for {@link #DOWNLOAD_STATUS}.
         */
        int DOWNLOAD_STATUS_PAUSED = 2;

        /**
         * Completed status constant for {@link #DOWNLOAD_STATUS}.
         */
        int DOWNLOAD_STATUS_COMPLETED = 3;

        /**
         * Queue state of the download request.
         * <p>
         * Data type is integer.
         * </p>
         */
        String DOWNLOAD_STATUS = "download_status";

        /**
         * Unknown status constant for {@link #TRANSFER_STATUS}.
         */
        int TRANSFER_STATUS_UNKNOWN = -1;

        /**
         * Pending status constant for {@link #TRANSFER_STATUS}.
         */
        int TRANSFER_STATUS_PENDING = 0;

        /**
         * Running status constant for {@link #TRANSFER_STATUS}.
         */
        int TRANSFER_STATUS_RUNNING = 1;

        /**
         * Failed status constant for {@link #TRANSFER_STATUS}.
         */
        int TRANSFER_STATUS_FAILED = 2;

        /**
         * Completed status constant for {@link #TRANSFER_STATUS}.
         */
        int TRANSFER_STATUS_COMPLETED = 3;

        /**
         * Transfer state of the download request.
         * <p>
         * Data type is integer.
         * </p>
         */
        String TRANSFER_STATUS = "transfer_status";

        /**
         * Integer identifying the retry count for corresponding download request.
         * <p>
         * Data type is integer.
         * </p>
         */
        String RETRY_COUNT = "retry_count";

        /**
         * These columns live in the same "downloads" table and are reached as
         * Downloads.DownloadRequest constants.
         */
        public interface DownloadRequest {
            /**
             * Download request download URI
             * <p>
             * Data type is string.
             * </p>
             */
            String DOWNLOAD_URI = "download_uri";

            /**
             * Download request title
             * <p>
             * Data type is string.
             * </p>
             */
            String TITLE = "title";

            /**
             * Download request mime type
             * <p>
             * Data type is string.
             * </p>
             */
            String MIME_TYPE = "mime_type";

            /**
             * Download request file name
             * <p>
             * Data type is string.
             * </p>
             */
            String FILE_NAME = "file_name";

            /**
             * Download request description.
             * <p>
             * Data type is string.
             * </p>
             */
            String DESCRIPTION = "description";
        }

        /**
         * These columns also live in the "downloads" table and are reached as
         * Downloads.ContentMetadata constants.
         */
        public interface ContentMetadata {
            /**
             * Download request content rating
             * <p>
             * Data type is string.
             * </p>
             */
            String RATING = "rating";

            /**
             * Download request EXIF orientation.
             * <p>
             * Data type is integer.
             * </p>
             */
            String ORIENTATION = "orientation";

            /**
             * Download request date taken.
             * <p>
             * Data type is long.
             * </p>
             */
            String DATE_TAKEN = "date_taken";

            /**
             * The hash of the target file.
             * <p>
             * Data type is string.
             * </p>
             */
            String FILE_HASH = "file_hash";

            /**
             * The size of the target file.
             * <p>
             * Data type is long.
             * </p>
             */
            String FILE_SIZE = "file_size";
        }
    }

    /**
     * Rows of the "transactions" table, addressed like Downloads: CONTENT_URI for the table, plus
     * an appended _id for one row.
     */
    public static final class Transactions implements TransactionsColumns {
        /**
         * Table directory.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "transactions");

        /**
         * Mime type of all rows in a set of rows in the table.
         */
        public static final String CONTENT_TYPE = BASE_DIR_TYPE + "/"
                + BASE_SUBTYPE + ".transaction";

        /**
         * Mime type of a single row in the table.
         */
        public static final String CONTENT_ITEM_TYPE = BASE_ITEM_TYPE + "/"
                + BASE_SUBTYPE + ".transaction";

        /**
         * Holds constants only and is never instantiated.
         */
        private Transactions() {
        }
    }

    interface TransactionsColumns {
        /**
         * Transaction identifier row.
         */
        String _ID = "_id";

        /**
         * Unknown status constant for {@link #STATUS}.
         */
        int TRANSACTION_STATUS_UNKNOWN = -1;

        /**
         * Started status constant for {@link #STATUS}.
         */
        int TRANSACTION_STATUS_STARTED = 1;

        /**
         * Paused status constant for {@link #STATUS}.
         */
        int TRANSACTION_STATUS_PAUSED = 2;

        /**
         * Canceled status constant for {@link #STATUS}.
         */
        int TRANSACTION_STATUS_CANCELED = 3;

        /**
         * Completed status constant for {@link #STATUS}.
         */
        int TRANSACTION_STATUS_COMPLETED = 4;

        /**
         * This value indicates the status of this transaction.
         * <p>
         * Data type is integer.
         * </p>
         */
        String STATUS = "status";

        /**
         * This value indicates the absolute path where downloaded files should be written.
         * <p>
         * Data type is string.
         * </p>
         */
        String DESTINATION_PATH = "destination_path";
    }
}
