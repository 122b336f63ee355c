package com.sonyericsson.album.media;

/**
 * Exception which may occur when calling {@link AlbumMediaProviderMethods} methods. This can
 * only occur if the AlbumMediaProvider is unable to process the attempted method call
 * succesfully.
 */
public class AlbumMediaProviderException extends Exception {

    /**
     * The constructors are package-private, so only code in this package can create this
     * exception; callers elsewhere can only catch it.
     */
    AlbumMediaProviderException(String message) {
        super(message);
    }

    AlbumMediaProviderException(Throwable throwable) {
        super(throwable);
    }

    AlbumMediaProviderException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
