package com.sonyericsson.album.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * An utility class for handling {@link android.provider.DocumentsProvider}.
 */
public class DocumentProviderUtils {
    private static final String TAG = DocumentProviderUtils.class.getSimpleName();

    private static final String MEDIA_DOCS = "com.android.providers.media.documents";
    private static final String DOWNLOADS_DOCS = "com.android.providers.downloads.documents";
    private static final String EXTERNAL_STORAGE_DOCS = "com.android.externalstorage.documents";
    private static final String EXTERNAL_VOLUME = "external";

    private static final int MOUNT_DIRECTORY_DEPTH = 3;

    /**
     * The MIME type of dummy file is "text/plane".
     */
    private static final String DUMMY_FILE_MIME_TYPE = "text/plane";

    /**
     * The file name of dummy file is "sdcard_write_test".
     */
    private static final String DUMMY_FILE_NAME = "sdcard_write_test";

    /**
     * Returns a real path's {@link Uri} from document's {@link Uri}.
     * @param context Application context.
     * @param documentUri The original {@link Uri}.
     * @return a real path's {@link Uri}.
     */
    public static Uri convertDocumentUriToFileUri(Context context, Uri documentUri) {
        // The authority lookup returns documentUri unchanged when it cannot map it. A non-file
        // scheme therefore means falling back to resolving through an opened descriptor.
        Uri fileUri = convertDocumentUriToFileUriByAuthority(context, documentUri);
        if (TextUtils.equals("file", fileUri.getScheme())) {
            return fileUri;
        }
        return convertDocumentUriToFileUriByFd(context, documentUri);
    }

