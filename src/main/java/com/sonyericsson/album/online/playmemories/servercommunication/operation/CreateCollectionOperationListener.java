package com.sonyericsson.album.online.playmemories.servercommunication.operation;

/**
 * Listener for {@link CreateCollectionOperation}.
 */
public interface CreateCollectionOperationListener {
    /**
     * This method should be called when the new collection has been created. All items have not
     * been added to the collection yet it has only been assigned an online id.
     *
     * @param collectionOnlineId The server id of the new collection.
     */
    public void onCollectionCreated(String collectionOnlineId);
}
