package com.sonyericsson.scenic;

import com.sonyericsson.scenic.math.Frustum;
import com.sonyericsson.scenic.math.Matrix4;
import com.sonyericsson.scenic.math.Ray;
import com.sonyericsson.scenic.math.Rectangle;
import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * A camera is an object observing the scene graph. It is used as a starting
 * point when rendering the scene graph. It describes the view as a transform
 * (Z forward, Y up and X to the right). There is also a projection matrix
 * governing what will fall into the view of the camera. The place on the screen
 * where the camera should draw its view is determined by the view port
 * rectangle (in screen coordinates). Some of the entities inside the camera
 * such as direction vectors are returned as mutable instances of vectors which
 * are subsequently overwritten on some later method calls.
 */
public class Camera extends NativeClass {
    /**
     * These three axes are static and shared by every Camera, and the default-axis getters return
     * these same instances. Changing a returned vector changes the value every camera reports from
     * then on, so callers must copy it before editing.
     */
    private static final Vector3 UP_AXIS = new Vector3(0.0f, 1.0f, 0.0f);
    private static final Vector3 DEPTH_AXIS = new Vector3(0.0f, 0.0f, -1.0f);
    private static final Vector3 RIGHT_AXIS = new Vector3(1.0f, 0.0f, 0.0f);

    /**
     * Scratch buffers, one per no-argument getter. Each getter refills its own buffer from the
     * native camera and returns it, so a reference kept from an earlier call changes when the same
     * getter runs again. Getters never share a buffer, so getPosition() and getDirection() results
     * can be held side by side.
     */
    private Vector3 mEye = new Vector3();
    private Vector3 mDir = new Vector3();
    private Vector3 mUp = new Vector3();
    /**
     * mProjMatrix backs getProjectionMatrix() and mViewMatrix backs getViewMatrix(). The fields
     * below back the right vector, inverse view, projection-view and inverse projection-view
     * getters. Their content is only current right after the matching getter returns.
     */
    private Matrix4 mProjMatrix = new Matrix4();
    private Matrix4 mViewMatrix = new Matrix4();
    private Vector3 mRightDir = new Vector3();
    private Matrix4 mViewMatrixInv = new Matrix4();
    private Matrix4 mProjViewMatrix = new Matrix4();
    private Matrix4 mProjViewMatrixInv = new Matrix4();

    /**
     * Creates a scenic PGC wrapper. Should only be used from native code, use
     * Camera() or Camera(Camera) for creation of new scenic objects instead.
     * @param handle The native handle
     */
    protected Camera(long handle) {
        // Wraps a camera that already exists natively. Nothing is configured here, so the
        // viewport, projection and aspect settings are whatever the native object holds.
        super(handle);
    }

    /**
     * Creates a default camera object
     */
    protected Camera() {
        // Allocates a fresh native camera with native defaults. It is protected, so code outside
        // the package creates cameras through the sized or copy constructors.
        this(alloc());
    }

    /**
     * Copy constructor. Creates a new camera object and sets the properties
     * from the other camera object.
     * @param other The other camera
     */
    public Camera(Camera other) {
        // A new native camera is allocated first and only then overwritten from other, so the two
        // cameras never share a native object. The scratch buffers are not copied; they are
        // refilled on the next getter call.
        this();
        set(other);
    }

    /**
     * Creates a camera object and sets the view-port size
     * @param w viewport width in pixels
     * @param h viewport heigth in pixels
     */
    public Camera(int w, int h) {
        this();
        // Only the size is given, so the viewport origin is left to the two-argument native
        // setViewPort.
        setViewPort(w, h);
    }

    /**
     * Creates a camera and sets view-port and whether viewport/surface changes
     * should automatically adjust the aspect ratio of the projection matrix.
     * @param width The width of the viewport and surface, in pixels
     * @param height The height of the viewport and surface, in pixels
     * @param autoAdjustAspect Whether to automatically adjust the aspect ratio
     * @see {@link Camera#setAutoAdjustAspect(boolean)}
     */
    public Camera(int width, int height, boolean autoAdjustAspect) {
        // The viewport is set while auto-adjust still has its initial value, which
        // setAutoAdjustAspect documents as on. The projection aspect may therefore already follow
        // width and height before the flag below is applied. Passing false keeps that aspect and
        // stops later viewport or surface changes from adjusting it.
        this(width, height);
        setAutoAdjustAspect(autoAdjustAspect);
    }

