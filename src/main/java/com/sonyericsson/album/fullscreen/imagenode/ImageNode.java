package com.sonyericsson.album.fullscreen.imagenode;

import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.fullscreen.FullscreenClickEventFactory;
import com.sonyericsson.album.fullscreen.PreviewJobConfigFactory;
import com.sonyericsson.album.fullscreen.image.QualitySteps;
import com.sonyericsson.album.fullscreen.imagenode.controller.MediaTypeController;
import com.sonyericsson.album.fullscreen.presentation.ImageCondition;
import com.sonyericsson.album.fullscreen.presentation.ImageLoadedListener;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.ui.AccessibilityFocusable;
import com.sonyericsson.album.ui.Focusable;
import com.sonyericsson.album.ui.banner.FlowControl;
import com.sonyericsson.album.util.TextureRef;
import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.SceneNode;
import com.sonyericsson.scenic.math.Plane;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Vector3;

/**
 * A full screen image node object.
 */
public abstract class ImageNode extends SceneNode implements Focusable, AccessibilityFocusable {

    /**
     * Defaults for new ImageState instances: fully opaque, white level 0.
     */
    static final float DEFAULT_ALPHA = 1.0f;

    static final float DEFAULT_WHITE = 0.0f;

    /**
     * Value used for comparisons where single precision float is relevant (to
     * avoid precision errors).
     */
    public static final float EPSILON = 1.e-8f;

    /** The default scale of the image node */
    public static final float DEFAULT_SCALE = 1.0f;

    /** The quality steps used for sequence playback */
    protected static final QualitySteps sSequencePlaybackQuality = new QualitySteps.Builder()
            .addQuality(BitmapQuality.HIGH, false).build();

    /**
     * Scratch vector reused by getDistanceToPlane to avoid allocating. Calls on the same node must
     * not overlap.
     */
    private final Vector3 mOrigin = new Vector3();

    private static final Vector3 RIGHT = Vector3.UNIT_X;
    /**
     * Built on a copy so that the negation cannot change the shared Vector3.UNIT_X. DOWN does the
     * same with UNIT_Y.
     */
    private static final Vector3 LEFT = new Vector3(Vector3.UNIT_X).neg();
    private static final Vector3 UP = Vector3.UNIT_Y;
    private static final Vector3 DOWN = new Vector3(Vector3.UNIT_Y).neg();

    /**
     * Changes the state of the image node.
     * @param state New image node state.
     */
    public abstract void setState(ImageState state);

    /**
     * Gets the current state of the image node.
     * @return The current image node state.
     */
    public abstract ImageState getState();

    /**
     * Updates the width, height, scale and playing state of the media node,
     * adjusts it to the current sizes if possible and starts playing if ready.
     */
    public abstract void updateState();

    /**
     * Updates the width, height, scale and playing state of the media node
     * without changing the visibility. This can be used to set new size for
     * newly loaded preview image or in slideshow when it is not desired to
     * change visibility.
     */
    public abstract void updateStateWithoutVisibility();

    /**
     * Loads the next step of the Preview texture.
     */
    public abstract void loadPreview();

    /**
     * Updates focus state.
     */
    public abstract void updateFocus();

    /**
     * returns the current width
     * @return The current width of this node
     */
    public abstract float getWidth();

    /**
     * returns the current height
     * @return The current height of this node
     */
    public abstract float getHeight();

    /**
     * Sets new maximum bounds and resizes the shown content to fit them.
     * @param maxWidth The new maximum width
     * @param maxHeight The new maximum height
     */
    public abstract void resizeBounds(float maxWidth, float maxHeight);

    /**
     * Release resources.
     */
    public abstract void releaseImage();

    /**
     * Is the image zoom enabled?
     * @return <code>true</code> if the zoom is enabled, <code>false</code> otherwise.
     */
    public abstract boolean isZoomEnabled();

    /**
     * Has the item any visible content.
     * @return <code>true</code> if the image has, <code>false</code> otherwise.
     */
    public abstract boolean hasVisibleContent();

    /**
     * Dispatches an enter key event.
     * @return Generated full screen click event.
     */
    public abstract FullscreenClickEventFactory.FullScreenClickEvent dispatchEnterKeyEvent();

