/*
 * Lists the video player's optional dependencies as enum constants, each binding a
 * DependencyDescriber subclass to a readable description and a proprietary flag. All three values
 * are exposed through the Dependency interface getters.
 */
package com.sonyericsson.album.video.dependency;

import com.sonyericsson.album.common.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.video.dependency.dependencies.ClearAudioPlusDependency;
import com.sonyericsson.album.video.dependency.dependencies.DisplayBoosterDependency;
import com.sonyericsson.album.video.dependency.dependencies.WfdPlaybackListenerDependency;

public enum VideoPlayerDependency implements Dependency {
    CLEAR_AUDIO_PLUS( ClearAudioPlusDependency.class, "ClearAudio+ support", true ),
    WFD_PLAYBACK_LISTENER( WfdPlaybackListenerDependency.class, "WFD Playback listener", true ),
    DISPLAY_BOOSTER( DisplayBoosterDependency.class, "DisplayBooster support", true );
    /**
     * All three constants pass true here, so isProprietary() returns true for every value of this
     * enum.
     */
    private final boolean mIsProprietary;
    private final Class<? extends DependencyDescriber> mClass;
    private final String mDescription;


    VideoPlayerDependency( Class<? extends DependencyDescriber> classs, String description,
            boolean isProprietary ) {
        mClass = classs;
        mDescription = description;
        mIsProprietary = isProprietary;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public boolean isProprietary() {
        return mIsProprietary;
    }


    /**
     * Returns the describer class itself, not an instance; the constructor stores it as given.
     */
    @Override
    public Class<? extends DependencyDescriber> getClz() {
        return mClass;
    }

}
