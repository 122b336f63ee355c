package com.sonyericsson.mediaproxy.content;

/**
 * Capability part of the Content Resolve Wrapper.
 */
public interface Capability {
    /**
     * Filter all
     */
    public static final int ROOT_FILTER_ALL = 0;
    /**
     * Filter album
     */
    public static final int ROOT_FILTER_ALBUM = 1;
    /**
     * Filter artist
     */
    public static final int ROOT_FILTER_ARTIST = 2;
    /**
     * Filter genre
     */
    public static final int ROOT_FILTER_GENRE = 3;
    /**
     * Filter releaseyear
     */
    public static final int ROOT_FILTER_RELEASE_YEAR = 4;
    /**
     * Filter recently added
     */
    public static final int ROOT_FILTER_RECENTLY_ADDED = 5;
    /**
     * Filter playlist
     */
    public static final int ROOT_FILTER_PLAYLIST = 6;
    /**
     * Filter rating
     */
    public static final int ROOT_FILTER_RATING = 7;
    /**
     * Filter folder
     */
    public static final int ROOT_FILTER_FOLDER = 8;


    /**
     * Number of root filter type defined
     */
    public static final int NUM_OF_ROOT_FILTER = 9;

    /** Capability part of the ContentResolverWrapper */

    /**
     * Visibility of sync lyrics part of CAP
     *
     * @return true if sync lyrics are supported
     */
    boolean isSyncLyricsSupported();

    /**
     * Visibility of Root Filter part of CAP
     *
     * @return array of root filter types in order they are wanted to appear
     */
    int[] getRootFilter();
}