    /**
     * Requests texture for displaying.
     * @param listener Listener for when texture is loaded.
     */
    public abstract void setListener(TextureLoadListener listener);

    /**
     * Dispatches a single click event at the specified coordinates.
     * @param x The x-coordinate of the centre of the click.
     * @param y The y-coordinate of the centre of the click.
     * @param ray The ray from screen to scene
     * @return Generated full screen click event.
     */
    public abstract FullscreenClickEventFactory.FullScreenClickEvent dispatchSingleClickEvent(
            float x, float y, Ray ray);

    /**
     * Dispatches a long click event at the specified coordinates.
     * @param x The x-coordinate of the centre of the click.
     * @param y The y-coordinate of the centre of the click.
     * @param ray The ray from screen to scene
     * @return Generated full screen click event.
     */
    public abstract FullscreenClickEventFactory.FullScreenClickEvent dispatchLongClickEvent(
            float x, float y, Ray ray);

    /**
     * This class is used to keep the animation states for the images. The
     * animation parameters are separated from the {@link ImageNode} itself. Any
     * updates to this class must modify the
     * {@link #set(com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState)}
     * and {@link #ImageState(com.sonyericsson.album.fullscreen.imagenode.ImageNode.ImageState)}
     * to keep the class coherent.
     */
    public static class ImageState {
        /**
         * A scalar for the node alpha.
         */
        public float mAlpha;

        /**
         * The position of the image node.
         */
        public Vector3 mPosition;
        /**
         * The scale of the image node.
         */
        public float mScale;
        /**
         * The rotation of the image node.
         */
        public Rotation mRotation;
        /**
         * A scalar for the node white level.
         */
        public float mWhite;

        /**
         * Constructor setting default values to all the fields.
         */
        public ImageState() {
            mAlpha = DEFAULT_ALPHA;
            // Each state owns its position and rotation objects. set copies values into them
            // instead of sharing references.
            mPosition = new Vector3(0.0f, 0.0f, 0.0f);
            mRotation = new Rotation();
            mScale = DEFAULT_SCALE;
            mWhite = DEFAULT_WHITE;
        }

        /**
         * Copy constructor.
         *
         * @param state Image state to copy from.
         */
        public ImageState(final ImageState state) {
            // Runs the default constructor first so mPosition and mRotation exist before set
            // copies into them.
            this();
            set(state);
        }

        /**
         * Set new parameters for this state instance.
         * @param state New values.
         * @return state(to support method chaining).
         */
        public ImageState set(final ImageState state) {
            mAlpha = state.mAlpha;
            // Copied into the existing objects, so this state never aliases the source's position
            // or rotation.
            mPosition.set(state.mPosition);
            mScale = state.mScale;
            mRotation.set(state.mRotation);
            mWhite = state.mWhite;

            return this;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("alpha = " + mAlpha);
            builder.append(" pos = " + mPosition);
            builder.append(" scale = " + mScale);
            builder.append(" rot = " + mRotation);
            builder.append(" white = " + mWhite);
            return builder.toString();
        }
    }

    /**
     * Used for rotation of the sprite.
     */
    public static class Rotation {
        /**
         * The angle of the rotation.
         */
        public float mAngle;
        /**
         * The axis the rotation revolves around.
         */
        public Vector3 mAxis;

        /**
         * Constructor setting default values in all fields.
         */
        public Rotation() {
            // Default is angle 0 about the z axis, which means no rotation.
            this(0.0f, new Vector3(0.0f, 0.0f, 1.0f));
        }

        /**
         * Creates a rotation of {@code angle} around {@code axis}.
         *
         * @param angle The angle of rotation.
         * @param axis The rotation axis.
         */
        public Rotation(final float angle, final Vector3 axis) {
            // The axis is copied, so later changes to the caller's vector do not affect this
            // rotation.
            mAxis = new Vector3(axis);
            mAngle = angle;
        }

        /**
         * Set new values for rotation on this instance.
         *
         * @param rotation The rotation to apply.
         */
        public void set(final Rotation rotation) {
            mAxis.set(rotation.mAxis);
            mAngle = rotation.mAngle;
        }
    }

