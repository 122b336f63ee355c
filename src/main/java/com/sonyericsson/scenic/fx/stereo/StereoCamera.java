package com.sonyericsson.scenic.fx.stereo;

import com.sonyericsson.scenic.Camera;
import com.sonyericsson.scenic.math.SMath;
import com.sonyericsson.scenic.math.Vector3;

/**
 * Camera with stereo rendering functionality.
 *
 * This class does not apply the interlacing shader or any other pre or post
 * processing needed to produce a stereo disparity, see StereoRenderer for a
 * way to do that.
 *
 */
public class StereoCamera extends Camera {

    /**
     * Cyan and red 3D glasses.
     */
    public static final int STEREOTYPE_ANAGLYPH_RED_CYAN = 1;

    /**
     * Interlacing, column structure.
     */
    public static final int STEREOTYPE_INTERLACE_COLUMN = 2;

    /**
     * Defaults applied by the constructor. With them the eye separation is 100 / 30 ≈ 3.33.
     */
    private static final int APERTURE_DEFAULT = 50;
    private static final int FOCAL_LENGTH_DEFAULT = 100;
    private static final int EYE_SEPARATION_FACTOR_DEFAULT = 30;

    private float focalLength;

    private Vector3 eye;
    private Vector3 center;
    private Vector3 up;

    // Temp variable only used to avoid garbage.
    private Vector3 eyeOffset;

    /**
     * eyeSeparation offsets the eye positions in setLookAt, while eyeSeparationf only scales the
     * frustum shift in setFrustum. The two are set independently.
     */
    private float eyeSeparation;
    private float eyeSeparationf;
    private int stereoType;
    private float aperture;
    private float width;
    private float height;
    private float far;
    private float near;
    private boolean adjustAspect;

    // Normalized direction along which the eyes are separated.
    private Vector3 mSeparationDirection;

    private Camera left;
    private Camera right;

    /**
     * Creates a default StereoCamera with stereo type set to anaglyph red
     * cyan.
     *
     * @param width The view port width.
     * @param height The view port height.
     * @param adjustAspect true to adjust the aperture according to the current
     * aspect ratio.
     */
    public StereoCamera(int width, int height, boolean adjustAspect) {
        this(width, height, adjustAspect, STEREOTYPE_ANAGLYPH_RED_CYAN);
    }

    /**
     * Creates a default StereoCamera with stereo type set to anaglyph red
     * cyan.
     *
     * @param width The view port width.
     * @param height The view port height.
     */
    public StereoCamera(int width, int height) {
        this(width, height, true);
    }

    /**
     * Creates a default StereoCamera with default focal length, eye separation
     * factor and aperture.
     *
     * @param width The view port width.
     * @param height The view port height.
     * @param adjustAspect true to adjust the aperture according to the current
     * aspect ratio.
     * @param type Initial type, see {@link #STEREOTYPE_ANAGLYPH_RED_CYAN} to
     * select
     */
    public StereoCamera(int width, int height, boolean adjustAspect, int type) {
        super(width, height, adjustAspect);

        eye = new Vector3();
        center = new Vector3();
        up = new Vector3();
        eyeOffset = new Vector3();

        // Unit scale for the frustum shift until setEyeSeparationf is called.
        eyeSeparationf = 1.0f;

        // Eyes are separated along x until setSeparationDirection is called.
        mSeparationDirection = new Vector3(1.0f, 0.0f, 0.0f);

        // Order matters: setEyeSeparationFactor divides the focal length that is current at the
        // time, so the focal length must be set before it.
        setApertureDegrees(APERTURE_DEFAULT);
        setFocalLength(FOCAL_LENGTH_DEFAULT);
        setEyeSeparationFactor(EYE_SEPARATION_FACTOR_DEFAULT);

        this.width = width;
        this.height = height;
        this.adjustAspect = adjustAspect;

        setStereoType(type);
        // setFrustum and setLookAt dereference both eye cameras, so neither may run before these
        // exist.
        setLeft(new Camera(width, height, adjustAspect));
        setRight(new Camera(width, height, adjustAspect));
    }

