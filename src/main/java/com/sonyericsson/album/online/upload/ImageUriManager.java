package com.sonyericsson.album.online.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.album.online.upload.service.UploadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages list of image uris (and mime type) to be shared.
 */
public class ImageUriManager {

    private ParcelableData mParcelableData;


    /**
     * Constructor for ImageUriManager.
     *
     * @param intent Constructor extracts image uris and mime type from the intent
     */
    public ImageUriManager(Intent intent) {
        String action = intent.getAction();

        ArrayList<Uri> imageUriArray = null;
        // The single action carries one uri in EXTRA_STREAM and the multiple action carries a
        // list. Any other action leaves the list null and fails the check below.
        if ("com.sonyericsson.album.intent.action.UPLOAD_SINGLE".equals(action)) {
            imageUriArray = new ArrayList<Uri>();
            Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                imageUriArray.add(uri);
            }
        } else if ("com.sonyericsson.album.intent.action.UPLOAD_MULTIPLE".equals(action)) {
            imageUriArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // An absent or empty list is rejected with IllegalArgumentException.
        if (imageUriArray == null || imageUriArray.size() < 1) {
            throw new IllegalArgumentException("Uploading an image with null uri is not valid");
        }

        mParcelableData = new ParcelableData(intent.getType(), imageUriArray);
    }


    /**
     * Constructor for ImageUriManager.
     *
     * @param data Parcelable data
     */
    public ImageUriManager(ParcelableData data) {
        mParcelableData = data;
    }

    /**
     * Return uri list.
     *
     * @return uri list
     */
    public List<Uri> getUris() {
        // This is a read-only view over the live list. Later removeUri calls show through it, and
        // callers cannot change the list directly.
        return Collections.unmodifiableList(mParcelableData.mImageUriList);
    }

    /**
     * Remove uri from uri list.
     *
     * @param uri The uri to delete
     */
    public void removeUri(Uri uri) {
        // Removes only the first equal uri. An unknown uri leaves the list unchanged.
        mParcelableData.mImageUriList.remove(uri);
    }

    /**
     * Return an intent for uploading the images to the given album.
     *
     * @param context context for the intent
     * @param albumId album id
     * @param albumName album displayed name
     * @return upload intent
     */
    public Intent getUploadIntent(Context context, String albumId, String albumName) {
        Intent uploadIntent = new Intent().setClass(context, UploadService.class);
        uploadIntent.setAction(UploadConstants.ACTION_UPLOAD_IMAGE);
        uploadIntent.setType(mParcelableData.mMimeType);
        uploadIntent.putExtra(UploadConstants.IMAGE_ALBUM_ID_EXTRA, albumId);
        uploadIntent.putExtra(UploadConstants.IMAGE_ALBUM_NAME_EXTRA, albumName);
        uploadIntent.putParcelableArrayListExtra(UploadConstants.URI_EXTRA,
                mParcelableData.mImageUriList);
        return uploadIntent;
    }

    /**
     * Return parcelable data.
     *
     * @return PracelableData
     */
    public Parcelable toParcelable() {
        // Returns the held object itself, so removals made before saving are part of what gets
        // saved.
        return mParcelableData;
    }

    /**
     * Parcelable class for ImageUriManager.
     */
    public static class ParcelableData implements Parcelable {
        /**
         * writeToParcel writes the mime type and then the list, so the Parcel constructor must
         * read them in that same order. Reordering either side makes the fields be read from the
         * wrong positions.
         */
        private ArrayList<Uri> mImageUriList = new ArrayList<Uri>();
        public String mMimeType;

        /**
         * Constructor for ParcelableData.
         *
         * @param in parcel
         */
        public ParcelableData(Parcel in) {
            mMimeType = in.readString();
            in.readTypedList(mImageUriList, Uri.CREATOR);
        }

        /**
         * Constructor for ParcelableData.
         *
         * @param mimeType mimetype
         * @param uriList uri list
         */
        public ParcelableData(String mimeType, ArrayList<Uri> uriList) {
            mMimeType = mimeType;
            // Copies the elements, so later changes to the passed-in list do not reach this one.
            mImageUriList.addAll(uriList);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMimeType);
            dest.writeTypedList(mImageUriList);
        }

        public static final Parcelable.Creator<ParcelableData> CREATOR
                = new Parcelable.Creator<ParcelableData>() {
            @Override
            public ParcelableData[] newArray(int size) {
                return new ParcelableData[size];
            }

            @Override
            public ParcelableData createFromParcel(Parcel source) {
                return new ParcelableData(source);
            }
        };
    }
}