    /**
     * Creates the native camera and returns its handle; only used through this(alloc()).
     */
    private native static long alloc();

    /**
     * Returns the default direction along the negative Z-axis.
     * @return The default direction along the negative Z-axis.
     */
    public Vector3 getDefaultDirection() {
        // Returns the shared static instance, not a copy; see the note on the axis constants.
        return DEPTH_AXIS;
    }

    /**
     * Returns the default up direction along the Y-axis.
     * @return The default up direction along the Y-axis.
     */
    public Vector3 getDefaultUp() {
        return UP_AXIS;
    }

    /**
     * Returns the default right direction along the X-axis.
     * @return The default right direction along the X-axis.
     */
    public Vector3 getDefaultRight() {
        return RIGHT_AXIS;
    }

    /**
     * Returns the right direction of the camera. Note that the vector is
     * reused, and so any changes to the returned vector are not persistent.
     * @return The right direction
     */
    public Vector3 getRight() {
        // The right vector has its own buffer, separate from the up, position and direction
        // buffers.
        Vector3 direction = mRightDir;
        getRight(direction);
        return direction;
    }

    /**
     * Returns the up direction of the camera. Note that the vector is reused, and so any changes
     * to the returned vector are not persistent.
     *
     * @return The up direction
     */
    public Vector3 getUp() {
        Vector3 up = mUp;
        getUp(up);
        return up;
    }

    /**
     * Returns the position of the camera. Note that the vector is reused, and so any changes to the
     * returned vector are not persistent.
     *
     * @return The position
     */
    public Vector3 getPosition() {
        // This is the base position relative to the attached node, without the offset transform;
        // toString() computes the effective value separately.
        Vector3 position = mEye;
        getPosition(position);
        return position;
    }

    /**
     * Returns the direction of the camera. Note that the vector is reused, and so any changes to the
     * returned vector are not persistent.
     *
     * @return The direction of the camera
     */
    public Vector3 getDirection() {
        // The base direction, without the offset transform applied.
        Vector3 direction = mDir;
        getDirection(direction);
        return direction;
    }

    /**
     * Returns the view matrix. Note that the Matrix4 is reused, and so any changes to the
     * returned Matrix4 are not persistent.
     *
     * @return The view matrix
     */
    public Matrix4 getViewMatrix() {
        // Read fresh from native on every call, so the matrix reflects the camera at the time of
        // this call, not at the time of an earlier call.
        Matrix4 viewMatrix = mViewMatrix;
        getViewMatrix(viewMatrix);
        return viewMatrix;
    }

    /**
     * Returns the projection matrix in the reused mProjMatrix buffer; the next call overwrites it.
     * Copy the result if it must survive a later projection change followed by another call.
     */
    public Matrix4 getProjectionMatrix() {
        Matrix4 projectionMatrix = mProjMatrix;
        getProjectionMatrix(projectionMatrix);
        return projectionMatrix;
    }

    /**
     * Returns the inverse view matrix in the reused mViewMatrixInv buffer; the next call
     * overwrites it.
     */
    public Matrix4 getViewMatrixInverse() {
        Matrix4 matrix = mViewMatrixInv;
        getViewMatrixInverse(matrix);
        return matrix;
    }

    /**
     * Returns projection * view in the reused mProjViewMatrix buffer. The product is taken
     * natively, so callers need not multiply getProjectionMatrix() and getViewMatrix() themselves.
     */
    public Matrix4 getProjectionViewMatrix() {
        Matrix4 matrix = mProjViewMatrix;
        getProjectionViewMatrix(matrix);
        return matrix;
    }

    /**
     * Returns (projection * view)^-1 in the reused mProjViewMatrixInv buffer; the next call
     * overwrites it.
     */
    public Matrix4 getProjectionViewMatrixInverse() {
        Matrix4 matrix = mProjViewMatrixInv;
        getProjectionViewMatrixInverse(matrix);
        return matrix;
    }

    /**
     * Sets the properties of this camera from another camera.
     * @param other The camera to copy from
     */
    public native void set(Camera other);

