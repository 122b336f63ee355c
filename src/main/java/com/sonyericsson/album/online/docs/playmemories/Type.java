package com.sonyericsson.album.online.docs.playmemories;

/**
 * Types that are parsed out of ids which is later used inside the DocumentsProvider.
 */
public interface Type {
    /**
     * The type part of document ids, matched exactly by handlesId.
     */
    String ROOT = "pmo_root";
    String COLLECTION = "pmo_collection";
    String ITEM = "pmo_item";
}
