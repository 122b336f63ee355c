/*
 * Describes one deleted item for a delete event: MIME type, size, content type and capture rate
 * type. When a file path is given, it also holds the ISO and shutter speed read from the file's
 * EXIF data. String fields pass through IddUtil.formatStringData. IddDeleteEvent collects
 * instances and sums them through getSize.
 */
package com.sonyericsson.album.idd;

import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class IddDeleteContents {

    @SerializedName("mime_type")
    private final String mMimeType;

    @SerializedName("size")
    private final int mSize;

    @SerializedName("content_type")
    private final String mContentType;

    @SerializedName("capture_rate_type")
    private final String mCaptureRateType;

    /**
     * Integer rather than int so that a missing or unreadable ISO can stay null.
     */
    @SerializedName("iso")
    private final Integer mIso;

    @SerializedName("shutter_speed")
    private final String mShutterSpeed;

    public IddDeleteContents(String mimeType, int size, String contentType,
            String captureRateType, String filePath, String shutterSpeedUnit) {
        mMimeType = IddUtil.formatStringData(mimeType);
        mSize = size;
        mContentType = IddUtil.formatStringData(contentType);
        mCaptureRateType = IddUtil.formatStringData(captureRateType);

        // Both stay null when the path is empty, the file cannot be read, a tag is absent or its
        // value does not parse.
        Integer iso = null;
        String shutterSpeed = null;
        if (!TextUtils.isEmpty(filePath)) {
            try {
                ExifInterface exifInterface = new ExifInterface(filePath);
                String exifIso;
                // Above API level N the ISO is read from TAG_ISO_SPEED_RATINGS, otherwise from
                // TAG_ISO.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                    exifIso = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                } else {
                    exifIso = exifInterface.getAttribute(ExifInterface.TAG_ISO);
                }

                if (exifIso != null) {
                    // Integer.valueOf throws NumberFormatException for non-integer text such as
                    // "100.0". The catch below handles it, and because exposure time is read
                    // afterwards, shutter speed then stays null as well.
                    iso = Integer.valueOf(exifIso);
                }
                String exifShutterSpeed =
                        exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                if (exifShutterSpeed != null) {
                    // The exposure time is parsed as a float, formatted as a fraction by IddUtil,
                    // and followed by shutterSpeedUnit.
                    shutterSpeed = IddUtil.formatRationalAsFraction(Float.valueOf(exifShutterSpeed)) + shutterSpeedUnit;
                }
            } catch (IOException|NumberFormatException e){
                //NOP
            }
        }

        // Assigned after the try so that each final field is set exactly once, whichever path the
        // try takes.
        mIso = iso;
        mShutterSpeed = shutterSpeed;
    }

    public int getSize() {
        return mSize;
    }
}
