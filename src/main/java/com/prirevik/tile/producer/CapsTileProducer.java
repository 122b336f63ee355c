/*
 * Decodes tiles for a fixed set of common still-image MIME types by turning the tile's grid
 * position into a pixel offset in the full image and passing the decode to the native layer. stop
 * has nothing to release.
 */
package com.prirevik.tile.producer;

import android.graphics.Bitmap;

import com.prirevik.tile.JNI;

import java.io.InputStream;
import java.util.HashSet;

public final class CapsTileProducer implements ITileProducer {

    /**
     * Static, so the debug lines of one call stay together in the log even when several instances
     * decode at once.
     */
    static Object lock = new Object();

    private static HashSet<String> sMimeSet = new HashSet<String>();

    static {
        sMimeSet.add("image/jpeg");
        sMimeSet.add("image/png");
        sMimeSet.add("image/x-jps");
        sMimeSet.add("image/vnd.wap.wbmp");
        sMimeSet.add("image/tiff");
        sMimeSet.add("image/bmp");
        sMimeSet.add("image/x-ms-bmp");
        sMimeSet.add("image/x-bmp");
        sMimeSet.add("image/gif");
    }

    @Override
    public boolean canDecode(String mimeType) {
        // A null MIME type never matches.
        if (mimeType != null) {
            return sMimeSet.contains(mimeType);
        } else {
            return false;
        }
    }

    @Override
    public boolean decodeTile(TileProducer tileProducer, int imageKey, String imagePath, InputStream inputStream,
            int tileX, int tileY, int downscalingPower, Bitmap bitmap) {
        int tileSize = tileProducer.getTileSize();
        // Tile (2,1) with tile size 256 and power 1 gives downscaling 2 and a pixel offset of
        // (1024, 512) in the full-resolution image.
        int downscaling = 1 << downscalingPower;
        int imgX = tileX * tileSize * downscaling;
        int imgY = tileY * tileSize * downscaling;

        if (LogUtil.LOG_DEBUG) {
            synchronized (lock) {
                LogUtil.d(" CapsTileProducer");
                LogUtil.d("  Image path: " + imagePath);
                LogUtil.d("  Down pwr  : " + downscalingPower);
                LogUtil.d("  Tile (x, y) = (" + imgX + ", " + imgY + ")");
            }
        }

        return JNI.decodeTile(imageKey, imagePath, inputStream, imgX, imgY, downscalingPower, bitmap);
    }

    @Override
    public void stop() {
    	
    }
}
