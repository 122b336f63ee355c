/*
 * Maps the provider's paths under its authority to the integer codes that AlbumMediaProvider and
 * AlbumMediaScanMethod switch on. Codes are grouped by thousands (1xxx Amazon Drive tables, 2xxx
 * media tables and views, 3xxx upload tables), and each item code is one above its collection
 * code. Unmatched URIs give NO_MATCH, which reaches the default branches.
 */
package com.sonyericsson.album.media;

import android.content.UriMatcher;

/**
 * Uri matcher for {@link AlbumMediaProvider}.
 *
 */
/* package */class AlbumMediaUriMatcher extends UriMatcher {

    static final int AMAZON_NODES = 1100;

    static final int AMAZON_NODE = 1101;

    static final int AMAZON_ROOT = 1102;

    static final int AMAZON_NODE_CHILDREN = 1110;

    static final int AMAZON_PROPS = 1200;

    static final int AMAZON_PROP = 1201;

    static final int AMAZON_LABELS = 1300;

    static final int AMAZON_EDGES = 1400;

    static final int AMAZON_PREFS = 1500;

    static final int AMAZON_PREF = 1501;

    /**
     * Used only by query, which builds its own UNION SQL; the provider's table, selection and
     * argument resolvers all throw for it.
     */
    static final int CLOUD_MEDIAS_FOR_ALL_CONTENTS_WITH_GROUP_COVER = 2102;

    static final int CLOUD_MEDIAS = 2100;

    static final int CLOUD_MEDIA = 2101;

    static final int LOCAL_MEDIAS = 2200;

    static final int MEDIA_STATUS = 2300;

    static final int MEDIA_FILES = 2400;

    static final int UPLOAD_STATUS = 3000;

    static final int UPLOAD_QUEUE = 3100;

    static final int UPLOAD_BLACK_LIST = 3200;

    static final int UPLOAD_QUOTAS = 3300;

    static final int UPLOAD_QUOTA = 3301;

    /* package */AlbumMediaUriMatcher(final String authority) {
        super(UriMatcher.NO_MATCH);
        addURI(authority, "nodes", AMAZON_NODES);
        addURI(authority, "nodes/root", AMAZON_ROOT);
        addURI(authority, "nodes/*", AMAZON_NODE);
        addURI(authority, "nodes/*/children", AMAZON_NODE_CHILDREN);
        addURI(authority, "props", AMAZON_PROPS);
        addURI(authority, "props/*", AMAZON_PROP);
        addURI(authority, "labels", AMAZON_LABELS);
        addURI(authority, "edges", AMAZON_EDGES);
        addURI(authority, "prefs", AMAZON_PREFS);
        addURI(authority, "prefs/*", AMAZON_PREF);
        addURI(authority, "cloud_medias/all_contents_with_group_cover", CLOUD_MEDIAS_FOR_ALL_CONTENTS_WITH_GROUP_COVER);
        addURI(authority, "cloud_medias", CLOUD_MEDIAS);
        addURI(authority, "cloud_medias/*", CLOUD_MEDIA);
        addURI(authority, "local_medias", LOCAL_MEDIAS);
        addURI(authority, "media_status", MEDIA_STATUS);
        addURI(authority, "media_files", MEDIA_FILES);
        addURI(authority, "upload_status", UPLOAD_STATUS);
        addURI(authority, "upload_queue", UPLOAD_QUEUE);
        addURI(authority, "upload_black_list", UPLOAD_BLACK_LIST);
        addURI(authority, "quota", UPLOAD_QUOTAS);
        addURI(authority, "quota/*", UPLOAD_QUOTA);
    }
}
