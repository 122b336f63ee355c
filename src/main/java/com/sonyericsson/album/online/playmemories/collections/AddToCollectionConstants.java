package com.sonyericsson.album.online.playmemories.collections;

/**
 * Constants for add to collection.
 */
public class AddToCollectionConstants {

    /**
     * Action for AddToCollection service intents.
     */
    public static final String ACTION_ADD_TO_COLLECTION = "add_to_collection";

    /**
     * Content uris of items to upload extra key for AddToCollection intents.
     */
    public static final String EXTRA_CONTENT_URIS_TO_UPLOAD = "CONTENT_URIS";

    /**
     * Online ids of items to add extra key for AddToCollection intents.
     */
    public static final String EXTRA_ONLINE_IDS_TO_ADD = "ONLINE_IDS";

    /**
     * Collection id extra for AddToCollection intents.
     */
    public static final String EXTRA_COLLECTION_ID = "COLLECTION_ID";

    /**
     * A boolean extra that specifies whether to create a new collection.
     */
    public static final String EXTRA_CREATE_NEW_COLLECTION = "CREATE_NEW_COLLECTION";

    /**
     * Collection name extra for AddToCollection intents.
     */
    public static final String EXTRA_COLLECTION_NAME = "COLLECTION_NAME";

    /**
     * Collection description extra for AddToCollection intents.
     */
    public static final String EXTRA_COLLECTION_DESCRIPTION = "COLLECTION_DESCRIPTION";
}
