package com.sonyericsson.album.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.IOUtils;
import com.sonyericsson.album.util.MultiThreadedExecutor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prints a single image, loaded from a content {@link Uri}, as a one-page PDF
 * through the Android printing framework.
 *
 * @see android.print.PrintDocumentAdapter
 * @see android.print.PrintManager
 */
@TargetApi(19)
public class PrintHelper {

    /**
     * Image is scaled to fit inside visible area
     */
    public static final int SCALE_MODE_FIT = 1;

    /**
     * Image is scaled to fill the entire visible area
     */
    public static final int SCALE_MODE_FILL = 2;

    /**
     * The image is printed in color
     */
    public static final int COLOR_MODE_COLOR = 2;

    /**
     * The image is printed in black and white.
     */
    public static final int COLOR_MODE_MONOCHROME = 1;

    /**
     * Upper bound in pixels for the longest decoded side, kept to limit bitmap memory.
     */
    private static final int MAX_PRINT_SIZE = 3500;

    private static final int POINTS_PER_INCH = 72;

    private static final int MILS_PER_INCH = 1000;

    int mScaleMode = SCALE_MODE_FIT;

    int mColorMode = COLOR_MODE_COLOR;

    final Context mContext;

    /**
     * Creates an image printing helper.
     *
     * @param context
     *     context from which to grab content resolver to load bitmaps for printing
     */
    public PrintHelper(Context context) {
        mContext = context;
    }

    /**
     * Sets how the image is scaled to the printed page.
     *
     * @param scaleMode
     *     one of {@link #SCALE_MODE_FIT} or {@link #SCALE_MODE_FILL}
     */
    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    /**
     * Returns the current policy for scale mode.
     *
     * @return one of {@link #SCALE_MODE_FIT}, {@link #SCALE_MODE_FILL}
     */
    public int getScaleMode() {
        return mScaleMode;
    }

    /**
     * Sets the color mode of the output media.
     *
     * @param colorMode
     *     one of {@link #COLOR_MODE_MONOCHROME} or {@link #COLOR_MODE_COLOR}
     */
    public void setColorMode(int colorMode) {
        mColorMode = colorMode;
    }

    /**
     * Returns the current color mode of the output media.
     *
     * @return one of {@link #COLOR_MODE_MONOCHROME} or {@link #COLOR_MODE_COLOR}
     */
    public int getColorMode() {
        return mColorMode;
    }

