/*
 * Immutable value for one project in the list: its directory path and name, the path, type,
 * orientation and timestamp of its latest item, and its clip and screen-grab counts. Only the
 * latest item's path and type may be null.
 */
package com.velnenor.album.cinema.ui.projectlist;

import android.support.annotation.Nullable;

class ProjectListItem {
    public final String projectDirectoryPath;

    public final String projectDirectoryName;

    @Nullable
    public final String latestDataPath;

    @Nullable
    public final String latestDataType;

    public final int latestDataOrientation;

    public final long latestDataTimestamp;

    public final int numberOfClips;

    public final int numberOfScreenGrabs;

    /**
     * Assigns each argument as given, with no validation.
     */
    public ProjectListItem(String projectDirectoryPath, String projectDirectoryName,
            @Nullable String latestDataPath, @Nullable String latestDataType,
            int latestDataOrientation, long latestDataTimestamp,
            int numberOfClips, int numberOfScreenGrabs) {
        this.projectDirectoryPath = projectDirectoryPath;
        this.projectDirectoryName = projectDirectoryName;
        this.latestDataPath = latestDataPath;
        this.latestDataType = latestDataType;
        this.latestDataOrientation = latestDataOrientation;
        this.latestDataTimestamp = latestDataTimestamp;
        this.numberOfClips = numberOfClips;
        this.numberOfScreenGrabs = numberOfScreenGrabs;
    }
}