    /**
     * Interface for  reception of created OpenGL textures.
     */
    public interface TextureLoadListener {
        /**
         * Indicates that a texture have been loaded.
         *
         * @param id The OpenGL texture id. May be zero if loading failed.
         */
        void onTextureReceived(int id);
    }

    /**
     * Returns the shared preview image currently present in this node.
     *
     * @return the shared preview, or null if none is available
     */
    abstract public TextureRef getSharedPreview();

    /**
     * Starts animations.
     *
     * @param duration the duration for the sound photo animation in ms
     */
    abstract public void showAnimatedImage(float duration);

    /**
     * Get media index.
     *
     * This index may be equal to the position of the node in the source
     * contents list if no sliding has taken place.
     *
     * @return Media index.
     */
    abstract public int getIndex();

    /**
     * Set media index.
     *
     * @param index Media index.
     */
    abstract public void setIndex(int index);

    /**
     * Updates the media node to hovered state.
     *
     * @param x item x-coordinate
     * @param y item y-coordinate
     * @param ray the ray from screen to scene
     */
    abstract public void onHoverEnter(float x, float y, Ray ray);

    /**
     * Updates the media node to not hovered state.
     *
     * @param ray the ray from screen to scene
     */
    abstract public void onHoverExit(Ray ray);
    /**
     * Returns whether the media has been selected or not.
     *
     * @return true if the item is selected
     */
    abstract public boolean isSelected();

    /**
     * Returns image default width in pixels.
     *
     * @return Width in pixels.
     */
    public abstract int getImageDefaultDisplayWidthPixels();

    /**
     * Returns image default height in pixels.
     *
     * @return Image height in pixels.
     */
    public abstract int getImageDefaultDisplayHeightPixels();

    /**
     * Returns the image maximum width in pixels.
     *
     * @return Width in pixels.
     */
    public abstract int getMaxDisplayWidthPixels();

    /**
     * Returns the image maximum height in pixels.
     *
     * @return Image height in pixels.
     */
    public abstract int getMaxDisplayHeightPixels();

    /**
     * Loads image according to the quality setup given.
     * @param qualitySetup to be used
     */
    public abstract void loadPreview(QualitySteps qualitySetup);

    /**
     * Loads image preview bitmap in background. Preview is not displayed until next call of
     * {@link #updateStateWithoutVisibility()}.
     * @param qualitySetup to be used.
     */
    public abstract void loadPreviewOnly(QualitySteps qualitySetup);

    /**
     * Loads image preview according to the given quality setup and preview job type.
     * @param invQuality to be used.
     * @param config the preview job configuration type.
     * @param previewQualitySteps the preview quality steps.
     */
    public abstract void loadPreview(QualitySteps invQuality, PreviewJobConfigFactory.Type config,
            int previewQualitySteps);

    /**
     * Says if the underlying data item corresponds to an image.
     * @return true if the item is an image
     */
    public abstract boolean isImage();

    /**
     * Set the listener implementation for handling event of image finished loading.
     * @param imageLoadedListener A listener implementation to use.
     */
    public abstract void setImageLoadedListener(ImageLoadedListener imageLoadedListener);

    /**
     * Returns the {@link AlbumItem} used in the {@link ImageNode}.
     * @return The {@link AlbumItem}.
     */
    public abstract AlbumItem getItem();

    /**
     * Called when the screen should no longer be touched and the slide show should resume.
     */
    public abstract void onUp();

    /**
     * Called when the screen is touched to stop teh slide show.
     * @param ray the ray from screen to scene
     */
    public abstract void onDown(Ray ray);

    /**
     * Called when the image loses focus.
     */
    public abstract void onItemFocusLost();

    /**
     * Called when the item is focused.
     */
    public abstract void onItemFocused();

    /**
     * Sets the condition to use when deciding if a preview image shall be displayed or not.
     * @param condition The condition to use.
     */
    public abstract void setPreviewAvailableCondition(ImageCondition condition);

    /**
     * Returns the media type controller.
     * @return The controller for this media type.
     */
    public abstract MediaTypeController getMediaTypeController();

    /**
     * Enable or disable GIF animations.
     *
     * @param enable Enable flag. Actual decision if the GIF is to be animated cannot be changed.
     */
    public abstract void setGifAnimations(boolean enable);