    /**
     * Sets the right eye.
     *
     * @param camera The camera that is placed as the right eye.
     */
    public void setRight(Camera camera) {
        right = camera;
    }

    /**
     * Sets the left eye.
     *
     * @param camera The camera that is placed as the left eye.
     */
    private void setLeft(Camera camera) {
        left = camera;
    }

    /**
     * Sets the eye separation.
     *
     * @param separation The distance.
     */
    public void setEyeSeparation(float separation) {
        // Only stored; the eye cameras move on the next setLookAt.
        eyeSeparation = separation;
    }

    /**
     * Sets the scale of the frustum shift used for the disparity.
     *
     * @param separationF The scale applied to the frustum shift of each eye.
     */
    public void setEyeSeparationf(float separationF) {
        // Takes effect on the next setFrustum.
        eyeSeparationf = separationF;
    }

    /**
     * Sets the eye separation by factor, the separation will be re-calculated
     * as a result from the current focal length.
     *
     * @param factor The factor by which the eye separation will be calculated.
     */
    public void setEyeSeparationFactor(float factor) {
        // Computed once from the current focal length; a later setFocalLength does not update it.
        // A factor of 0 gives an infinite separation.
        eyeSeparation = focalLength / factor;
    }

    /**
     * Retrieves the eye separation factor.
     *
     * @return The factor where the eye separation is calculated as the result
     * from <code>focal length / eye separation factor</code>.
     */
    public float getEyeSeparationFactor() {
        // Derived back from the stored separation. A separation of 0 gives infinity, or NaN when
        // the focal length is also 0.
        return focalLength / eyeSeparation;
    }

    /**
     * Retrieves the eye separation.
     *
     * @return The distance
     */
    public float getEyeSeparation() {
        return eyeSeparation;
    }

    /**
     * Sets the field of view in radians.
     *
     * @param angleY Field of view of y-axis in radians.
     */
    public void setAperture(float angleY) {
        aperture = angleY;
    }

    /**
     * Sets the field of view in degrees.
     *
     * @param angleY Field of view of y-axis in degrees.
     */
    public void setApertureDegrees(float angleY) {
        // Degrees to radians.
        setAperture(angleY * 0.017453292f);
    }

    /**
     * Retrieves the field of view in radians.
     *
     * @return The field of view.
     */
    public float getAperture() {
        return aperture;
    }

    /**
      * Sets the focal length.
     *
     * @param focalLength The length of the new focal length.
     */
    public void setFocalLength(float focalLength) {
        // Does not recompute the eye separation or the eye frustums; setEyeSeparationFactor and
        // setFrustum must be called again for that.
        this.focalLength = focalLength;
    }

    /**
     * Retrieves the focal length.
     *
     * @return The current focal length.
     */
    public float getFocalLength() {
        return focalLength;
    }

    /**
     * Returns the aspect ratio of this camera.
     *
     * @return
     *              The aspect ratio of this camera.
     */
    @Override
    public float getAspectRatio() {
        // Uses the width and height passed at construction. A height of 0 yields infinity, or NaN
        // when the width is also 0.
        return width / height;
    }

    /**
     * Sets up the perspective view for both eyes.
     *
     * @param near Distance to the near clipping plane.
     * @param far Distance to the far clipping plane.
     * @param aperture Field of view in radians of y-axis.
     */
    @Override
    public void setPerspectiveProjection(float near, float far, float aperture) {
        super.setPerspectiveProjection(near, far, aperture);
        // The aperture field must be updated before setFrustum, which reads it instead of taking
        // an angle.
        setAperture(aperture);
        setFrustum(near, far);
    }