    @RequiresApi(api = 19)
    private static Uri convertDocumentUriToFileUriByAuthority(Context context, Uri documentUri) {
        String authority = documentUri.getAuthority();
        String docId = DocumentsContract.getDocumentId(documentUri);
        String path = null;

        if (MEDIA_DOCS.equals(authority)) {
            // Media ids look like "image:42". The part after the colon is the row _id in the
            // external Files table.
            String[] split = docId.split(":");
            if (split.length > 1) {
                String selection = "_id=?";
                String[] selectionArgs = new String[] {
                        split[1]
                };
                path = getDataColumn(context.getContentResolver(), MediaStore.Files.getContentUri(
                        EXTERNAL_VOLUME), selection, selectionArgs);
            }
        } else if (DOWNLOADS_DOCS.equals(authority)) {
            String[] split = docId.split(":");
            if (split.length > 1) {
                // Ids such as "raw:/storage/emulated/0/Download/a.pdf" already carry the path. Ids
                // with any other prefix are left unmapped.
                if (TextUtils.equals(split[0], "raw")) {
                    path = split[1];
                }
            } else {
                // A bare id without a colon is looked up as a row of all_downloads.
                Uri contentUri = Uri.withAppendedPath(Uri.parse("content://downloads/all_downloads"),
                        docId);
                path = getDataColumn(context.getContentResolver(), contentUri, null, null);
            }
        } else if (EXTERNAL_STORAGE_DOCS.equals(authority)) {
            String[] split = docId.split(":");
            if (split.length > 1) {
                // Only the primary volume is mapped. For example, "primary:DCIM/a.jpg" becomes the
                // external storage directory plus "/DCIM/a.jpg", while ids of other volumes fall
                // through.
                if ("primary".equals(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
        }

        // A mapped path is used only if the file exists and is readable. Otherwise the document
        // Uri is returned as is.
        if (path != null) {
            Uri fileUri = convertPathToFileUri(path);
            if (fileUri != null) {
                return fileUri;
            }
        }

        return documentUri;
    }

    private static Uri convertDocumentUriToFileUriByFd(Context context, Uri documentUri) {
        ContentResolver contentResolver = context.getContentResolver();
        String path = null;
        ParcelFileDescriptor descriptor = null;
        try {
            // The opened descriptor reveals the document's target path. It is closed in finally on
            // every route, after the path has been read.
            descriptor = contentResolver.openFileDescriptor(documentUri, "r");
            if (descriptor != null) {
                path = getFdPath(descriptor);
            }
        } catch (FileNotFoundException ex) {
            // Consider not found file as invalid uri. Fall-through and return documentUri.
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ex) {
                    // Ignore.
                }
            }
        }

        // Covers both null (no usable path) and the empty string that getFdPath returns on
        // IOException.
        if (TextUtils.isEmpty(path)) {
            // The path is invalid.
            return documentUri;
        }

        if (!fileExistsInMediaDb(contentResolver, path)) {
            // The document files is not visible to legacy application. So cannot use path to
            // convert to real file system path.
            return documentUri;
        }

        Uri fileUri = convertPathToFileUri(path);
        if (fileUri != null) {
            return fileUri;
        }
        return documentUri;
    }

    private static @Nullable
    Uri convertPathToFileUri(String path) {
        if (path != null) {
            try {
                final File file = new File(path);
                // Returns null instead of throwing when the path is unreadable or access is
                // denied, so callers can fall back.
                if (file.canRead() && file.exists()) {
                    return Uri.fromFile(file);
                }
            } catch (SecurityException se) {
                // Ignore.
            }
        }
        return null;
    }

    private static String getDataColumn(ContentResolver contentResolver, Uri contentUri,
            String selection, String[] selectionArgs) {
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(contentUri, null, selection, selectionArgs, null);
            // Only the first matching row is read. The cursor is always closed in finally.
            if (cursor != null && cursor.moveToFirst()) {
                final String filePath = cursor.getString(
                        cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                return filePath;
            }
        } catch (SQLiteException e) {
            // Consider not found file as invalid path. Fall-through and return null.
        } catch (IllegalArgumentException e) {
            // Consider not found file as invalid path. Fall-through and return null.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static boolean fileExistsInMediaDb(ContentResolver contentResolver, String path) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            Uri mediaStoreUri = MediaStore.Files.getContentUri(EXTERNAL_VOLUME);
            // This is an exact match on the DATA column, so the path must be spelled exactly as
            // MediaStore stores it.
            String selection = MediaStore.Files.FileColumns.DATA + "=?";
            String[] selectionArgs = new String[] {
                    path
            };
            cursor = contentResolver
                    .query(mediaStoreUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = true;
            }
        } catch (SQLiteException e) {
            // Ignore the exception due to unexpected cases.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    private static String getFdPath(ParcelFileDescriptor descriptor) {
        // Returns null for targets that are not paths, and "" when resolution fails with
        // IOException. Callers treat both as no path.
        try {
            // /proc/self/fd/N is a symlink to whatever this process has open as descriptor N.
            File procFdFile = new File("/proc/self/fd/" + descriptor.getFd());
            String targetPath;
            // Os.readlink exists from API 21. Older releases resolve the link through
            // canonicalisation instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                targetPath = Os.readlink(procFdFile.getAbsolutePath());
            } else {
                targetPath = procFdFile.getCanonicalPath();
            }

            // Accepts only absolute targets outside /proc and /fd. Pipes and sockets resolve to
            // forms like "pipe:[...]" and are rejected.
            if (!TextUtils.isEmpty(targetPath) && '/' == targetPath.charAt(0) &&
                    !targetPath.startsWith("/proc/") && !targetPath.startsWith("/fd/")) {
                return targetPath;
            }
            // The file descriptor does not point to a regular file path.
            return null;
        } catch (IOException e) {
            // The path could not be resolved.
            return "";
        } catch (Exception e) {
            // Catch any other failure of readlink or canonicalisation.
            return null;
        }
    }

    /**
     * Get Granted Directory Uri.
     *
     * @param context Application context.
     *
     * @return Uri of Granted Directory.
     */
    @Nullable
    public static Uri getTreeUri(@NonNull Context context) {
        List<UriPermission> uriPermissionList =
                context.getContentResolver().getPersistedUriPermissions();
        // Returns the first persisted grant that passes the write probe. Each check creates and
        // deletes a file through the provider, so this does real I/O for every grant.
        for (UriPermission uriPermission : uriPermissionList) {
            Uri treeUri = uriPermission.getUri();
            if (isPersistableUriPermissionAvailable(context, treeUri)) {
                return treeUri;
            }
        }
        return null;
    }

    /**
     * Check whether or not PersistableUriPermission is available.
     *
     * @param context Application context.
     *
     * @return TRUE - PersistableUriPermission is available.
     *         FALSE - PersistableUriPermission is not available.
     */
    public static boolean isPersistableUriPermissionAvailable(@NonNull Context context) {
        List<UriPermission> uriPermissionList =
                context.getContentResolver().getPersistedUriPermissions();
        // Any single working grant is enough.
        for (UriPermission uriPermission : uriPermissionList) {
            Uri checkUri = uriPermission.getUri();
            if (isPersistableUriPermissionAvailable(context, checkUri)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPersistableUriPermissionAvailable(Context context, Uri checkUri) {
        if (checkUri == null) {
            Log.w(TAG, "checkUri is null");
            return false;
        }
        if (!DocumentsContract.isTreeUri(checkUri)) {
            return false;
        }
        // Probes the root of the granted tree. Permission counts only if a dummy file can be both
        // created and deleted there.
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
                checkUri, DocumentsContract.getTreeDocumentId(checkUri));
        boolean isGranted = false;
        try {
            Uri createUri = DocumentsContract.createDocument(context.getContentResolver(), docUri,
                                                             DUMMY_FILE_MIME_TYPE, DUMMY_FILE_NAME);
            if (null != createUri) {
                if (DocumentsContract.deleteDocument(context.getContentResolver(),
                                                     createUri)) {
                    isGranted = true;
                    Log.d(TAG, "SD Card is granted.");
                } else {
                    // The dummy file was created but not deleted, so the grant is reported as
                    // unusable.
                    Log.e(TAG, "SD Card is no granted for delete error.");
                }
            } else {
                Log.d(TAG, "SD Card is no granted for createDocument failed.");
            }
        } catch (FileNotFoundException | SecurityException | IllegalStateException e) {
            Log.w(TAG, "file create failed" + e);
        }
        Log.d(TAG, "isSDCardGranted() result :" + isGranted);
        return isGranted;
    }

    /**
     * Create a new document.
     *
     * @param context Application context.
     * @param file {@link File} object for creating a new document.
     *
     * @return Document Uri on success, null on failure
     */
    @Nullable
    public static Uri createDocument(@NonNull Context context, @NonNull File file) {
        // Document operations here require API 27 or later. On 26 and below they always return
        // null or false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        if (!isPersistableUriPermissionAvailable(context)) {
            return null;
        }
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                   FileUtils.getFileExtensionFromPath(file.getAbsolutePath()));
        Uri createdFileUri = null;
        try {
            // The new document is created inside the parent folder's document, which is derived
            // from the file path under the granted tree.
            Uri parentDirUri = convertTreeUri(context, file.getParentFile());
            if (parentDirUri != null) {
                createdFileUri = DocumentsContract.createDocument(context.getContentResolver(),
                                                           parentDirUri,
                                                           mimeType, file.getName());
            }
        } catch (FileNotFoundException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "createDocument " + e);
        }
        return createdFileUri;
    }

