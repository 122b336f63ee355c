/*
 * Lets a component hand out the theme manager it holds.
 */
package com.sonyericsson.album.util;

public interface IThemeManagerAccessor {

    IThemeManager getThemeManager();
}
