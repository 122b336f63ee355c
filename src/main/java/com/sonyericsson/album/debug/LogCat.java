package com.sonyericsson.album.debug;

import com.sonyericsson.album.logging.LogCategory;

/**
 * The set of custom logging categories.
 */
public enum LogCat implements LogCategory {
    /**
     * Logging category for AccountManagerHelper
     */
    ACCOUNTS,
    /**
     * Logging category for play anywhere content aggregation
     */
    AGGREGATOR,
    /**
     * Logging category for share banner.
     */
    BANNER,
    /**
     * Logging category for content change logs.
     */
    CONTENT_CHANGE,
    /**
     * Default logging category.
     */
    DEFAULT,
    /**
     * Logging category for dependency management.
     */
    DEPENDENCY_MGR,
    /**
     * Logging category for the document provider.
     */
    DOCS_PROVIDER,
    /**
     * Logging category for drawer.
     */
    DRAWER,
    /**
     * Logging category for external 4k display.
     */
    EXTERNAL_4K_DISPLAY,
    /**
     * Logging category for flickr key store manager.
     */
    FLICKR_KEY_STORE_MGR,
    /**
     * Logging category for google tag manager.
     */
    GOOGLE_TAG_MANAGER,
    /**
     * Logging category for hashing utility methods
     */
    HASHING,
    /**
     * Logging category for HTTP.
     */
    HTTP,
    /**
     * Logging category for MainViewController.
     */
    MAIN_VIEW_LIFE_CYCLE,
    /**
     * Logging category for PlayOn.
     */
    PLAY_ON,
    /**
     * Logging category for the Retrofit adapter.
     */
    RETROFIT_ADAPTER,
    /**
     * Logging category for share.
     */
    SHARE,
    /**
     * Category for data synchronization with online sources.
     */
    SOCIAL_CLOUD_SYNC,
    /**
     * Logging category for sound photo.
     */
    SOUND_PHOTO,
    /**
     * category for startup.
     */
    STARTUP,
    /**
     * category for recovery.
     */
    RECOVERY,
    /**
     * Logging category for Amazon.
     */
    AMAZON,
    /**
     * Logging category for Google Analytics and Tag Manager tracking.
     */
    GOOGLE_ANALYTICS,
    /**
     * Logging category for the PlayMemories sign-in.
     */
    PLAY_MEMORIES_LOGIN,
    /**
     * Logging category for the PlayMemories server communication.
     */
    PLAY_MEMORIES_SERVER_COMMUNICATION,
    /**
     * Logging category for the PlayMemories synchronization.
     */
    PLAY_MEMORIES_SYNC;
}
