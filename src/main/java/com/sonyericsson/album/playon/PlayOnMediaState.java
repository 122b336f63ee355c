/*
 * States of the media sent to the Play On device; NOT_SELECTED means no media is in progress.
 */
package com.sonyericsson.album.playon;

public enum PlayOnMediaState {
    PREPARING,

    SHOWING,

    ERROR,

    NOT_SELECTED
}
