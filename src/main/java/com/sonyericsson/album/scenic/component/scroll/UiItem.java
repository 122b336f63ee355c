package com.sonyericsson.album.scenic.component.scroll;

import android.graphics.RectF;

import com.sonyericsson.album.SelectionMode;
import com.sonyericsson.album.adapter.RequestCancel;
import com.sonyericsson.album.adapter.UiItemVisitor;
import com.sonyericsson.album.scenic.toolkit.texture.BitmapRecycler;
import com.sonyericsson.album.scenic.toolkit.texture.NonRecyclableLoadListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.animation.ItemAnimationHelper;
import com.sonyericsson.album.ui.animation.ItemInteractionAnimation;
import com.sonyericsson.album.ui.shadereffect.ShaderEffectContainer;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.album.view.AnimationListener;
import com.sonyericsson.scenic.GeometryNode;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.Transform;
import com.sonyericsson.scenic.controller.AnimationPathBase;
import com.sonyericsson.scenic.controller.AnimationPathController;
import com.sonyericsson.scenic.material.Material;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.ui.UiAnimation;
import com.sonyericsson.scenic.ui.UiBase;
import com.sonyericsson.scenic.ui.input.UiTouchEvent;
import com.velnenor.picnic.DecodedImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base UI class for grid items.
 */
