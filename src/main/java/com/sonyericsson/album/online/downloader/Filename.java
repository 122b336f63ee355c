/*
 * Splits a file name at its last dot into a mutable name and extension, and rebuilds it with
 * toString. The static helpers use this to find a file name not yet taken by adding numbered
 * suffixes, to strip reserved characters, and to insert a suffix before the extension.
 */
package com.sonyericsson.album.online.downloader;

import android.text.TextUtils;

import com.sonyericsson.album.common.io.FileUtils;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * File name helper.
 */
public class Filename {

    private static final String DEFAULT_SUFFIX_SEPARATOR = "_";
    private static final String DEFAULT_SUFFIX_FORMAT = "%d";
    public static final String EXTENSION_SEPARATOR = ".";
    /**
     * Character class for | \ ? * < " : > and /; the four backslashes in the source become one
     * literal backslash in the regex.
     */
    private static final String REGEXP_RESERVED_CHARS = "[|\\\\?*<\":>/]";
    private static final String DATE_FORMAT = "yyyyMMdd_HHmmss";
    private String mName;
    private String mExtension;

    public static File suffixIfNeeded(final File file) {
        return suffixIfNeeded(file, DEFAULT_SUFFIX_SEPARATOR);
    }

    public static File suffixIfNeeded(final File file, final String suffixSeparator) {
        return suffixIfNeeded(file, suffixSeparator, DEFAULT_SUFFIX_FORMAT);
    }

    /**
     * If the file does not exist it is returned unchanged. Otherwise it tries name_1, name_2 and
     * so on until a path is free: when photo.jpg and photo_1.jpg exist, the result is photo_2.jpg.
     */
    public static File suffixIfNeeded(final File file, final String suffixSeparator, final String suffixFormat) {
        File resultFile = file;
        File directory = file.getParentFile();

        Filename filename = new Filename(file);
        String baseFilename = filename.getName();

        int suffixNum = 1;
        while (resultFile.exists()) {
            // Built from baseFilename each time, so suffixes replace each other instead of piling
            // up (photo_2, not photo_1_2).
            filename.setName(baseFilename + suffixSeparator + String.format(suffixFormat, suffixNum));
            resultFile = new File(directory.getAbsolutePath(), filename.toString());
            suffixNum++;
        }

        return resultFile;
    }

    /**
     * Remove characters which are not allowed for filename.
     * If the name is empty, create date format filename like "YYYYMMDD_HHMMSS"
     * @param filenameString filename
     * @return filename removing reserved characters
     */
    public static String removeReservedChars(final String filenameString) {
        Filename filename = new Filename(filenameString);
        // Only the name part is filtered and the extension is kept, so a:b?.jpg becomes ab.jpg.
        String name = filename.getName().replaceAll(REGEXP_RESERVED_CHARS, "");

        if (TextUtils.isEmpty(name)) {
            // A name that ends up empty, such as from ?*.png, is replaced by the current time in
            // yyyyMMdd_HHmmss form with US digits, and the extension is kept.
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Date now = new Date(System.currentTimeMillis());
            name = formatter.format(now);
        }
        filename.setName(name);

        return filename.toString();
    }

    /**
     * Add the specific name suffix to filename.
     * @param filePath original filePath
     * @param specificSuffix suffix
     * @return filePath after addSpecificNameSuffix
     */
    public static String addSpecificNameSuffix(String filePath, String specificSuffix) {
        File file = new File(filePath);
        String fileName = file.getName();

        // The last path segment must contain a dot; without one, lastIndexOf gives -1 and
        // substring throws.
        fileName = fileName.substring(0, fileName.lastIndexOf(EXTENSION_SEPARATOR));

        String extension = FileUtils.getFileExtensionFromPath(filePath);

        // The result is a bare file name; the directory part of filePath is not included.
        return fileName + specificSuffix + EXTENSION_SEPARATOR + extension;
    }

    public Filename(final File file) {
        this(file.getName());
    }

    public Filename(final String filename) {
        // Splits at the last dot: archive.tar.gz gives name archive.tar and extension gz.
        int dot = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int dot_plus_1 = dot + 1;
        if (dot == -1) {
            mName = filename;
            mExtension = null;
            return;
        }

        int length = filename.length();
        // A single leading dot, as in .nomedia, stays part of the name with no extension. A
        // trailing dot, as in a., gives an empty extension that toString drops.
        if (dot == 0) {
            mName = filename;
            mExtension = null;
        } else {
            mName = filename.substring(0, dot);
            mExtension = filename.substring(dot_plus_1, length);
        }

    }

    public void setName(final String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setExtension(final String extension) {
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
        StringBuilder builder = new StringBuilder();
        builder.append(mName);

        if (hasExtension()) {
            builder.append(EXTENSION_SEPARATOR).append(mExtension);
        }
        return builder.toString();
    }
}
