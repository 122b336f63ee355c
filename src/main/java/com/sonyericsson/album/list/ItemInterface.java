package com.sonyericsson.album.list;

/**
 * Interface for all list items supported by the list platform.
 */
public interface ItemInterface {
}
