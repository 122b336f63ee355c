package com.sonyericsson.album.albumcommon;

/**
 * Helper interface for activity (or parts of it).
 */
public interface ActivityCondition {

    /**
     * Returns true if fragment transaction is allowed.
     * @return True if fragment transaction is allowed.
     */
    boolean isFragmentTransactionAllowed();
}