    /**
     * Sets this camera to look at a specific position relative to the camera's
     * base position, look away (generally) from some position (with straight up
     * defined as (0,1,0), relative to the camera's base position).
     * @param eye the position of the camera.
     * @param at the point to look at
     * @param up straight up, the vector is normalized before use.
     */
    public native void setLookAt(Vector3 eye, Vector3 at, Vector3 up);

    /**
     * Sets this camera to look at a specific position relative to the camera's
     * base position, look away (generally) from some position (with straight up
     * defined as (0,1,0), relative to the camera's base position).
     * @param eyeX the X value of the position of the camera.
     * @param eyeY the Y value of the position of the camera.
     * @param eyeZ the Z value of the position of the camera.
     * @param atX the X value of the point to look at
     * @param atY the Y value of the point to look at
     * @param atZ the Z value of the point to look at
     * @param upX the X value of straight up, the vector is normalized before use.
     * @param upY the Y value of straight up, the vector is normalized before use.
     * @param upZ the Z value of straight up, the vector is normalized before use.
     */
    public native void setLookAt(float eyeX, float eyeY, float eyeZ, float atX, float atY, float atZ, float upX, float upY, float upZ);

    /**
     * Sets the position of the camera base object, relative to the node (if any)
     * it is attached to.
     * @param position the position, relative to the attached node
     */
    public native void setPosition(Vector3 position);

    /**
     * Sets the position of the camera base object, relative to the node (if any)
     * it is attached to.
     * @param x The x value of the position, relative to the attached node
     * @param y The y value of the position, relative to the attached node
     * @param z The z value of the position, relative to the attached node
     */
    public native void setPosition(float x, float y, float z);

    /**
     * Sets the direction of the camera base object, relative to the node (if
     * any) it is attached to.
     * @param direction the direction to set
     */
    public native void setDirection(Vector3 direction);

    /**
     * Sets the direction of the camera base object, relative to the node (if
     * any) it is attached to.
     * @param x The x value of the direction
     * @param y The y value of the direction
     * @param z The z value of the direction
     */
    public native void setDirection(float x, float y, float z);

    /**
     * Sets the up direction of the camera base object, relative to the node (if
     * any) it is attached to.
     * @param up The direction that becomes up
     */
    public native void setUp(Vector3 up);

    /**
     * Sets the up direction of the camera base object, relative to the node (if
     * any) it is attached to.
     * @param x The x value of the direction that becomes up
     * @param y The y value of the direction that becomes up
     * @param z The z value of the direction that becomes up
     */
    public native void setUp(float x, float y, float z);

    /**
     * Retrieves the position of the camera base object, relative to the node
     * (if any) it is attached to.
     * @param pos the Vector3 instance receiving the position
     */
    public native void getPosition(Vector3 pos);

    /**
     * Retrieves the direction of the camera base object, relative to the node
     * (if any) it is attached to.
     * @param dir the Vector3 instance receiving the direction
     */
    public native void getDirection(Vector3 dir);

    /**
     * Retrieves the direction that is up of the camera base object, relative to
     * the node (if any) it is attached to.
     * @param up the Vector3 instance receiving the up direction
     */
    public native void getUp(Vector3 up);

    /**
     * Retrieves the direction that is right of the camera base object, relative
     * to the node (if any) it is attached to.
     * @param right the Vector3 instance receiving the right direction
     */
    public native void getRight(Vector3 right);

    /**
     * Sets the matrix defining the projection of the camera.
     * @param fov The field of view, in angles (degrees)
     * @param near Distance from the camera to the near clipping plane
     * @param far Distance from the camera to the far clipping plane.
     */
    public native void setPerspectiveProjection(float fov, float near, float far);

    /**
     * Sets the matrix defining the projection of the camera.
     * @param left Screen-space left boundary at the near clipping plane
     * @param right Screen-space right boundary at the near clipping plane
     * @param bottom Screen-space bottom boundary at the near clipping plane
     * @param top Screen-space top boundary at the near clipping plane
     * @param near Distance from the camera to the near clipping plane
     * @param far Distance from the camera to the far clipping plane.
     */
    public native void setPerspectiveProjection(float left, float right, float bottom, float top,
            float near, float far);

