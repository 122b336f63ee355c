package com.sonyericsson.album.fullscreen.multiimage;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.scenic.Camera;

/**
 * The ImageLoader uses this to get a suitable view port.
 */
public interface ViewPortSetter {

    /**
     * To get a correct view port.
     * @param camera for which to calculate the view port.
     * @param screenWidth the width of the visible area.
     * @param screenHeight the height of the visible area.
     * @param albumItem to show.
     * @param layoutSettings to use.
     * @param position in the grid of the node showed.
     */
    void setViewPort(Camera camera, int screenWidth, int screenHeight, AlbumItem albumItem,
            LayoutSettings layoutSettings, int position);

}