    /**
     * Copy src file to the dst file's document. And delete src file as result of successful copy
     *
     * @param context Application context.
     * @param file dst file
     * @param uri src file
     * @return true: success, false: failure
     */
    public static boolean copyAndDeleteDocument(@NonNull Context context, @NonNull File
            file, @NonNull File uri) {
        // The destination's document Uri is derived from its file path under the granted tree.
        Uri treeUri = convertTreeUri(context, file);
        if (treeUri == null) {
            return false;
        }
        FileOutputStream dstFos = getOutputStream(context, treeUri);
        if (dstFos == null) {
            return false;
        }

        // The source is deleted only after a successful copy, because && short-circuits.
        return FileUtils.copyFile(uri, dstFos) && deleteDocument(context, uri);
    }

    /**
     * Rename document.
     *
     * @param context Application context.
     * @param documentUri Old document Uri.
     * @param dispName New display name.
     *
     * @return TRUE - Rename document successful, FALSE - Rename document failed.
     */
    public static boolean renameDocument(@NonNull Context context,
                                         @NonNull Uri documentUri, @NonNull String dispName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return false;
        }

        try {
            Uri documentNewUri = DocumentsContract.renameDocument(context.getContentResolver(),
                    documentUri, dispName);
            if (null != documentNewUri) {
                return true;
            }
        } catch (FileNotFoundException | SecurityException e) {
            Log.e(TAG, "renameDocument " + e);
        }
        return false;
    }

    /**
     * Rename document.
     *
     * @param context Application context.
     * @param documentUri Old document Uri.
     * @param dispName New display name.
     *
     * @return Document Uri on success, null on failure
     */
    @Nullable
    public static Uri renameDocumentUri(@NonNull Context context,
                                         @NonNull Uri documentUri, @NonNull String dispName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        // Unlike renameDocument, this runs the write probe before renaming.
        if (!isPersistableUriPermissionAvailable(context)) {
            return null;
        }

        Uri documentNewUri = null;
        try {
            documentNewUri = DocumentsContract.renameDocument(context.getContentResolver(),
                    documentUri, dispName);
        } catch (FileNotFoundException | SecurityException e) {
            Log.e(TAG, "renameDocument " + e);
        }
        return documentNewUri;
    }

    /**
     * Delete document.
     *
     * @param context Application context.
     * @param documentUri Document Uri for deleting.
     *
     * @return TRUE - Delete document successful, FALSE - Delete document failed.
     */
    public static boolean deleteDocument(@NonNull Context context, @NonNull Uri documentUri) {
        // Every delete first runs the write probe, which itself creates and deletes a dummy file.
        if (!isPersistableUriPermissionAvailable(context)) {
            return false;
        }

        boolean ret = false;
        try {
            ret = DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        } catch (FileNotFoundException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "deleteDocument " + e);
        }
        return ret;
    }

    /**
     * Delete document.
     *
     * @param context Application context.
     * @param file {@link File} object for deleting a document.
     *
     * @return TRUE - Delete document successful, FALSE - Delete document failed.
     */
    public static boolean deleteDocument(@NonNull Context context, @NonNull File file) {
        Uri treeUri = convertTreeUri(context, file);
        // A path that cannot be mapped under the granted tree returns false without touching the
        // provider.
        return (null != treeUri) && deleteDocument(context, treeUri);
    }

    /**
     * Move document.
     *
     * @param context Application context.
     * @param documentUri Document Uri for moving.
     * @param sourceParentDocumentUri Document Uri of Source Parent Directory.
     * @param targetParentDocumentUri Document Uri of Target Parent Directory.
     *
     * @return Document Uri on success, null on failure.
     */
    @Nullable
    public static Uri moveDocument(@NonNull Context context, @NonNull Uri documentUri,
                                   @NonNull Uri sourceParentDocumentUri,
                                   @NonNull Uri targetParentDocumentUri) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        if (!isPersistableUriPermissionAvailable(context)) {
            return null;
        }

        Uri docUri = null;
        try {
            docUri = DocumentsContract.moveDocument(context.getContentResolver(),
                                                    documentUri,
                                                    sourceParentDocumentUri,
                                                    targetParentDocumentUri);
        } catch (FileNotFoundException | SecurityException e) {
            Log.e(TAG, "moveDocument " + e);
        }
        return docUri;
    }

    /**
     * Convert tree Uri to document Uri.
     *
     * @param context Application context.
     * @param file {@link File} object for converting a document.
     *
     * @return Document Uri on success, null on failure.
     */
    @Nullable
    public static Uri convertTreeUri(@NonNull Context context, @NonNull File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        Uri treeUri = getTreeUri(context);
        if (null == treeUri) {
            return null;
        }
        Uri docUri = DocumentsContract
                  .buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        // Splitting "/storage/ABCD-1234/DCIM/a.jpg" gives ["", "storage", "ABCD-1234", "DCIM",
        // "a.jpg"]. The first three parts name the mount point, so the relative part becomes
        // "DCIM%2Fa.jpg".
        String[] pathArray = file.getAbsolutePath().split(File.separator, 0);
        // With exactly three parts the loop adds nothing, and the tree root itself is returned.
        if (pathArray.length < MOUNT_DIRECTORY_DEPTH) {
            return null;
        }
        String documentPath = "";
        for (int depth = MOUNT_DIRECTORY_DEPTH; depth < pathArray.length; depth++) {
            documentPath += Uri.encode(pathArray[depth]);
            if (depth != pathArray.length - 1) {
                documentPath += Uri.encode(File.separator);
            }
        }
        // The relative part is appended straight onto the root document Uri. The result names a
        // real document only when the granted tree is the root of the volume holding file.
        return Uri.parse(docUri + documentPath);
    }

    /**
     * Get the output stream for writing file.
     *
     * @param context Application context.
     * @param documentUri {@link Uri} for opening the output stream.
     *
     * @return Output stream for writing file on success, null on failure.
     */
    @Nullable
    public static FileOutputStream getOutputStream(@NonNull Context context,
                                                   @NonNull Uri documentUri) {
        FileOutputStream ret = null;
        try {
            ret = (FileOutputStream)
                    context.getContentResolver().openOutputStream(documentUri);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getOutputStream " + e);
        }
        return ret;
    }

    /**
     * Determine whether or not document processing needs to be performed on the file path.
     *
     * @param file {@link File} of file to be processed.
     *
     * @return TRUE - Document processing should be performed, FALSE - No processing is required.
     */
    public static boolean needDocumentProcessing(@NonNull File file) {
        // Processing is needed on API 28+ for any path outside primary external storage, such as
        // one on a removable card.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) &&
                (!file.getAbsolutePath().startsWith(Environment.
                        getExternalStorageDirectory().getAbsolutePath()));
    }

    /**
     * Determine whether or not document processing required path is contained.
     *
     * @param paths {@link File} of file to be processed.
     *
     * @return TRUE - Document processing required path is contained.
     *         FALSE - Document processing required path is not contained.
     */
    public static boolean isContainPathRequiredDocumentProcessing(@NonNull String... paths) {
        return !TextUtils.isEmpty(findPathRequiredDocumentProcessing(paths));
    }

    /**
     * Find document processing required path.
     *
     * @param paths Target path string array.
     *
     * @return Null if the path process is not required, Document processing required path
     * if found.
     */
    public static String findPathRequiredDocumentProcessing(@NonNull String... paths) {
        // Returns the first path that needs processing, in argument order. If none does, or there
        // are no arguments, the result is null.
        for (String path : paths) {
            if (needDocumentProcessing(new File(path))) {
                return path;
            }
        }
        return null;
    }

    /**
     * Provide the function of creating a folder.
     * @param context The context.
     * @param file For the folder.
     * @return True if the folder exists or created successfully, otherwise false.
     */
    public static boolean createDir(@NonNull Context context, File file) {
        boolean result = false;
        // The document route is taken only for paths that need it and do not exist yet. Everything
        // else goes through File.mkdir.
        if (needDocumentProcessing(file) && !file.exists()) {
            if (createPicturesSubDirectory(context, file) != null) {
                result = true;
            }
        } else {
            result = file.mkdir() || file.isDirectory();
        }
        return result;
    }

    /**
     * Create the Pictures sub-directory such as the files/Pictures or the files/Pictures/sub-dir.
     * @param context The context.
     * @param file For the folder.
     * @return Directory DocumentsContract.Document or null.
     */
    private static Uri createPicturesSubDirectory(Context context, File file) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        Uri treeUri = getTreeUri(context);
        if (null == treeUri) {
            return null;
        }
        Uri docUri = DocumentsContract
                .buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        Uri createDirUri = null;
        try {
            // Assumes file sits directly in Pictures at the root of the granted tree. Only
            // Pictures and the final folder are created, never deeper intermediate levels.
            Uri dirUri = Uri.parse(docUri + Environment.DIRECTORY_PICTURES);
            if (!new File(file.getParent()).exists()) {
                // Create the Pictures directory first when the parent does not exist yet.
                DocumentsContract.createDocument(context.getContentResolver(),
                        docUri, DocumentsContract.Document.MIME_TYPE_DIR,
                        Environment.DIRECTORY_PICTURES);
            }
            createDirUri = DocumentsContract.createDocument(context.getContentResolver(),
                    dirUri, DocumentsContract.Document.MIME_TYPE_DIR, file.getName());
        } catch (Exception e) {
            Log.w(TAG, "createDir " + e);
        }
        return createDirUri;
    }

    /**
     * Create the given folder hierarchy under the granted tree, reusing folders that
     * already exist.
     * @param context The context.
     * @param folderNames List of folders.
     * @return The Created folder DIRECTORY DocumentsContract.Document or null.
     */
    public static Uri createDirectories(Context context, String... folderNames) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return null;
        }

        Uri treeUri = getTreeUri(context);
        if (treeUri == null) {
            return null;
        }
        Uri docUri = DocumentsContract
                .buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        DocumentFile parent;

        // Once one level is missing, every later level is created under the previous one without
        // lookup, since a newly created folder is empty.
        boolean needNewDir = false;
        try {
            parent = DocumentFile.fromTreeUri(context, docUri);
            if (parent == null) {
                return null;
            }
            for (String name : folderNames) {
                if (needNewDir) {
                    docUri = DocumentsContract.createDocument(context.getContentResolver(),
                            docUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
                } else {
                    // For example, ("Pictures", "Album", "Sub") with only Pictures present reuses
                    // Pictures, then creates Album inside it and Sub inside Album.
                    DocumentFile existDir = parent.findFile(name);
                    if (existDir == null) {
                        needNewDir = true;
                        docUri = DocumentsContract.createDocument(context.getContentResolver(),
                                docUri, DocumentsContract.Document.MIME_TYPE_DIR, name);
                    } else {
                        parent = existDir;
                        docUri = parent.getUri();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "createDirectories " + e);
            docUri = null;
        }
        // After an exception, this is null. With no folder names it is the tree root.
        return docUri;
    }
}
