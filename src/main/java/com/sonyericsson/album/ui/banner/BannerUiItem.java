/*
 * Shows a banner inside a scrolling grid and keeps it in step with scrolling, overscroll, focus
 * and the fullscreen animation. createLoader must run before reset, pause and resume, because they
 * use mBroker without a null check. The loader hands finished drawables to onLoaded.
 * transitionToNext then makes the new drawable current and starts a BannerTransition from the
 * previous one, tied to the scroll position. The transition's listener later releases the outgoing
 * drawables. A shared preference switches a tooltip info drawable on and off: tapping it writes
 * false, and the preference listener fades it out.
 */
package com.sonyericsson.album.ui.banner;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.ItemBroker;
import com.sonyericsson.album.adapter.UiItemVisitor;
import com.sonyericsson.album.common.util.SizeUtils;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.GenericScrollContainer;
import com.sonyericsson.album.scenic.component.scroll.ItemTypes;
import com.sonyericsson.album.scenic.component.scroll.PooledTextureData;
import com.sonyericsson.album.scenic.component.scroll.UiItem;
import com.sonyericsson.album.scenic.toolkit.debug.StartupLog;
import com.sonyericsson.album.ui.ActivityLifecycleListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.album.ui.animation.ripple.BannerItemRippleAnimation;
import com.sonyericsson.album.ui.banner.drawable.BannerDrawable;
import com.sonyericsson.album.ui.banner.drawable.BannerServiceInfoDrawable;
import com.sonyericsson.album.ui.banner.drawable.DrawableWrapper;
import com.sonyericsson.album.ui.banner.drawable.UiDrawable;
import com.sonyericsson.album.ui.banner.drawable.UiLayerDrawable;
import com.sonyericsson.album.ui.banner.drawable.material.UiMaterial;
import com.sonyericsson.album.ui.banner.transition.BannerTransition;
import com.sonyericsson.album.ui.banner.transition.ScrollDependentTransition;
import com.sonyericsson.album.ui.banner.transition.TransitionListener;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.geometry.Mesh;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * UiItem that takes care of Banners, flipping animations, loading etc.
 */
