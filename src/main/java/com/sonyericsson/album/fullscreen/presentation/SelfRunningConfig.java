package com.sonyericsson.album.fullscreen.presentation;

import com.sonyericsson.album.util.MediaType;

import java.util.Set;

/**
 * Various options for self running mode.
 */
public class SelfRunningConfig {

    private final Direction mDirection;
    private final boolean mIsWrappedAround;
    private final Set<MediaType> mExcludedMediaTypes;

    /**
     * Only the Builder creates instances. The excluded set is stored as given without a copy, and
     * it may be null.
     */
    private SelfRunningConfig(Direction direction,
            boolean isWrappedAround,
            Set<MediaType> excludedMediaTypes) {
        this.mDirection = direction;
        this.mIsWrappedAround = isWrappedAround;
        this.mExcludedMediaTypes = excludedMediaTypes;
    }

    /**
     * Get direction.
     *
     * @return direction for self running.
     */
    public Direction getDirection() {
        return mDirection;
    }

    /**
     * IsWrap.
     *
     * @return isWrap
     */
    public boolean isWrapped() {
        return mIsWrappedAround;
    }

    /**
     * Get excluded media types.
     *
     * @return excluded media types.
     */
    public Set<MediaType> getExcludedMediaTypes() {
        return mExcludedMediaTypes;
    }

    /**
     * Direction of self running.
     */
    public enum Direction {
        /**
         * Direction forward.
         */
        DIR_FORWARD,
        /**
         * Direction backward.
         */
        DIR_BACKWARD
    }

    /**
     * Builder for a self running config.
     */
    public static class Builder {
        /**
         * If a setter is never called, direction stays null, wrap stays false and excluded types
         * stay null. build() does not reject a null direction.
         */
        private Direction mDirection;
        private boolean mIsWrap;
        private Set<MediaType> mExcludedMediaTypes;

        /**
         * Set direction to forward.
         *
         * @return builder.
         */
        public Builder setDirectionForward() {
            this.mDirection = Direction.DIR_FORWARD;
            return this;
        }

        /**
         * Set direction to backward.
         *
         * @return builder.
         */
        public Builder setDirectionBackwards() {
            this.mDirection = Direction.DIR_BACKWARD;
            return this;
        }

        /**
         * true if wrapped content should be shown.
         *
         * @param isWrapped true if wrapped.
         * @return builder.
         */
        public Builder setIsWrap(boolean isWrapped) {
            this.mIsWrap = isWrapped;
            return this;
        }

        /**
         * Set excluded media types.
         *
         * @param excludedMediaTypes to exclude.
         * @return builder.
         */
        public Builder setExcludedMediaTypes(Set<MediaType> excludedMediaTypes) {
            this.mExcludedMediaTypes = excludedMediaTypes;
            return this;
        }

        /**
         * Build a self running config.
         *
         * @return self running config.
         */
        public SelfRunningConfig build() {
            // The builder may be reused; each build takes the values set so far.
            return new SelfRunningConfig(mDirection, mIsWrap, mExcludedMediaTypes);
        }
    }
}
