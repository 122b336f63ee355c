package com.velnenor.album.cinema.ui.screengrablist;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.velnenor.album.cinema.ui.common.ContentItem;

/**
 * ScreenGrab for project viewer.
 */
class ScreenGrabItem extends ContentItem {

    /**
     * Constructor of ScreenGrabItem.
     *
     * @param id            media id.
     * @param uri           the Uri for the file.
     * @param filePath      the string path for the file.
     * @param projectDir    the parent directory's path of the file.
     * @param fileName      the file name of the file.
     * @param mimeType      mime type.
     * @param title         title.
     * @param dateTaken     date taken.
     * @param dateModified  date modified time.
     * @param width         the pixel width of the file.
     * @param height        the pixel height of the file.
     * @param orientation   the orientation of the file.
     * @param flagged       if the image is flagged.
     */
    public ScreenGrabItem(
            long id,
            @NonNull Uri uri,
            @NonNull String filePath,
            @NonNull String projectDir,
            @NonNull String fileName,
            @NonNull String mimeType,
            @NonNull String title,
            long dateTaken,
            long dateModified,
            int width,
            int height,
            int orientation,
            boolean flagged) {
        // Screen grabs always pass 0 for the ContentItem argument that follows orientation.
        super(id, uri, filePath, projectDir, fileName, mimeType, title, dateTaken, dateModified, width, height, orientation, 0, flagged);
    }
}