    /**
     * Print an image represented by its {@link Uri}, and provide some information about its rotation
     *
     * @param jobName
     *     a {@link String} with the job name
     * @param imageFile
     *     a {@link Uri} of the image to print
     * @param imageWidth
     *     width of image
     * @param imageHeight
     *     height of image
     * @param imageRotationDegrees
     *     how much media is rotated
     */
    public void print(final String jobName, final Uri imageFile,
            final int imageWidth, final int imageHeight, final int imageRotationDegrees)
            throws FileNotFoundException {
        PrintManager printManager = (PrintManager) mContext
                .getSystemService(Context.PRINT_SERVICE);

        boolean isLandscape;

        isLandscape = imageWidth > imageHeight;

        // Only exactly 90 or 270 count. Values such as -90 or 450 are treated as no rotation.
        boolean needsRotation =
                imageRotationDegrees == 90 || imageRotationDegrees == 270;

        PrintAttributes.MediaSize mediaSize;
        // A landscape image stored with a 90 or 270 degree rotation is shown upright as portrait,
        // so the two flags are XORed. For example, 4000x3000 at 90 degrees asks for portrait
        // media.
        if (isLandscape ^ needsRotation) {
            mediaSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
        } else {
            mediaSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
        }

        // The color mode goes straight to PrintAttributes, so the COLOR_MODE constants must keep
        // the framework's values: 1 for monochrome, 2 for color.
        PrintAttributes attr = new PrintAttributes.Builder()
                .setMediaSize(mediaSize)
                .setColorMode(mColorMode)
                .build();

        // A final copy so the anonymous adapter can capture it.
        final boolean rotated = needsRotation;
        printManager.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes mAttributes;

            @Override
            public void onWrite(
                    final PageRange[] pageRanges,
                    final ParcelFileDescriptor fileDescriptor,
                    final CancellationSignal cancellationSignal,
                    final WriteResultCallback writeResultCallback) {

                // The image is decoded and the PDF written on a worker thread, not on the thread
                // that delivers onWrite.
                MultiThreadedExecutor.INSTANCE.execute(new Runnable() {
                    @Override
                    public void run() {
                        write(pageRanges, fileDescriptor, cancellationSignal, writeResultCallback);
                    }
                });
            }

            private void write(
                    final PageRange[] pageRanges,
                    final ParcelFileDescriptor fileDescriptor,
                    final CancellationSignal cancellationSignal,
                    final WriteResultCallback writeResultCallback) {
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(mContext, mAttributes);

                Bitmap bitmap = null;
                FileOutputStream fileStream = null;

                try {
                    bitmap = loadConstrainedBitmap(imageFile, MAX_PRINT_SIZE);

                    if (bitmap == null) {
                        // Means there was a problem obtaining the image
                        writeResultCallback.onWriteFailed(null);
                        return;
                    }
                    PdfDocument.Page page = pdfDocument.startPage(1);

                    /* draw the bitmap to the page */
                    RectF contentRect = new RectF(page.getInfo().getContentRect());
                    Matrix matrix = new Matrix();

                    // The scale mode is read when the page is written, so setScaleMode takes
                    // effect until then. The color mode is fixed when print() is called.
                    int fittingMode = mScaleMode;

                    float rotation = 0;
                    float scale = 1;
                    float translateX = 0;
                    float translateY = 0;

                    if (rotated) {
                        rotation = 90;
                        // Only scale when the bitmap does not fit the page as it is
                        if (bitmap.getWidth() > page.getCanvas().getHeight()
                                || bitmap.getHeight() > page.getCanvas().getWidth()) {
                            // After the 90 degree turn the bitmap height lies along the page
                            // width, and its width along the page height.
                            scale = contentRect.width() / bitmap.getHeight();

                            // FILL takes the larger ratio so the page is covered and edges may be
                            // cropped. FIT takes the smaller so the whole image shows. For content
                            // 540x720 and bitmap 1080x960, the ratios are 0.5 and 0.75.
                            if (fittingMode == SCALE_MODE_FILL) {
                                scale = Math.max(scale, contentRect.height() / bitmap.getWidth());
                            } else {
                                scale = Math.min(scale, contentRect.height() / bitmap.getWidth());
                            }
                        }
                        // Rotating 90 degrees about the origin puts the image at negative x, so
                        // its rotated width (height * scale) is added back before centering. With
                        // content width 540, height 400 and scale 1, the image spans x 70..470.
                        translateX = (contentRect.width() + bitmap.getHeight() * scale) * .5f;
                        translateY = (contentRect.height() - bitmap.getWidth() * scale) * .5f;

                    } else {
                        // Only scale when the bitmap does not fit the page as it is
                        if (bitmap.getWidth() > page.getCanvas().getWidth()
                                || bitmap.getHeight() > page.getCanvas().getHeight()) {
                            scale = contentRect.width() / bitmap.getWidth();

                            if (fittingMode == SCALE_MODE_FILL) {
                                scale = Math.max(scale, contentRect.height() / bitmap.getHeight());
                            } else {
                                scale = Math.min(scale, contentRect.height() / bitmap.getHeight());
                            }
                        }
                        translateX = (contentRect.width() - bitmap.getWidth() * scale) * .5f;
                        translateY = (contentRect.height() - bitmap.getHeight() * scale) * .5f;
                    }

                    // The order matters: rotate about the origin, then scale, then move. The
                    // translate values are in page units and already include the scaled size.
                    matrix.postRotate(rotation);
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(translateX, translateY);

                    page.getCanvas().drawBitmap(bitmap, matrix, null);

                    pdfDocument.finishPage(page);

                    fileStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                    pdfDocument.writeTo(fileStream);
                    writeResultCallback.onWriteFinished(new PageRange[]{
                            PageRange.ALL_PAGES
                    });
                } catch (IOException e) {
                    Logger.e("Error writing printed content", e);
                    writeResultCallback.onWriteFailed(null);
                } finally {
                    if (pdfDocument != null) {
                        pdfDocument.close();
                    }
                    // This finally block also runs on the early return for a null bitmap, so the
                    // descriptor is closed on every path.
                    IOUtils.closeSilently(fileDescriptor);
                    IOUtils.closeSilently(fileStream);
                    if (bitmap != null) {
                        // Frees the pixel memory now, since the bitmap is not used after the page
                        // is drawn.
                        bitmap.recycle();
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldPrintAttributes,
                    PrintAttributes newPrintAttributes,
                    CancellationSignal cancellationSignal,
                    LayoutResultCallback layoutResultCallback,
                    Bundle bundle) {

                // Kept for write(), which builds the PDF with the attributes from the latest
                // layout.
                mAttributes = newPrintAttributes;
                // Mils are thousandths of an inch, and a PDF point is 1/72 inch. For example, 8500
                // mils gives 612 points.
                int width = (int) (mAttributes.getMediaSize().getWidthMils() /
                        (float) MILS_PER_INCH * POINTS_PER_INCH);

                int height = (int) (mAttributes.getMediaSize().getHeightMils() /
                        (float) MILS_PER_INCH * POINTS_PER_INCH);
                // Media with a width or height of zero or less cannot be laid out.
                if (height <= 0 || width <= 0) {
                    layoutResultCallback.onLayoutFailed(null);
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                        .setPageCount(1)
                        .build();
                // Tells the framework whether the layout differs, so it knows whether earlier
                // written output can still be used.
                boolean changed = !newPrintAttributes.equals(oldPrintAttributes);
                layoutResultCallback.onLayoutFinished(info, changed);
            }
        }, attr);
    }

    private Bitmap loadConstrainedBitmap(Uri uri, int maxSideLength) throws FileNotFoundException {
        // Non-positive sizes, a null uri or a null context throw IllegalArgumentException, not a
        // null result.
        if (maxSideLength <= 0 || uri == null || mContext == null) {
            throw new IllegalArgumentException("bad argument to getScaledBitmap");
        }
        Bitmap bitmap = null;
        // Decode only the bounds first
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in; no pixels are decoded, and the returned value
        // is null.
        opt.inJustDecodeBounds = true;
        loadBitmap(uri, opt);

        // Find the power-of-two sample size that brings the longest side within maxSideLength.
        int w = opt.outWidth;
        int h = opt.outHeight;
        if (w > 0 && h > 0) {
            int imageSide = Math.max(w, h);
            int sideLength = 1;
            // Halving gives a power-of-two sample size. For a longest side of 8000 and a limit of
            // 3500, the side goes 8000, 4000, 2000, so the sample size is 4.
            while (imageSide > maxSideLength) {
                imageSide >>>= 1;
                sideLength <<= 1;
            }

            // Skip decoding if sampling would leave the smallest side empty
            int smallestSide = Math.min(w, h);
            // A thin image such as 8000x3 with sample size 4 would have a zero-pixel side, so no
            // bitmap is decoded and null is returned.
            if (sideLength > 0 && smallestSide / sideLength > 0) {
                opt = new BitmapFactory.Options();
                opt.inMutable = true;
                opt.inSampleSize = sideLength;
                bitmap = loadBitmap(uri, opt);
            }
        }
        return bitmap;
    }

    private Bitmap loadBitmap(Uri uri, BitmapFactory.Options o) throws FileNotFoundException {
        if (uri == null || mContext == null) {
            throw new IllegalArgumentException("bad argument to loadBitmap");
        }
        Bitmap returnedBitmap = null;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(uri);
            // Null when the stream cannot be decoded as an image.
            returnedBitmap = BitmapFactory.decodeStream(is, null, o);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.w("close fail ", e);
                }
            }
        }
        return returnedBitmap;
    }

}
