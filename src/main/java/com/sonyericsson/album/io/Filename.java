package com.sonyericsson.album.io;

import android.text.TextUtils;

import com.sonyericsson.album.common.io.FileUtils;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Represents a file name consisting of name and extension.
 */
public class Filename {
    private static final String DEFAULT_SUFFIX_SEPARATOR = "_";
    private static final String DEFAULT_SUFFIX_FORMAT = "%d";
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    /**
     * Characters removed by removeReservedChars. The backslash is escaped twice, once for the Java
     * string and once for the regex character class.
     */
    private static final String REGEXP_RESERVED_CHARS = "[|\\\\?*<\":>/]";

    /**
     * {@value}
     */
    public static final String EXTENSION_SEPARATOR = ".";

    private String mName;
    private String mExtension;

    /**
     * Handy method for appending suffix to a file name if the file exists.
     *
     * @param file The file to be suffixed.
     * @return The original file if file does not exist.
     *         The suffixed file if it exists.
     */
    public static File suffixIfNeeded(File file) {
        return suffixIfNeeded(file, DEFAULT_SUFFIX_SEPARATOR);
    }

    /**
     * Same as {@link #suffixIfNeeded(File)} but use separator for suffix.
     */
    public static File suffixIfNeeded(File file, String separator) {
        return suffixIfNeeded(file, separator, DEFAULT_SUFFIX_FORMAT);
    }

    /**
     * Returns renamed filePath if new filePath is already exists using given separator & suffix.
     *
     * @param file            file to be rename
     * @param separator       separate original filename and suffix
     * @param suffix          suffix for renamed filePath
     */
    public static File suffixIfNeeded(File file, String separator, String suffix) {
        File dir = file.getParentFile();
        Filename fileName = new Filename(file);
        String originalName = fileName.getName();

        // Tries name + separator + suffix formatted with 1, 2, and so on until no file has that
        // name. With the defaults, an existing "IMG.jpg" becomes "IMG_1.jpg", then "IMG_2.jpg".
        // The extension is kept, and each candidate is built from the original name, so suffixes
        // never stack. A file that does not exist is returned unchanged.
        for (int i = 1; file.exists(); i++) {
            fileName.setName(originalName + separator + String.format(suffix, i));
            file = new File(dir.getAbsolutePath(), fileName.toString());
        }

        return file;
    }

    /**
     * @param fileName to remove reserved characters from
     * @return a filename where reserved characters have been removed
     */
    public static String removeReservedChars(String fileName) {
        Filename filename = new Filename(fileName);
        // Only the name part is cleaned; the extension is kept as it is.
        String resultName = filename.getName().replaceAll(REGEXP_RESERVED_CHARS, "");
        // A name made only of reserved characters falls back to a timestamp in the form
        // yyyyMMdd_HHmmss. Locale.US keeps the digits ASCII whatever the device locale is.
        if (TextUtils.isEmpty(resultName)) {
            resultName = new SimpleDateFormat(DATE_FORMAT, Locale.US)
                    .format(new Date(System.currentTimeMillis()));
        }
        filename.setName(resultName);
        return filename.toString();
    }

    /**
     * Returns fileName with added suffix.
     * This function adds suffix to the original fileName before dot extension.
     *
     * @param fullPath full path with file name.
     * @param suffix   need to be appended.
     * @return File name with suffix.
     */
    public static String addSpecificNameSuffix(String fullPath, String suffix) {
        File file = new File(fullPath);
        String fullFileName = file.getName();
        // The file name must contain a dot. Without one, lastIndexOf gives -1 and substring
        // throws. The suffix goes between the part before the last dot and the extension, and the
        // directory is dropped from the result.
        int extension = fullFileName.lastIndexOf(EXTENSION_SEPARATOR);
        String fileName = fullFileName.substring(0, extension);
        String fileExtension = FileUtils.getFileExtensionFromPath(fullPath);
        return fileName + suffix + EXTENSION_SEPARATOR + fileExtension;
    }

    public Filename(File file) {
        this(file.getName());
    }

    public Filename(String fullName) {
        // The name is split at the last dot, so "a.tar.gz" gives name "a.tar" and extension "gz".
        // A leading dot, as in ".nomedia", stays in the name and leaves no extension.
        int extensionPos = fullName.lastIndexOf(EXTENSION_SEPARATOR);
        int len = fullName.length();

        if (extensionPos == -1) {
            mName = fullName;
            mExtension = null;
        } else if (extensionPos == 0) {
            mName = fullName;
            mExtension = null;
        } else {
            mName = fullName.substring(0, extensionPos);
            // A trailing dot leaves an empty extension. hasExtension treats that as none, so
            // toString drops the dot.
            mExtension = fullName.substring(extensionPos + 1, len);
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public boolean hasExtension() {
        return !TextUtils.isEmpty(mExtension);
    }

    public String getExtension() {
        return mExtension;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(mName);
        if (hasExtension()) {
            s.append(EXTENSION_SEPARATOR);
            s.append(mExtension);
        }
        return s.toString();
    }
}
