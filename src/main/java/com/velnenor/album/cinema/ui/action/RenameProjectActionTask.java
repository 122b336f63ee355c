/*
 * Renames or merges project directories on disk in a background task and keeps the MediaStore file
 * table and the per-project databases in step. doInBackground reads its parameters as old/new path
 * pairs. When the target does not exist, the directory is moved and every MediaStore row under it
 * is rewritten. When the target exists, the source tree is walked and moved file by file, the
 * project database is merged, and the source is deleted. After either branch, final films and
 * screen grabs named after the old project are renamed, and one change notification is sent at the
 * end, even when a pair fails and the loop stops early.
 */
package com.velnenor.album.cinema.ui.action;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.FileUtils;
import com.velnenor.album.cinema.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A background task for renaming one or several projects.
 */
public class RenameProjectActionTask extends ProgressActionTask<String> {
    /**
     * Application context, so the task does not keep a caller's activity alive; it is passed to
     * the MediaUtils lookups in renameFile.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Constructor.
     *
     * @param context A context.
     */
    public RenameProjectActionTask(Context context) {
        mContext = context.getApplicationContext();
        mContentResolver = context.getContentResolver();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Null or empty parameters are a no-op, and no change notification is sent.
        if (params == null || params.length == 0) {
            return null;
        }

        // Paths must come in pairs, so three paths throw IllegalArgumentException.
        if (params.length < 2 || params.length % 2 != 0) {
            throw new IllegalArgumentException();
        }

        // For example, {"/a", "/b", "/c", "/d"} is processed as a→b, then c→d.
        for (int i = 0; i < params.length / 2; i++) {
            String oldPath = params[i * 2];
            String newPath = params[i * 2 + 1];

            // A pair with a null path is skipped. renameFinalFilms only runs after the directory
            // step succeeds, and any failure stops all remaining pairs.
            if (oldPath != null && newPath != null && (new File(newPath).exists()
                    ? !mergeDirectories(oldPath, newPath) || !renameFinalFilms(oldPath, newPath)
                    : !renameDirectory(oldPath, newPath) || !renameFinalFilms(oldPath, newPath))) {
                break;
            }
        }

        mContentResolver.notifyChange(MediaUtils.URI_FILES, null);
        return null;
    }

    /**
     * Renames a directory and updates the media store entries within it.
     * @param oldPath The old path.
     * @param newPath The new path.
     * @return If the directory was successfully renamed and updated.
     */
    private boolean renameDirectory(String oldPath, String newPath) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
        // Matches the directory's own row and every row below it, because "*" in GLOB also matches
        // "/", so nested entries are included.
        String filter = SqlOps.concat(
                FileColumns.DATA + " GLOB ? ",
                " OR ",
                FileColumns.DATA + " GLOB ? ");
        String[] arguments = {oldPath, oldPath + "/*"};
        try (OptCursor c = new OptCursor(mContentResolver.query(
                MediaUtils.URI_FILES, projection, filter, arguments, null))) {
            while (c.moveToNext()) {
                long id = c.getLong(FileColumns._ID);
                // For example, /x/Old/a.mp4 becomes /x/New/a.mp4.
                String data = c.getString(FileColumns.DATA).replace(oldPath, newPath);

                File file = new File(data);
                // Each row is updated by its _id, and the bucket name and bucket id are recomputed
                // from the new parent directory.
                ops.add(ContentProviderOperation.newUpdate(MediaUtils.URI_FILES)
                        .withSelection(FileColumns._ID + "=?", new String[]{String.valueOf(id)})
                        .withValue(FileColumns.DATA, file.getAbsolutePath())
                        .withValue(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName())
                        .withValue(FileColumns.BUCKET_ID, MediaUtils.getBucketId(file.getParent()))
                        .build());
            }
        }

