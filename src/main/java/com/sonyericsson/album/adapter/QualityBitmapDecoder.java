package com.sonyericsson.album.adapter;

import android.graphics.Bitmap;

import com.sonyericsson.album.decoder.BitmapDecoder;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.util.MediaType;

/**
 * Maps a UiItem's requested quality level to a decode width, optionally stepping one level up
 * first.
 */
public class QualityBitmapDecoder {
    private BitmapDecoder mDecoder;

    private int[] mIncreasedQualityLookupTable;

    private int[] mQualityLookupTable;

    /**
     * Create a QualityBitmapDecoder from the given decoder.
     * @param decoder The decoder used for decoding.
     */
    public QualityBitmapDecoder(BitmapDecoder decoder) {
        mDecoder = decoder;
        // Only levels 1, 3, 5 and 10 are populated; the arrays have 11 slots so level 10 is a
        // direct index. Any other level maps to 0 in both tables. One step up goes 1 to 3, 3 to 5,
        // 5 to 10, and 10 stays at 10.
        mIncreasedQualityLookupTable = new int[11];
        mIncreasedQualityLookupTable[1] = 3;
        mIncreasedQualityLookupTable[3] = 5;
        mIncreasedQualityLookupTable[5] = 10;
        mIncreasedQualityLookupTable[10] = 10;
        mQualityLookupTable = new int[11];
        mQualityLookupTable[1] = BitmapOptionsManager.getLowQualityWidth();
        mQualityLookupTable[3] = BitmapOptionsManager.getMediumLowQualityWidth();
        mQualityLookupTable[5] = BitmapOptionsManager
                .getMediumQualityWidth();
        mQualityLookupTable[10] = BitmapOptionsManager.getHighQualityWidth();
    }

    /**
     * Requests a bitmap that has the quality level defined by uiItem.getRequestedQuality().
     *
     * @param filePath         The path of the file to decode.
     * @param identity         The identity of the file.
     * @param item             The UiItem that should receive the decoded bitmap.
     * @param increasedQuality Whether a higher quality than requested should be decoded.
     * @param orientation      The rotation of the file.
     * @param decodeJob        The job that should be reused for this request.
     * @param mimeType         The mimeType of the file.
     * @param isDrm            Whether or not the file is DRM protected.
     */
    public void requestBitmap(String filePath, long identity, UiItem item, boolean increasedQuality,
            int orientation, DecodeJob decodeJob, String mimeType, boolean isDrm) {
        int decoderQuality;
        int displayItemQuality = item.getRequestedQuality();
        decodeJob.mItem = item;
        // Each request bumps the item's content data version and tags the job with the new value.
        decodeJob.mJobId = item.increaseContentDataVersion();
        decodeJob.mQuality = displayItemQuality;
        if (decodeJob.mMediaType != MediaType.VIDEO) {
            if (increasedQuality) {
                // For example, level 3 with increasedQuality becomes level 5 and decodes at the
                // medium width.
                decoderQuality = mQualityLookupTable[mIncreasedQualityLookupTable[displayItemQuality]];
            } else {
                decoderQuality = mQualityLookupTable[displayItemQuality];
            }
        } else {
            /*
             * Video does not distinguish between the higher quality levels. Anything above the
             * lowest quality, or an increased quality request, decodes at medium width and is
             * marked as high quality.
             */
            if (displayItemQuality > 1 || increasedQuality) {
                decoderQuality = mQualityLookupTable[5];
                decodeJob.mQuality = 10;
            } else {
                decoderQuality = mQualityLookupTable[displayItemQuality];
            }
        }
        mDecoder.requestBitmap(filePath, decoderQuality, orientation, decodeJob, identity, mimeType,
                isDrm);
    }

    /**
     * Release a bitmap.
     * @param bitmap The bitmap to release.
     */
    public void releaseBitmap(Bitmap bitmap) {
        if (mDecoder != null) {
            mDecoder.releaseBitmap(bitmap);
        }
    }

    /**
     * Destroy the decoder.
     */
    public void destroy() {
        // Safe to call twice; after this, releaseBitmap does nothing.
        if (mDecoder != null) {
            mDecoder.destroy();
            mDecoder = null;
        }
    }
}
