/*
 * Copies an image from a web address or a content URI into a uniquely named file under a public
 * external storage directory on a background thread, then reports the outcome on the UI thread.
 * doInBackground opens the input stream, picks the destination, creates its parent directory and
 * copies the bytes, returning the file only when the whole copy finished. onPostExecute shows a
 * success or failure toast and asks the media scanner to index a saved file.
 */
package com.sonyericsson.album.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads and saves an image to Download.
 */
public class SaveImageTask extends AsyncTaskWrapper<Void, Void, File> {

    private static final int FILE_STREAM_BUFFER_SIZE = 8_000;
    private final Context mContext;
    private final Uri mUri;
    private final String mMimeType;
    /**
     * Volatile because doInBackground may replace a null value with the Downloads directory on the
     * worker thread, and onPostExecute reads it on the UI thread for the toast text.
     */
    private volatile String mSaveDirectory;

    /**
     * Instantiate SaveImageTask.
     * @param context Context
     * @param uri content uri
     * @param mimetype mimetype
     * @param saveDirectory save directory
     */
    public SaveImageTask(final Context context, final Uri uri, final String mimetype,
        final String saveDirectory) {
        super();
        mContext = context;
        mUri = uri;
        mMimeType = mimetype;
        mSaveDirectory = saveDirectory;
    }

    @Override
    protected File doInBackground(final Void... params) {
        File retFile = null;
        boolean fileCreated = false;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // The prefix test matches both http and https addresses; anything else is opened
            // through the ContentResolver.
            if (mUri.toString().startsWith("http")) {
                URL url = new URL(mUri.toString());
                URLConnection urlConnection = url.openConnection();
                urlConnection.setUseCaches(false);
                is = urlConnection.getInputStream();
            } else {
                is = mContext.getContentResolver().openInputStream(mUri);
            }
            // Turning a null stream into FileNotFoundException sends it down the same logged
            // failure path as a file that cannot be opened.
            if (is == null) {
                throw new FileNotFoundException("Input stream was null. Uri: " + mUri);
            }

            if (mSaveDirectory == null) {
                mSaveDirectory = Environment.DIRECTORY_DOWNLOADS;
            }

            String directoryName = Environment.getExternalStoragePublicDirectory(mSaveDirectory).toString();
            retFile = Utils.getUniqueDestinationFile(mContext, directoryName, mUri, mMimeType);
            if (retFile == null) {
                // No file to copy to.
                return null;
            }
            File parent = retFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                // No directory. Cannot copy.
                return null;
            }

            fos = new FileOutputStream(retFile);
            byte[] buffer = new byte[FILE_STREAM_BUFFER_SIZE];
            int nbr = 0;
            // Copies in 8000-byte chunks until read returns -1; each write uses the count actually
            // read, since the last chunk is usually shorter.
            while ((nbr = is.read(buffer)) != -1) {
                fos.write(buffer, 0, nbr);
            }
            // Set only after the full copy succeeds, so any exception leaves it false and the
            // method returns null.
            fileCreated = true;
        } catch (FileNotFoundException e) {
            Logger.e("Could not open file: " + e.getMessage());
        } catch (IOException ioe) {
            Logger.e("Could not open http connection.");
        } catch (SecurityException se) {
            Logger.e("Could not open Input stream. Uri: " + mUri);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.e("Could not close input stream.");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.e("Could not close output stream.");
                }
            }
        }

        return fileCreated ? retFile : null;
    }

    @Override
    protected void onPostExecute(final File result) {
        String toastText;
        if (result != null) {
            toastText = mContext.getResources().getString(R.string.album_toast_saved_to_txt, mSaveDirectory);
        } else {
            toastText = mContext.getResources().getString(R.string.album_toast_saved_failed_txt);
        }
        Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
        // Scanning the new path lets the media provider list the saved image.
        if (result != null) {
            MediaScannerConnection.scanFile(mContext, new String[] {
                result.getAbsolutePath()
            } , null, null);
        }
        super.onPostExecute(result);
    }
}
