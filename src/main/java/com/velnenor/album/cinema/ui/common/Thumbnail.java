/*
 * Wraps a drawable together with the size it reports to the memory cache and a flag that marks an
 * error placeholder; the caller picks both values.
 */
package com.velnenor.album.cinema.ui.common;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.support.annotation.NonNull;

import com.velnenor.album.cinema.common.app.MemoryCacheManager;

public class Thumbnail extends DrawableWrapper implements MemoryCacheManager.Cacheable {
    public final boolean corrupted;
    private final int size;

    public Thumbnail(@NonNull Drawable drawable, int size, boolean corrupted) {
        super(drawable);
        this.size = size;
        this.corrupted = corrupted;
    }

    @Override // com.velnenor.album.cinema.common.app.MemoryCacheManager.Cacheable
    public int size() {
        return this.size;
    }
}
