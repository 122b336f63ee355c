// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): checks an upload can skip
package com.amazon.clouddrive.model;

/**
 * Checks an upload can skip.
 */
public enum Suppress {
    /** Store the file even when a file with the same content exists. */
    Deduplication
}
