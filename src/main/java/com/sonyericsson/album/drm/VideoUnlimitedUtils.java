package com.sonyericsson.album.drm;

import android.graphics.Bitmap;

import com.sonyericsson.album.debug.Logger;
import com.velnenor.vumetadata.SonyMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Utils related to video unlimited
 */
public final class VideoUnlimitedUtils {

    private static final String ENG = "eng";

    private static final String UND = "und";

    private static final String TEMP_FILE_PREFIX = "VUTemp";

    public static final String SNP_VIDEO_FILE_EXTENSION = ".mnv";

    private VideoUnlimitedUtils() {
    }

    /**
     * Get a JPEG thumbnail from a DRM video file.
     * @param filePath The file path to the DRM video.
     * @param tmpfolder A folder where we can create temporary files.
     * @return An input stream to a JPEG image.
     * @throws IOException If no thumbnail is found or the temporary file cannot be written.
     */
    public static InputStream getTempVideoUnlimitedStream(String filePath, String tmpfolder)
            throws IOException {
        SonyMetadataRetriever retriever = SonyMetadataRetriever.create(filePath);
        // Always release the retriever, even if getting the thumbnail fails
        Bitmap bmp;
        try {
            bmp = getThumbnailBitmap(retriever);
        } finally {
            retriever.release();
        }

        // getThumbnailBitmap returns null when there are no languages or no usable index; that
        // becomes the IOException the method promises.
        if (bmp == null) {
            throw new IOException("Unable to create stream to VU thumbnail for " + filePath);
        }

        OutputStream outstream = null;

        try {
            // The prefix lets cleanup() find this file later. It is not deleted here because the
            // returned stream still reads from it.
            File temp = File.createTempFile(TEMP_FILE_PREFIX, ".jpg", new File(tmpfolder));
            outstream = new FileOutputStream(temp);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
            // The bitmap is not used after compression, so its pixel memory is freed right away.
            bmp.recycle();

            return new FileInputStream(temp);

        } catch (IOException e) {
            throw new IOException("Unable to create temp file for VU thumbnail creation"
                    + filePath);
        } finally {
            // outstream is still null if the temp file could not be created or opened.
            if (null != outstream) {
                try {
                    outstream.close();
                } catch (IOException e) {
                    Logger.d("Unable to close stream for " + filePath);
                }
            }
        }
    }

    /**
     * Cleanup the cache folder from all files starting with tempFilePrefix
     * @param cachefolder
     */
    public static void cleanup(String cachefolder) {
        String[] files = new File(cachefolder).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(TEMP_FILE_PREFIX);
            }

        });
        // File.list returns null when the folder does not exist or cannot be read.
        if (files != null) {
            for (String filePath : files) {
                // list() yields bare names, so each path is rebuilt against the folder.
                File file = new File(cachefolder + File.separator + filePath);
                // A failed delete is only logged; the remaining files are still tried.
                if (!file.delete()) {
                    Logger.d("Unable to delete, or file was already deleted: " + filePath);
                }
            }
        }
    }

    /*
     * Check if there exists a track with default locale
     */
    private static int getLangIdx(String[] langArray) {
        // Set to -1 as we have to check if we actually get any tracks
        int idx = -1;
        // Track choice: a track in the default locale's ISO 639-2 language wins at once; otherwise
        // the last "eng" track; otherwise the first track that is not "und"; only then the last
        // "und" track. Example with locale "deu" and ["und", "fra", "eng"]: index 2.
        int unkownidx = -1;
        for (int i = 0; i < langArray.length; i++) {
            String lang = langArray[i];
            if (lang.equals(Locale.getDefault().getISO3Language())) {
                idx = i;
                break;
            } else if (lang.equals(ENG)) {
                // if locale language is not found we set it to english
                idx = i;
            } else if (idx < 0 && !lang.equals(UND)) {
                // if not found and english isn't set we set it to the first
                // valid one
                idx = i;
            } else if (lang.equals(UND)) {
                unkownidx = i;
            }
        }
        // Only an empty array reaches the end with -1.
        if (idx < 0 && unkownidx >= 0) {
            // Didnt find any good language so set it to the unknown one
            idx = unkownidx;
        }
        return idx;

    }

    /**
     * Returns the thumbnail for the specified video as a Bitmap
     * @param retriever an instance of the MetadataRetriever already instantiated with the wanted
     *            video
     * @return a Bitmap containing the thumbnail, null if no thumbnail was found
     */
    private static Bitmap getThumbnailBitmap(SonyMetadataRetriever retriever) {
        int langIdx;
        // 2: language codes of the tracks
        String[] langArray = retriever.getStringArray(2);
        Bitmap bitmap = null;
        if (langArray == null) {
            Logger.d("No languages found when retrieving VU thumbnail.");
        } else {
            langIdx = getLangIdx(langArray);
            if (langIdx < 0) {
                Logger.d("No suitable id's found for language when retrieving VU thumbnail.");
            } else {
                // 4: thumbnail
                bitmap = retriever.getBitmapByLanguage(4, langIdx);
            }
        }
        return bitmap;
    }

}
