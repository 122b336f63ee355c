package com.sonyericsson.album.ui.animation;

import com.sonyericsson.album.scenic.component.scroll.AnimationPath;

/**
 * Helper used to remove animation paths from the animation list.
 */
public interface ItemAnimationHelper {
    /**
     * Removes provided animation path from animation list.
     *
     * @param animationPath
     *            The animation to remove from the list
     */
    void removeAnimationPath(AnimationPath animationPath);

}
