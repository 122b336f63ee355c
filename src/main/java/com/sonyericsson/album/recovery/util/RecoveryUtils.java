package com.sonyericsson.album.recovery.util;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.folders.StorageUtil;
import com.sonyericsson.album.recovery.FileFinder;
import com.sonyericsson.album.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoveryUtils {

    /**
     * The four standard public folders looked up under every storage root. getTargetDirectories
     * adds them in this order after each root.
     */
    private static final String[] TARGET_DIRECTORIES = {
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_PICTURES
    };

    private RecoveryUtils() {
    }

    /**
     * Get root paths of internal/external storage
     *
     * @param context Context
     * @return Map, key = StorageType, value = root path of each storage
     */
    public static Map<StoragePaths.StorageType, String> getRootPaths(@NonNull Context context) {
        // A storage whose path is empty has no key, so the map may hold fewer than three entries
        // or none. Unlike getTargetRootDirectories, mount state is not checked here.
        Map<StoragePaths.StorageType, String> pathMap = new HashMap<>();
        StoragePaths storagePaths = StoragePaths.getInstance(context);
        String sdCardPath = storagePaths.getSdCardPath();
        if (!TextUtils.isEmpty(sdCardPath)) {
            pathMap.put(StoragePaths.StorageType.INTERNAL, sdCardPath);
        }

        String extCardPath = storagePaths.getExtCardPath();
        if (!TextUtils.isEmpty(extCardPath)) {
            pathMap.put(StoragePaths.StorageType.EXTERNAL_CARD, extCardPath);
        }

        String extUsbPath = storagePaths.getExtUsbPath();
        if (!TextUtils.isEmpty(extUsbPath)) {
            pathMap.put(StoragePaths.StorageType.EXTERNAL_USB, extUsbPath);
        }
        return pathMap;
    }

    /**
     * Get search root paths of internal/external storage
     *
     * @param context Context
     * @return Map, key = StorageType, value = root paths of each storage
     */
    public static Map<StoragePaths.StorageType, List<String>> getSearchPaths(@NonNull Context context) {
        Map<StoragePaths.StorageType, String> paths = getRootPaths(context);
        Map<StoragePaths.StorageType, List<String>> searchPathMap = new HashMap<>();
        for (Map.Entry<StoragePaths.StorageType, String> entry : paths.entrySet()) {
            String rootPath = entry.getValue();
            List<String> searchPaths = new ArrayList<>();
            // The folder name is appended with no separator, so each root path must already end
            // with one. For example "/root/" gives "/root/DCIM", but "/root" would give
            // "/rootDCIM".
            searchPaths.add(rootPath + Environment.DIRECTORY_DCIM);
            searchPaths.add(rootPath + Environment.DIRECTORY_DOWNLOADS);
            searchPaths.add(rootPath + Environment.DIRECTORY_MOVIES);
            searchPaths.add(rootPath + Environment.DIRECTORY_PICTURES);
            searchPathMap.put(entry.getKey(), searchPaths);
        }
        return searchPathMap;
    }

    /**
     * Get root directory paths for target storages
     *
     * @param context Context
     * @return List of root path for each storage
     */
    public static List<String> getTargetRootDirectories(Context context) {
        StoragePaths storagePaths = StoragePaths.getInstance(context);

        List<String> fileDirectories = new ArrayList<>();

        String sdCardPath = storagePaths.getSdCardPath();
        // Only non-empty, mounted roots are listed. The order is internal card, then external
        // card, then USB.
        if (isAvailable(sdCardPath)) {
            fileDirectories.add(sdCardPath);
        }

        String extCardPath = storagePaths.getExtCardPath();
        if (isAvailable(extCardPath)) {
            fileDirectories.add(extCardPath);
        }

        String extUsbPath = storagePaths.getExtUsbPath();
        if (isAvailable(extUsbPath)) {
            fileDirectories.add(extUsbPath);
        }

        return fileDirectories;
    }

    /**
     * Returns a String that should be used as a volume name when inserting a media file into
     * MediaStore.
     *
     * @param context context
     * @param file the file being inserted
     * @return "external" if file is on one of the available storages. Otherwise returns null.
     */
    public static String getVolumeName(Context context, File file) {
        String filePath = file.getAbsolutePath();

        StoragePaths storagePaths = StoragePaths.getInstance(context);

        String sdCardPath = storagePaths.getSdCardPath();
        // The match is a plain string prefix test on the absolute path. All three storages map to
        // the same "external" volume name, and a file under none of the mounted roots gets null.
        if (isAvailable(sdCardPath) && filePath.startsWith(sdCardPath)) {
            return "external";
        }

        String extCardPath = storagePaths.getExtCardPath();
        if (isAvailable(extCardPath) && filePath.startsWith(extCardPath)) {
            return "external";
        }

        String extUsbPath = storagePaths.getExtUsbPath();
        if (isAvailable(extUsbPath) && filePath.startsWith(extUsbPath)) {
            return "external";
        }

        return null;
    }

    /**
     * Get target directories to search album files
     *
     * @param context Context
     * @return List of TargetDirectory
     */
    public static List<FileFinder.TargetDirectory> getTargetDirectories(Context context) {
        StoragePaths storagePaths = StoragePaths.getInstance(context);
        List<FileFinder.TargetDirectory> targetDirectories = new ArrayList<>();

        String sdCardPath = storagePaths.getSdCardPath();
        if (isAvailable(sdCardPath)) {
            // Each available root is added once with false, followed by its four target folders
            // with true.
            targetDirectories.add(new FileFinder.TargetDirectory(sdCardPath, false));
            for (String directory : TARGET_DIRECTORIES) {
                targetDirectories.add(new FileFinder.TargetDirectory(sdCardPath + directory, true));
            }
        }

        String extCardPath = storagePaths.getExtCardPath();
        if (isAvailable(extCardPath)) {
            targetDirectories.add(new FileFinder.TargetDirectory(extCardPath, false));
            for (String directory : TARGET_DIRECTORIES) {
                targetDirectories.add(new FileFinder.TargetDirectory(extCardPath + directory, true));
            }
        }

        String extUsbPath = storagePaths.getExtUsbPath();
        if (isAvailable(extUsbPath)) {
            targetDirectories.add(new FileFinder.TargetDirectory(extUsbPath, false));
            for (String directory : TARGET_DIRECTORIES) {
                targetDirectories.add(new FileFinder.TargetDirectory(extUsbPath + directory, true));
            }
        }

        return targetDirectories;
    }

    /**
     * An empty or null path is rejected before the mount query, so StorageUtil.isMounted never
     * receives one.
     */
    private static boolean isAvailable(String path) {
        return !TextUtils.isEmpty(path) && StorageUtil.isMounted(path);
    }

    /**
     * Get readable file path for display on user interface
     *
     * @param targetFilePath file path to be converted
     * @param rootPath root storage path
     * @return readable file path
     */
    public static String getReadablePath(String targetFilePath, String rootPath) {
        File targetFile = new File(targetFilePath);
        File root = new File(rootPath);

        // getParent is null for a bare file name, which gives null. A file directly in the root
        // gives the separator. Otherwise the root prefix is cut off, e.g. "/r/DCIM/a.jpg" with
        // root "/r" gives "/DCIM". replaceFirst reads rootPath as a regular expression.
        String path = targetFile.getParent();
        if (TextUtils.isEmpty(path)) {
            Logger.w("Invalid file path : " + targetFilePath);
            return null;
        } else if (path.equals(root.getAbsolutePath())) {
            return File.separator;
        } else {
            return path.replaceFirst(rootPath, "");
        }
    }

    /**
     * Check if given directory is media directory.
     *
     * @param directoryPath Path of target directory.
     * @return True if directory is media one.
     */
    public static boolean isMediaDirectory(String directoryPath) {
        // Walks from the directory up to the filesystem root. A ".nomedia" file in the directory
        // or in any ancestor makes it non-media. A relative path ends the walk when getParentFile
        // returns null.
        File dir = new File(directoryPath);
        while (dir != null) {
            File nomedia = new File(dir, ".nomedia");
            if (nomedia.exists()) {
                return false;
            }
            if (dir.getAbsolutePath().equals(File.separator)) {
                break;
            }
            dir = dir.getParentFile();
        }
        return true;
    }

    /**
     * Check if given directory is one of root storage
     *
     * @param context Context
     * @param directory Directory to be checked
     * @return True if param directory is root directory
     */
    public static boolean isRootDirectory(@NonNull Context context, @NonNull File directory) {
        // Compares with File.equals, which checks abstract path names without resolving them. Only
        // mounted roots are candidates.
        List<String> rootDirectories = getTargetRootDirectories(context);
        for (String rootDirectory : rootDirectories) {
            File file = new File(rootDirectory);
            if (directory.equals(file)) {
                return true;
            }
        }

        return false;
    }
}
