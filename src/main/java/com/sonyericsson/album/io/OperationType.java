package com.sonyericsson.album.io;

/**
 * Available I/O operations.
 */
public enum OperationType {
    /** Move operation. Moves item from one folder to another. */
    MOVE,
    /** Delete operation. Deletes items. */
    DELETE,
    /** Copy operation. Copies item to folder. */
    COPY
}
