package com.velnenor.mp4metadatamanager;

/**
 * Thrown when an MP4 file's box structure cannot be parsed.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the file
     */
    public ParserException(String message) {
        super(message);
    }
}
