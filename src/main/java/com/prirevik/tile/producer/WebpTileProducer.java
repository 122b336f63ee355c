/*
 * Fallback decoder built on Android's BitmapRegionDecoder, accepting any MIME type that does not
 * start with video, null included. decodeTile maps the tile's grid position to a source rectangle
 * clipped to the image, decodes that region subsampled, and draws it onto the caller's bitmap over
 * opaque black. Region decoders are kept per path in a shared cache of at most five, oldest out
 * first, which stop empties.
 */
package com.prirevik.tile.producer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class WebpTileProducer implements ITileProducer {

    private final Object lock = new Object();

    /**
     * Static, so every instance shares one cache; it is created on the first decode.
     */
    private static DecoderCache sDecoderCache = null;

    @Override
    public boolean canDecode(String mimeType) {
        return (mimeType == null || !(mimeType.startsWith("video")));
    }

    @Override
    public boolean decodeTile(TileProducer tileProducer, int imageKey, String imagePath, InputStream inputStream,
            int imgX, int imgY, int downscalingPower, Bitmap bitmap) {
        boolean tileOk;
        Canvas canvas;
        BitmapFactory.Options options = null;
        Bitmap tileBitmap;
        BitmapRegionDecoder decoder;

        if (sDecoderCache == null) {
            sDecoderCache = new DecoderCache();
        }

        try {
            options = new BitmapFactory.Options();
            // Decodes the region in the destination bitmap's pixel format.
            options.inPreferredConfig = bitmap.getConfig();

            decoder = sDecoderCache.getDecoder(imagePath);

            int orgWidth = decoder.getWidth();
            int orgHeight = decoder.getHeight();

            int tileSize = tileProducer.getTileSize();
            // Example: tile size 256, power 2, tile (1,0) give downscaling 4 and a rectangle from
            // 1024 to 2048; clipping to a 1500-pixel-wide image leaves width 476.
            int downscaling = (1 << downscalingPower);

            Rect rect = new Rect();
            rect.left = imgX * tileSize * downscaling;
            rect.top = imgY * tileSize * downscaling;
            rect.right = rect.left + tileSize * downscaling;
            rect.bottom = rect.top + tileSize * downscaling;
            rect.right = rect.right < orgWidth ? rect.right : orgWidth;
            rect.bottom = rect.bottom < orgHeight ? rect.bottom : orgHeight;

            if(LogUtil.LOG_DEBUG) {
                synchronized (lock) {
                    LogUtil.d(" WebpTileProducer");
                    LogUtil.d("  Image path: " + imagePath);
                    LogUtil.d("  Down pwr  : " + downscalingPower);
                    LogUtil.d("  Tile (x, y) = (" + imgX + ", " + imgY + ")");
                    LogUtil.d("  Tile (l, t, r, b) = (" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ")");
                    LogUtil.d("  Tile (w,h) = " + rect.width() + "x" + rect.height());
                }
            }

            // A tile starting exactly at the image edge clips to zero size and fails without
            // decoding.
            if (rect.width() == 0 || rect.height() == 0) {
                tileOk = false;
            } else {
                // Subsampling by the same factor makes the region fit the tile: 1024 source pixels
                // at 4 become 256.
                options.inSampleSize = downscaling;
                tileBitmap = decoder.decodeRegion(rect, options);

                canvas = new Canvas(bitmap);
                // Black fills whatever the clipped region does not cover, such as the right and
                // bottom strips of an edge tile, and replaces old content left in a reused pool
                // bitmap.
                canvas.drawColor(0xFF000000);
                canvas.drawBitmap(tileBitmap, 0, 0, null);
                tileBitmap.recycle();

                tileOk = true;
            }
        } catch (IOException io) {
            tileOk = false;
        }
        catch (IllegalArgumentException iae){
            tileOk = false;
        }
        return tileOk;
    }

    @Override
    public void stop() {
        if (sDecoderCache != null) {
            sDecoderCache.clear();
        }
    }

    private class DecoderCache {

        private class Decoder {
            public String imagePath;
            public BitmapRegionDecoder decoder;

            public Decoder(String path, BitmapRegionDecoder brd) {
                imagePath = path;
                decoder = brd;
            }
        }

        private final Object mGuard = new Object();

        private final int MAX_NBR_DECODERS = 5;
        private final ArrayList<Decoder> mDecoderList = new ArrayList<Decoder>();

        public DecoderCache() {

        }

        public BitmapRegionDecoder getDecoder(String imagePath) throws IOException {
            BitmapRegionDecoder retVal = null;

            synchronized (mGuard) {
                if (!mDecoderList.isEmpty()) {
                    for(Decoder d : mDecoderList) {
                        // The loop does not stop at a match, but entries are added only after a
                        // miss under the same lock, so at most one entry has a given path.
                        if (d.imagePath.equals(imagePath)) {
                            retVal = d.decoder;
                        }
                    }
                }

                if (retVal == null) {
                    // An unreadable path throws IOException here, which decodeTile turns into a
                    // failed tile.
                    retVal = BitmapRegionDecoder.newInstance(imagePath, false);
                    // Beyond five decoders the oldest added entry is recycled and dropped, however
                    // recently it was used: a sixth path evicts the first one cached.
                    if (mDecoderList.size() < MAX_NBR_DECODERS) {
                        mDecoderList.add(new Decoder(imagePath, retVal));
                    } else {
                        Decoder d = mDecoderList.get(0);
                        d.decoder.recycle();
                        d.decoder = null;
                        d.imagePath = null;
                        mDecoderList.remove(0);

                        mDecoderList.add(new Decoder(imagePath, retVal));
                    }
                }
            }

            return retVal;
        }

        /**
         * Recycles every cached decoder, including ones getDecoder has already handed out.
         */
        public void clear() {
            synchronized (mGuard) {
                while(!mDecoderList.isEmpty()) {
                    Decoder d = mDecoderList.get(0);
                    d.decoder.recycle();
                    d.decoder = null;
                    d.imagePath = null;
                    mDecoderList.remove(0);
                }
            }
        }
    }
}
