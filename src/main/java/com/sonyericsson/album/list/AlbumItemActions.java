package com.sonyericsson.album.list;

/**
 * Album item actions enums. Values intention:
 * reply on default actions on single items within the album.
 *
 */
public enum AlbumItemActions {
    /**
     * Attach file to e.g. email
     */
    ATTACH,

    /**
     * Burst playback
     */
    BURST_PLAYBACK,

    /**
     * Delete/throw item
     */
    DELETE,

    /**
     * Displaying geotag in map
     */
    DISPLAY_GEOTAG,

    /**
     * Download to storage
     */
    DOWNLOAD,

    /**
     * Editing of a photo support
     */
    EDIT_PHOTO,

    /**
     * Editing browsed geotag
     */
    EDIT_GEOTAG,

    /**
     * Editing of a video support
     */
    EDIT_VIDEO,

    /**
     * Hide
     */
    HIDE,

    /**
     * Menu support
     */
    MENU_SUPPORT,

    /**
     * Tagging
     */
    NAMETAG,

    /**
     * Print
     */
    PRINT,

    /**
     * Rating items
     */
    RATE,

    /**
     * Remove file from current album
     */
    REMOVE_FROM_ALBUM,

    /**
     * Rotating of the item
     */
    ROTATE,

    /**
     * Save
     */
    SAVE,

    /**
     * Save each item in burst seperately
     */
    SAVE_BURST_SEPERATELY,

    /**
     *  SensMe slideshow
     */
    SENSME_SLIDESHOW,

    /**
     * Sharing to other applications and users
     */
    SHARE,

    /**
     * Share a sound photo.
     */
    SHARE_SOUND_PHOTO,

    /**
     * Share burst photo
     */
    SHARE_BURST_PHOTO,

    /**
     * Show details
     */
    SHOW_DETAILS,

    /**
     * Slideshow
     */
    SLIDESHOW,

    /**
     * Defines that passed item selection should handled as stuff to throw
     * to delete/hide or do something-with actions.
     */
    THROW,

    /**
     * Create burst animation
     */
    CREATE_BURST_ANIMATION,

    /**
     * Upload
     */
    UPLOAD
}