    /**
     * Starts to play sound photo animation.
     *
     * @param flowDirection the current animation direction.
     * @param surfing is source of parameter value.
     */
    public abstract void startSoundPhotoAnimation(final FlowControl.Direction flowDirection,
            final boolean surfing);

    /**
     * Stops sound photo animation.
     */
    public abstract void stopSoundPhotoAnimation();

    /**
     * Signal the multi view that the flow layout has started.
     */
    public abstract void onScrollStarted();

    /**
     * Checks if an additional quality step should be prepared.
     */
    public abstract void refresh();

    /**
     * @return the size of the media item being presented.
     */
    public abstract int getItemSize();

    /**
     * @return the metadata for this item.
     */
    public abstract Object getItemMetadata();

    /**
     * Called using enter key.
     * @return Generated full screen click event.
     */
    public abstract FullscreenClickEventFactory.FullScreenClickEvent onKeyEnter();

    /**
     * Called using up arrow button.
     * @return true if handled, false else.
     */
    public abstract boolean onKeyUp();

    /**
     * Called using down arrow button.
     * @return true if handled, false else.
     */
    public abstract boolean onKeyDown();

    /**
     * Called using left arrow button.
     * @return true if handled, false else.
     */
    public abstract boolean onKeyLeft();

    /**
     * Called using right arrow button.
     * @return true if handled, false else.
     */
    public abstract boolean onKeyRight();

    /**
     * Sets enabled or disabled when auto updating the resolution while zooming.
     * @param enabled set/unset auto updating the resolution.
     */
    public abstract void setAutoUpdateResolutionEnabled(boolean enabled);

    /**
     * Enable/disable the tiling slowdown by power management.
     *
     * @param slowdown True sets power save tiling,
     *                 False disabled power save tiling.
     */
    public static void slowDownTiling(final boolean slowdown) {
        // Static: the setting applies to all tiled images, not only this node.
        TiledImage.slowDownTiling(slowdown);
    }

    /**
     * Returns the distance to the left plane of the camera frustum.
     * @param camera Camera used for computing the frustum.
     * @return The distance to the frustum plane.
     */
    public float getDistanceToLeft(final Camera camera) {
        return getDistanceToPlane(camera, 2, LEFT);
    }

    /**
     * Returns the distance to the right plane of the camera frustum.
     * @param camera Camera used for computing the frustum.
     * @return The distance to the frustum plane.
     */
    public float getDistanceToRight(final Camera camera) {
        return getDistanceToPlane(camera, 3, RIGHT);
    }

    /**
     * Returns the distance to the top plane of the camera frustum.
     * @param camera Camera used for computing the frustum.
     * @return The distance to the frustum plane.
     */
    public float getDistanceToTop(final Camera camera) {
        return getDistanceToPlane(camera, 5, UP);
    }

    /**
     * Returns the distance to the bottom plane of the camera frustum.
     * @param camera Camera used for computing the frustum.
     * @return The distance to the frustum plane.
     */
    public float getDistanceToBottom(final Camera camera) {
        return getDistanceToPlane(camera, 4, DOWN);
    }

    /**
     * Computes the distance to the defined plane along the direction vector.
     * @param camera Camera used for computing the frustum.
     * @param index The index of the plane.
     * @param direction The direction to cast the ray.
     * @return The distance to the plane or -1 if there is no intersection.
     */
    private float getDistanceToPlane(final Camera camera, final int index,
            final Vector3 direction) {
        final Plane plane = camera.getFrustum().getPlane(index);
        // The origin is the translation of this node's own transform.
        getTransform().getMatrix().getTranslate(mOrigin);
        // Ray-plane intersection: with origin o, direction d, normal n and plane distance D, t =
        // (D - n.o) / (n.d). Example: n = (1,0,0), D = 5, o.x = 2 and d = RIGHT give t = (5 - 2) /
        // 1 = 3.
        final float nd = plane.getNormal().dot(direction);
        // A direction nearly parallel to the plane (|n.d| at most EPSILON) has no intersection and
        // yields -1. A plane behind the origin along the direction also gives a negative result.
        return Math.abs(nd) > EPSILON
                ? ((plane.getDistance() - plane.getNormal().dot(mOrigin)) / nd) : -1;
    }
}
