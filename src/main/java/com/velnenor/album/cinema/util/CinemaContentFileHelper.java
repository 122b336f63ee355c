package com.velnenor.album.cinema.util;

import java.io.File;

/**
 * A helper class for Cinema content files.
 */
public class CinemaContentFileHelper {

    /**
     * @param filePath The absolute path of the Cinema content.
     * @return Two elements, 0: Cinema project dir, 1: Cinema content file name (including
     * preceding sub directory if it exists). null if the path does not point to a Cinema
     * content file.
     */
    public static String[] splitContentPath(String filePath) {

        // This is a plain string prefix test, so a sibling such as CINEMA_PRO2 also passes here
        // and is rejected below.
        if (filePath == null || !filePath.startsWith(Constants.CINEMA_DIR)) {
            return null;
        }

        File contentFile = new File(filePath);
        String contentFileName = contentFile.getName();

        File contentDir = contentFile.getParentFile();
        if (contentDir == null) {
            return null;
        }

        // A file under SCREEN_GRABS keeps that dir in its name:
        // ".../PROJECTS/P1/SCREEN_GRABS/a.jpg" gives [".../PROJECTS/P1", "SCREEN_GRABS/a.jpg"].
        if (Constants.DIR_NAME_SCREEN_GRAB.equals(contentDir.getName())) {
            contentFileName = new File(Constants.DIR_NAME_SCREEN_GRAB, contentFileName).getPath();
            contentDir = contentDir.getParentFile();
            if (contentDir == null) {
                return null;
            }
        }

        // Accepts only CINEMA_DIR itself or a direct child of CINEMA_PROJECT_DIR.
        if (!Constants.CINEMA_DIR.equals(contentDir.getPath())
                && !Constants.CINEMA_PROJECT_DIR.equals(contentDir.getParent())) {
            return null;
        }

        return new String[] { contentDir.getPath(), contentFileName };
    }

}
