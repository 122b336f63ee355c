package com.sonyericsson.album.online.playmemories.provider.syncer.composer;

import com.sonyericsson.album.online.common.Pager;

/**
 * Pager with a fixed start index and page size.
 */
public class PlayMemoriesPager extends Pager {

    /**
     * Every pager starts at index 0 and asks for at most 100 entries per page.
     */
    private static final int START_INDEX = 0;
    private static final int LIMIT = 100;

    /**
     * Constructs a Pager with a constant start index and limit.
     */
    public PlayMemoriesPager() {
        super(START_INDEX, LIMIT);
    }
}
