package com.sonyericsson.album.faceeditor.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws a face image filling its bounds: the image is scaled to cover them and its centre is
 * kept, so a face of any aspect ratio fills a square cell without being stretched.
 */
public class FaceImageDrawable extends BitmapDrawable {

    private final Rect mSource = new Rect();

    /**
     * Creates the drawable.
     *
     * @param res the resources, for the density.
     * @param bitmap the face image.
     */
    public FaceImageDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        Rect bounds = getBounds();
        if (bitmap == null || bitmap.isRecycled() || bounds.isEmpty()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The part of the image with the bounds' aspect ratio, centred.
        if ((long) width * bounds.height() > (long) height * bounds.width()) {
            int cropWidth = (int) ((long) height * bounds.width() / bounds.height());
            int left = (width - cropWidth) / 2;
            mSource.set(left, 0, left + cropWidth, height);
        } else {
            int cropHeight = (int) ((long) width * bounds.height() / bounds.width());
            int top = (height - cropHeight) / 2;
            mSource.set(0, top, width, top + cropHeight);
        }
        canvas.drawBitmap(bitmap, mSource, bounds, getPaint());
    }
}