public abstract class UiItem extends UiBase implements NonRecyclableLoadListener,
        GenericScrollContainer.Listener, ItemAnimationHelper {

    public static final int INVALID_INDEX = -1;

    /*
     * Flag ids
     */
    protected static final int NBR_OF_FLAGS = 10;
    /**
     * Each flag below is a single bit from 0x1 to 0x200, which matches NBR_OF_FLAGS = 10.
     */
    protected static final int FLAG_NONE = 0x0;
    /**
     * The object can be highlighted
     */
    protected static final int FLAG_IS_HIGHLIGHTABLE = 0x1;
    /**
     * The object is currently highlighted. This flag may only be set if {@link #FLAG_IS_HIGHLIGHTABLE} is set.
     */
    protected static final int FLAG_IS_HIGHLIGHTED = 0x2;
    /**
     * The object can be selected
     */
    protected static final int FLAG_IS_SELECTABLE = 0x4;
    /**
     * The object is selected. This flag may only be changed if {@link #FLAG_IS_SELECTABLE} is set.
     */
    protected static final int FLAG_IS_SELECTED = 0x8;
    /**
     * The object can be focused in multi-selection mode
     */
    protected static final int FLAG_IS_FOCUSABLE = 0x10;
    /**
     * The object is currently focused in multi-selection mode. This flag may only be set if {@link #FLAG_IS_FOCUSABLE}
     * is set.
     */
    protected static final int FLAG_IS_FOCUSED = 0x20;
    /**
     * The object is currently pressed. This flag is independent of {@link #FLAG_IS_FOCUSABLE}, {@link #FLAG_IS_FOCUSED}
     * , {@link #FLAG_IS_HIGHLIGHTED} and {@link #FLAG_IS_SELECTED}
     */
    protected static final int FLAG_IS_PRESSED = 0x40;
    /**
     * Setting this flag will indicate that the object is pressed down long enough to take an action. This flag is
     * independent of {@link #FLAG_IS_PRESSED}.
     */
    protected static final int FLAG_IS_LONG_PRESSED = 0x80;
    /**
     * This will indicate that the object should take action when its long pressed. Setting this flag will not set
     * {@link #FLAG_IS_LONG_PRESSED}.
     */
    protected static final int FLAG_IS_LONG_PRESSABLE = 0x100;
    /**
     * Setting this flag will indicate that the object will fade in from white.
     */
    protected static final int FLAG_IS_FADING_FROM_WHITE = 0x200;

    /**
     * No layout level is defined for the item
     */
    public static final int LAYOUT_LEVEL_UNDEFINED = 0;

    /**
     * Default layout level
     */
    public static final int LAYOUT_LEVEL_DEFAULT = 1;

    /**
     * No image to load
     */
    public static final int QUALITY_NO_IMAGE = -1;

    /**
     * No quality defined
     */
    public static final int QUALITY_UNINITIALIZED = -2;

    /**
     * Lets other UI elements take precedence.
     */
    public static final int QUALITY_WAITING = 0;

    /**
     * Higher values mean better quality. Negative values are special states, not levels.
     */
    public static final int QUALITY_LOW = 1;

    public static final int QUALITY_MEDIUM_LOW = 3;

    public static final int QUALITY_MEDIUM = 5;

    public static final int QUALITY_HIGH = 10;

    /**
     * Next higher quality step, indexed by a quality value from QUALITY_WAITING (0) to
     * QUALITY_HIGH (10). Index 0 gives QUALITY_LOW, 1 and 2 give QUALITY_MEDIUM_LOW, 3 and 4 give
     * QUALITY_MEDIUM, and 5 through 10 give QUALITY_HIGH. The negative QUALITY_NO_IMAGE and
     * QUALITY_UNINITIALIZED values must not be used as an index.
     */
    static final int[] sNextQualityHigher = {QUALITY_LOW, QUALITY_MEDIUM_LOW, QUALITY_MEDIUM_LOW, QUALITY_MEDIUM,
            QUALITY_MEDIUM, QUALITY_HIGH, QUALITY_HIGH, QUALITY_HIGH, QUALITY_HIGH, QUALITY_HIGH, QUALITY_HIGH};

    /**
     * Layout level of the item.
     */
    protected int mLayoutLevel;

    /**
     * The index of this UiItem in scroll container
     */
    private int mIndex = INVALID_INDEX;

    /**
     * The type of the item.
     * It could be a photo, movie, event or an other grid UiItem.
     */
    protected ItemTypes mItemType = ItemTypes.UNKNOWN;

    /**
     * The currently set image quality.
     * Init values is set to {@link #QUALITY_UNINITIALIZED} <br>
     * Recommend only to set this via {@link #setCurrentQuality(int)} at extended classes.
     */
    protected int mCurrentQuality = QUALITY_UNINITIALIZED;

    /**
     * The requested image quality.
     * Init values is set to {@link #QUALITY_UNINITIALIZED} <br>
     * Recommend only to set this via {@link #setRequestedQuality(int)} at extended classes.
     */
    protected int mRequestedQuality = QUALITY_UNINITIALIZED;

    /**
     * The max image quality.
     * Init values is set to {@link #QUALITY_UNINITIALIZED} <br>
     * Recommend only to set this via {@link #setMaxQuality(int)} at extended classes.
     */
    protected int mMaxQuality = QUALITY_UNINITIALIZED;

    /**
     * Scrap vector used in {@link #updateController(long, float)}.
     */
    private final Vector3 mTmpVec3 = new Vector3();

    /**
     * An aspect ratio change listener.
     */
    protected AspectRatioChangedListener mAspectRatioChangedListener = null;

    private long mCurrentDataVersion;
    private long mRequestId;

    private final ArrayDeque<PooledTextureData> mDataPool = new ArrayDeque<PooledTextureData>();
    private float mOverscroll;

    private final boolean mAnimationsEnabled;
    private SceneNode mRoot;
    private SceneNode mAnimationNode;
    private Transform mAnimationNodeTransform;
    
    private SceneNode mSubAnimationNode;
    private Transform mSubAnimationNodeTransform;
    
    private AnimationPathController mAnimationPathController;
    private AnimationPathController mSubAnimationPathController;

    private final List<SceneNode> mChildNodeOrderHolder = new ArrayList<SceneNode>();

    private List<ItemInteractionAnimation> mHighlightAnimations;
    private List<ItemInteractionAnimation> mSelectedAnimations;
    private List<ItemInteractionAnimation> mFocusedAnimations;
    private AnimationListener mAnimationFinishListener;

    /**
     * Shared animation progress value for in/out 1->0
     */
    protected float mCurrentAlpha;

    /**
     * Reference coordinates between what an animation can be performed e.g. swipe to select
     */
    private float mDownX, mDownY;

    protected Transform mRootTransform;
    private Transform mRootWorldTransform;

    private volatile float mDistanceFromScreenCenter;
    protected DefaultStuff mDefaultStuff;

    private long mIdentity;
    private boolean mIsControllerActive;
    private boolean mIsSelectedAnimationsRunning;
    private boolean mIsHighlightAnimationsRunning;
    private boolean mIsFocusedAnimationsRunning;

    /**
     * UiItem specific container for custom shader effects.
     * Requires an environment to run shader effects.
     */
    private ShaderEffectContainer mCustomShaderEffectContainer;

    /**
     * The container this item scrolls in, set by setScrollContainer and cleared by reset.
     */
    protected GenericScrollContainer mScrollContainer;

    /**
     * Whether a decoded image has been received for this item.
     */
    protected boolean mHasImage;
    private int mResetFlags;
    protected int mFlags;
    private long mDateTaken;
    private RequestCancel mRequestCancel;

    /**
     * Constructor for tests only.
     */
    UiItem(final SceneNode root) {
        super(root);
        mAnimationsEnabled = false;
    }

    public UiItem(final String name, final boolean animationsEnabled,
            final DefaultStuff defaultStuff) {
        super(new SceneNode(name));

        // One instance is pooled up front so the first getData call does not allocate.
        poolData(new PooledTextureData(this));

        mDefaultStuff = defaultStuff;
        mRoot = getRoot();
        mAnimationsEnabled = animationsEnabled;
        // The animation nodes and controllers exist only when animations are enabled.
        // updateController, addAnimationPath and removeAnimationPath use them without a null
        // check, so those calls require an item built with animationsEnabled true.
        if (mAnimationsEnabled) {
            mAnimationNode = new SceneNode("AnimationNode");
            mAnimationNodeTransform = mAnimationNode.getTransform();
            mSubAnimationNode = new SceneNode("SubAnimationNode");
            mSubAnimationNodeTransform = mSubAnimationNode.getTransform();
            mAnimationPathController = new AnimationPathController();
            mSubAnimationPathController = new AnimationPathController();
        }
        mRootTransform = mRoot.getTransform();
        mRootWorldTransform = mRoot.getWorldTransform();
        mCurrentAlpha = 1f;
        // getResetFlags() is abstract and runs here, before subclass fields are initialized, so an
        // override must not depend on subclass instance state.
        mResetFlags = getResetFlags();
        mFlags = mResetFlags;
        mHasImage = false;
    }

    public void setEffectContainer(ShaderEffectContainer shaderEffectContainer) {
        // Passing the container that is already set does nothing, and passing null removes the
        // current one.
        if (shaderEffectContainer != null && mCustomShaderEffectContainer != shaderEffectContainer) {
            //Disable effect on the old container; if there is one.
            if (mCustomShaderEffectContainer != null) {
                //Copy the effects to the new container
                shaderEffectContainer.refresh(mCustomShaderEffectContainer);
                // The new container copies from the old one before the old one is disabled.
                mCustomShaderEffectContainer.disable();
            }

            mCustomShaderEffectContainer = shaderEffectContainer;
            mCustomShaderEffectContainer.enable(this);
        } else if (shaderEffectContainer == null) {
            removeEffectContainer();
        }
    }

    public void removeEffectContainer() {
        if (mCustomShaderEffectContainer != null) {
            mCustomShaderEffectContainer.disable();
            mCustomShaderEffectContainer = null;
            useDefaultShader();
        }
    }

    public void onScreenPositionChange(final float normalizedItemCenterPositionX) {
        if (mCustomShaderEffectContainer != null) {
            mCustomShaderEffectContainer.updateParallax(normalizedItemCenterPositionX);
        }
    }

    protected void useDefaultShader() { };

    protected PooledTextureData getData(final DecodedImage image, final BitmapRecycler recycler) {
        PooledTextureData dataInstance = null;
        // The pool is locked because items can be taken and returned from different threads. The
        // bitmap is set outside the lock.
        synchronized (mDataPool) {
            dataInstance = mDataPool.pollLast();
        }
        // If the pool is empty, a new instance is created, so this never returns null.
        if (dataInstance == null) {
            dataInstance = new PooledTextureData(this);
        }
        dataInstance.setBitmap(image, recycler);
        return dataInstance;
    }

    protected void poolData(final PooledTextureData data) {
        synchronized (mDataPool) {
            // Returned data goes to the tail and getData polls from the tail, so the most recently
            // returned instance is reused first.
            mDataPool.addLast(data);
        }
    }

    /**
     * UiItem that is designated as the receiver of touch events. If no UiItem is set it will be the current UiItem.
     * Receiver UiItem is assumed to be handled in the event delivery side. This is mainly used to handle press or
     * double stacked items. E.G: Top stacked swipe selectable item that should pass the press event to the item under
     * when it is pressed instead of making a swipe. But still be able to animate in the response.
     */
    public void setTouchReceiver(final UiItem touchReceiver) {
        mTouchReceiver = touchReceiver;
    }

    /**
     * Non-null if another UiItem is currently a receiver for touch events, Null otherwise
     */
    protected UiItem mTouchReceiver;

    /**
     * Returns the state of the mFlags bit at position {@code flag}
     *
     * @param flag The bit to inspect
     * @return true if the bit at position {@code flag} is 1, false if it is set to 0
     */
    public final boolean getFlag(final int flag) {
        // Returns true if any bit of the mask is set.
        return (mFlags & flag) != 0;
    }

    /**
     * Enables or disables the mFlags bit at position {@code flag}.
     *
     * @param flag The bit to set (&gt;= 1)
     * @param enable true to set bit at position {@code flag} to 1, false to set to 0
     */
    public final void setFlag(final int flag, final boolean enable) {
        // No dependency between flags is enforced here. The setIs* methods check the matching
        // -ABLE flag before they call this.
        if (enable) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }
    }

    /**
     * Marks whether the item is in fast motion. While set, the image load priority ignores the distance from the
     * screen center.
     * @param inFastMotion - True when in fast motion, False otherwise
     */
    public void setInFastMotion(final boolean inFastMotion) {
        mIsInFastMotion = inFastMotion;
    }

    /**
     * Set to true when the scroll container starts moving, and false when we've reached a standstill.
     */
    private volatile boolean mIsInFastMotion;

    public void updateController(final long currentTime, final float dt) {
        if (mIsControllerActive) {
            if (hasAnimationPaths(mAnimationPathController)) {
                mAnimationPathController.update(mAnimationNode, currentTime, dt);
            }
            if (hasAnimationPaths(mSubAnimationPathController)) {
                mSubAnimationPathController.update(mSubAnimationNode, currentTime,
                        dt);
            }
        }
        // Reset animation transforms
        if (!hasAnimationPaths(mAnimationPathController)) {
            mAnimationNodeTransform.setIdentity();
        }
        if (!hasAnimationPaths(mSubAnimationPathController)) {
            mSubAnimationNodeTransform.setIdentity();
        }

        // TODO: Does y component of the world position really correspond to the distance from the screen center?
        mRootWorldTransform.getMatrix().getTranslate(mTmpVec3);
        // This is the absolute y of the world translation, so y = -2.5 and y = 2.5 both give 2.5.
        // The field is volatile because compareImageLoadPriority may read it on another thread.
        mDistanceFromScreenCenter = Math.abs(mTmpVec3.y);
    }

    public void addAnimationPath(final AnimationPath path) {
        // Only the first path reparents children under the animation nodes. Later paths are just
        // added to the controller.
        if (!mIsControllerActive) {
            mIsControllerActive = true;
            addAnimationNodeToScene();
        }
        mAnimationPathController.addAnimationPath(path);
    }

    public void addSubAnimationPath(final AnimationPath path) {
        if (!mIsControllerActive) {
            mIsControllerActive = true;
            addAnimationNodeToScene();
        }
        mSubAnimationPathController.addAnimationPath(path);
    }

    private void addAnimationNodeToScene() {
        // Remove actual sub-nodes from the root node
        mAnimationNodeTransform.setIdentity();
        mSubAnimationNodeTransform.setIdentity();
        
        // Children are moved in mChildNodeOrderHolder order so the draw order survives
        // reparenting. The "Background" node goes directly under mAnimationNode, and every other
        // node goes under mSubAnimationNode.
        for (SceneNode childNode : mChildNodeOrderHolder) {
            mRoot.removeChild(childNode);
            if (isSubAnimationEnabled(childNode)) {
                mSubAnimationNode.addChild(childNode);
            } else {
                mAnimationNode.addChild(childNode);
            }
        }
        // The sub node is a child of the animation node, so sub-animated children get the main
        // transform and the sub transform together. It is appended after the children that were
        // moved directly.
        mAnimationNode.addChild(mSubAnimationNode);
        mRoot.addChild(mAnimationNode);
    }

    @Override
    public void removeAnimationPath(final AnimationPath path) {
        // The path is removed from both controllers, since a caller does not say which one holds
        // it.
        mAnimationPathController.removeAnimationPath(path);
        mSubAnimationPathController.removeAnimationPath(path);
        path.removed();
        boolean hasAnimationPaths = hasAnimationPaths(mAnimationPathController)
                || hasAnimationPaths(mSubAnimationPathController);

        // Once the last path in either controller is gone, children go back under the root and any
        // finish listener fires.
        if (!hasAnimationPaths) {
            mIsControllerActive = false;
            removeAnimationNodeFromScene();
        }

        // An emptied list is set to null and its running flag cleared, so the next enable call
        // recreates the animations and starts them again.
        if (mHighlightAnimations != null) {
            mHighlightAnimations.remove(path);
            if (mHighlightAnimations.isEmpty()) {
                mHighlightAnimations = null;
                mIsHighlightAnimationsRunning = false;
            }
        }

        if (mSelectedAnimations != null) {
            mSelectedAnimations.remove(path);
            if (mSelectedAnimations.isEmpty()) {
                mSelectedAnimations = null;
                mIsSelectedAnimationsRunning = false;
            }
        }

        if (mFocusedAnimations != null) {
            mFocusedAnimations.remove(path);
            if (mFocusedAnimations.isEmpty()) {
                mFocusedAnimations = null;
                mIsFocusedAnimationsRunning = false;
            }
        }
    }

    private void removeAnimationNodeFromScene() {
        // A holder entry does not record which animation node it sits under, so it is removed from
        // both before going back to the root in holder order.
        for (SceneNode childNode : mChildNodeOrderHolder) {
            // 1. Remove from sub animation node if exists
            mSubAnimationNode.removeChild(childNode);
            // 2. Remove from animation node if exists
            mAnimationNode.removeChild(childNode);
            // 3 Add to root node
            mRoot.addChild(childNode);
        }
        // Remove animation nodes from root
        mAnimationNode.removeChild(mSubAnimationNode);
        mRoot.removeChild(mAnimationNode);

        // The finish listener fires at most once and is then cleared. It runs only when the last
        // animation path goes away.
        if (mAnimationFinishListener != null) {
            mAnimationFinishListener.onFinished();
            mAnimationFinishListener = null;
        }
    }

    /**
     * Sets an aspect ratio change listener.
     */
    public void setAspectRatioChangedListener(final AspectRatioChangedListener aspectRatioChangedListener) {
        mAspectRatioChangedListener = aspectRatioChangedListener;
    }

    public void setIsSelected(final boolean isSelected) {
        // When another item receives touches, the selection change goes to that item and this
        // item's flags stay unchanged.
        if (mTouchReceiver != null && mTouchReceiver != this) {
            mTouchReceiver.setIsSelected(isSelected);
            return;
        }
        if (!getFlag(FLAG_IS_SELECTABLE)) {
            return;
        }
        // This returns early when the state is unchanged, so onSelectedChanged and the animations
        // react only to real transitions.
        if (getFlag(FLAG_IS_SELECTED) == isSelected) {
            return;
        }
        setFlag(FLAG_IS_SELECTED, isSelected);
        onSelectedChanged();
        // Animations are created and started only when the state turns on. On deselect,
        // updateItemAnimations passes the new state to the animations that already exist.
        if (isSelected) {
            enableSelectedAnimations();
        }
        updateItemAnimations();
    }

    /**
     * Handle a change of "selected" state.
     */
    protected void onSelectedChanged() {
    }

    /**
     * Sets the highlighted state for this UiItem.
     */
    public final void setIsHighlighted(final boolean highlighted) {
        if (mTouchReceiver != null && mTouchReceiver != this) {
            mTouchReceiver.setIsHighlighted(highlighted);
        } else if (getFlag(FLAG_IS_HIGHLIGHTABLE)) {
            if (getFlag(FLAG_IS_HIGHLIGHTED) != highlighted) {
                setFlag(FLAG_IS_HIGHLIGHTED, highlighted);
                highlightedChanged();
                if (isHighlighted()) {
                    enableHighlightAnimations();
                }

                updateItemAnimations();
            }
        }
    }

    /**
     * Sets the focused state for this UiItem.
     */
    public final void setIsFocused(final boolean focused) {
        // Unlike selection, highlight and press, focus is never passed on to a touch receiver.
        if (getFlag(FLAG_IS_FOCUSABLE)) {
            if (getFlag(FLAG_IS_FOCUSED) != focused) {
                setFlag(FLAG_IS_FOCUSED, focused);
                focusedChanged();
                if (isFocused()) {
                    enableFocusedAnimations();
                }

                updateItemAnimations();
            }
        }
    }

    /**
     * Animations that should run should start when called. All the animation states
     * MUST be communicated otherwise terminated animations could be called start.
     */
    private void updateItemAnimations() {
        if (mSelectedAnimations != null) {
            for (ItemInteractionAnimation anim : mSelectedAnimations) {
                anim.setSelected(isSelected(), this);
            }
        }
        if (mHighlightAnimations != null) {
            for (ItemInteractionAnimation anim : mHighlightAnimations) {
                anim.setHighlighted(isHighlighted(), this);
            }
        }
        if (mFocusedAnimations != null) {
            // mScrollContainer must be set whenever focused animations exist. reset() clears it.
            boolean hasSelectionMode = SelectionMode.NONE != mScrollContainer.getSelectionMode();
            for (ItemInteractionAnimation anim : mFocusedAnimations) {
                anim.setFocused(isFocused(), this, hasSelectionMode);
            }
        }
    }

    public final boolean isSelected() {
        return (mFlags & FLAG_IS_SELECTED) != 0;
    }

    public final boolean isFocusable() {
        return (mFlags & FLAG_IS_FOCUSABLE) != 0;
    }

    public final boolean isFocused() {
        return (mFlags & FLAG_IS_FOCUSED) != 0;
    }

    public final boolean isFadingFromWhite() {
        return (mFlags & FLAG_IS_FADING_FROM_WHITE) != 0;
    }


    /**
     * Sets whether this UiItem may be highlighted. When this flag is cleared, {@link #isHighlighted()} will return
     * {@code false}.
     */
    public final void setIsHighlightable(final boolean highlightable) {
        if (getFlag(FLAG_IS_HIGHLIGHTABLE) != highlightable) {
            // Highlight is cleared before the highlightable flag, because setIsHighlighted ignores
            // calls once the item is not highlightable. Reversing the order would leave
            // FLAG_IS_HIGHLIGHTED set.
            if (!highlightable) {
                setIsHighlighted(false);
            }
            setFlag(FLAG_IS_HIGHLIGHTABLE, highlightable);
        }
    }

    /**
     * @return Whether this UiItem may be highlighted.
     */
    public final boolean isHighlightable() {
        return (mFlags & FLAG_IS_HIGHLIGHTABLE) != 0;
    }

    /**
     * @return Whether this UiItem is highlighted.
     */
    public final boolean isHighlighted() {
        return (mFlags & FLAG_IS_HIGHLIGHTED) != 0;
    }

    /**
     * Called when the highlighted state changes.
     */
    protected void highlightedChanged() {

    }

    /**
     * Called when the focused state changes.
     */
    protected void focusedChanged() {

    }

    /**
     * Sets weather this UiItem is pressed.
     */
    public final void setIsPressed(final boolean isPressed) {
        if (mTouchReceiver != null && mTouchReceiver != this) {
            mTouchReceiver.setIsPressed(isPressed);
        } else if (getFlag(FLAG_IS_PRESSED) != isPressed) {
            setFlag(FLAG_IS_PRESSED, isPressed);
            pressedChanged();
        }
    }

    /**
     * @return Whether this UiItem is pressed or not.
     */
    public final boolean isPressed() {
        return (mFlags & FLAG_IS_PRESSED) != 0;
    }

    /**
     * @see #isPressed()
     */
    protected void pressedChanged() {
    }

    /**
     * Sets whether this UiItem is long pressed.
     */
    public final void setIsLongPressed(final boolean isLongPressed) {
        // The long-pressable check uses this item's flags before any delegation, so a touch
        // receiver gets a long press only if this item is long-pressable too.
        if (!isLongPressable()) {
            return;
        }
        if (mTouchReceiver != null && mTouchReceiver != this) {
            mTouchReceiver.setIsLongPressed(isLongPressed);
        } else if (getFlag(FLAG_IS_LONG_PRESSED) != isLongPressed) {
            setFlag(FLAG_IS_LONG_PRESSED, isLongPressed);
            longPressedChanged();
        }
    }

    /**
     * @see #setIsLongPressed(boolean)
     */
    protected void longPressedChanged() {
        // NOP
    }

    /**
     * Increase the data version. The version shall be increased when a source is changed.
     * @return new data version
     */
    public long increaseContentDataVersion() {
        // Any pending load is cancelled first, so a result for the old source is not delivered.
        cancelRequest();
        return ++mCurrentDataVersion;
    }

    /**
     * Returns the data version for texture.
     * The version of the texture item must match the data version.
     * @return texture version
     */
    public long getContentDataVersion() {
        return mCurrentDataVersion;
    }

    /**
     * Set the thumb index for scrolling.
     */
    public void setIndex(final int index) {
        mIndex = index;
    }

    /**
     * Get the thumb index for scrolling.
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Sets the identity for this ItemData.
     *
     * @param identity the item identity
     */
    public final void setIdentity(final long identity) {
        mIdentity = identity;
    }

    /**
     * Returns the identity for this ItemData.
     *
     * @return the item identity
     */
    public final long getIdentity() {
        return mIdentity;
    }

    /**
     * Sets the type of this object.
     */
    public void setType(final ItemTypes type) {
        mItemType = type;
    }

    /**
     * Returns the type of the item.
     */
    public ItemTypes getType() {
        return mItemType;
    }

    /**
     * Returns whether the item's content is screen size dependent.
     * Override if needed.
     */
    public boolean isScreenSizeDependent() {
        return mItemType == ItemTypes.DIVIDER;
    }

    /**
     * Set the current quality for this item.
     * Only quality level for an already loaded content image.
     */
    public void setCurrentQuality(final int quality) {
        mCurrentQuality = quality;
    }

    /**
     * Get the current quality for this item.
     */
    public int getCurrentQuality() {
        return mCurrentQuality;
    }

    /**
     * Set the requested quality. the requested quality level may not be reached
     * quality can be set to {@link #QUALITY_NO_IMAGE}
     */
    public void setRequestedQuality(final int quality) {
        mRequestedQuality = quality;
    }

    /**
     * Get the requested quality.
     */
    public int getRequestedQuality() {
        return mRequestedQuality;
    }

    /**
     * Set the max image quality for this item.
     * Only quality level for an already loaded content image.
     */
    public void setMaxQuality(final int quality) {
        mMaxQuality = quality;
    }

    /**
     * Get the max quality for this item.
     */
    public int getMaxQuality() {
        return mMaxQuality;
    }

    public void setRequestCancel(final RequestCancel requestCancel, final long requestId) {
        mRequestCancel = requestCancel;
        mRequestId = requestId;
    }

    private void cancelRequest() {
        // The reference is cleared after cancelling, so the same request is cancelled at most
        // once.
        if (mRequestCancel != null) {
            mRequestCancel.cancel(mRequestId);
            mRequestCancel = null;
        }
    }

    public void reset() {
        // Interaction animations are stopped before stopAllAnimationPaths removes their paths.
        pause();
        removeEffectContainer();
        // Alpha is restored only when it is below 1 by more than 1e-5. For example, 0.99999 counts
        // as opaque and is left alone.
        if (mCurrentAlpha - 1f < -1e-5) {
            setTransparent(1.0f);
        }
        cancelRequest();
        mAnimationFinishListener = null;
        mIndex = INVALID_INDEX;
        mRequestedQuality = QUALITY_UNINITIALIZED;
        mCurrentQuality = QUALITY_UNINITIALIZED;
        mLayoutLevel = LAYOUT_LEVEL_UNDEFINED;
        // Bumping the version makes results that arrive after the reset look stale against
        // getContentDataVersion().
        mCurrentDataVersion++;
        if (mIsControllerActive) {
            stopAllAnimationPaths();
        }

        // Despite the names, these compare the SELECTED and FOCUSED bits, not the -ABLE bits. They
        // must be computed before mFlags is overwritten below.
        boolean selectableFlagChanged = (mFlags & FLAG_IS_SELECTED) != (mResetFlags & FLAG_IS_SELECTED);
        boolean focusableFlagChanged = (mFlags & FLAG_IS_FOCUSED) != (mResetFlags & FLAG_IS_FOCUSED);
        boolean flagChanged = selectableFlagChanged || focusableFlagChanged;
        // Flags are replaced wholesale, so pressed, highlighted and long-pressed state is dropped
        // without any callback.
        mFlags = mResetFlags;

        // Both the selected and focused changes are reported through onSelectedChanged only.
        if (flagChanged) {
            // TODO add highlighted && pressed for completeness
            onSelectedChanged();
        }

        // The scroll listener is removed so a recycled item gets no scroll callbacks until
        // setScrollContainer is called again.
        if (mScrollContainer != null){
            mScrollContainer.removeScrollListener(this);
            mScrollContainer = null;
        }
        mOverscroll = 0.0f;
        mHasImage = false;
        mIsInFastMotion = false;
    }

    /**
     * @return The correct flag values when calling {@link #reset()}.
     */
    protected abstract int getResetFlags();

    private void stopAllAnimationPaths() {
        // This walks backwards because each removeAnimationPath shrinks the controller's path
        // count. Walking forwards would skip every other path. Every path in the controllers must
        // be an AnimationPath for the cast.
        for (int i = mAnimationPathController.getAnimationPathCount() - 1; i >= 0; --i) {
            removeAnimationPath((AnimationPath) mAnimationPathController.getAnimationPath(i));
        }
        for (int i = mSubAnimationPathController.getAnimationPathCount() - 1; i >= 0; --i) {
            removeAnimationPath((AnimationPath) mSubAnimationPathController.getAnimationPath(i));
        }
        mIsControllerActive = false;
    }

    @Override
    public boolean isAnimationRunning(final UiAnimation animation) {
        return super.isAnimationRunning(animation);
    }

    public void abortAnimations() {
        setTransparent(1.0f);

        if (mIsControllerActive) {
            stopAllAnimationPaths();
        }
    }

    @Override
    public void runAnimation(final UiAnimation lDeclaredAnimation, final AnimationPathBase.TimePosFunc curve,
            final float duration) {
        super.runAnimation(lDeclaredAnimation, curve, duration);
    }

    /**
     * Compares this IloadObject with the specified IloadObject for distance to the center of the screen
     *
     * @param o the IloadObject to be compared.
     * @return a negative integer, zero, or a positive integer as this object is would be loaded before,
     * equal or after the specified object.
     */
    public int compareImageLoadPriority(final UiItem o) {
        // During fast motion every item ranks equal, so the distance is ignored.
        if (mIsInFastMotion) {
            return 0;
        }
        // Equal distances return -1, so a tie favours this item.
        if (mDistanceFromScreenCenter <= o.mDistanceFromScreenCenter) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Sets the layout level.
     */
    public void setLayoutLevel(final int layoutLevel) {
        mLayoutLevel = layoutLevel;
    }

    public int getLayoutLevel() {
        return mLayoutLevel;
    }

    /**
     * Sets the current alpha value.
     *
     * @param alphaValue alpha value between 0.0f to 1.0f
     */
    public void setTransparent(final float alphaValue) {
        mCurrentAlpha = alphaValue;
    }

    /**
     * Returns the current opacity value between 0.0f to 1.0f.
     */
    public float getTransparent() {
        return mCurrentAlpha;
    }

    /**
     * Animation interface for proper listener set.
     *
     * @param listener
     */
    public void setAnimationFinishListener(final AnimationListener listener) {
        mAnimationFinishListener = listener;
    }

    /**
     * Sets the scroll container used for scrolling, if any.
     *
     * @param scrollContainer the scroll container to register listener with.
     */
    public void setScrollContainer(final GenericScrollContainer scrollContainer) {
        // scrollContainer must be non-null. The listener is registered only when the container
        // differs from the current one, so the same container is not added twice.
        if (!scrollContainer.equals(mScrollContainer)) {
            mScrollContainer = scrollContainer;
            mScrollContainer.addScrollListener(this);
        }
    }

    /**
     * Returns the texture aspect ratio.
     */
    public float getTextureAspectRatio() {
        return getAspectRatio();
    }

    /**
     * UiItem implementation method. Must be overridden to provide proper aspect ratios.
     *
     * @return current, real aspect ratio, used e.g. for ingesting.
     */
    public abstract float getAspectRatio();

    /**
     * Returns range of texture which shall be rendered relative to the full texture size.
     * Utilized when a texture is oversized.
     * @return The RectF or null if no specific range is set
     */
    public RectF getTextureMappingRect() {
        return null;
    }

    /**
     * Returns the width of this UiItem.
     * @return The width of this UiItem.
     */
    public abstract float getWidth();

    /**
     * Returns the height of this UiItem.
     * @return The height of this UiItem.
     */
    public abstract float getHeight();

    /**
     * Updates the current dimensions. Fast accessor for all dimension.
     *
     * @param bounds the bounds to be used for updating the dimensions.
     */
    public abstract void updateDimension(float[] bounds, int cropX, int cropY);

    /**
     * @return Whether this UiItem may be long pressed.
     */
    public boolean isLongPressable() {
        return (mFlags & FLAG_IS_LONG_PRESSABLE) != 0;
    }
    /**
     * Destroy element.
     */
    public void destroy() { }

    /**
     * Override to return the
     * correct texture mapping for the left column
     */
    public float getLeftTextureMapping() {
        return 0f;
    }

    /**
     * Override to return the
     * correct texture mapping for the right column
     */
    public float getRightTextureMapping() {
        return 0f;
    }

    /**
     * Override to return the
     * correct texture mapping for the top row
     */
    public float getTopTextureMapping() {
        return 0f;
    }

    /**
     * Override to return the
     * correct texture mapping for the bottom row
     */
    public float getBottomTextureMapping() {
        return 0f;
    }

    /**
     * Override to return the
     * correct offset for the parallax scrolling
     */
    public float getParallaxLimit() {
        return 0f;
    }

    /**
     * Override to return the
     * material which should be used for the bottom parallax effect
     */
    public Material getEffectMaterial() {
        return null;
    }

    /**
     * Override to return the
     * geometry which should be used for the bottom parallax effect
     */
    public GeometryNode getEffectGeometry() {
        return null;
    }

    @Override
    public void onOverscroll(final float overscroll) {
        mOverscroll = overscroll;
    }

    public void setMode(final int currentMode) { }

    /**
     * Stops all interaction animations.
     */
    public void pause() {
        // Stopping works on a copy, so changes to the three lists during stopAnimation do not
        // break the iteration.
        List<ItemInteractionAnimation> animationsClone = new ArrayList<ItemInteractionAnimation>();
        if (mHighlightAnimations != null) {
            for (ItemInteractionAnimation anim : mHighlightAnimations) {
                animationsClone.add(anim);
            }
        }
        if (mFocusedAnimations != null) {
            for (ItemInteractionAnimation anim : mFocusedAnimations) {
                animationsClone.add(anim);
            }
        }
        if (mSelectedAnimations != null) {
            for (ItemInteractionAnimation anim : mSelectedAnimations) {
                animationsClone.add(anim);
            }
        }
        if (!animationsClone.isEmpty()) {
            for (ItemInteractionAnimation anim : animationsClone) {
                anim.stopAnimation();
            }
        }
        animationsClone.clear();
    }

    /**
     * Set initial touch down position for use in cancel evaluation.
     * @param x x-coordinate in raw screen coordinates.
     * @param y y-coordinate in raw screen coordinates.
     */
    public void setTouchDownPosition(final float x, final float y) {
        mDownX = x;
        mDownY = y;
    }

    /**
     * @return x-coordinate from touch down in raw screen coordinates.
     */
    public float getDownX() {
        return mDownX;
    }

    /**
     * @return y-coordinate from touch down in raw screen coordinates.
     */
    public float getDownY() {
        return mDownY;
    }

    public Transform getWorldTransform() {
        return getRoot().getWorldTransform();
    }

    public void setDateTaken(long dateTaken) {
        mDateTaken = dateTaken;
    }

    public long getDateTaken() {
        return mDateTaken;
    }

    /**
     * Disallow value change on returned object.
     * return shared texture if one though.
     * <p/>
     * Will return null in default impl.
     */
    public TextureRef getSharedTexture() {
        return null;
    }

    @Override
    public void onScrolledContainer(final float x, final float y) {
    }

    /**
     * Subclasses should react to the scroll position on the container.
     *
     * @param scrollPointerEvent
     */
    protected void handleScroll(final UiTouchEvent scrollPointerEvent, final float deltaX, final float deltaY) { }

    public void resume() { }

    protected void applyOverscroll() {
        // The offset comes from the last onOverscroll value. reset() sets it to 0.
        mRootTransform.translate(0, mOverscroll, 0);
    }

    private boolean hasAnimationPaths(final AnimationPathController controller) {
        return controller.getAnimationPathCount() > 0;
    }

    public void onAddedToRenderGraph() { }

    /**
     * Parent UiItem shall provide list of animations via this method. Animations are interacting with pause flag.
     *
     * @return list of animations for ui item.
     */
    protected abstract List<ItemInteractionAnimation> createFocusedAnimations();

    /**
     * Parent UiItem shall provide list of animations via this method. Animations are interacting with pause flag.
     *
     * @return list of animations for ui item.
     */
    protected abstract List<ItemInteractionAnimation> createSelectedAnimations();

    /**
     * Parent UiItem shall provide list of animations via this method. Animations are interacting with pause flag.
     *
     * @return list of animations for ui item.
     */
    protected abstract List<ItemInteractionAnimation> createHighlightAnimations();

    public void invalidate() { }

    public void release() { }

    public void setupItem(final MediaType type, final int value) { }

    /**
     * Add and perform animations that should taking place for every press on this node.
     * They are all paused when this node is paused.
     */
    private void enableHighlightAnimations() {
        if (!mIsHighlightAnimationsRunning) {
            if (mHighlightAnimations == null) {
                mHighlightAnimations = createHighlightAnimations();
            }

            // Highlight animations also bail out on an empty list. Selected and focused animations
            // check only for null.
            if (mHighlightAnimations == null || mHighlightAnimations.isEmpty()) {
                return;
            }
            for (ItemInteractionAnimation anim : mHighlightAnimations) {
                addAnimationPath(anim);
                anim.startAnimation();
            }
            mIsHighlightAnimationsRunning = true;
        }
    }

    /**
     * Add and perform animations that should taking place for every press on this node.
     * They are all paused when this node is paused.
     */
    private void enableSelectedAnimations() {
        if (!mIsSelectedAnimationsRunning) {
            if (mSelectedAnimations == null) {
                mSelectedAnimations = createSelectedAnimations();
            }

            if (mSelectedAnimations == null) {
                return;
            }

            for (ItemInteractionAnimation anim : mSelectedAnimations) {
                // Selected animations use the sub controller, so the "Background" node is not
                // moved by them.
                addSubAnimationPath(anim);
                anim.startAnimation();
            }
            mIsSelectedAnimationsRunning = true;
        }
    }

    /**
     * Add and perform animations that should taking place for every press on this node.
     * They are all paused when this node is paused.
     */
    private void enableFocusedAnimations() {
        if (!mIsFocusedAnimationsRunning) {
            if (mFocusedAnimations == null) {
                mFocusedAnimations = createFocusedAnimations();
            }

            if (mFocusedAnimations == null) {
                return;
            }

            for (ItemInteractionAnimation anim : mFocusedAnimations) {
                addAnimationPath(anim);
                anim.startAnimation();
            }
            mIsFocusedAnimationsRunning = true;
        }
    }

    protected final void addChildNode(final SceneNode node) {
        // Duplicates are ignored, so each node appears once in the order holder and once in the
        // scene.
        if (mChildNodeOrderHolder.contains(node)) {
            return;
        }
        mChildNodeOrderHolder.add(node);
        // The node is attached where the current mode expects it, either the root or one of the
        // animation nodes, so a later reparenting finds it there.
        if (!isAnimationNodeActive()) {
            mRoot.addChild(node);
        } else {
            if (isSubAnimationEnabled(node)) {
                mSubAnimationNode.addChild(node);
            } else {
                mAnimationNode.addChild(node);
            }
        }
    }

    protected final void removeChildNode(final SceneNode node) {
        if (!mChildNodeOrderHolder.contains(node)) {
            return;
        }
        mChildNodeOrderHolder.remove(node); // Remove from hold
        if (!isAnimationNodeActive()) {
            mRoot.removeChild(node);
        } else {
            if (isSubAnimationEnabled(node)) {
                mSubAnimationNode.removeChild(node);
            } else {
                mAnimationNode.removeChild(node);
            }
        }
    }

    // TODO: Is controller ever active when animations is disabled?
    private boolean isAnimationNodeActive() {
        // Both conditions are needed. The animation nodes exist only when animations are enabled,
        // and they are attached only while paths are active.
        return mAnimationsEnabled && mIsControllerActive;
    }

    // Every node except the background follows the sub animation
    private boolean isSubAnimationEnabled(final SceneNode node) {
        String name = node.getName();
        // Matching is by exact node name, so renaming the background node moves it under the sub
        // animation node.
        return !("Background".equals(name));
    }

    public void accept(final UiItemVisitor visitor) { }
}