    /**
     * Sets the frustum for both eye's independently.
     *
     * @param near Distance to the near clipping plane.
     * @param far Distance to the far clipping plane.
     */
    public void setFrustum(float near, float far) {
        setNear(near);
        setFar(far);

        // Half the height of the near clipping plane.
        float top = SMath.tan(aperture * 0.5f) * near;
        float bottom = -top;

        // Calculate the window shift for disparity.
        float a = eyeSeparationf * 0.25f * near / focalLength;

        float aspect;
        if (adjustAspect) {
            aspect = getAspectRatio();
        } else {
            aspect = 1.0f;
        }
        // Horizontal extent of the near plane. The left frustum is shifted by +a and the right by
        // -a; both share the same vertical extent. Example with the defaults, near 1 and a 2:1
        // viewport: top = tan(25°) ≈ 0.466, b ≈ -0.933, c ≈ 0.933, a = 1 * 0.25 * 1 / 100 =
        // 0.0025.
        float b = -aspect * top;
        float c = +aspect * top;

        // Left eye.
        left.setPerspectiveProjection(near, far, b + a, c + a, bottom, top);
        // Right eye.
        right.setPerspectiveProjection(near, far, b - a, c - a, bottom, top);

        switch (stereoType) {
        case STEREOTYPE_ANAGLYPH_RED_CYAN:
            // Fall through
        case STEREOTYPE_INTERLACE_COLUMN:
            // Fall through
        default:
            // No extra parameters are needed for this view.
        }
    }

    /**
     * Sets up the default camera. All arguments have the same meaning
     * as in {@link #setLookAt(float, float, float, float, float, float,
     * float, float, float)}.
     *
     * @param eye Position of the eye in the scene.
     * @param center Point in the scene which defines the center.
     * @param up Vector defining the up direction.
     */
    @Override
    public void setLookAt(Vector3 eye, Vector3 center, Vector3 up) {
        // Only this overload updates the base camera's own look-at; the float overload positions
        // the eyes without calling super.
        super.setLookAt(eye, center, up);
        setLookAt(eye.x, eye.y, eye.z,
                center.x, center.y, center.z,
                up.x, up.y, up.z);
    }


    /**
     * Sets the stereo direction (normalized).
     * @param direction
     *              The direction of stereo separation (usually should be
     *              perpendicular to the look direction).
     */
    public void setSeparationDirection(Vector3 direction) {
        // Kept normalized so the eye offset in setLookAt has length eyeSeparation / 2 whatever the
        // length passed in.
        mSeparationDirection.set(direction);
        mSeparationDirection.normalize();
    }

    /**
     * Sets the stereo direction (normalized).
     *
     * @param x Direction vector x component.
     * @param y Direction vector y component.
     * @param z Direction vector z component.
     */
    public void setSeparationDirection(float x, float y, float z) {
        mSeparationDirection.set(x, y, z);
        mSeparationDirection.normalize();
    }

    /**
     * Sets the camera in the world coordinate system of the scene. The left
     * and right eyes are placed half the eye separation apart from the given
     * eye and center along the separation direction.
     *
     * @param eyeX Position of eye (camera) along x-axis.
     * @param eyeY Position of eye (camera) along y-axis.
     * @param eyeZ Position of eye (camera) along z-axis.
     * @param centerX Point in the scene which sets the center (in x) of
     * the camera motion and orientation of the camera.
     * @param centerY Point in the scene which sets the center (in y) of
     * the camera motion and orientation of the camera.
     * @param centerZ Point in the scene which sets the center (in z) of
     * the camera motion and orientation of the camera.
     * @param upX Vector defining the up direction along x-axis.
     * @param upY Vector defining the up direction along y-axis.
     * @param upZ Vector defining the up direction along z-axis.
     */
    @Override
    public void setLookAt(float eyeX, float eyeY, float eyeZ,
            float centerX, float centerY, float centerZ,
            float upX, float upY, float upZ) {
        // The main view is stored first because the eye placement below reads these fields.
        setEye(eyeX, eyeY, eyeZ);
        setCenter(centerX, centerY, centerZ);
        setUp(upX, upY, upZ);

        // Reuses a field instead of allocating; temp ends up as -direction * eyeSeparation / 2.
        Vector3 temp = eyeOffset;
        temp.set(mSeparationDirection);
        temp.mul(eyeSeparation * 0.5f);
        temp.neg();

        // Move each eye along the separation direction by half the eye
        // separation.
        left.setLookAt(eye.x + temp.x, eye.y + temp.y, eye.z + temp.z,
                center.x + temp.x, center.y + temp.y, center.z + temp.z,
                up.x, up.y, up.z);

        // The left eye lands at eye - direction * eyeSeparation / 2 and the right eye at eye +
        // direction * eyeSeparation / 2. Eye and center move by the same offset, so both views
        // stay parallel to the main view. With the defaults the x offset is about ±1.67.
        right.setLookAt(eye.x - temp.x, eye.y - temp.y, eye.z - temp.z,
                center.x - temp.x, center.y - temp.y, center.z - temp.z,
                up.x, up.y, up.z);
    }

