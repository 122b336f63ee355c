package com.sonyericsson.album.albumcommon.list;

/**
 * Interface for group and detail items.
 */
public interface ItemInterface {
}