    /**
     * Sets the matrix defining an orthographic projection of the camera.
     * @param left Left boundary of the projection
     * @param right Right boundary of the projection
     * @param bottom Bottom boundary of the projection
     * @param top Top boundary of the projection
     * @param near Distance from the camera to the near clipping plane
     * @param far Distance from the camera to the far clipping plane.
     */
    public native void setOrthoProjection(float left, float right, float bottom, float top,
            float near, float far);

    /**
     * Sets the viewport rectangle. This defines where on the screen the view
     * should be drawn.
     * @param x The x coordinate of the top left corner of the rectangle
     * @param y The y coordinate of the top left corner of the rectangle
     * @param w The width of the rectangle
     * @param h The height of the rectangle
     */
    public native void setViewPort(int x, int y, int w, int h);

    /**
     * Sets the viewport size. This defines where on the screen the view should
     * be drawn.
     * @param w The width of the viewport in pixels
     * @param h The height of the viewport in pixels
     */
    public native void setViewPort(int w, int h);

    /**
     * Set the surface size. This is used for some pixel/screen calculations.
     * @param w The width of the surface, in pixels
     * @param h The height of the surface, in pixels
     */
    public native void setSurfaceSize(int w, int h);

    /**
     * Returns the width of the viewport in pixels.
     * @return The width of the viewport in pixels.
     */
    public native int getViewPortWidth();

    /**
     * Returns the height of the viewport in screen.
     * @return The height of the viewport in pixels.
     */
    public native int getViewPortHeight();

    /**
     * Returns the left boundary of the viewport in pixels.
     * @return The left boundary of the viewport in pixels.
     */
    public native int getViewPortLeft();

    /**
     * Returns the right boundary of the viewport in screen.
     * @return The right boundary of the viewport in pixels.
     */
    public native int getViewPortRight();

    /**
     * Returns the bottom boundary of the viewport in pixels.
     * @return The bottom boundary of the viewport in pixels.
     */
    public native int getViewPortBottom();

    /**
     * Returns the width of the surface in pixels.
     * @return The width of the surface in pixels.
     */
    public native int getSurfaceWidth();

    /**
     * Returns the height of the surface in screen pixels.
     * @return The height of the surface in pixels.
     */
    public native int getSurfaceHeight();

    /**
     * Returns the aspect ratio used in calulcations of the projection. This is the
     * width of the viewport divided by the height of the viewport.
     * @return The aspect ratio of the viewport, as width divided by height.
     */
    public native float getAspectRatio();

    /**
     * Returns the left boundary of the projection.
     * @return The left boundary of the projection in pixels.
     */
    public native float getProjectionLeft();

    /**
     * Returns the right boundary of the projection.
     * @return The right boundary of the projection in pixels.
     */
    public native float getProjectionRight();

    /**
     * Returns the bottom boundary of the projection.
     * @return The bottom boundary of the projection in pixels.
     */
    public native float getProjectionBottom();

    /**
     * Returns the top boundary of the projection.
     * @return The top boundary of the projection in pixels.
     */
    public native float getProjectionTop();

    /**
     * Returns the near plane of the projection.
     * @return The near plane of the projection.
     */
    public native float getProjectionNear();

    /**
     * Returns the far plane of the projection.
     * @return The far plane of the projection.
     */
    public native float getProjectionFar();

    /**
     * Retrieves the view matrix.
     * @param result The matrix that will hold the view matrix
     */
    public native void getViewMatrix(Matrix4 result);

    /**
     * Retrieves the inverse of the view matrix.
     * @param result The matrix that will hold the inverse view matrix
     */
    public native void getViewMatrixInverse(Matrix4 result);

    /**
     * Retrieves the projection matrix.
     * @param result The matrix that will hold the projection matrix
     */
    public native void getProjectionMatrix(Matrix4 result);

    /**
     * Retrieves the combined projection and view matrix.
     * @param result The matrix that will hold the combined matrix, projection * view
     */
    public native void getProjectionViewMatrix(Matrix4 result);

    /**
     * Retrieves the inverse of the combined projection and view matrix.
     * @param result The matrix that will hold the combined inverse matrix,
     * (projection * view)^-1
     */
    public native void getProjectionViewMatrixInverse(Matrix4 result);

    /**
     * Calculates the position of a pixel at a certain depth.
     * @param depth The depth, in view coordinates
     * @param x The x coordinate of the pixel
     * @param y The y coordinate of the pixel
     * @param result The vector receiving the position
     */
    public native void calcPixelPositionAtNearDepth(float depth, int x, int y, Vector3 result);