public class BannerUiItem extends UiItem implements
        GenericScrollContainer.Listener, UiDrawable.LoadListener, BannerLoader.ItemChangedListener,
        ActivityLifecycleListener {

    /**
     * Handed unchanged to the base class through getResetFlags.
     */
    private static final int RESET_FLAGS = 273;

    /**
     * 0.3 OverScroll.
     */
    private static final float OVERSCROLL_FACTOR = 0.3f;

    /**
     * Extra depth added to mLayoutZ when setCustomAnimationProgress asks the camera for a
     * rectangle.
     */
    private static final float Z_OFFSET = 2f;
    /**
     * Scales the remaining animation fraction, so the fade reaches its cap early: inverse 0.1
     * gives 0.3 before clamping to mMaxFadeAmount.
     */
    private static final float FADE_FACTOR = 3.0f;
    // Scroll-dependent transitions that have been started.
    private final List<ScrollDependentTransition> mTransitions = new ArrayList<ScrollDependentTransition>();
    /**
     * Parent of every drawable of this item (current, previous and info). It is attached under the
     * base root in the constructor and emptied by reset and invalidate.
     */
    private final SceneNode mItemRoot = new SceneNode("BannerUiItem:Root");
    /**
     * Banner now on screen; null until the loader or setSelection supplies one.
     */
    private UiDrawable mBannerDrawable;
    /**
     * Outgoing banner kept alive during a BannerTransition; BannerTransitionListener.onFinished
     * releases it.
     */
    private UiDrawable mPrevBannerDrawable;
    /**
     * Grid bounds from updateDimension; its top, width and height feed every resize in layout and
     * the fullscreen interpolation.
     */
    private final RectF mLayoutRect = new RectF();
    private BannerServiceInfoDrawable mBannerInfoDrawable;
    private float mLayoutZ = 0.0f;
    /**
     * Upper bound for the partial fade, read once from a dimension resource.
     */
    private final float mMaxFadeAmount;
    /**
     * Last known scroll position of the container.
     */
    private float mScrollPosition;
    /**
     * Set only by createLoader; reset, pause and resume call it unguarded.
     */
    private ItemBroker mBroker;
    /**
     * Null until createLoader; reset nulls it so the next createLoader builds a fresh loader.
     */
    private BannerLoader mLoader;
    private final SharedPreferences mSharedPrefs;
    private final String mPrefsKey;
    /**
     * Registered in the constructor and unregistered in destroy; it fades out the tooltip when its
     * key changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    /**
     * Last ripple built by createHighlightAnimations, kept so longPressedChanged can finish it
     * early.
     */
    private BannerItemRippleAnimation mBannerItemRippleAnimation;
    /**
     * Direction of the fullscreen effect; NONE turns setCustomAnimationProgress into a no-op.
     */
    private CustomAnimation mCustomAnimation = CustomAnimation.NONE;
    private final View.OnLongClickListener mLongClickListener;

    /**
     * Creates a new BannerUiItem.
     *
     * @param defaultStuff The default stuff.
     * @param longClickListener the OnLongClickListener for Info LayoutView
     */
    public BannerUiItem(DefaultStuff defaultStuff, View.OnLongClickListener longClickListener) {
        super(BannerUiItem.class.getSimpleName(), true, defaultStuff);
        // Hangs the item root under the base root, so anything added to mItemRoot renders with
        // this item.
        getRoot().addChild(mItemRoot);
        mItemType = ItemTypes.BANNER;

        Resources res = defaultStuff.mAndroidContext.getResources();
        TypedValue alphaTmp = new TypedValue();
        // resolveRefs is true so aliased values are followed; getFloat needs the resource to be a
        // float value.
        res.getValue(R.dimen.grid_banner_fade_amount, alphaTmp, true);
        mMaxFadeAmount = alphaTmp.getFloat();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(defaultStuff.mAndroidContext);
        mPrefsKey = res.getString(R.string.prefs_tooltip_header_slideshow_setting);
        mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the tooltip key matters; changes to other preferences are ignored.
                if (mPrefsKey.equals(key)
                        && mBannerInfoDrawable != null) {
                    mBannerInfoDrawable.fadeOut();
                }
            }
        };
        mSharedPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
        mLongClickListener = longClickListener;
        // Weak registration for activity lifecycle events; onPause drops the info drawable.
        mDefaultStuff.addWeakLifecycleListener(this);
    }

    @Override
    public TextureRef getSharedTexture() {
        // Only a composite banner yields a shared texture; see extractPreviewTexture.
        return extractPreviewTexture();
    }

    /**
     * A non-null selection drops both drawables first, so the forced banner replaces them without
     * a transition. A null selection keeps them and still asks the loader. mLoader must exist.
     */
    public void setSelection(TextureRef selection) {
        if (selection != null) {
            cancel(mPrevBannerDrawable);
            cancel(mBannerDrawable);
            mPrevBannerDrawable = null;
            mBannerDrawable = null;
        }
        // forceUpdate may return null, and then nothing is shown and the broker is not told.
        mBannerDrawable = mLoader.forceUpdate(selection);
        if (mBannerDrawable != null) {
            setCurrentBanner(mBannerDrawable);
            if (mBroker != null) {
                mBroker.setItemVisible();//UI item is ready and visible in the grid.
            }
        }
    }

    @Override
    public void setScrollContainer(GenericScrollContainer scrollContainer) {
        super.setScrollContainer(scrollContainer);
        // Seeds the scroll position so a transition started before the first scroll callback
        // begins at the right offset.
        mScrollPosition = scrollContainer.getScrollPos();
    }

    @Override
    public void reset() {
        mBroker.resume();
        // Removes child 0 repeatedly until the root is empty.
        while (mItemRoot.getChildCount() > 0) {
            mItemRoot.removeChild(0);
        }
        if (mLoader != null) {
            mLoader.clear();
        }
        removeDrawable();
        if (mLoader != null) {
            mLoader.clear();
            mLoader = null;
        }
        // Base reset runs after the drawables are gone; the broker is reset last.
        super.reset();
        mBroker.reset();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mBroker != null) {
            // Detaches the broker listener so it stops marking frames dirty for this item.
            mBroker.setListener(null);
        }
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        mDefaultStuff.removeWeakLifecycleListener(this);
    }

    @Override
    public void onScrolledContainer(float scrollPos, float scrollDiff) {
        super.onScrolledContainer(scrollPos, scrollDiff);
        mScrollPosition = scrollPos;
        if (mBannerDrawable != null) {
            mBannerDrawable.move(0.0f, scrollPos, 0.0f);
        }
        if (mPrevBannerDrawable != null) {
            mPrevBannerDrawable.move(0.0f, scrollPos, 0.0f);
        }
        if (mBannerInfoDrawable != null) {
            mBannerInfoDrawable.move(0.0f, scrollPos, 0.0f);
        }
    }

    @Override
    public void onOverscroll(float offset) {
        super.onOverscroll(offset);
        if (mBannerDrawable != null) {
            // Only the magnitude counts: an offset of -10 becomes 3, so pulling either way
            // enlarges the image by a factor of 1 + 3.
            offset = OVERSCROLL_FACTOR * Math.abs(offset);
            setOverscroll(mBannerDrawable, offset);
            // The previous banner is scaled only while a current one exists, keeping both the same
            // size during a transition.
            if (mPrevBannerDrawable != null) {
                setOverscroll(mPrevBannerDrawable, offset);
            }
        }
    }

    @Override
    public void accept(UiItemVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void updateController(long time, float elapsed) {
        super.updateController(time, elapsed);
        if (mLoader != null) {
            // Drives the loader once per frame; it reports finished drawables back through
            // onLoaded.
            mLoader.update();
        }
    }

    /**
     * Sets custom animation state.
     */
    public void setCustomAnimation(CustomAnimation mode) {
        mCustomAnimation = mode;
    }

    /**
     * Effects wanted when entering or leaving fullscreen
     * @param progress from 0 to 1 of current animation
     */
    public void setCustomAnimationProgress(float progress) {
        // With no mode set, progress updates change nothing.
        if (mCustomAnimation == CustomAnimation.NONE) {
            return;
        }

        if (mCustomAnimation == CustomAnimation.FROM_FULLSCREEN) {
            // Reversing progress makes FROM_FULLSCREEN run the same path backwards: progress 0
            // means the fullscreen parameters and 1 means the grid layout.
            progress = 1.0f - progress;
        }

        float inverse = 1.0f - progress;
        // At progress 1 the fade is 0; at progress 0.9, inverse 0.1 gives 0.3; at progress 0 it is
        // 3, clamped to mMaxFadeAmount.
        float fadeAmount = FADE_FACTOR * inverse;
        // Make sure fadeAmount is within 0 to max fade amount.
        fadeAmount = Math.min(mMaxFadeAmount, fadeAmount);
        fadeAmount = Math.max(0.0f, fadeAmount);

        if (mBannerDrawable != null) {
            // Resizing needs both a camera and an image layer; the fade below needs only the
            // layer.
            UiLayerDrawable layerDrawable = getUiLayerDrawable();
            Camera camera = mBannerDrawable.findCamera();
            if (camera != null && layerDrawable != null) {
                float z = mLayoutZ + Z_OFFSET;
                Rectangle rect = new Rectangle();
                camera.calcRectangleAtDepth(rect, z);

                UiMaterial material = layerDrawable.getMaterial();
                int textureWidth = material.getWidth();
                int textureHeight = material.getHeight();
                float surfaceWidth = mDefaultStuff.mLayoutSettings.mGLSurfaceWidth;
                float surfaceHeight = mDefaultStuff.mLayoutSettings.mGLSurfaceHeight;
                // SizeUtils combines the GL surface size with the texture size; the results are
                // the fullscreen target size.
                float scaledTextureWidth = SizeUtils.getAspectWidth(surfaceWidth, surfaceHeight,
                        textureWidth, textureHeight);
                float scaledTextureHeight = SizeUtils.getAspectHeight(surfaceWidth, surfaceHeight,
                        textureWidth, textureHeight);

                // Interpolate between "fullscreen" and final parameters.
                float top = mLayoutRect.top * inverse + -0.5f * scaledTextureHeight * progress;
                float width = mLayoutRect.width() * inverse + scaledTextureWidth * progress;
                float height = mLayoutRect.height() * inverse + scaledTextureHeight * progress;
                mBannerDrawable.resize(0f, top, mLayoutZ, width, height,
                        mDefaultStuff.mLayoutSettings.mPXSurfaceWidth,
                        mDefaultStuff.mLayoutSettings.mPXSurfaceHeight);

                // The scroll offset shrinks to zero as progress reaches 1, so the fullscreen
                // banner ignores the grid scroll.
                float offsetY = mScrollPosition * inverse + progress * 0.0f;
                mBannerDrawable.move(0f, offsetY, 0f);
            }
            if (layerDrawable != null) {
                layerDrawable.getMaterial().setPartialFadeAmount(fadeAmount);
            }
        }
    }

    @Override
    public void updateDimension(float[] dimension, int row, int col) {
        // The dimension array holds center x, center y, width, height and depth at indices 0 to 4.
        // With x 0, y 5, w 10, h 4 the rect is (-5, 3, 5, 7).
        float x = dimension[0];
        float y = dimension[1];
        float z = dimension[4];
        float w = dimension[2];
        float h = dimension[3];
        float halfWidth = w * 0.5f;
        float halfHeight = h * 0.5f;
        mLayoutRect.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        mLayoutZ = z;
        // Resizes the current and previous banners, then creates or re-lays the tooltip to match
        // the new bounds.
        layout(mBannerDrawable);
        showBannerInfo();
    }

    @Override
    public float getWidth() {
        // Zero while nothing is loaded; the same holds for getHeight and getAspectRatio.
        return mBannerDrawable != null ? mBannerDrawable.getRect().width() : 0.0f;
    }

    @Override
    public float getHeight() {
        return mBannerDrawable != null ? mBannerDrawable.getRect().height() : 0.0f;
    }

    @Override
    public float getAspectRatio() {
        return mBannerDrawable != null ? mBannerDrawable.getRect().width()
                / mBannerDrawable.getRect().height() : 0.0f;
    }

    @Override
    public void onLoaded(UiDrawable drawable) {
        // A loaded banner counts as top quality.
        mCurrentQuality = mMaxQuality;
        // Starts the transition first, then tells the broker the item is visible and logs it for
        // startup tracing.
        transitionToNext(drawable);
        if (mBroker != null) {
            mBroker.setItemVisible();//UI item is ready and visible in the grid.
        }
        StartupLog.onItemLoaded(this);
    }

    @Override
    public void invalidate() {
        mCurrentQuality = -2;
        // Drops every drawable. When the container is active, the loader is asked to reload now
        // instead of waiting for the next updateController.
        removeDrawable();
        while (mItemRoot.getChildCount() > 0) {
            mItemRoot.removeChild(0);
        }
        if (mLoader != null) {
            mLoader.clear();
            if (mScrollContainer != null && mScrollContainer.isActive()) {
                mLoader.update();
            }
        }
    }

    @Override
    public void setTransparent(float transparent) {
        super.setTransparent(transparent);
        // Only the two banner drawables get the value; the info drawable keeps its own.
        setTransparent(mBannerDrawable, transparent);
        setTransparent(mPrevBannerDrawable, transparent);
    }

    @Override
    protected void focusedChanged() {
        // Focused banners get the shared highlight tint and unfocused ones a zero tint; only
        // BannerDrawable instances react (see setHighlight).
        if (mBannerDrawable != null) {
            if (isFocused()) {
                setHighlight(mBannerDrawable,
                        mDefaultStuff.mHighlightColorTint.x,
                        mDefaultStuff.mHighlightColorTint.y,
                        mDefaultStuff.mHighlightColorTint.z,
                        mDefaultStuff.mHighlightColorTint.w);
            } else {
                setHighlight(mBannerDrawable, 0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onItemChanged(AlbumItem item) {
        // Keeps the item's identity in step with the album item the loader now shows.
        setIdentity(item.getIdentity());
    }

    public void createLoader(@NonNull final ItemBroker broker) {
        // The loader and broker listener are built only once; later calls just refresh quality.
        if (mLoader == null) {
            mLoader = new BannerLoader(broker, this, mDefaultStuff.getDrawableFactory(), this);
            mBroker = broker;
            mBroker.setListener(new ItemBroker.ItemBrokerListener() {
                @Override
                public void onActiveItemChanged() {
                    // A change of the broker's active item only needs a redraw, so the frame is
                    // marked dirty.
                    mDefaultStuff.mScenicEngine.setFrameDirty();
                }
            });
        }
        // Runs on every call, even when the loader already exists.
        setCurrentQuality(getRequestedQuality());
    }

    @Override
    public void pause() {
        super.pause();
        if (mBannerDrawable != null) {
            // Pausing stops the banner's own playback, pauses the broker and drops the tooltip;
            // resume reverses each step and rebuilds the tooltip through showBannerInfo.
            stopFlow(mBannerDrawable);
        }
        mBroker.pause();
        removeBannerInfo();
    }

    @Override
    public void resume() {
        super.resume();
        if (mBannerDrawable != null) {
            startFlow(mBannerDrawable);
        }
        mBroker.resume();
        showBannerInfo();
    }

    @Override
    protected List<ItemInteractionAnimation> createHighlightAnimations() {
        List<ItemInteractionAnimation> list = new ArrayList<ItemInteractionAnimation>();
        // Without a banner or an image layer, the list stays empty and no ripple plays.
        if (mBannerDrawable == null) {
            return list;
        }

        UiLayerDrawable layerDrawable = getUiLayerDrawable();
        if (layerDrawable == null) {
            return list;
        }

        // The ripple shares the image layer's shader program, so it draws on the banner's own
        // material.
        mBannerItemRippleAnimation = new BannerItemRippleAnimation(this, mDefaultStuff,
                layerDrawable.getMaterial().getShaderProgram());
        list.add(mBannerItemRippleAnimation);
        return list;
    }

    @Override
    protected List<ItemInteractionAnimation> createSelectedAnimations() {
        // Returns null, not an empty list, for selected and focused animations.
        return null; // Not needed
    }

    @Override
    protected List<ItemInteractionAnimation> createFocusedAnimations() {
        return null; // Not needed
    }

    @Override
    protected int getResetFlags() {
        return RESET_FLAGS;
    }

    private TextureRef extractPreviewTexture() {
        UiDrawable drawable = mBannerDrawable;
        // A drawable of IMAGE type yields null here, even though getUiLayerDrawable would accept
        // it; only a composite BannerDrawable supplies a preview texture.
        if (drawable != null
                && drawable.getType() != UiDrawable.Type.IMAGE
                && drawable instanceof BannerDrawable) {
            BannerDrawable bannerDrawable = (BannerDrawable) drawable;
            UiLayerDrawable layerDrawable = bannerDrawable.getDrawable(UiDrawable.Type.IMAGE);
            if (layerDrawable != null) {
                return layerDrawable.getMaterial().getSharedTexture();
            }
        }
        return null;
    }

    /**
     * Cancels the drawable's requests and removes it from the item root.
     *
     * @param drawable Drawable to cancel.
     */
    private void cancel(UiDrawable drawable) {
        // Null is ignored, so callers may pass fields that are not set.
        if (drawable != null) {
            drawable.cancelRequests();
            mItemRoot.removeChild(drawable);
        }
    }

    /**
     * Resizes the given drawable and always the previous banner, both at x 0 with the layout top,
     * size and depth, plus the pixel surface size.
     */
    private void layout(UiDrawable drawable) {
        float surfaceWidth = mDefaultStuff.mLayoutSettings.mPXSurfaceWidth;
        float surfaceHeight = mDefaultStuff.mLayoutSettings.mPXSurfaceHeight;
        if (drawable != null) {
            drawable.resize(0, mLayoutRect.top, mLayoutZ, mLayoutRect.width(),
                    mLayoutRect.height(), surfaceWidth, surfaceHeight);
        }
        if (mPrevBannerDrawable != null) {
            mPrevBannerDrawable.resize(0.0f, mLayoutRect.top, mLayoutZ, mLayoutRect.width(),
                    mLayoutRect.height(), surfaceWidth, surfaceHeight);
        }
    }

    private void removeDrawable() {
        cancel(mBannerDrawable);
        mBannerDrawable = null;
        cancel(mPrevBannerDrawable);
        mPrevBannerDrawable = null;
        // Also drops the tooltip, so an item without banners shows no info view.
        removeBannerInfo();
    }

    /**
     * A new id (or no current banner) starts a transition. The same id on a different object swaps
     * it in directly. The same object only refreshes highlight and playback.
     */
    private void transitionToNext(UiDrawable drawable) {
        if (mBannerDrawable == null || mBannerDrawable.getId() != drawable.getId()) {
            boolean stopping = stopOngoingTransitions();
            // If a transition was interrupted, its previous banner stays as the outgoing one;
            // otherwise the current banner becomes previous.
            if (stopping) {
                // keep previous drawable
            } else {
                mPrevBannerDrawable = mBannerDrawable;
            }

            setCurrentBanner(drawable);

            TransitionListener listener = new BannerTransitionListener();
            // Passes prev and the new current drawable to the transition, which starts at the
            // stored scroll position via addTransition.
            BannerTransition transition = new BannerTransition(mPrevBannerDrawable, mBannerDrawable,
                    listener);
            addTransition(transition);
        } else if (mBannerDrawable != drawable
                && mBannerDrawable.getId() == drawable.getId()) {
            cancel(mBannerDrawable);
            mBannerDrawable = null;
            setCurrentBanner(drawable);
        }
        // Applies the highlight state to the new banner. Playback moves from previous to current;
        // mBannerDrawable is non-null here in all three branches.
        focusedChanged();
        if (mPrevBannerDrawable != null) {
            stopFlow(mPrevBannerDrawable);
        }
        startFlow(mBannerDrawable);
    }

    /**
     * Releases the banner drawables while a banner transition runs.
     */
    private class BannerTransitionListener implements TransitionListener {
        @Override
        public void onNextReleasable() {
            if (!mItemRoot.isReleased()) {
                // On the transition's onNextReleasable signal, the current banner is cancelled and
                // cleared.
                cancel(mBannerDrawable);
                mBannerDrawable = null;
            }
        }

        @Override
        public void onFinished() {
            if (!mItemRoot.isReleased()) {
                cancel(mPrevBannerDrawable);
                mPrevBannerDrawable = null;
            }
        }
    }

    private void updateBannerInfo() {
        // The tooltip is created when enabled and absent, and removed when the preference turns it
        // off.
        if (mBannerInfoDrawable == null && isEnableToolTip()) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSharedPrefs != null) {
                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        // Writing false triggers mPrefsListener, which fades the tooltip out; the
                        // next updateBannerInfo removes it.
                        editor.putBoolean(mPrefsKey, false);
                        editor.apply();
                    }
                }
            };
            mBannerInfoDrawable = mDefaultStuff.getDrawableFactory()
                    .createBannerInfo(R.layout.banner_info_layout, clickListener, mLongClickListener);
            mBannerInfoDrawable.startEffects();
            // After loading, the info view is placed relative to the layout height.
            mBannerInfoDrawable.load(new UiDrawable.LoadListener() {
                @Override
                public void onLoaded(UiDrawable drawable) {
                    // The tooltip may have been removed before loading finished.
                    if (mBannerInfoDrawable != null) {
                        mBannerInfoDrawable.moveInfoView(mLayoutRect.height());
                    }
                }
            });
        } else if (mBannerInfoDrawable != null && !isEnableToolTip()) {
            removeBannerInfo();
        }
    }

    private void showBannerInfo() {
        updateBannerInfo();
        if (mBannerInfoDrawable != null) {
            // Removing before adding keeps one copy, placed after the other children of the root.
            mItemRoot.removeChild(mBannerInfoDrawable);
            mItemRoot.addChild(mBannerInfoDrawable);
            // Sizes the tooltip to the banner bounds; the previous banner is resized too.
            layout(mBannerInfoDrawable);
        }
    }

    private void removeBannerInfo() {
        if (mBannerInfoDrawable != null) {
            mItemRoot.removeChild(mBannerInfoDrawable);
            mBannerInfoDrawable.cancelRequests();
            mBannerInfoDrawable = null;
        }
    }

    @Override
    public boolean isScreenSizeDependent() {
        // Size depends on the screen only while the loader shows its default banner.
        return mLoader != null && mLoader.isShowingDefaultBanner();
    }

    private boolean isEnableToolTip() {
        // Defaults to true, so the tooltip shows until the user dismisses it.
        return mSharedPrefs.getBoolean(mPrefsKey, true);
    }

    private void setCurrentBanner(UiDrawable drawable) {
        // The old current drawable is not removed here; callers cancel it or keep it as previous.
        mItemRoot.addChild(drawable);
        mBannerDrawable = drawable;
        layout(mBannerDrawable);
    }

    private void addTransition(ScrollDependentTransition transition) {
        mTransitions.add(transition);
        // Kept in mTransitions so stopOngoingTransitions can halt it if another banner arrives.
        transition.start(mScrollPosition);
    }

    /**
     * Stops every running transition, empties the list and reports whether any was still running.
     */
    private boolean stopOngoingTransitions() {
        boolean stopping = false;
        for (ScrollDependentTransition transition : mTransitions) {
            if (transition.isOngoing()) {
                stopping = true;
                transition.stop();
            }
        }
        mTransitions.clear();
        return stopping;
    }

    private static void setOverscroll(UiDrawable uiDrawable, float amount) {

        // Scales the image layer about the banner's bottom edge: translate to the pivot, scale,
        // translate back. With amount 0.3 the factor is 1.3 and the bottom line stays fixed.
        UiDrawable drawable = getDrawable(uiDrawable, UiDrawable.Type.IMAGE);
        float pivot = uiDrawable.getRect().top + uiDrawable.getRect().height();
        if (drawable == null) {
            // Throws when the drawable has no image layer, so callers must pass image-bearing
            // drawables.
            throw new IllegalArgumentException("UiLayerDrawable was null!");
        }

        Transform transform = drawable.getTransform();
        // Starting from identity each call keeps scales from piling up across overscroll events.
        transform.setIdentity();
        transform.translate(0.0f, pivot, 0.0f);
        float scaleFactor = 1.0f + amount;
        transform.scale(scaleFactor, scaleFactor, 1.0f);
        transform.translate(0.0f, -pivot, 0.0f);
    }

    /**
     * Wrappers look up the layer by type. A layer drawable returns itself only when its type
     * matches; anything else gives null.
     */
    private static UiDrawable getDrawable(UiDrawable drawable, UiDrawable.Type type) {
        if (drawable instanceof DrawableWrapper) {
            DrawableWrapper wrapper = (DrawableWrapper) drawable;
            return wrapper.getDrawable(type);
        } else if (drawable instanceof UiLayerDrawable) {
            UiLayerDrawable layerDrawable = (UiLayerDrawable) drawable;
            if (layerDrawable.getType() == type) {
                return drawable;
            }
        }
        return null;
    }

    private static void setTransparent(UiDrawable drawable, float transparency) {
        if (drawable != null) {
            drawable.setTransparency(transparency);
        }
    }

    private static void setHighlight(UiDrawable uiDrawable, float r, float g, float b, float a) {
        // Drawables other than BannerDrawable ignore highlight.
        if (uiDrawable instanceof BannerDrawable) {
            BannerDrawable bannerDrawable = (BannerDrawable) uiDrawable;
            bannerDrawable.setHighlight(r, g, b, a);
        }
    }

    private static void startFlow(UiDrawable drawable) {
        // Drawables without flow control are skipped; the same holds in stopFlow.
        FlowControl flowControl = drawable.getFlowControl();
        if (flowControl != null) {
            flowControl.start();
        }
    }

    private static void stopFlow(UiDrawable drawable) {
        FlowControl flowControl = drawable.getFlowControl();
        if (flowControl != null) {
            flowControl.stop();
        }
    }

    @Override
    public GeometryNode getEffectGeometry() {
        // Effects act on the image layer's geometry node, or on nothing when there is none.
        return getImageGeometryNode();
    }

    @Override
    public Material getEffectMaterial() {
        GeometryNode geometryNode = getImageGeometryNode();
        if (geometryNode == null) {
            return null;
        }
        return geometryNode.getMaterial();
    }

    @Override
    protected void longPressedChanged() {
        if (mBannerItemRippleAnimation != null) {
            // Finish last animation
            mBannerItemRippleAnimation.fastFinishAnimation();
        }
    }

    /**
     * Hit testing uses the image layer's mesh; null when no image layer exists.
     */
    public Mesh getHitMesh() {
        GeometryNode geometryNode = getImageGeometryNode();
        if (geometryNode == null) {
            return null;
        }
        return geometryNode.getMesh();
    }

    @Override
    public RectF getTextureMappingRect() {
        // The mapping rect is the image layer's own rect; null without a banner or layer.
        if (mBannerDrawable == null) {
            return null;
        }
        UiLayerDrawable layerDrawable = getUiLayerDrawable();

        if (layerDrawable == null) {
            return null;
        }

        return layerDrawable.getRect();
    }

    @Override
    public float getTextureAspectRatio() {
        if (mBannerDrawable == null) {
            return 0.0f;
        }

        UiLayerDrawable layerDrawable = getUiLayerDrawable();
        if (layerDrawable == null) {
            return 0.0f;
        }
        // Ratio of the image layer rather than the whole banner; compare getAspectRatio.
        return layerDrawable.getRect().width() / layerDrawable.getRect().height();
    }

    @Override
    public void onAddedToRenderGraph() {

    }

    private GeometryNode getImageGeometryNode() {
        UiLayerDrawable layerDrawable = getUiLayerDrawable();

        if (layerDrawable == null) {
            return null;
        }

        return layerDrawable.getUiGeometry().getNode();
    }

    /**
     * A composite BannerDrawable yields its IMAGE layer. A drawable of IMAGE type is cast straight
     * to UiLayerDrawable. Anything else gives null.
     */
    private UiLayerDrawable getUiLayerDrawable() {
        UiDrawable drawable = mBannerDrawable;
        if (drawable == null) {
            return null;
        }

        if (drawable.getType() != UiDrawable.Type.IMAGE
                && drawable instanceof BannerDrawable) {
            BannerDrawable bannerDrawable = (BannerDrawable) drawable;
            return bannerDrawable.getDrawable(UiDrawable.Type.IMAGE);
        } else if (drawable.getType() == UiDrawable.Type.IMAGE) {
            UiLayerDrawable layerDrawable = (UiLayerDrawable) drawable;
            return layerDrawable;
        }

        return null;
    }

    @Override
    public void onPause() {
        removeBannerInfo();
    }

    @Override
    public void onLoadDone(PooledTextureData data) {

    }

    @Override
    public void onResume() {

    }

    /**
     * Mode for setCustomAnimationProgress: no effect, animate into fullscreen, or animate back
     * out.
     */
    public static enum CustomAnimation {
        NONE,
        TO_FULLSCREEN,
        FROM_FULLSCREEN
    }
}
