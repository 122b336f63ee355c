package com.sonyericsson.album.dashboard.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The provider for the dashboard.
 */
public interface Dashboard {
    /** The provider authority. */
    public static final String AUTHORITY = "com.sonyericsson.album.dashboard.provider";

    /** The base URI to the provider. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Dashboard.TABLE_DASHBOARD);

    /** The name of the dashboard table. */
    static final String TABLE_DASHBOARD = "dashboard";

    /** SQL for creating the dashboard table. */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + TABLE_DASHBOARD
            + " (_id INTEGER primary key autoincrement"
            + ", " + Columns.TYPE + " INTEGER"
            + ", " + Columns.TYPE_CHILD_ID +  " INTEGER"
            + ", " + Columns.TYPE_CHILD_NAME +  " TEXT"
            + ", " + Columns.TITLE + " TEXT"
            + ", " + Columns.SUBTITLE + " TEXT"
            + ", " + Columns.FILE_URI + " TEXT"
            + ", " + Columns.FILE_DATE + " INTEGER"
            + ", " + Columns.FILE_ROTATION + " INTEGER"
            + ", " + Columns.FILE_MIME_TYPE + " TEXT"
            + "," + Columns.ICON_URI + " TEXT"
            + ", " + Columns.POSITION + " INTEGER"
            + ", " + Columns.ENABLED + " INTEGER"
            + ", " + Columns.VISIBLE + " INTEGER"
            + ", " + Columns.SYNC_TIME_STAMP + " INTEGER"
            + ")";

    /** Constants for enabled/disabled. */
    public static final String ENABLED = "1";

    /** Types for dashboard items. */
    public interface Types {

        /**
         * Social items.
         */
        public static final int SOCIAL = 1;

        /**
         * Locally stored items.
         */
        public static final int LOCAL = 3;

        /**
         * DLNA items.
         */
        public static final int DLNA = 2;

        /**
         * Statically stored items.
         */
        public static final int STATICAL = 4;

        /**
         * Extension items.
         */
        public static final int EXTENSION = 5;

        /**
         * Face items.
         */
        public static final int FACES = 6;

    }

    /** Position of dashboard items. */
    public interface Position {

        /**
         * Social items have position 0.
         */
        public static final int SOCIAL = 0;

        /**
         * Locally stored items have position 100.
         */
        public static final int LOCAL = 100;

        /**
         * Statically saved items have position 200.
         */
        public static final int STATICAL = 200;

        /**
         * Faces items have position 300.
         */
        public static final int FACES = 300;

        /**
         * Extension items have position 400.
         */
        public static final int EXTENSION = 400;

        /**
         * Local DLNA items have position 500.
         */
        public static final int DLNA = 500;

    }

    /** The columns in the provider. */
    public interface Columns extends BaseColumns {
        /**
         * The type of the dashboard item, one of {@link Types}.
         */
        public static final String TYPE = "type";

        /**
         * The id of the child
         *   e.g. Fb -> album id
         */
        public static final String TYPE_CHILD_ID = "type_child_id";

        /**
         * The name of the child
         *   e.g. Fb -> album package
         */
        public static final String TYPE_CHILD_NAME = "type_child_name";

        /**
         * The title of the dashboard item.
         */
        public static final String TITLE = "title";

        /**
         * The subtitle of the dashboard item. Number of items, for instance.
         */
        public static final String SUBTITLE = "sub_title";

        /**
         * The Uri of the dashboard item
         */
        public static final String FILE_URI = "file_uri";

        /**
         * The date of the dashboard item.
         */
        public static final String FILE_DATE = "file_date";

        /**
         * The rotation of the dashboard item.
         */
        public static final String FILE_ROTATION = "file_rotation";

        /**
         * The type of the dashboard item, usually image/video
         */
        public static final String FILE_MIME_TYPE = "file_mime_type";

        /**
         * The icon of the dashboard item
         */
        public static final String ICON_URI = "icon_uri";

        /**
         * The position of the card in the dashboard relative to the other cards.
         */
        public static final String POSITION = "position";

        /**
         * A flag indicating if the card is supposed to be shown.
         */
        public static final String ENABLED = "enabled";

        /**
         * A flag indicating if the card can be seen in the dashboard
         */
        public static final String VISIBLE = "visible";

        /**
         * The timestamp when this card was last synched
         */
        public static final String SYNC_TIME_STAMP = "sync_time_stamp";

    }

}
