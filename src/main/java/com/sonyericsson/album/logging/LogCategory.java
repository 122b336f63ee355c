package com.sonyericsson.album.logging;

/**
 * Interface used to define the log categories used in the application. Each entry must provide a
 * human readable name through the toString() method.
 */
public interface LogCategory {

    /*
     * Specification enforced method, used to return an pretty-name of the specific entry.
     */
    @Override
    String toString();
}
