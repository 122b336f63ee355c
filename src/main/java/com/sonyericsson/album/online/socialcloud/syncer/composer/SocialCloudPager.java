/*
 * Pager that starts at index 0 with a limit of 100.
 */
package com.sonyericsson.album.online.socialcloud.syncer.composer;

import com.sonyericsson.album.online.common.Pager;

public class SocialCloudPager extends Pager {
    private static final int LIMIT = 100;
    private static final int START_INDEX = 0;

    public SocialCloudPager() {
        super(START_INDEX, LIMIT);
    }
}
