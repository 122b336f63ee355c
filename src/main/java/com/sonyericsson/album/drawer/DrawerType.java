package com.sonyericsson.album.drawer;

/**
 * Enum for the different drawer types.
 */
public enum DrawerType {

    /**
     * Xperia camera shortcut type.
     */
    XPERIA_CAMERA,

    /**
     * Extension type.
     */
    EXTENSION,

    /**
     * Faces type.
     */
    FACES,

    /**
     * Favorites type.
     */
    FAVORITES,

    /**
     * Folders type.
     */
    FOLDERS,

    /**
     * Social & Cloud services type.
     */
    SOCIAL_CLOUD,

    /**
     * All content type.
     */
    ALL_CONTENT,

    /**
     * Places type.
     */
    PLACES,

    /**
     * USB type.
     */
    USB,

    /**
     * Videos type.
     */
    VIDEOS,

    /**
     * The cinema content type.
     */
    CINEMA,

    /**
     * Hidden type.
     */
    HIDDEN,

    /**
     * Settings type.
     */
    SETTINGS,

    /**
     * Debug view type.
     */
    DEBUG,

    /**
     * Social cloud amazon Prime Photos.
     */
    AMAZON_PRIME_PHOTOS,

    /**
     * Movie Creator
     */
    MOVIE_CREATOR,

    /**
     * 3D Creator
     */
    CREATOR_3D,

    /**
     * Do not show any special highlight on the drawer item
     */
    NONE;
}