    /**
     * Calculates the rectangle on the near plane as projected onto the viewport
     * (i.e. the whole viewport).
     * @param rect The rectangle result at the named depth.
     * @param depth The depth, in view coordinates (z = 0 for the near plane).
     */
    public native void calcRectangleAtNearDepth(Rectangle rect, float depth);

    /**
     * Calculates the rectangle on a plane at the given depth (the position
     * on the screen, not in the real scene). The plane is parallel to the
     * near-plane and the viewport is not in scene coordinates but rather
     * coordinates on the near plane, i.e. some distance in screen width and
     * height.
     * @param depth The depth, in view coordinates.
     * @param rect The rectangle result at the named depth.
     */
    public native void calcRectangleAtDepth(Rectangle rect, float depth);

    /**
     * Calculates the width of the screen at a certain depth. Only the X-value
     * will be used for linear depth, otherwise the value sign is used in the
     * equation yielding the needed height for this depth in order to
     * approximate the same height as the X-value would yield (assuming it is a
     * linear depth).
     * @param near The width on the screen (at distance 0).
     * @param depth The depth, in view coordinates.
     * @return Will return the width at the named depth.
     */
    public native float calcWidthAtNearDepth(float near, int depth);

    /**
     * Calculates the height of the screen at a certain depth. Only the Y-value
     * will be used for linear depth, otherwise the value sign is used in the
     * equation yielding the needed height at this depth in order to
     * approximate the same height as the Y-value would yield (assuming it is a
     * linear depth).
     * @param near The height on the screen (at distance 0).
     * @param depth The depth, in view coordinates.
     * @return Will return the height at the named depth.
     */
    public native float calcHeightAtNearDepth(float near, int depth);

    /**
     * Calculates the physical length corresponding to one pixel unit at a certain depth.
     * @param depth the distance from the camera (in view space coordinates)
     * @return the length of unit pixel at the pointed depth
     */
    public native float calcPixelWidthAtNearDepth(float depth);

    /**
     * Calculates the physical height corresponding to one pixel unit at a certain depth.
     * @param depth The distance from the camera (in view space coordinates)
     * @return the length of unit pixel at the pointed depth
     */
    public native float calcPixelHeightAtNearDepth(float depth);

    /**
     * Calculate the z value for a specific distance from the camera (in pixels).
     * @param nearZ The distance to calculate Z at
     * @return The result will be the size of a pixel at a distance nearZ from the camera. The pixel
     * size is defined as the surface width/height.
     */
    public native float calcZAtNearDepth(float nearZ);

    /**
     * Calculates a world space ray originating from the near plane in screen
     * coordinate space based on the ratios of the pixel position of the screen.
     * The result is stored in the ray instance provided as input. The position
     * is the starting point on the near frustum plane and the direction is the
     * vector towards the same direction as the camera. Uses the whole screen as
     * reference.
     * @param ratioX The screen X value representing the ratio along the width
     * of the screen (0 - 1.0, left to right).
     * @param ratioY The screen Y value representing the ratio along the height
     * of the screen (0 - 1.0, top to bottom).
     * @param sign always providing a positive integer is a good idea as
     * negative values require some additional calculations.
     * @param ray The ray to store the result in.
     */
    public native boolean calculateHitRayScreen(float ratioX, float ratioY, int sign, Ray ray);

    /**
     * Calculates a world space ray originating from the near plane in screen
     * coordinate space based on the ratios of the pixel position of the screen.
     * The result is stored in the ray instance provided as input. The position
     * is the starting point on the near frustum plane and the direction is the
     * vector towards the same direction as the camera. Uses the current
     * viewport as reference.
     * @param ratioX The screen X value representing the ratio along the width
     * of the screen (0 - 1.0, left to right).
     * @param ratioY The screen Y value representing the ratio along the height
     * of the screen (0 - 1.0, top to bottom).
     * @param ray The ray to store the result in.
     */
    public native boolean calculateHitRayViewport(float ratioX, float ratioY, Ray ray);

