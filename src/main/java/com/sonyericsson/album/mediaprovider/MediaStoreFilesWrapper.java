/*
 * Chooses, once when the class loads, between the extended file provider reached through
 * SemcMediaStore and the platform MediaStore Files table. A static initializer probes the extended
 * classes by reflection and records the outcome in sSemcMediaStoreAvailable. getContentUri and
 * getProjection both branch on that flag, so the URI and the column list always come from the same
 * provider. The extended projection names two extra columns that the platform table lacks.
 */
package com.sonyericsson.album.mediaprovider;

import android.net.Uri;
import android.provider.MediaStore;

import com.sonyericsson.provider.SemcMediaStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper class for MediaStore.Files.FileColumns/SemcMediaStore.ExtendedFiles.ExtendedFileColumns
 * Use {@link #getContentUri()} and {@link #getProjection()}
 */
public final class MediaStoreFilesWrapper {
    /**
     * The static initializer sets this on every path it catches, so callers see the outcome of the
     * probe and not this initial value.
     */
    private static boolean sSemcMediaStoreAvailable = true;

    // values for SOMC_FILE_TYPE
    public static final int COLUMN_NA = -1;
    public static final int SOMC_FILE_TYPE_NONE = 0;
    public static final int SOMC_FILE_TYPE_MPO_COVER = 1;
    public static final int SOMC_FILE_TYPE_BURST_COVER = 2;
    public static final int SOMC_FILE_TYPE_MPO = 128;
    public static final int SOMC_FILE_TYPE_BURST_IMAGE = 129;

    /**
     * The platform projection has 14 columns, with SIZE at index 13. In the extended projection
     * two columns come before SIZE, moving it to index 15, so cursor readers should look columns
     * up by name.
     */
    private static final String[] LOCAL_PROJECTION_BASIC = new String[] {
        Columns._ID,
        Columns.DATA,
        Columns.MEDIA_TYPE,
        Columns.MIME_TYPE,
        Columns.DATE_MODIFIED,
        "datetaken",
        "latitude",
        "longitude",
        "orientation",
        Columns.is_drm,
        Columns.width,
        Columns.height,
        "bucket_id",
        Columns.SIZE
    };

    private static final String[] LOCAL_PROJECTION_EXTENDED = new String[] {
        Columns._ID,
        Columns.DATA,
        Columns.MEDIA_TYPE,
        Columns.MIME_TYPE,
        Columns.DATE_MODIFIED,
        "datetaken",
        "latitude",
        "longitude",
        "orientation",
        Columns.is_drm,
        Columns.width,
        Columns.height,
        "bucket_id",
        ExtendedColumns.SOMC_FILE_TYPE,
        ExtendedColumns.FILE_LINK_PATH,
        Columns.SIZE
    };

    static {
        // The extended provider counts as available only if its classes load,
        // getContentUri("external") runs, and both column constants hold exactly the names used in
        // ExtendedColumns.
        try {
            // Looking the class up by name turns its absence into a caught ClassNotFoundException.
            Class<?> extendedFiles = Class.forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles");
            Method mGetContentUri = extendedFiles.getMethod("getContentUri", String.class);
            mGetContentUri.invoke(null, "external");

            Class<?> extendedFileColumns =
                    Class.forName("com.sonyericsson.provider.SemcMediaStore$ExtendedFiles$ExtendedFileColumns");
            Object somcFileType = extendedFileColumns.getDeclaredField("SOMC_FILE_TYPE").get(null);
            // A value mismatch is rethrown as NoSuchFieldException so it lands in the same catch
            // that clears the flag. This keeps the extended projection from naming columns the
            // provider does not know.
            if (!somcFileType.toString().equals("somctype")) {
                throw new NoSuchFieldException();
            }
            Object filePath = extendedFileColumns.getDeclaredField("FILE_LINK_PATH").get(null);
            if (!filePath.toString().equals("filelinkpath")) {
                throw new NoSuchFieldException();
            }
            sSemcMediaStoreAvailable = true;
        } catch (ClassNotFoundException e) {
            sSemcMediaStoreAvailable = false;
        } catch (NoSuchMethodException e) {
            sSemcMediaStoreAvailable = false;
        } catch (IllegalArgumentException e) {
            sSemcMediaStoreAvailable = false;
        } catch (IllegalAccessException e) {
            sSemcMediaStoreAvailable = false;
        } catch (InvocationTargetException e) {
            sSemcMediaStoreAvailable = false;
        } catch (NoSuchFieldException e) {
            sSemcMediaStoreAvailable = false;
        }
    }

    private MediaStoreFilesWrapper() {
    }

    /**
     * Adds three column names to the platform FileColumns. ExtendedColumns adds the two names that
     * only the extended projection uses.
     */
    public interface Columns extends android.provider.MediaStore.Files.FileColumns {
        String is_drm = "is_drm";
        String width = "width";
        String height = "height";
    }

    public interface ExtendedColumns extends Columns {
        String SOMC_FILE_TYPE = "somctype";
        String FILE_LINK_PATH = "filelinkpath";
    }


    public static boolean isSemcMediaStoreAvailable() {
        return sSemcMediaStoreAvailable;
    }

    public static Uri getContentUri() {
        if (sSemcMediaStoreAvailable) {
            // This direct reference is reached only after the probe has shown the class and method
            // are present.
            return SemcMediaStore.ExtendedFiles.getContentUri("external");
        }
        return MediaStore.Files.getContentUri("external");
    }

    public static String[] getProjection() {
        if (sSemcMediaStoreAvailable) {
            // Each call returns a fresh clone, so a caller that edits its array cannot change the
            // shared static projection.
            return LOCAL_PROJECTION_EXTENDED.clone();
        }
        return LOCAL_PROJECTION_BASIC.clone();
    }
}
