/*
 * Looks up one image in the external MediaStore images table by its canonical path and turns the
 * requested date columns into DateTimeMetadata entries with no known time offset. The constructor
 * fixes which date types to read and rejects any outside the supported two. createProjections
 * builds the query columns from that set, and createDateTimeMetadata reads one value per type from
 * the first matching row. A failed path resolution, a null cursor or no matching row all end with
 * an empty list.
 */
package com.sonyericsson.album.datetime.reader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreDateTimeReader implements IDateTimeReader {

    private static final String TAG = "MediaStoreDateTimeReader";

    private static final String SELECTION = MediaStore.Images.ImageColumns.DATA + "=?";

    /**
     * Only these two types map to MediaStore columns; the constructor check and both switch
     * statements below must stay in step with this set.
     */
    private static final Set<DateType> SUPPORT_DATE_TYPES = new HashSet<DateType>() {
        {
            add(DateType.MEDIA_STORE_DATE_TAKEN);
            add(DateType.MEDIA_STORE_DATE_MODIFIED);
        }
    };

    private final Context mContext;
    private final Set<DateType> mTargetDateTypes;

    public MediaStoreDateTimeReader(@NonNull Context context,
                                    @NonNull Set<DateType> targetDateTypes) {
        // Validate target date types
        for (DateType dateType : targetDateTypes) {
            // Rejecting unsupported types here keeps the default branches of the later switches
            // from firing during a read.
            if (!SUPPORT_DATE_TYPES.contains(dateType)) {
                throw new IllegalArgumentException("Not support " + dateType);
            }
        }
        mContext = context;
        mTargetDateTypes = targetDateTypes;
    }

    @Override
    public List<DateTimeMetadata> readDateTime(File file) {
        List<DateTimeMetadata> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            // The row is matched on the canonical path, so symlinks and relative segments are
            // resolved before comparison; getCanonicalPath can throw IOException, which is caught
            // below.
            cursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    createProjections(),
                    SELECTION,
                    new String[]{
                            file.getCanonicalPath()
                    },
                    null);

            if (cursor == null) {
                return list;
            }

            // Only the first matching row is used; one entry is added per target type, so on a hit
            // the list size equals the size of the target set.
            if (cursor.moveToFirst()) {
                for (DateType type : mTargetDateTypes) {
                    DateTimeMetadata dateTimeMetadata = createDateTimeMetadata(type, cursor);
                    list.add(dateTimeMetadata);
                }
            } else {
                Log.d(TAG, "Not found in MediaStore");
            }
        } catch (IOException e) {
            Log.w(TAG, "IOException:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private DateTimeMetadata createDateTimeMetadata(DateType type, Cursor cursor) {
        long utcMillis;
        // MediaStore gives no time zone here, so every entry carries INVALID_OFFSET_TIME.
        long offsetMillis = DateTimeMetadata.INVALID_OFFSET_TIME;

        switch (type) {
            case MEDIA_STORE_DATE_TAKEN:
                utcMillis = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                break;
            case MEDIA_STORE_DATE_MODIFIED:
                // For example, a stored value of 1500000000 seconds becomes 1500000000000 ms.
                int modifiedColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                // MediaStore stores the modified date in seconds
                utcMillis = cursor.getLong(modifiedColumn) * 1000;
                break;
            default:
                throw new IllegalArgumentException("Not support " + type);
        }

        return new DateTimeMetadata(type, utcMillis, offsetMillis);
    }

    private String[] createProjections() {
        List<String> projects = new ArrayList<>();
        for (DateType type : mTargetDateTypes) {
            switch (type) {
                case MEDIA_STORE_DATE_TAKEN:
                    projects.add(MediaStore.Images.Media.DATE_TAKEN);
                    break;
                case MEDIA_STORE_DATE_MODIFIED:
                    projects.add(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                    break;
                default:
                    throw new IllegalArgumentException("Not support " + type);
            }
        }
        return projects.toArray(new String[0]);
    }
}
