package com.sonyericsson.album.online.upload.util;

import android.animation.AnimatorListenerAdapter;

/**
 * The animator listener the upload screen's animations take; sub-classes override the events they
 * act on.
 */
public class BaseAnimatorListener extends AnimatorListenerAdapter {
}
