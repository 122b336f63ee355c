/*
 * Gathers media statistics and passes them to IddFindAndFixEvent.trackEvent on a background
 * thread. It counts media-store rows by media type and counts image and video files found by
 * walking DCIM/100ANDRO, Pictures and Movies on primary storage, and on the SD card when one is
 * present. It also counts media-store rows whose DATA path lies in those same folders and sums the
 * absolute gaps between the file-system and database counts. Further figures cover private-flagged
 * images and videos, SD card presence, mount state and writability, and rows whose parent is 0.
 * Each figure comes from its own query or directory walk, with no state kept between calls.
 */
package com.sonyericsson.album.findandfix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.DiskInfoProxy;
import android.os.storage.StorageManager;
import android.os.storage.StorageManagerProxy;
import android.os.storage.StorageVolume;
import android.os.storage.StorageVolumeProxy;
import android.os.storage.VolumeInfoProxy;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides statistics of Find&Fix.
 */
public class FindAndFixChecker {
    /**
     * Together with MEDIA_MOUNT_POINT, this prefix is swapped by countMs so that the same SD
     * folder is also matched under its raw mount path.
     */
    private static final String MEDIA_PATH_FIRST = "/storage";
    private static final String MEDIA_MOUNT_POINT = "/mnt/media_rw";
    /**
     * Relative folder under a storage root; images and videos share it, so both counts walk the
     * same tree with different extension lists.
     */
    private static final String DIR_100ANDRO = Environment.DIRECTORY_DCIM + "/100ANDRO";
    private static final String DIR_100ANDRO_IMAGE = DIR_100ANDRO;
    private static final String DIR_100ANDRO_VIDEO = DIR_100ANDRO;
    private static final String DIR_PICTURES = Environment.DIRECTORY_PICTURES;
    private static final String DIR_MOVIES = Environment.DIRECTORY_MOVIES;
    private static final String JPG = ".jpg";
    private static final String JPEG = ".jpeg";
    private static final String PNG = ".png";
    private static final String GIF = ".gif";
    private static final String BMP = ".bmp";
    private static final String MP4 = ".mp4";
    private static final String TYPE_3GP = ".3gp";
    private static final String TYPE_3GPP = ".3gpp";
    private static final String TYPE_3GPP2 = ".3gpp2";
    /**
     * Extensions are matched against the end of the absolute path, either in lower case as written
     * or fully upper case; mixed case such as .Jpg is not counted.
     */
    private static final List<String> IMAGE_EXTENSIONS = new ArrayList<>(Arrays.asList(JPG, JPEG, PNG, GIF, BMP));
    private static final List<String> VIDEO_EXTENSIONS = new ArrayList<>(Arrays.asList(MP4, TYPE_3GP, TYPE_3GPP, TYPE_3GPP2));
    /**
     * Name of the probe file that both writability checks create and then delete.
     */
    private static final String DUMMY_FILE_NAME = "sdcard_write_test";
    private static final String DUMMY_FILE_MIME_TYPE = "text/plane";

    /**
     * Each selection compares MEDIA_TYPE with a constant inlined into the SQL, so no selection
     * arguments are passed.
     */
    private static final String IMAGE_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final String VIDEO_SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    /**
     * Each pair assigns 0 and 1 on its own terms: 0 means writable and mounted, yet for presence 0
     * means no card.
     */
    private static final int SD_CAN_WRITE = 0;
    private static final int SD_CAN_NOT_WRITE = 1;
    private static final int SD_EXIST = 1;
    private static final int SD_NOT_EXIST = 0;
    private static final int SD_MOUNT = 0;
    private static final int SD_UNMOUNT = 1;

