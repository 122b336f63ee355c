package com.sonyericsson.album.amazon.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.GetNodeResponse;
import com.amazon.clouddrive.model.Node;
import com.sonyericsson.album.amazon.download.provider.AmazonDownloadContract;
import com.sonyericsson.album.amazon.provider.AmazonDriveContract;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.common.util.FilesystemUtils;
import com.sonyericsson.album.media.AlbumMediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Utility class for getting information from C|L.
 */
public class CloudContentUtil {

    /**
     * Constant for size of margin requested download free space.
     */
    public static final long DOWNLOAD_FREE_SPACE_BYTE_MARGIN = 64L * 1024 * 1024;

    /**
     * Static helpers only; not instantiable.
     */
    private CloudContentUtil() {
    }

    /**
     * Create selection query clause and arguments to work with device attached storage.
     * @param context Context.
     * @return selection query clause and arguments.
     */
    private static Pair<String, String[]> createAttachedStorageSelection(Context context) {
        // Appending the separator before "%" limits matches to files under this directory. For
        // example, "/storage/emulated/0/%" does not match "/storage/emulated/01/x".
        final String INTERNAL_STORAGE_PATH =
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "%";
        final String internalStorageExpression = "local_data" + " LIKE ? ";
        final String externalStorageExpression;
        final String query;
        String[] internalSelectionArgs = new String[] { INTERNAL_STORAGE_PATH };
        String[] selectionArgs = null;

        String externalRoot = ExternalStorageUtil.getExtCardPath(context);
        // The number of arguments must equal the number of "?" placeholders: one without an SD
        // card path, two with one.
        if (TextUtils.isEmpty(externalRoot)) {
            query = "(" + internalStorageExpression + ")";
            selectionArgs = internalSelectionArgs;
        } else {
            externalStorageExpression = "local_data" + " LIKE ? ";
            String[] externalSelectionArgs = new String[] {
                    new File(externalRoot).getAbsolutePath() + File.separator + "%" };
            query = "(" + internalStorageExpression + " OR " + externalStorageExpression + ")";
            // Internal comes before external, matching the order of the placeholders in the query.
            selectionArgs = DatabaseUtils.appendSelectionArgs(internalSelectionArgs,
                    externalSelectionArgs);
        }

        return Pair.create(query, selectionArgs);
    }

    /**
     * Create query selection clause and arguments for getting MediaFiles which are downloadable
     * from C|L
     *
     * @param context Context.
     * @return Query clause and arguments.
     */
    public static Pair<String, String[]> createDownloadableSelection(Context context) {
        final String videoArg = "video/%";
        final String imageArg = "image/%";
        final String[] mimeSelectionArgs = { videoArg, imageArg };

        Pair<String, String[]> externalSelection = createAttachedStorageSelection(context);

        final String cloudOnlyQuery = "media_status=?";
        // Backed-up items count as downloadable only when their local copy is not on attached
        // storage.
        final String overWriteQuery = "(media_status=? AND  NOT " + externalSelection.first + ")";

        // Order matters: "cloud_only" binds the first media_status=? and "backed_up" the second.
        final String[] mediaStoreArgs = { "cloud_only", "backed_up" };

        // concatenateWhere joins both parts with AND, giving (video OR image) AND (cloud_only OR
        // (backed_up AND NOT on storage)).
        final String selection =
                DatabaseUtils.concatenateWhere("media_mime_type LIKE ?  OR media_mime_type LIKE ? ",
                        cloudOnlyQuery + " OR " + overWriteQuery);

        // Argument order follows the placeholders: 2 mime types, then 2 statuses, then 1 or 2
        // paths, for 5 or 6 in total.
        final String[] selectionArgs =
                DatabaseUtils.appendSelectionArgs(
                        DatabaseUtils.appendSelectionArgs(mimeSelectionArgs, mediaStoreArgs),
                        externalSelection.second);

        return Pair.create(selection, selectionArgs);
    }

