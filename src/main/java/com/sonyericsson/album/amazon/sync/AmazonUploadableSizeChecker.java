package com.sonyericsson.album.amazon.sync;

final class AmazonUploadableSizeChecker {

    /**
     * Status of contents size uploadable or not.
     */
    enum ContentsStatus {
        /**
         * Uploadable.
         */
        UPLOADABLE,
        /**
         * Not uploadable.
         */
        NOT_UPLOADABLE,
        /**
         * Bigger than the uploadable media size limit.
         */
        LARGER_THAN_LIMIT_SIZE,
        /**
         * Not uploadable. Bigger than the available size.
         */
        LARGER_THAN_AVAILABLE_SIZE
    }

    /**
     * The limit is checked before available space, so an oversized file reports
     * LARGER_THAN_LIMIT_SIZE even when space is also short. Exactly 2 GiB still passes.
     * NOT_UPLOADABLE is never returned here.
     */
    static ContentsStatus checkContentsSize(long contentsSize, long availableSize) {
        // 2147483648 bytes (2 GiB) is the uploadable media size limit
        if (2147483648L < contentsSize) {
            return ContentsStatus.LARGER_THAN_LIMIT_SIZE;
        } else if (availableSize < contentsSize) {
            return ContentsStatus.LARGER_THAN_AVAILABLE_SIZE;
        } else {
            return ContentsStatus.UPLOADABLE;
        }
    }
}
