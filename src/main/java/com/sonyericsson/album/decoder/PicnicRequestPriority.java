package com.sonyericsson.album.decoder;

import com.velnenor.picnic.thumbnailcache.RequestOrder;

import java.util.Comparator;

/**
 * Decides the priority of image loading requests.
 */
public interface PicnicRequestPriority extends Comparator<RequestOrder.RequestInfo> {

    /**
     * Base image loading request priorities.
     * Other priorities should extend this interface.
     */
    public interface PicnicRequestPriorityBase {

        /**
         * Priority is unknown.
         */
        public static final int UNKNOWN = 0;

        /**
         * Image loading has low priority.
         */
        public static final int LOW = 1;

        /**
         * Image loading has middle priority.
         */
        public static final int MIDDLE = 2;


        /**
         * Image loading has high priority.
         */
        public static final int HIGH = 3;

        /**
         * Image loading has highest priority.
         */
        public static final int HIGHEST = 4;
    }

    /**
     * Request priorities for Fullscreen focused views.
     */
    public interface FullscreenRequestPriority {

        /**
         * For the preload image that is used before loading the high resolution image.
         */
        public static final int FULLSCREEN_LOW_RES_PREVIEW = 3;

        /**
         * For the current showing image in fullscreen.
         */
        public static final int FULLSCREEN_HIGH_RES_PREVIEW = 1;

        /**
         * For rolling bar thumbnails or grid thumbnails.
         */
        public static final int LIST_THUMBNAIL = 2;

    }

    /**
     * Request priorities for Manual Burst focused views.
     */
    public interface ManualBurstRequestPriority {

        /**
         * For the preload image that is used before loading the high resolution image.
         */
        public static final int FULLSCREEN_PRELOAD_IMAGE_HIGH = 3;

        /**
         * For Tablet Camera bottom thumbnails that is visible but partly visible.
         */
        public static final int FILM_ROLL_THUMBNAIL_FOR_TABLET = 2;

        /**
         * For Phone Camera Premium-bottom thumbnails that is visible but partly visible.
         */
        public static final int FILM_ROLL_THUMBNAIL_FOR_PHONE = 3;

        /**
         * For the next/previous images of fullscreen image.
         */
        public static final int FULLSCREEN_PRELOAD_IMAGE_LOW = 2;

        /**
         * For the current showing image.
         */
        public static final int FULLSCREEN_CURRENT_IMAGE = 4;

    }
}