        // The updates are collected before the directory moves on disk but applied only after the
        // move succeeds, so a failed move leaves MediaStore untouched.
        if (FileUtils.renameFile(new File(oldPath), new File(newPath), false) == null) {
            return false;
        }
        try {
            mContentResolver.applyBatch(MediaStore.AUTHORITY, ops);
            return true;
        } catch (RemoteException | OperationApplicationException | SQLiteException e) {
            return false;
        }
    }

    /**
     * Merges one directory into another.
     * @param oldPath The source path.
     * @param newPath The target path.
     * @return If the merging succeeded.
     */
    private boolean mergeDirectories(String oldPath, String newPath) {
        File src = new File(oldPath);
        File dst = new File(newPath);
        // The source project's database is excluded from the walk and merged separately once all
        // files have moved.
        File database = new File(oldPath, ".content_info.db");
        if (!FileUtils.seekFileTree(src, 0, new FileUtils.SeekFileTreeCallback() {
            @Override
            public boolean accept(File f) {
                return !database.equals(f);
            }

            @Override
            public boolean onFileFound(File f, FileUtils.FileType type,
                                       int nestingLevel) {
                // The source root itself is not moved here; it is deleted after the database
                // merge.
                if (f.equals(src)) {
                    return true;
                } else {
                    // Places f at the same relative position under dst, for example src /p/A, f
                    // /p/A/x/y.jpg and dst /p/B give /p/B/x/y.jpg.
                    File dstFile = dst.toPath()
                            .resolve(src.toPath().relativize(f.toPath())).toFile();
                    // A directory reported with a non-negative nesting level is deleted. Otherwise
                    // it is moved with its MediaStore rows only when the target has no
                    // counterpart, and an existing counterpart is left in place.
                    if (type == FileUtils.FileType.DIRECTORY) {
                        if (nestingLevel >= 0) {
                            return deleteFile(f);
                        } else {
                            return dstFile.exists() || renameDirectory(f.getAbsolutePath(),
                                    dstFile.getAbsolutePath());
                        }
                    } else {
                        // Plain files go through renameFile so that MediaStore and the project
                        // flags follow them.
                        return renameFile(f, dstFile);
                    }
                }
            }
        })) {
            return false;
        }
        // Short-circuits, so the source root is only deleted after the database has merged
        // successfully.
        return mergeDatabase(database, oldPath, newPath) && deleteFile(src);
    }

    /**
     * Merges a source database into the target database of a project.
     *
     * @param file    The database file.
     * @param oldPath The source project path.
     * @param newPath The target project path.
     * @return If the merging succeeded.
     */
    private boolean mergeDatabase(File file, String oldPath,
                                  String newPath) {
        // A source project without a database has nothing to merge.
        if (!file.exists()) {
            return true;
        }

        ArrayList<ContentValues> contentValues = new ArrayList<>();
        // All source rows (_id, _data, flagged) are read and the source database is closed before
        // the target database is opened.
        try (CinemaProjectDatabaseHelper db =
                     CinemaProjectDatabaseHelper.open(oldPath, false)) {
            if (db != null) {
                try (OptCursor c = new OptCursor(
                        db.query("files", null, null, null, null))) {
                    while (c.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        cv.put("_id", c.getLong("_id"));
                        cv.put("_data", c.getString("_data"));
                        cv.put("flagged", c.getInt("flagged"));
                        contentValues.add(cv);
                    }
                }
            }
        } catch (SQLiteException e) {
            return false;
        }
        // The target database is opened only when there are rows to write into it.
        if (!contentValues.isEmpty()) {
            try (CinemaProjectDatabaseHelper db =
                         CinemaProjectDatabaseHelper.open(newPath, true)) {
                if (db != null) {
                    db.bulkInsertOrUpdate("files", contentValues);
                }
            } catch (SQLiteException e) {
                return false;
            }
        }

        // Deletes both the source database file and its MediaStore row, so the source directory
        // can be removed afterwards.
        return deleteFile(file);
    }

    /**
     * Renames the final films and screen grabs that belong to a project.
     *
     * @param oldPath The source project path.
     * @param newPath The target project path.
     * @return If all files were successfully updated.
     */
    private boolean renameFinalFilms(String oldPath, String newPath) {
        // For example, a project directory named Holiday gives the prefix
        // "MOV_CINEMA_FINAL_FILMS_Holiday_".
        String oldPrefix = "MOV_CINEMA_FINAL_FILMS_" + new File(oldPath).getName() + "_";
        String newPrefix = "MOV_CINEMA_FINAL_FILMS_" + new File(newPath).getName() + "_";

        String[] projection = {
                FileColumns._ID,
                MediaStore.Files.FileColumns.DATA
        };

        String filter = SqlOps.concat(
                SqlOps.concat(
                        FileColumns.DATA + " GLOB ? ",
                        " AND ",
                        FileColumns.DATA + " NOT GLOB ? "),
                " OR ",
                SqlOps.concat(
                        FileColumns.DATA + " GLOB ? ",
                        " AND ",
                        FileColumns.DATA + " NOT GLOB ? "));

        // Each NOT GLOB pattern excludes entries inside subdirectories, so only files directly in
        // CINEMA_DIR or directly in SCREEN_GRABS match.
        String[] arguments = {
                Constants.CINEMA_DIR + "/" + oldPrefix + "*",
                Constants.CINEMA_DIR + "/*/*",
                Constants.CINEMA_DIR + "/SCREEN_GRABS/" + oldPrefix + "*",
                Constants.CINEMA_DIR + "/SCREEN_GRABS/*/*"
        };

        try (OptCursor cursor = new OptCursor(mContentResolver.query(
                MediaUtils.URI_FILES, projection, filter, arguments, null))) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(FileColumns.DATA));
                // MOV_CINEMA_FINAL_FILMS_Holiday_001.mp4 becomes
                // MOV_CINEMA_FINAL_FILMS_Trip_001.mp4. Pattern.quote makes the prefix match
                // literally.
                if (!renameFile(file, new File(FileUtils.concat(file.getParent(),
                        newPrefix + file.getName().replaceFirst(Pattern.quote(oldPrefix), ""))))) {
                    // Stops at the first failed rename, and files already renamed keep their new
                    // names.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Renames a file and updates the media store and the project databases.
     *
     * @param src The source file.
     * @param dst The target file.
     * @return If the renaming succeeded.
     */
    private boolean renameFile(File src, File dst) {
        // The file is moved on disk first, and a null result means nothing else was touched.
        File newFile = FileUtils.renameFile(src, dst, true);
        if (newFile == null) {
            return false;
        }

        // Looked up by the old path. A file that MediaStore does not know counts as renamed once
        // it has moved on disk.
        Uri uri = MediaUtils.getMediaItemFileUri(mContext, src.getAbsolutePath());
        if (uri == null) {
            return true;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Files.FileColumns.DATA, newFile.getAbsolutePath());
        // A rename within the same directory only changes DATA, while a move also needs the parent
        // id and the bucket columns.
        if (!src.getParent().equals(newFile.getParent())) {
            Uri parentUri = MediaUtils.getMediaItemFileUri(mContext, newFile.getParent());
            if (parentUri == null) {
                // Scans the new parent directory when MediaStore has no row for it, to obtain the
                // id stored in PARENT.
                parentUri = MediaUtils.scanFile(mContext, newFile.getParentFile());
                if (parentUri == null) {
                    return false;
                }
            }
            contentValues.put(MediaStore.Files.FileColumns.PARENT, ContentUris.parseId(parentUri));
            contentValues.put(MediaStore.Files.FileColumns.BUCKET_ID,
                    MediaUtils.getBucketId(newFile.getParent()));
            contentValues.put(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                    newFile.getParentFile().getName());
        }

        // Exactly one row must change for the rename to count.
        if (mContentResolver.update(uri, contentValues, null, null) != 1) {
            return false;
        }

        // The MediaStore id survives the update and is the key used in the project databases.
        long fileId = ContentUris.parseId(uri);

        boolean isFlagged = false;
        String[] segments = CinemaContentFileHelper.splitContentPath(src.getAbsolutePath());
        // A path outside any project has no flag to carry over.
        if (segments == null) {
            return true;
        }

        try (CinemaProjectDatabaseHelper db =
                     CinemaProjectDatabaseHelper.open(segments[0], true)) {
            if (db != null) {
                isFlagged = db.isFlagged(fileId, segments[1]);
                // The entry is removed from the old project's database. It is re-created under the
                // new path only when it was flagged, so unflagged files leave no entry.
                db.delete(fileId, segments[1]);
            }
        }

        if (isFlagged) {
            segments = CinemaContentFileHelper.splitContentPath(newFile.getAbsolutePath());
            if (segments == null) {
                return true;
            }

            try (CinemaProjectDatabaseHelper db =
                         CinemaProjectDatabaseHelper.open(segments[0], true)) {
                if (db != null) {
                    db.setFlagged(fileId, segments[1], true);
                }
            }
        }
        return true;
    }

    /**
     * Deletes a file and removes it from the database.
     *
     * @param file The file to delete.
     * @return If the file was deleted from the disk.
     */
    private boolean deleteFile(File file) {
        // The MediaStore row is removed before the file. A count of zero still proceeds, because a
        // file that was never indexed has no row.
        if (mContentResolver.delete(MediaUtils.URI_FILES, FileColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}) < 0) {
            return false;
        }

        // The result reflects only the deletion on disk.
        return FileUtils.deleteFile(file);
    }
}
