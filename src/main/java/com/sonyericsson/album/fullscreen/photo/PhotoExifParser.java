package com.sonyericsson.album.fullscreen.photo;

import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * EXIF Parser.
 */
public class PhotoExifParser extends Handler {

    /**
     * At most one worker thread over an unbounded queue, so reads run one at a time in submission
     * order. With a core size of 0 the thread exits after 60 seconds idle.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(0, 1, 60,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Exif listener.
     */
    public interface Listener {
        /**
         * Called when Exif data has been parsed.
         *
         * @param fileName The file name.
         * @param userData User data.
         * @param exifData The Exif data.
         */
        void onExifParsed(String fileName, Object userData, PhotoParameters exifData);

        /**
         * Called when no Exif data could be parsed.
         *
         * @param fileName The file name.
         * @param userData User data.
         */
        void onExifFailed(String fileName, Object userData);
    }

    private static class Result {
        private final Listener mListener;
        private final Object mUserData;
        private final PhotoParameters mExifData;
        private final String mFileName;

        /**
         * Wrapper for Exif results.
         *
         * @param listener The listener.
         * @param userData User data.
         * @param fileName The file name.
         * @param exifData The Exif data.
         */
        public Result(Listener listener, Object userData, String fileName, PhotoParameters exifData) {
            mListener = listener;
            mUserData = userData;
            mExifData = exifData;
            mFileName = fileName;
        }
    }

    /**
     * The PhotoExifParser should only be used in combination with a Looper.
     */
    public PhotoExifParser() {
        // Bound to the main looper, so handleMessage and every listener callback run on the UI
        // thread, whichever thread builds the parser.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        // readPhotoParametersAsync posts a Result here. A null mExifData means the file itself
        // could not be read; missing tags still count as parsed.
        Result result = (Result) message.obj;
        if (result.mExifData != null) {
            result.mListener.onExifParsed(result.mFileName, result.mUserData, result.mExifData);
        } else {
            result.mListener.onExifFailed(result.mFileName, result.mUserData);
        }
    }

    /**
     * Starts reading Exif data asynchronously. When finished, the listener is notified. Should only
     * be called from the UI thread.
     *
     * @param filePath The file path.
     * @param userData User data that will be passed back in
     *            {@link Listener#onExifParsed(String, Object, PhotoParameters)} or
     *            {@link Listener#onExifFailed(String, Object)}.
     * @param listener The listener to call back on.
     */
    public void readPhotoParametersAsync(final String filePath, final Object userData,
            final Listener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null only when opening the file throws IOException, which turns into
                // onExifFailed.
                PhotoParameters parameters = null;
                try {
                    parameters = readPhotoParameters(filePath);
                } catch (IOException e) {
                    Logger.w("Could not read Exif data for file \"" + filePath + "\"", e);
                }
                // Hands the result from the worker thread to the main looper.
                sendMessage(obtainMessage(0,
                        new Result(listener, userData, filePath, parameters)));
            }
        });
    }

    private PhotoParameters readPhotoParameters(String filePath) throws IOException {
        ExifInterface exif = new ExifInterface(filePath);
        PhotoParameters parameters = new PhotoParameters();
        // Each tag is parsed on its own. A missing or non-integer value leaves that field at its
        // default (orientation 0, has-flags false) and does not affect the other tags.
        try {
            parameters.setOrientation(getAttributeInt(exif, ExifInterface.TAG_ORIENTATION));
        } catch (NumberFormatException e) {
        }
        try {
            parameters.setISOSpeedRatings(getAttributeInt(exif, ExifInterface.TAG_ISO));
        } catch (NumberFormatException e) {
        }
        try {
            parameters.setFlash(getAttributeInt(exif, ExifInterface.TAG_FLASH));
        } catch (NumberFormatException e) {
        }

        String model = exif.getAttribute(ExifInterface.TAG_MODEL);
        if (model != null) {
            parameters.setModel(model);
        }

        return parameters;
    }

    /**
     * A missing tag throws the same exception as an unparsable one, so callers need a single
     * catch. For example, both null and "abc" throw.
     */
    private int getAttributeInt(ExifInterface exif, String tag) throws NumberFormatException {
        String valueString = exif.getAttribute(tag);
        if (valueString == null) {
            throw new NumberFormatException("Invalid value.");
        }
        return Integer.parseInt(valueString);
    }

}
