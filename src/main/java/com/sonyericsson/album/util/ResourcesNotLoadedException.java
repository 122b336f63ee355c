package com.sonyericsson.album.util;

/**
 * Exception for when a call is made before the resources are loaded.
 */
public class ResourcesNotLoadedException extends RuntimeException {
    /**
     * Fixed so serialized forms stay compatible. Being unchecked, this exception need not be
     * declared by callers.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Return a Album custom exception when a call is made before the resources are loaded.
     */
    public ResourcesNotLoadedException() {
    }

    /**
    * {@inheritDoc}
    * @param detailMessage the detail message.
    */

    public ResourcesNotLoadedException(final String detailMessage) {
        super(detailMessage);
    }
}