    /**
     * Returns file name if available.
     *
     * @param context Context.
     * @param nodeId Node id.
     * @return node name if available, else null.
     */
    public static String getFileName(Context context, String nodeId) {
        String[] nodeProjection = { "name" };
        String selection = "node_id" + "=?";
        String[] selectionArgs = { nodeId };

        String nodeName = null;

        Cursor cursor = context.getContentResolver().query(
                AmazonDriveContract.Nodes.getContentUri(context),
                nodeProjection, selection, selectionArgs, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A name is returned only when exactly one row matches. Zero or several rows give
                // null.
                if (cursor.getCount() == 1) {
                    nodeName = cursor.getString(0);
                }
            }
            cursor.close();
        }
        return nodeName;
    }

    /**
     * Get parent directory.
     *
     * @param drive The Drive client to query.
     * @param node Node to get parent for.
     * @param rootDirName The top level root dir.
     * @param fullPath Map with "nodeId"-"name" of full parent path, empty if only on root.
     * @return Parent directory or root directory in external storage if parent does not exist.
     * @throws CloudDriveException If an error occurs during communication with remote.
     * @throws InterruptedException If the http-request was interrupted
     */
    public static File getParentDirectory(AmazonCloudDrive drive, Node node,
            String rootDirName, LinkedHashMap<String, String> fullPath)
                    throws CloudDriveException, InterruptedException {
        File rootDirectory =
                new File(Environment.getExternalStorageDirectory(), rootDirName);
        if (node == null) {
            return rootDirectory;
        }

        List<String> parents = node.getParents();
        if (parents == null || parents.isEmpty()) {
            // No parent exist, probably root node
            return rootDirectory;
        }

        // Only the first parent is followed, for both the node and its ancestors.
        getParentNames(drive, parents.get(0), fullPath);
        if (fullPath.isEmpty()) {
            // Something went wrong or something unexpected fetched, just place the file on rootDir
            return rootDirectory;
        }

        StringBuilder sb = new StringBuilder();
        // The map holds the nearest parent first. Reversing it gives root-to-leaf order: entries
        // c, b, a become "a/b/c/".
        List<String> fullPathNodeNames = new ArrayList<>(fullPath.values());
        Collections.reverse(fullPathNodeNames);
        for (String parentPathNode : fullPathNodeNames) {
            sb.append(parentPathNode);
            sb.append("/");
        }
        File parentDirectory = new File(rootDirectory, sb.toString());
        // Canonical paths resolve names such as "..", which could otherwise point outside the
        // root.
        if (!isInsideDirectory(rootDirectory, parentDirectory)) {
            // Folder names lead outside the root dir, just place the file on rootDir
            return rootDirectory;
        }
        return parentDirectory;
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator keeps "/x/root2" from counting as inside "/x/root".
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }


    /**
     * Recursively collect the name of the node's parent, until the root folder is reached.
     * Parents are only added to the map if they were not added before.
     *
     * @param drive Amazon drive instance.
     * @param nodeId The current node id to get parent from.
     * @param parentNodeNames Map to put node ids and names in.
     * @throws CloudDriveException If an error occurs during communication with remote.
     * @throws InterruptedException If the http-request was interrupted
     */
    private static void getParentNames(AmazonCloudDrive drive, String nodeId,
            LinkedHashMap<String, String> parentNodeNames)
                    throws CloudDriveException, InterruptedException {
        if (TextUtils.isEmpty(nodeId)) {
            //Abort
            return;
        }

        // Also stops the walk if the parent chain loops back to a node already visited.
        if (parentNodeNames.containsKey(nodeId)) {
            // Node already added, don't need to fetch more
            return;
        }

        GetNodeResponse fileNode = drive.getNode(new GetNodeRequest(nodeId));

        if(fileNode == null) {
            //Abort
            return;
        }

        // isRoot may be null; null counts as not root.
        Boolean isRootNode = fileNode.isRoot();
        if (isRootNode != null && isRootNode) {
            // Reached root
            return;
        }

        String nodeName = fileNode.getName();
        if (TextUtils.isEmpty(nodeName)) {
            //Abort
            return;
        }

        // A node that is not a folder is not added, and the walk stops there.
        if("FOLDER".equals(fileNode.getKind())) {
            parentNodeNames.put(nodeId, nodeName);
            List<String> parents = fileNode.getParents();
            if (parents != null && !parents.isEmpty()) {
                getParentNames(drive, parents.get(0), parentNodeNames);
            }
        }
    }

    /**
     * Returns size of content that shall be downloaded.
     *
     * @param context Context.
     * @param nodeId Node id of content.
     * @return size of content to download.
     */
    public static long getSingleContentSize(Context context, String nodeId) {

        String[] projection = { "file_size" };
        String selection = "node_id" + "=?";
        String[] selectionArgs = { nodeId };

        // Holds the file size of the node; stays 0 when no row matches.
        long availableSpace = 0;
        Cursor cursor = context.getContentResolver().query(
                AmazonDownloadContract.Downloads.getContentUri(context),
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                // Get first column in cursor since it will hold the size we
                // are looking for.
                if (cursor.moveToFirst()) {
                    availableSpace = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return availableSpace;
    }

    /**
     * Returns total content count and size of content that shall be downloaded.
     *
     * @param context Context.
     * @return total count and size of content to download.
     */
    public static Pair<Integer, Long> getTotalContentCountAndSize(Context context) {

        ContentResolver resolver = context.getContentResolver();

        Pair<String, String[]> selectionPair = createDownloadableSelection(context);
        String selection = selectionPair.first;
        String[] selectionArgs = selectionPair.second;

        // The aggregate projection returns a single row. SUM is NULL when no rows match, and
        // getLong then reads 0.
        String[] projection = {
                " COUNT(1)",
                " SUM (" + "media_size" + ")"
        };
        long totalDownloadSize = 0;
        int count = 0;
        Cursor cursor = resolver.query(AlbumMediaStore.MediaFiles.getContentUri(context),
                projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                    totalDownloadSize = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }

        return new Pair<>(count, totalDownloadSize);
    }

    /**
     * Returns true if there is enough space reserved for download all cloud only content,
     * false otherwise.
     *
     * @param context Context.
     * @return true if enough space are reserved for all cloud only content, else false is returned.
     * @throws IOException If something goes wrong when get Size for the total download content.
     */
    public static boolean hasDownloadFreeSpace(Context context) throws IOException {
        Pair<Integer, Long> totalContendCountAndSize = getTotalContentCountAndSize(context);
        // Required space is the margin plus the total. For example, 100 MiB of content needs 164
        // MiB = 171966464 bytes free.
        return FilesystemUtils.hasSpace(Environment.getExternalStorageDirectory(),
                DOWNLOAD_FREE_SPACE_BYTE_MARGIN + totalContendCountAndSize.second);
    }

    /**
     * Returns true if there is enough space reserved for download content with provided node id,
     * false otherwise.
     *
     * @param context Context.
     * @param nodeId Node id of content.
     * @return true if enough space are reserved for single content, else false is returned.
     * @throws IOException If something goes wrong when get Size for the download content.
     */
    public static boolean hasSingleDownloadFreeSpace(Context context, String nodeId)
            throws IOException {
        return FilesystemUtils.hasSpace(Environment.getExternalStorageDirectory(),
                getSingleContentSize(context, nodeId) + DOWNLOAD_FREE_SPACE_BYTE_MARGIN);
    }
}
