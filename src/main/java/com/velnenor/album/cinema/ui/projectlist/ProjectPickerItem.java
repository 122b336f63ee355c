/*
 * Immutable row for the project picker grid, holding a project's directory, its latest media and
 * its clip and screen grab counts. isNewProjectPickerItem marks the entry that opens the create
 * dialog in ProjectPickerFragment instead of returning a directory name.
 */
package com.velnenor.album.cinema.ui.projectlist;

class ProjectPickerItem {
    public final String projectDirectoryPath;
    public final String projectDirectoryName;
    public final String latestDataPath;
    public final String latestDataType;
    public final long latestDataTimestamp;
    public final int numberOfClips;
    public final int numberOfScreenGrabs;
    public final boolean isNewProjectPickerItem;

    public ProjectPickerItem(String projectDirectoryPath, String projectDirectoryName, String latestDataPath, String latestDataType, long latestDataTimestamp, int numberOfClips, int numberOfScreenGrabs, boolean isNewProjectPickerItem) {
        this.projectDirectoryPath = projectDirectoryPath;
        this.projectDirectoryName = projectDirectoryName;
        this.latestDataPath = latestDataPath;
        this.latestDataType = latestDataType;
        this.latestDataTimestamp = latestDataTimestamp;
        this.numberOfClips = numberOfClips;
        this.numberOfScreenGrabs = numberOfScreenGrabs;
        this.isNewProjectPickerItem = isNewProjectPickerItem;
    }
}
