/*
 * Contract for a tile decoder: say whether a MIME type is handled, fill the given bitmap with one
 * tile and report success, and release held resources on stop.
 */
package com.prirevik.tile.producer;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface ITileProducer {

    public boolean canDecode(String mimeType);

    public boolean decodeTile(TileProducer tileProducer, int imageKey, String imagePath, InputStream inputStream,
            int tileX, int tileY, int downscalingPower, Bitmap bitmap);
    
    public void 	stop();

}