    /**
     * Calculates a world space ray originating from the near plane in screen
     * coordinate space based on the ratios of the pixel position of the screen.
     * The result is stored in the ray instance provided as input. The position
     * is the starting point on the near frustum plane and the direction is the
     * vector towards the same direction as the camera. Uses the whole screen as
     * reference.
     * @param ratioX The screen X value representing the ratio along the width
     * of the screen (0 - 1.0, left to right).
     * @param ratioY The screen Y value representing the ratio along the height
     * of the screen (0 - 1.0, top to bottom).
     *
     * @param ray The ray to store the result in.
     */
    public native boolean calculateHitRayScreen(float ratioX, float ratioY, Ray ray);

    /**
     * Returns a mutable Frustum object describing this camera.
     * @return A mutable Frustum
     */
    public native Frustum getFrustum();

    /**
     * Checks the node with the given root node to see if the ray given by the
     * screen x and y coordinate in combination with this camera will hit the
     * node. A user supplied Vector3 instance is required and will receive the
     * hit position if found to not be null. Uses the whole screen as reference.
     * @param ratioX The screen X value representing the ratio along the width
     * of the screen (0 - 1.0, left to right).
     * @param ratioY The screen Y value representing the ratio along the height
     * of the screen (0 - 1.0, top to bottom).
     * @param rootNode The root of the scene node tree
     * @param hitPosition The vector to place the hit position in, irrelevant if set to null
     * @return A SceneNode if a matching node was found. The returned value may
     * perhaps be a parent in the hierarchy and not necessarily a node directly
     * represented by the triangles near the hit position.
     */
    public native SceneNode hitTestScreen(float ratioX, float ratioY, SceneNode rootNode,
            Vector3 hitPosition);

    /**
     * Checks the node with the given root node to see if the ray given by the
     * screen x and y coordinate in combination with this camera will hit the
     * node. Uses the whole screen as reference.
     * @param ratioX The screen X value representing the ratio along the width
     * of the screen (0 - 1.0, left to right).
     * @param ratioY The screen Y value representing the ratio along the height
     * of the screen (0 - 1.0, top to bottom).
     * @param rootNode The root of your node tree.
     * @return A SceneNode if a matching node was found. The returned value may
     * perhaps be a parent in the hierarchy and not necessarily a node directly
     * represented by the triangles near the hit position.
     */
    public native SceneNode hitTestScreen(float ratioX, float ratioY, SceneNode rootNode);

    /**
     * Returns the position of the mutable offset transform matrix of the
     * camera. By using this transform it is possible to adjust the position,
     * rotation and scaling of the camera independently of the base values (eye,
     * up and direction).
     * @return a mutable Transform object
     */
    public native Transform getOffsetTransform();

    @Override
    public String toString() {
        // Each append turns its value into a String at once. getPosition(), getUp() and
        // getDirection() are each called twice here and return the same buffers, so the base lines
        // are already text before the effective lines reuse those buffers.
        StringBuilder stringBuilder = new StringBuilder();
        // toString() refills the buffers returned by getPosition(), getUp(), getDirection() and
        // getViewMatrix(). A vector or matrix a caller holds from those getters changes when the
        // camera is printed.
        stringBuilder.append("Base Position: " + getPosition() + "\n");
        stringBuilder.append("Up: " + getUp() + "\n");
        stringBuilder.append("Forward: " + getDirection() + "\n");
        stringBuilder.append("Offset-Transform: "  + getOffsetTransform() +"\n");
        // getPosition() refills mEye from the camera before mul runs, so the effective value
        // always starts from the current base position.
        stringBuilder.append("Effective Position: "  + getPosition().mul(getOffsetTransform().getMatrix(), true)+"\n");
        stringBuilder.append("Effective Up: " + getUp().mul(getOffsetTransform().getMatrix(), false) + "\n");
        stringBuilder.append("Effective Forward: " + getDirection().mul(getOffsetTransform().getMatrix(), false) + "\n");
        stringBuilder.append("View Matrix" + getViewMatrix() +"\n");

        return stringBuilder.toString();
    }

    /**
     * Sets the camera to use the dimensions of the viewport and surface to automatically adjust the
     * aspect ratio of the projection matrix. Initially true, so set to false if doing such
     * adjustment manually.
     * @param shouldAdjust Whether the aspect ratio shall by automatically adjusted when viewport
     * and/or surface are changed.
     */
    public native void setAutoAdjustAspect(boolean shouldAdjust);
}
