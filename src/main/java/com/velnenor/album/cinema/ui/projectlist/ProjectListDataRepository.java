/*
 * Builds cursors describing recording projects from the MediaStore files table. A project is a
 * directory directly inside PROJECT_DIR, and three queries run in turn: one for those directories,
 * one for videos sitting directly in each, and one for images directly in each project's
 * SCREEN_GRABS folder; each result map is keyed by project directory path.
 * createProjectListDataCursor merges the three maps into one MatrixCursor row per project,
 * carrying the newest item's details plus clip and screen-grab counts. queryLatestProjectContents
 * instead returns at most one row: the id and MIME type of the newest item across all projects.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.content.Context;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.os.CancellationSignal;

import com.velnenor.album.cinema.common.database.OptCursor;
import com.velnenor.album.cinema.common.database.SqlOps;
import com.velnenor.album.cinema.util.Constants;
import com.velnenor.album.cinema.util.MediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectListDataRepository {

    /**
     * Project root with a trailing separator, so a relative name starts right after
     * PROJECT_DIR.length() characters and GLOB patterns can be appended directly.
     */
    private static final String PROJECT_DIR =
            Constants.CINEMA_PROJECT_DIR + File.separator;

    /**
     * Columns read by getProjectList: the entry's id, full path and modification time.
     */
    private static final String[] PROJECT_PROJECTION = new String[]{
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_MODIFIED
    };

    /**
     * In SQLite GLOB, * also matches the separator, so the first pattern takes everything under
     * PROJECT_DIR and the NOT GLOB term drops anything with a further separator, leaving only
     * direct children of the project root.
     */
    private static final String PROJECT_SELECTION =
            MediaStore.Images.ImageColumns.DATA + " GLOB ?  "
            + "AND " + MediaStore.Images.ImageColumns.DATA + " NOT GLOB ? ";

    /**
     * Example: PROJECT_DIR + "Trip" matches, while PROJECT_DIR + "Trip/clip.mp4" is removed by the
     * second pattern.
     */
    private static final String[] PROJECT_SELECTION_ARGS = new String[]{
            PROJECT_DIR + "*",
            PROJECT_DIR + "*/*"
    };

    /**
     * COUNT(*) is read back by that literal name; with the GROUP BY in CONTENTS_SELECTION it gives
     * the number of matching items per folder, while the other columns describe one item of that
     * folder.
     */
    private static final String[] CONTENTS_PROJECTION = new String[]{
            "COUNT(*)",
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED
    };

    /**
     * Three placeholders in order: media type, a path pattern that must match, and a path pattern
     * that must not match; each args array below supplies them in that order.
     */
    private static final String CONTENTS_WHERE =
            SqlOps.concat(SqlOps.concat(
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?",
                    " AND ",
                    MediaStore.Files.FileColumns.DATA + " GLOB ? "),
                    " AND ",
                    MediaStore.Files.FileColumns.DATA + " NOT GLOB ? ");

    /**
     * NOTE: parent is a internal column name.
     */
    private static final String CONTENTS_SELECTION =
            CONTENTS_WHERE + ") GROUP BY (parent";

    /**
     * Videos exactly one level inside a project folder, e.g. PROJECT_DIR + "Trip/a.mp4";
     * PROJECT_DIR + "Trip/x/b.mp4" is excluded by the third argument.
     */
    private static final String[] CLIPS_SELECTION_ARGS = new String[]{
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
            PROJECT_DIR + "*/*",
            PROJECT_DIR + "*/*/*"
    };

    /**
     * Images directly inside a project's SCREEN_GRABS folder, e.g. PROJECT_DIR +
     * "Trip/SCREEN_GRABS/g.jpg"; anything one folder deeper than SCREEN_GRABS is excluded.
     */
    private static final String[] SCREEN_GRABS_SELECTION_ARGS = new String[]{
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            PROJECT_DIR + "*/SCREEN_GRABS/*",
            PROJECT_DIR + "*/SCREEN_GRABS/*/*"
    };

    /**
     * The where text twice, joined by OR; since SQL binds AND tighter than OR, it reads as the
     * clip filter OR the screen-grab filter, with ALL_CONTENTS_SELECTION_ARGS filling the six
     * placeholders in that order.
     */
    private static final String ALL_CONTENTS_SELECTION =
            SqlOps.concat(CONTENTS_WHERE, " OR ", CONTENTS_WHERE);

    private static final String[] ALL_CONTENTS_SELECTION_ARGS = new String[]{
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
            PROJECT_DIR + "*/*",
            PROJECT_DIR + "*/*/*",
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            PROJECT_DIR + "*/SCREEN_GRABS/*",
            PROJECT_DIR + "*/SCREEN_GRABS/*/*"
    };

    /**
     * Orders the grouped folder rows by _ID, highest first.
     */
    private static final String SORT_ID = MediaStore.Files.FileColumns._ID + " DESC ";

    /**
     * Newest date taken first, with path ascending as the tie-break; queryLatestProjectContents
     * reads only the first row.
     */
    private static final String SORT_ORDER = MediaStore.Images.ImageColumns.DATE_TAKEN
            + " DESC " + "," + MediaStore.Files.FileColumns.DATA;

    /**
     * Column names of the cursors returned by query and queryLatestProjectContents; the order used
     * in createProjectListDataCursor must match ProjectData.toObjectArray.
     */
    public interface ProjectListColumns {
        String LATEST_DATA_ID = "latest_data_id";
        String LATEST_DATA = "latest_data";
        String LATEST_DATA_MIME_TYPE = "latest_data_mime_type";
        String LATEST_DATA_ORIENTATION = "latest_data_orientation";
        String LATEST_DATA_DATE_TAKEN = "latest_data_date_taken";
        String LATEST_DATA_DATE_MODIFIED = "latest_data_date_modified";
        String PROJECT_BUCKET = "project_bucket_name";
        String PROJECT_BUCKET_DISPLAY_NAME = "project_bucket_display_name";
        String NUMBER_OF_CLIPS = "number_of_clips";
        String NUMBER_OF_SCREEN_GRABS = "number_of_screen_grabs";
    }

    /**
     * Runs the three MediaStore queries on the calling thread and wraps the merged cursor; when
     * containsProjectInfoOnly is true, only projects holding a .project_info file are returned.
     */
    public static OptCursor query(Context context, boolean containsProjectInfoOnly,
            @Nullable CancellationSignal signal) {
        return new OptCursor(
                createProjectListDataCursor(context, containsProjectInfoOnly, signal));
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static OptCursor queryLatestProjectContents(
            Context context, @Nullable CancellationSignal signal) {
        // The result exposes only the id and MIME type, and stays empty when no clip or screen
        // grab exists.
        MatrixCursor latestProjectContentsCursor = new MatrixCursor(
                new String[]{ ProjectListColumns.LATEST_DATA_ID, ProjectListColumns.LATEST_DATA_MIME_TYPE });

        // A null projection fetches every column, and the selection uses CONTENTS_WHERE without
        // the GROUP BY, so each row is a single file.
        OptCursor cursor = new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                null,
                ALL_CONTENTS_SELECTION,
                ALL_CONTENTS_SELECTION_ARGS,
                SORT_ORDER,
                signal));

        try {
            // Only the first row is copied; under SORT_ORDER it is the item with the latest date
            // taken.
            if (cursor.moveToFirst()) {
                latestProjectContentsCursor.addRow(new Object[]{
                        cursor.getLong(MediaStore.Files.FileColumns._ID),
                        cursor.getString(MediaStore.Files.FileColumns.MIME_TYPE)
                });
            }
        } finally {
            // The source cursor is closed even if reading a column throws; the returned
            // MatrixCursor holds copied values and does not depend on it.
            cursor.close();
        }
        return new OptCursor(latestProjectContentsCursor);
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static Map<String, ProjectData> getProjectList(
            Context context, @Nullable CancellationSignal signal) {
        // LinkedHashMap keeps the path-ascending order from the query, which becomes the row order
        // of the final cursor.
        Map<String, ProjectData> projectMap = new LinkedHashMap<>();
        OptCursor cursor = new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                PROJECT_PROJECTION,
                PROJECT_SELECTION,
                PROJECT_SELECTION_ARGS,
                MediaStore.MediaColumns.DATA,
                signal));

        try {
            while (cursor.moveToNext()) {
                String data = cursor.getString(MediaStore.Images.ImageColumns.DATA);
                // Skips the bare root entry and plain files: only entries longer than PROJECT_DIR
                // that are directories on disk count as projects, so this checks the file system
                // for every row.
                if (data.length() > PROJECT_DIR.length() && new File(data).isDirectory()) {
                    long id = cursor.getLong(MediaStore.Images.ImageColumns._ID);
                    long dateModified = cursor.getLong(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                    // Example: PROJECT_DIR + "Trip" yields the bucket name "Trip".
                    String bucketName = data.substring(PROJECT_DIR.length());

                    // Marks projects that hold a .project_info file; such a project is listed even
                    // when it has no clips or screen grabs.
                    boolean isContainProjectInfo = new File(data + File.separator
                            + ".project_info").exists();

                    // Placeholder row with the directory itself as latest data, an empty MIME
                    // type, and zero date taken and counts; it is emitted only when no clip or
                    // screen-grab row exists for this key.
                    projectMap.put(data, new ProjectData(
                            id, data, "", 0, 0, dateModified, data, bucketName, 0, 0,
                            isContainProjectInfo));
                }
            }
        } finally {
            cursor.close();
        }
        return projectMap;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static Map<String, ProjectData> getClipsDataList(
            Context context, @Nullable CancellationSignal signal) {
        // Keyed by project directory path, the same key getProjectList uses, so
        // createProjectListDataCursor can join the maps; a repeated key keeps the last row read.
        Map<String, ProjectData> clipsDataMap = new HashMap<>();
        OptCursor cursor = new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                CONTENTS_PROJECTION,
                CONTENTS_SELECTION,
                CLIPS_SELECTION_ARGS,
                SORT_ID,
                signal));
        try {
            while (cursor.moveToNext()) {
                String dataPath = cursor.getString(MediaStore.Files.FileColumns.DATA);
                // Number of clips in this folder group, stored below as the clip count.
                int count = cursor.getInt("COUNT(*)");
                // Rows whose path does not extend past PROJECT_DIR are skipped, since
                // getProjectPathFromContents and the substring below need a relative part.
                if (dataPath.length() <= PROJECT_DIR.length()) {
                    continue;
                }
                long id = cursor.getLong(MediaStore.Files.FileColumns._ID);
                String type = cursor.getString(MediaStore.Files.FileColumns.MIME_TYPE);
                int orientation = cursor.getInt(MediaStore.Images.ImageColumns.ORIENTATION);
                long dateTaken = cursor.getLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
                long dateModified = cursor.getLong(MediaStore.MediaColumns.DATE_MODIFIED);
                // Maps the file path to its top-level project folder, e.g. PROJECT_DIR +
                // "Trip/a.mp4" becomes PROJECT_DIR + "Trip" with the bucket name "Trip".
                String projectPath = getProjectPathFromContents(dataPath);
                String bucketName = projectPath.substring(PROJECT_DIR.length());
                // The screen-grab count is 0 here; createProjectListDataCursor fills it from the
                // screen-grab map when both maps have this project.
                clipsDataMap.put(projectPath, new ProjectData(
                        id, dataPath, type, orientation, dateTaken, dateModified,
                        projectPath, bucketName, count, 0, false));
            }
        } finally {
            cursor.close();
        }
        return clipsDataMap;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static Map<String, ProjectData> getScreenGrabsDataList(
            Context context, @Nullable CancellationSignal signal) {
        // Same key scheme as getClipsDataList; here the grouped parent is the SCREEN_GRABS folder,
        // and the count goes into the screen-grab slot.
        Map<String, ProjectData> screenGrabsDataMap = new HashMap<>();
        OptCursor cursor = new OptCursor(ContentResolverCompat.query(
                context.getContentResolver(),
                MediaUtils.URI_FILES,
                CONTENTS_PROJECTION,
                CONTENTS_SELECTION,
                SCREEN_GRABS_SELECTION_ARGS,
                SORT_ID,
                signal));
        try {
            while (cursor.moveToNext()) {
                String dataPath = cursor.getString(MediaStore.Files.FileColumns.DATA);
                int count = cursor.getInt("COUNT(*)");

                if (dataPath.length() <= PROJECT_DIR.length()) {
                    continue;
                }
                long id = cursor.getLong(MediaStore.Files.FileColumns._ID);
                String type = cursor.getString(MediaStore.Files.FileColumns.MIME_TYPE);
                int orientation = cursor.getInt(MediaStore.Images.ImageColumns.ORIENTATION);
                long dateTaken = cursor.getLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
                long dateModified = cursor.getLong(MediaStore.MediaColumns.DATE_MODIFIED);
                // Example: PROJECT_DIR + "Trip/SCREEN_GRABS/g.jpg" maps to PROJECT_DIR + "Trip",
                // the first path segment, not the SCREEN_GRABS folder.
                String projectPath = getProjectPathFromContents(dataPath);
                String bucketName = projectPath.substring(PROJECT_DIR.length());
                // The clip count is 0 here; it is filled from the clips map during the merge.
                screenGrabsDataMap.put(projectPath, new ProjectData(
                        id, dataPath, type, orientation, dateTaken, dateModified,
                        projectPath, bucketName, 0, count, false));
            }
        } finally {
            cursor.close();
        }
        return screenGrabsDataMap;
    }

    /**
     * Expects a path that starts with PROJECT_DIR and is longer than it. Finds the first separator
     * in the relative part and keeps everything before it: for PROJECT_DIR + "Trip/a.mp4" the
     * index is 4, giving PROJECT_DIR + "Trip".
     */
    private static String getProjectPathFromContents(String data) {
        int index = data.substring(PROJECT_DIR.length()).indexOf(File.separator);
        // A file directly in the root has no separator and gets the key PROJECT_DIR followed by a
        // space.
        if (index == -1) {
            return PROJECT_DIR + " ";
        } else {
            return data.substring(0, PROJECT_DIR.length() + index);
        }
    }

    /**
     * Collects all three maps before emitting any rows, then walks the projects in path order.
     */
    private static MatrixCursor createProjectListDataCursor(
            Context context, boolean containsProjectInfoOnly,
            @Nullable CancellationSignal signal) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                ProjectListColumns.LATEST_DATA_ID,
                ProjectListColumns.LATEST_DATA,
                ProjectListColumns.LATEST_DATA_MIME_TYPE,
                ProjectListColumns.LATEST_DATA_ORIENTATION,
                ProjectListColumns.LATEST_DATA_DATE_TAKEN,
                ProjectListColumns.LATEST_DATA_DATE_MODIFIED,
                ProjectListColumns.PROJECT_BUCKET,
                ProjectListColumns.PROJECT_BUCKET_DISPLAY_NAME,
                ProjectListColumns.NUMBER_OF_CLIPS,
                ProjectListColumns.NUMBER_OF_SCREEN_GRABS
        });

        // All three queries share one cancellation signal, and the directory map drives the loop,
        // so clip or screen-grab groups whose project is not a listed directory are dropped.
        Map<String, ProjectData> projectDataMap = getProjectList(context, signal);
        Map<String, ProjectData> clipsDataMap = getClipsDataList(context, signal);
        Map<String, ProjectData> screenGrabsDataMap = getScreenGrabsDataList(context, signal);
        for (String key : projectDataMap.keySet()) {
            ProjectData fileData = projectDataMap.get(key);
            if (fileData == null) {
                continue;
            }
            ProjectData clipsData = clipsDataMap.containsKey(key)
                    ? clipsDataMap.get(key) : null;
            ProjectData screenGrabsData = screenGrabsDataMap.containsKey(key)
                    ? screenGrabsDataMap.get(key) : null;

            // A directory with no clips, no screen grabs and no .project_info file is not listed.
            if (clipsData == null && screenGrabsData == null
                    && !fileData.mIsContainProjectInfo) {
                continue;
            }

            // With containsProjectInfoOnly, projects that lack the info file are dropped even if
            // they have content.
            if (containsProjectInfoOnly && !fileData.mIsContainProjectInfo) {
                continue;
            }

            // Picks the row that supplies the latest-item columns: the directory placeholder when
            // there is no content, otherwise whichever content row exists.
            if (clipsData == null && screenGrabsData == null) {
                cursor.addRow(fileData.toObjectArray());
            } else if (screenGrabsData == null) {
                cursor.addRow(clipsData.toObjectArray());
            } else if (clipsData == null) {
                cursor.addRow(screenGrabsData.toObjectArray());
            } else if (clipsData.mLatestDataId > screenGrabsData.mLatestDataId) {
                clipsData.mScreenGrabsNum = screenGrabsData.mScreenGrabsNum;
                cursor.addRow(clipsData.toObjectArray());
            } else {
                screenGrabsData.mClipsNum = clipsData.mClipsNum;
                cursor.addRow(screenGrabsData.toObjectArray());
            }
        }

        return cursor;
    }

    /**
     * Mutable per-project record used by all three maps; its counts are updated in place during
     * the merge.
     */
    private static class ProjectData {
        private long mLatestDataId;
        private String mLatestData;
        private String mLatestDataMimeType;
        private int mLatestDataOrientation;
        private long mLatestDataDateTaken;
        private long mLatestDataDateModified;
        private String mProjectDirPath;
        private String mProjectName;
        private int mClipsNum;
        private int mScreenGrabsNum;
        /**
         * Used only for filtering in createProjectListDataCursor; it is not part of the cursor
         * row.
         */
        private boolean mIsContainProjectInfo;

        private ProjectData(long latestDataId, String latestData, String latestDataMimeType,
                int latestDataOrientation, long latestDataDateTaken, long latestDataDateModified,
                String projectDirPath, String projectName, int clipsNum, int screenGrabsNum,
                boolean isContainProjectInfo) {
            mLatestDataId = latestDataId;
            mLatestData = latestData;
            mLatestDataMimeType = latestDataMimeType;
            mLatestDataOrientation = latestDataOrientation;
            mLatestDataDateTaken = latestDataDateTaken;
            mLatestDataDateModified = latestDataDateModified;
            mProjectDirPath = projectDirPath;
            mProjectName = projectName;
            mClipsNum = clipsNum;
            mScreenGrabsNum = screenGrabsNum;
            mIsContainProjectInfo = isContainProjectInfo;
        }

        /**
         * Values come in the same order as the columns declared in createProjectListDataCursor;
         * reordering either one breaks the mapping.
         */
        private Object[] toObjectArray() {
            return new Object[]{
                    mLatestDataId, mLatestData, mLatestDataMimeType, mLatestDataOrientation,
                    mLatestDataDateTaken, mLatestDataDateModified, mProjectDirPath, mProjectName,
                    mClipsNum, mScreenGrabsNum
            };
        }
    }
}
