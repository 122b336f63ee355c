package com.sonyericsson.album.online.utils;

/**
 * Constants used by the Album online module.
 *
 */
public interface OnlineConstants {

    /**
     * Action for opening the upload activity to upload a single file.
     */
    String ACTION_UPLOAD = "com.sonyericsson.album.intent.action.UPLOAD_SINGLE";

    /**
     * Action for opening the upload activity to upload multiple files.
     */
    String ACTION_UPLOAD_MULTIPLE = "com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE";

    /**
     * Id of the PlayMemories plugin.
     */
    String PMO_PLUGIN_ID = "com.velnenor.socialengine.plugins.playmemories";
}
