/*
 * Marks a delivered result as final or as a low-resolution fallback.
 */
package com.prirevik.album;

public enum BitmapRequestResultType {

    FINAL_RESULT,
    LOW_RESOLUTION_FALLBACK;

}