    /**
     * Count images and send.
     * @param context the context.
     * @param trigger trigger
     */
    public static void postSendIdd(final Context context,
                                   final IddFindAndFixEvent.Trigger trigger) {
        // When the external media permissions are not granted, nothing is counted or sent, and the
        // caller gets no signal.
        String[] permissions = AlbumPermissionsRequest.EXTERNAL_MEDIA.getPermissions(context);
        if (AlbumPermissions.arePermissionsGranted(context, permissions)) {
            // Counting runs blocking queries and recursive directory walks, so it runs on a new
            // thread; every call starts a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAndSendIdd(context, trigger);
                }
            }).start();
        }
    }

    private static void checkAndSendIdd(Context context, IddFindAndFixEvent.Trigger trigger) {
        ContentResolver contentResolver = context.getContentResolver();
        // Each count is a separate query over the external files collection, so the figures are
        // not taken from a single snapshot.
        int allFile = countTotal(contentResolver);
        int otherFile = countType(contentResolver, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        int imageFile = countType(contentResolver, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        int audioFile = countType(contentResolver, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        int videoFile = countType(contentResolver, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        int playList = countType(contentResolver, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);

        // SD presence is computed once and passed to every folder count, so the file and database
        // counts for each folder include the card on the same terms.
        int sdExist = isSdExist(context);
        int imageFs100Andro = countFs(context, DIR_100ANDRO_IMAGE, sdExist, IMAGE_EXTENSIONS);
        int imageFsPictures = countFs(context, DIR_PICTURES, sdExist, IMAGE_EXTENSIONS);
        int videoFs100Andro = countFs(context, DIR_100ANDRO_VIDEO, sdExist, VIDEO_EXTENSIONS);
        int videoFsMovies = countFs(context, DIR_MOVIES, sdExist, VIDEO_EXTENSIONS);
        String[] columns = new String[]{MediaStore.Files.FileColumns.DATA};
        int imageDb100Andro = countMs(context, contentResolver, DIR_100ANDRO_IMAGE, columns, IMAGE_SELECTION, sdExist);
        int imageDbPictures = countMs(context, contentResolver, DIR_PICTURES, columns, IMAGE_SELECTION, sdExist);
        int videoDb100Andro = countMs(context, contentResolver, DIR_100ANDRO_VIDEO, columns, VIDEO_SELECTION, sdExist);
        int videoDbMovies = countMs(context, contentResolver, DIR_MOVIES, columns, VIDEO_SELECTION, sdExist);
        // diff adds absolute gaps per folder, so a surplus in one folder and a shortfall in
        // another never cancel: 10 files vs 7 rows plus 5 files vs 9 rows gives 3 + 4 = 7.
        int diff = checkDifference(imageFs100Andro, imageDb100Andro);
        diff += checkDifference(imageFsPictures, imageDbPictures);
        diff += checkDifference(videoFs100Andro, videoDb100Andro);
        diff += checkDifference(videoFsMovies, videoDbMovies);

        // Counts rows in the image and video collections whose IS_PRIVATE column is true, using
        // the selection built by SqlOps.isTrue.
        int imageDb = countImage(contentResolver, SqlOps.isTrue(MediaStore.Images.Media.IS_PRIVATE));
        int videoDb = countVideo(contentResolver, SqlOps.isTrue(MediaStore.Video.Media.IS_PRIVATE));

        int sdMount = checkSdMountState(context);
        int sdWrite = checkSdWritable(context);
        // Rows of the given media type whose PARENT value is exactly 0.
        int dbImageNoParent = countNoParent(contentResolver, IMAGE_SELECTION);
        int dbVideoNoParent = countNoParent(contentResolver, VIDEO_SELECTION);

        sendIdd(allFile, otherFile, imageFile, audioFile, videoFile, playList,
                imageFs100Andro, imageFsPictures, videoFs100Andro, videoFsMovies,
                imageDb100Andro, imageDbPictures, videoDb100Andro, videoDbMovies,
                diff, imageDb, videoDb,
                sdExist, sdMount, sdWrite, dbImageNoParent, dbVideoNoParent, trigger);
    }

    private static void sendIdd(int allFile, int otherFile, int imageFile, int audioFile, int videoFile, int playList,
                                int imageFs100Andro, int imageFsPictures, int videoFs100Andro, int videoFsMovies,
                                int imageDb100Andro, int imageDbPictures, int videoDb100Andro, int videoDbMovies,
                                int diff, int imageDb, int videoDb,
                                int sdExist, int sdMount, int sdWrite, int dbImageNoParent, int dbVideoNoParent, IddFindAndFixEvent.Trigger trigger) {
        IddFindAndFixEvent.trackEvent(allFile, otherFile, imageFile, audioFile, videoFile, playList,
                imageFs100Andro, imageFsPictures, videoFs100Andro, videoFsMovies,
                imageDb100Andro, imageDbPictures, videoDb100Andro, videoDbMovies,
                diff, imageDb, videoDb,
                sdExist, sdMount, sdWrite, dbImageNoParent, dbVideoNoParent, trigger);
    }

    /**
     * A null projection and null selection count every row of the external files collection; a
     * failed query counts as 0.
     */
    private static int countTotal(ContentResolver contentResolver) {
        return queryCount(contentResolver, MediaStore.Files.getContentUri("external"), null, null, null, null);
    }

    private static int countType(ContentResolver contentResolver, int type) {
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + type;
        return queryCount(contentResolver, MediaStore.Files.getContentUri("external"), null, selection, null, null);
    }

    /**
     * Adds the matching files under the folder on primary external storage to those under the same
     * relative folder on the SD card when sdExist is SD_EXIST; a folder that is missing or cannot
     * be listed adds 0.
     */
    private static int countFs(Context context, String dirName, int sdExist, List<String> extensionList) {
        int count = 0;

        String dir = Environment.getExternalStorageDirectory() + "/" + dirName;
        File fileInternal = new File(dir);
        if (fileInternal.exists() && fileInternal.list() != null) {
            count = checkExtensions(fileInternal, extensionList);
        }

        if (sdExist == SD_EXIST) {
            String sdCardPath = StoragePaths.getInstance(context).getExtCardPath();
            dir = sdCardPath + "/" + dirName;
            File fileExternal = new File(dir);
            if (fileExternal.exists() && fileExternal.list() != null) {
                count = count + checkExtensions(fileExternal, extensionList);
            }
        }
        return count;
    }

    /**
     * Recurses into every subdirectory and counts regular files whose absolute path ends with an
     * allowed extension, adding one per matching entry; with the given lists no file name matches
     * two entries, and a directory that cannot be listed adds 0.
     */
    private static int checkExtensions(File dir, List<String> allow) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                count = count + checkExtensions(file, allow);
            } else {
                String path = file.getAbsolutePath();
                for (String extension : allow) {
                    if (path.endsWith(extension) || path.endsWith(extension.toUpperCase())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Counts media-store rows of the selected type whose DATA path contains the folder, first on
     * primary storage and then, when the card exists, on the SD card under both its /storage path
     * and its /mnt/media_rw path; each query reads all rows of that type and filters the paths in
     * Java.
     */
    private static int countMs(Context context, ContentResolver contentResolver, String dir, String[] columns,
                               String selection, int sdExist) {
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory() + "/" + dir);
        int count = queryCountPathMs(contentResolver, MediaStore.Files.getContentUri("external"), columns, selection, null, null, dirs);

        if (sdExist == SD_EXIST) {
            dirs.clear();
            String sdCardPath = StoragePaths.getInstance(context).getExtCardPath();
            String dirSdCardStorage = sdCardPath + dir;
            dirs.add(dirSdCardStorage);
            // replaceFirst treats MEDIA_PATH_FIRST as a regex and changes only its first
            // occurrence, so a card path starting with /storage becomes the same path under
            // /mnt/media_rw.
            String dirSdCardMount = dirSdCardStorage.replaceFirst(MEDIA_PATH_FIRST, MEDIA_MOUNT_POINT);
            dirs.add(dirSdCardMount);
            count = count + queryCountPathMs(contentResolver, MediaStore.Files.getContentUri("external"), columns, selection, null, null, dirs);
        }
        return count;
    }

    private static int countImage(ContentResolver contentResolver, String selection) {
        return queryCount(contentResolver, MediaStore.Images.Media.getContentUri("external"), null, selection, null, null);
    }

    private static int countVideo(ContentResolver contentResolver, String selection) {
        return queryCount(contentResolver, MediaStore.Video.Media.getContentUri("external"), null, selection, null, null);
    }

    /**
     * Reports SD_EXIST only when StoragePaths says the external card path is valid.
     */
    private static int isSdExist(Context context) {
        return StoragePaths.getInstance(context).isExtCardPathValid() ? SD_EXIST : SD_NOT_EXIST;
    }

    /**
     * Probes a persisted SD tree Uri by creating a dummy document at its root and then deleting
     * it. GRANTED needs both steps to succeed. A null Uri, a null created document, a failed
     * delete, FileNotFoundException or SecurityException all give UNGRANTED, while
     * IllegalStateException gives READ_ONLY.
     */
    private static GrantCheckResult checkSdCardGranted(Context context, Uri uri) {
        GrantCheckResult result = GrantCheckResult.UNGRANTED;
        if (uri == null) {
            return result;
        }
        // The tree Uri names a grant rather than a document; building the document Uri from its
        // tree id gives the root document to create into.
        Uri rootDocumentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        try {
            Uri dummyFile = DocumentsContract.createDocument(context.getContentResolver(),
                    rootDocumentUri, DUMMY_FILE_MIME_TYPE, DUMMY_FILE_NAME);
            if (dummyFile != null && DocumentsContract.deleteDocument(context.getContentResolver(), dummyFile)) {
                result = GrantCheckResult.GRANTED;
            }
        } catch (FileNotFoundException e) {
            Logger.w("checkSdCardGranted FileNotFoundException");
        } catch (SecurityException e) {
            Logger.w("checkSdCardGranted SecurityException");
        } catch (IllegalStateException e) {
            result = GrantCheckResult.READ_ONLY;
            Logger.w("checkSdCardGranted IllegalStateException");
        }
        return result;
    }


    /**
     * Emulated volumes map to INTERNAL, and public volumes map by their disk to EXTERNAL_CARD or
     * EXTERNAL_USB; anything else, including a public disk that is neither, is UNKNOWN.
     */
    private static StorageType getVolumeType(VolumeInfoProxy volume) {
        int type = volume.getType();

        if (volume.isEmulatedType(type)) {
            return StorageType.INTERNAL;
        }
        if (volume.isPublicType(type)) {
            DiskInfoProxy disk = volume.getDisk();
            if (disk.isSd()) {
                return StorageType.EXTERNAL_CARD;
            }
            if (disk.isUsb()) {
                return StorageType.EXTERNAL_USB;
            }
        }

        return StorageType.UNKNOWN;
    }

    /**
     * Reads the SD card's state through whichever StorageManager route DependencyManager reports
     * as available, trying the volume info list first and the volume list second. If neither is
     * available or no card volume is found, sdState stays empty and the result is SD_UNMOUNT; only
     * a state equal to MEDIA_MOUNTED gives SD_MOUNT.
     */
    private static int checkSdMountState(Context context) {
        StorageManagerProxy storageManagerProxy = StorageManagerProxy.createProxy((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        String sdState = "";
        if (DependencyManager.isAvailable(context, CommonDependency.STORAGE_MANAGER_GET_PATH)) {
            List<VolumeInfoProxy> volumes = storageManagerProxy.getVolumes();
            for (VolumeInfoProxy volume : volumes) {
                if (getVolumeType(volume) == StorageType.EXTERNAL_CARD) {
                    // The state is passed through getEnvironmentForState before the MEDIA_MOUNTED
                    // comparison at the end.
                    sdState = volume.getEnvironmentForState(volume.getState());
                    break; // assume there is maximum one SD card mounted
                }
            }
        } else if (DependencyManager.isAvailable(CommonDependency.STORAGE_MANAGER_GET_VOLUME_LIST)) {
            StoragePaths storagePaths = StoragePaths.getInstance(context);
            StorageVolume[] volumes = storageManagerProxy.getVolumeList();
            for (StorageVolume volume : volumes) {
                StorageVolumeProxy volumeProxy = StorageVolumeProxy.createProxy(volume);
                // A volume matches when the external card path starts with that volume's path.
                if (storagePaths.getExtCardPath().startsWith(volumeProxy.getPath())) {
                    sdState = volume.getState();
                    break; // assume there is maximum one SD card mounted
                }
            }
        }

        return !sdState.equals(Environment.MEDIA_MOUNTED) ? SD_UNMOUNT : SD_MOUNT;
    }

    @SuppressWarnings("checkstyle:empty")
    private static int checkSdWritable(Context context) {
        // Before Android P the check writes a file into the app's own directory on the card; from
        // P on it needs a persisted tree grant for the card and reports SD_CAN_NOT_WRITE without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return checkSdWritableWithoutTreeUri(context);
        }
        Uri sdCardRootUri = null;
        List<UriPermission> persistUris = context.getContentResolver().getPersistedUriPermissions();
        // Only the first persisted permission whose tree lies on the card volume is tried; later
        // grants are ignored.
        for (UriPermission permission : persistUris) {
            if (isSdCardTree(context, permission.getUri())) {
                sdCardRootUri = permission.getUri();
                break;
            }
        }
        return checkSdCardGranted(context, sdCardRootUri) == GrantCheckResult.GRANTED ? SD_CAN_WRITE : SD_CAN_NOT_WRITE;
    }

    /**
     * A tree Uri belongs to the card when its tree document id starts with the card volume's UUID
     * followed by a colon; a non-tree Uri or a volume without a UUID never matches.
     */
    private static boolean isSdCardTree(Context context, Uri uri) {
        if (!DocumentsContract.isTreeUri(uri)) {
            return false;
        }
        StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE))
                .getStorageVolume(new File(StoragePaths.getInstance(context).getExtCardPath()));
        return volume != null && volume.getUuid() != null
                && DocumentsContract.getTreeDocumentId(uri).startsWith(volume.getUuid() + ":");
    }

    /**
     * Picks the first non-null app-specific external directory that is not under primary external
     * storage, writes one byte to a dummy file there and deletes it; SD_CAN_WRITE is returned only
     * when both the write and the delete succeed.
     */
    private static int checkSdWritableWithoutTreeUri(Context context) {
        int isWritable = SD_CAN_NOT_WRITE;
        String path = null;
        File[] files = context.getExternalFilesDirs(null);
        // use the first app-specific directory outside the primary external storage
        for (File f : files) {
            if (f != null) {
                String p = f.getAbsolutePath();
                if (!p.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    path = p + "/" + DUMMY_FILE_NAME;
                    break;
                }
            }
        }
        // With no app directory outside primary storage there is no card to test, so the result is
        // not writable.
        if (path == null) {
            return SD_CAN_NOT_WRITE;
        }
        // The outer try catches only IOException from close; such an exception is logged and
        // isWritable keeps the value set inside.
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(path);
                out.write(1);
                out.flush();
                File f = new File(path);
                // A file that was written but cannot be deleted still counts as not writable.
                if (!f.delete()) {
                    Logger.w("Dummy file can not be deleted.");
                    return isWritable;
                }
                isWritable = SD_CAN_WRITE;
            } catch (Exception e) {
                Logger.w("Failed to write dummy file to SD", e);
                isWritable = SD_CAN_NOT_WRITE;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            Logger.w("Failed to close OutputStream", e);
        }
        return isWritable;
    }

    private enum StorageType {
        INTERNAL,
        EXTERNAL_CARD,
        EXTERNAL_USB,
        UNKNOWN
    }

    private enum GrantCheckResult {
        GRANTED,
        UNGRANTED,
        READ_ONLY,
    }

    /**
     * Reads only the PARENT column for rows of the given type; queryCountNoParent decides which
     * rows count.
     */
    private static int countNoParent(ContentResolver contentResolver, String selection) {
        String[] projection = new String[]{MediaStore.Files.FileColumns.PARENT};
        return queryCountNoParent(contentResolver, MediaStore.Files.getContentUri("external"), projection,
                selection, null, null);
    }

    /**
     * getCount on the cursor gives the row total; a null cursor, including one left by a caught
     * SQLiteException, yields 0.
     */
    private static int queryCount(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        int count = 0;
        Cursor cursor = queryCommon(contentResolver, uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private static int queryCountPathMs(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
                                        String[] selectionArgs, String sortOrder, ArrayList<String> dirs) {
        int count = 0;
        Cursor cursor = queryCommon(contentResolver, uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The result of moveToFirst is not used; the getCount check guards the do-while so an
            // empty cursor is never read.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                do {
                    if (!cursor.isNull(columnIndex)) {
                        String path = cursor.getString(columnIndex);
                        for (String dir : dirs) {
                            // contains rather than startsWith, so a path matches the folder
                            // anywhere in it, including deeper subfolders, and a path that
                            // contains two listed dirs adds one for each.
                            if (path.contains(dir)) {
                                count++;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }

    private static int queryCountNoParent(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
                                          String[] selectionArgs, String sortOrder) {
        int count = 0;
        Cursor cursor = queryCommon(contentResolver, uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
                do {
                    if (!cursor.isNull(columnIndex)) {
                        String parent = cursor.getString(columnIndex);
                        // PARENT is read as a string and only the exact text 0 counts; null values
                        // are skipped.
                        if (parent != null && parent.equals("0")) {
                            count++;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Only SQLiteException is caught and logged, returning null; other exceptions from the
     * provider propagate and end the background thread's run.
     */
    private static Cursor queryCommon(ContentResolver contentResolver, Uri uri, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Logger.e("Failed to get cursor.", e);
        }
        return cursor;
    }

    /**
     * Returns the absolute difference, so equal counts give 0 and, for example, fs 3 and db 8 give
     * 5.
     */
    private static int checkDifference(int fsCount, int dbCount) {
        if (fsCount > dbCount) {
            return fsCount - dbCount;
        } else if (dbCount > fsCount) {
            return dbCount - fsCount;
        } else {
            return 0;
        }
    }
}
