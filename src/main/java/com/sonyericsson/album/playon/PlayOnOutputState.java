/*
 * Output states reported to listeners; NORMAL is the manager's starting value.
 */
package com.sonyericsson.album.playon;

public enum PlayOnOutputState {
    NORMAL,

    FOUR_K,

    FOUR_K_AVAILABLE,

    FOUR_K_DISCONNECTING
}
