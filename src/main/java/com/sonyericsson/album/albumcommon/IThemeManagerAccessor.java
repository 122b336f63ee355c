package com.sonyericsson.album.albumcommon;

/**
 * This interface provides getter for {@link IThemeManager}.
 */
public interface IThemeManagerAccessor {
    /**
     * Get theme manager.
     * @return the theme manager
     */
    IThemeManager getThemeManager();
}
