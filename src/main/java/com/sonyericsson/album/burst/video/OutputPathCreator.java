package com.sonyericsson.album.burst.video;

import com.sonyericsson.album.list.AlbumItem;

import java.io.File;
import java.io.IOException;

/**
 * Creates the path of the video an animated photo is written to: the folder of the first frame,
 * named after that frame, with the extension of the container format. A number is added to the
 * name when a file of that name already exists.
 */
final class OutputPathCreator {

    private static final char EXTENSION_SEPARATOR = '.';

    private OutputPathCreator() {
    }

    /**
     * Creates the output path for the frames starting with the given item.
     *
     * @param firstItem the first frame of the animated photo.
     * @param format the container format of the video.
     * @return the absolute path of a file that does not exist yet.
     * @throws IOException if the frame has no file path or its folder cannot be resolved.
     */
    static String create(AlbumItem firstItem, VideoFileFormat format) throws IOException {
        String framePath = firstItem.getFileUri();
        if (framePath == null || framePath.isEmpty()) {
            throw new IOException("The first frame has no file path.");
        }
        File frame = new File(framePath).getCanonicalFile();
        File folder = frame.getParentFile();
        if (folder == null) {
            throw new IOException("No folder for " + framePath);
        }
        String name = frame.getName();
        int dot = name.lastIndexOf(EXTENSION_SEPARATOR);
        String baseName = dot > 0 ? name.substring(0, dot) : name;
        String extension = getExtension(format);

        File output = new File(folder, baseName + extension);
        for (int i = 1; output.exists(); i++) {
            output = new File(folder, baseName + "_" + i + extension);
        }
        return output.getAbsolutePath();
    }

    private static String getExtension(VideoFileFormat format) {
        switch (format) {
            case MP4:
                return ".mp4";
            default:
                throw new IllegalArgumentException("Unknown format: " + format);
        }
    }
}
