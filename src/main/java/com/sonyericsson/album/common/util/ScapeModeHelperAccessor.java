/*
 * Exposes a holder's ScapeModeHelper so callers can read display rotation or register for
 * landscape/seascape switches.
 */
package com.sonyericsson.album.common.util;

public interface ScapeModeHelperAccessor {
    ScapeModeHelper getScapeModeHelper();
}
