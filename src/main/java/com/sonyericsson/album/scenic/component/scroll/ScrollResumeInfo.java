package com.sonyericsson.album.scenic.component.scroll;

import com.sonyericsson.album.common.util.Ref;
import com.sonyericsson.album.util.TextureRef;

/**
 * Scroll ui base resume info that can be used to set information
 * about onResume state.
 *
 * <p>Selection state management:<p/>
 * The default state is to be NOT selected (-1).
 * Calling selectIndex(int index) with a valid index will put the UI into selection state.
 * Calling selectIndex with -1 will put the UI into NOT selection.
 */
public class ScrollResumeInfo {
    /**
     * -1 means not selected; any other value puts the UI into selection state.
     */
    private int mSelectedIndex = -1;
    /**
     * 0 when animation() is never called.
     */
    private int mAnimation = 0;
    private TextureRef mTexRef;
    private boolean mIsResumeToBanner;
    private ScrollUiBase.ScrollUiBaseListener mListener;

    /**
     * Send a selection index for ScrollUi to use.
     * Calling this method will change into SELECTED state
     * Use -1 to set NOT SELECTED state.
     *
     * @param index Index of selected item or -1 for none.
     *
     * @return this object
     */
    public ScrollResumeInfo selectIndex(int index) {
        mSelectedIndex = index;
        return this;
    }

    /**
     * Show this texture instead of the real grid texture.
     *
     * @param texRef Texture reference.
     *
     * @return this object
     */
    public ScrollResumeInfo showTexture(TextureRef texRef) {
        // Holds a reference to the texture until close() is called, even when no index is
        // selected.
        mTexRef = Ref.assign(mTexRef, texRef);
        return this;
    }

    /**
     * Get the actual texture ref that was given, with its reference count incremented.
     *
     * @return Texture ref, or null if no index is selected.
     */
    public TextureRef getTextureRef() {
        // A stored texture is returned only while an index is selected. Each returned ref has its
        // count raised, so the caller must release it, separately from close().
        if (mSelectedIndex != -1) {
            Ref.incRef(mTexRef);
            return mTexRef;
        } else {
            return null;
        }
    }

    /**
     * Set if scroll is showing banner or picture grid.
     *
     * @param isResumeToBanner True if scroll is resuming to banner.
     *
     * @return this object.
     */
    public ScrollResumeInfo forBanner(boolean isResumeToBanner) {
        mIsResumeToBanner = isResumeToBanner;
        return this;
    }

    /**
     * Set animation reason to animation.
     *
     * <p>if not set it is 0.<p/>
     *
     * @param reason AnimationReason to start.
     *
     * @return this object.
     */
    public ScrollResumeInfo animation(int reason) {
        mAnimation = reason;
        return this;
    }

    /**
     * Set listener to get informed when ScrollUI panning is done.
     *
     * @param listener ScrollUiBaseListener
     *
     * @return this object.
     */
    public ScrollResumeInfo listener(ScrollUiBase.ScrollUiBaseListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Decrement reference counter and release object internals.
     */
    public void close() {
        // Releases the reference taken by showTexture(). Call it once, when this info is no longer
        // used.
        mTexRef = Ref.decRef(mTexRef);
    }

    /**
     * Get if scroll is resuming to banner.
     *
     * <p>Default is false => resume to picture grid.</p>
     *
     * @return True if scroll is resuming to banner.
     */
    public boolean isResumeToBanner() {
        return mIsResumeToBanner;
    }

    /**
     * Get the selected index.
     *
     * @return -1 if none or otherwise the selected index.
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Get the animation reason to start with.
     *
     * @return AnimationReason.
     */
    public int getAnimationReason() {
        return mAnimation;
    }

    /**
     * Get the set listener.
     *
     * @return User given ScrollUiBaseListener or null if not set.
     */
    public ScrollUiBase.ScrollUiBaseListener getListener() {
        return mListener;
    }
}
