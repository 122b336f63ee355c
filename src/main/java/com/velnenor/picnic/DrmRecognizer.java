package com.velnenor.picnic;

/**
 * Interface responsible of recognizing if files are DRM protected.
 */
public interface DrmRecognizer {

    /**
     * Checks that the file is DRM protected.
     *
     * @param path The path to be checked.
     *
     * @return Whether the file is DRM protected or not.
     */
    boolean isDrm(String path);

    /**
     * Return the mime type for the file.
     *
     * @param path The path to the file.
     *
     * @return Mime-type of the file.
     */
    String getMimeType(String path);
}
