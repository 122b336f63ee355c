package com.sonyericsson.scenic.system;

import android.os.Bundle;

/**
 * An abstract {@link ScenicApp} with extra interfaces for {@link ScenicWallpaper}.
 */
public interface ScenicWallpaperApp extends ScenicApp {

    /**
     * These mirror the WallpaperService.Engine callbacks with the same parameters.
     * ScenicGLWallpaperEngine forwards them only to apps implementing this interface, and returns
     * onCommand's result as the engine's own.
     */
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested);

    public void onDesiredSizeChanged(int desiredWidth, int desiredHeight);

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset);
}