    /**
     * Sets the camera's position in the world coordinate system of the scene.
     *
     * @param position Contains coordinates defining the camera's position.
     */
    public void setEye(Vector3 position) {
        // Does not move the eye cameras; only setLookAt does. The same holds for setCenter and
        // setUp.
        eye.set(position);
    }

    /**
     * Sets the camera's position in the world coordinate system of the scene.
     *
     * @param x The eyes x component.
     * @param y The eyes y component.
     * @param z The eyes z component.
     */
    public void setEye(float x, float y, float z) {
        eye.set(x, y, z);
    }

    /**
     * Gets the camera's position in the world coordinate system of the scene.
     *
     * @return A vector containing the camera's position.
     */
    public Vector3 getEye() {
        // Returns the stored instance itself.
        return eye;
    }

    /**
     * Sets the position in the scene, which defines where the camera view
     * is pointing.
     *
     * @param position A vector defining the position where the camera is
     * pointing in the world coordinate system.
     */
    public void setCenter(Vector3 position) {
        center.set(position);
    }

    /**
     * Sets the position in the scene, which defines where the camera view
     * is pointing.
     *
     * @param x A defining the position where the camera is
     * pointing in the world coordinate system.
     * @param y A defining the position where the camera is
     * pointing in the world coordinate system.
     * @param z A defining the position where the camera is
     * pointing in the world coordinate system.
     */
    public void setCenter(float x, float y, float z) {
        center.set(x, y, z);
    }

    /**
     * Gets the position in the scene defining where the camera is pointing.
     *
     * @return A vector containing the center point in the scene where the
     * camera is pointing.
     */
    public Vector3 getCenter() {
        return center;
    }

    /**
     * Sets the up direction vector of the camera.
     *
     * @param upDirection A vector defining the camera's up direction relative
     *                    to the camera's position in the world coordinate
     *                    system.
     */
    @Override
    public void setUp(Vector3 upDirection) {
        up.set(upDirection);
    }

    /**
     * Sets the up direction vector of the camera.
     *
     * @param upX X component
     * @param upY Y component
     * @param upZ Z component
     */
    @Override
    public void setUp(float upX, float upY, float upZ) {
        up.set(upX, upY, upZ);
    }

    /**
     * Gets the up vector of the camera in the scene coordinate system.
     *
     * @return A vector with the up direction.
     */
    @Override
    public Vector3 getUp() {
        return up;
    }

    /**
     * Sets the type of stereo rendering to do.
     *
     * @param type See the possible values as
     *             {@link #STEREOTYPE_ANAGLYPH_RED_CYAN}.
     */
    public void setStereoType(int type) {
        stereoType = type;
    }

    /**
     * Gets the current stereo type.
     */
    public int getStereoType() {
        return stereoType;
    }

     /**
     * Sets the distance to the near clipping plane.
     *
     * @param near Distance to the near clipping plane.
     */
    public void setNear(float near) {
        // Only stored; setFrustum is what rebuilds the eye projections.
        this.near = near;
    }

    /**
     * Gets the distance to the near clipping plane.
     */
    public float getNear() {
        return near;
    }

    /**
     * Sets the distance to the far clipping plane.
     *
     * @param far The distance.
     */
    public void setFar(float far) {
        this.far = far;
    }

    /**
     * Gets the distance to the far clipping plane.
     */
    public float getFar() {
        return far;
    }

    /**
     * Retrieves the left eye camera.
     *
     * @return The camera used for the left eye.
     */
    public Camera getLeftEye() {
        // Both eye cameras are overwritten by every setFrustum and setLookAt.
        return left;
    }

    /**
     * Retrieves the right eye camera.
     *
     * @return The camera used for the right eye.
     */
    public Camera getRightEye() {
        return right;
    }
}
