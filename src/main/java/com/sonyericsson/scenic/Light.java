package com.sonyericsson.scenic;

import com.sonyericsson.scenic.math.Vector3;
import com.sonyericsson.scenic.math.Vector4;
import com.sonyericsson.scenic.util.NativeClass;

/**
 * Light object. Denotes an object influencing a part of a scene.
 * A LightSource connects a Light to a place in the scene graph.
 */
public final class Light extends NativeClass {
    /**
     * Used as type while calling setType of light which describes the type of
     * the light.
     * Directional light: Parallel rays not attenuated
     */
    public static final int TYPE_DIRECTIONAL = 1;
    /**
     * Used as type while calling setType of light which describes the type of
     * the light.
     * Point light: Rays originate at the same point, and diverge equally in all directions
     */
    public static final int TYPE_POINT = 2;
    /**
     * Used as type while calling setType of light which describes the type of
     * the light.
     * Spotlight: Rays originate at a single point, and diverge less the further
     * away from the beam center is the ray.
     */
    public static final int TYPE_SPOT = 3;
    /**
     * Scratch vectors, one per no-argument getter. Each getter refills its vector from the native
     * light and returns it, so the next call to the same getter overwrites what an earlier caller
     * holds.
     */
    private Vector4 mAmbient = new Vector4();
    private Vector4 mDiffuse = new Vector4();
    private Vector4 mSpecular = new Vector4();
    private Vector3 mAttenuation = new Vector3();
    private Vector3 mPosition = new Vector3();
    private Vector3 mDirection = new Vector3();

    /**
     * Construct a new Light of a specific type
     * @param type light type. Use the TYPE_ constants.
     */
    public Light(int type) {
        this(alloc());
        // The type is not checked on the Java side; any int is passed to the native setType. Use
        // the TYPE_ constants.
        setType(type);
        // A cutoff angle of 180 degrees leaves the light unrestricted by a spot cone
        setSpotCutoffAngle(180.0f);

    }

    /**
     * @param name the name of the light
     * @param type light type. Use the TYPE_ constants.
     */
    public Light(String name, int type) {
        // Light(int) has already set the type and the spot cutoff by the time the name is applied.
        this(type);
        setName(name);
    }

    /**
     * Create a scenic PGC wrapper. Should only be used from native code, use
     * Light(int) for creation of new scenic objects instead.
     */
    private Light(long handle) {
        // Wraps a native light that already exists. Unlike Light(int), this sets no type and no
        // spot cutoff.
        super(handle);
    }

    /**
     * Creates the native light and returns its handle; only used through this(alloc()).
     */
    private static native long alloc();

    /**
     * Set the ambient component of the light
     * @param ambient A vector of 4 values denoting the 4 color component values of the light
     */
    public native void setAmbient(Vector4 ambient);

    /**
     * Set the ambient component of the light
     * @param r the value of red component
     * @param g the value of green component
     * @param b the value of blue component
     * @param a the value of alpha component
     */
    public native void setAmbient(float r, float g, float b, float a);

    /**
     * Set the diffuse component of the light
     * @param diffuse A vector of 4 values denoting the 4 color component values of the light
     */
    public native void setDiffuse(Vector4 diffuse);

    /**
     * Set the diffuse component of the light
     * @param r the value of red component
     * @param g the value of green component
     * @param b the value of blue component
     * @param a the value of alpha component
     */
    public native void setDiffuse(float r, float g, float b, float a);

    /**
     * Set the specular component of the light
     * @param specular The 4 component values (r,g,b,a)
     */
    public native void setSpecular(Vector4 specular);

    /**
     * Set the specular component of the light
     * @param r the value of red component
     * @param g the value of green component
     * @param b the value of blue component
     * @param a the value of alpha component
     */
    public native void setSpecular(float r, float g, float b, float a);

    /**
     * Set the attenuation component of the light
     * @param ca Constant attenuation
     * @param l Linear attenuation
     * @param q Quadratic attenuation
     */
    public native void setAttenuation(float ca, float l, float q);

    /**
     * Set the attenuation component of the light
     * @param attenuation The attenuation parameters (constant, linear, quadratic)
     */
    public native void setAttenuation(Vector3 attenuation);

    /**
     * Set the direction of the light
     * @param dir the direction of the light
     */
    public native void setDirection(Vector3 dir);

    /**
     * Set the direction of the light
     * @param x the x value of the direction of the light
     * @param y the y value of the direction of the light
     * @param z the z value of the direction of the light
     */
    public native void setDirection(float x, float y, float z);

    /**
     * Set the position of the light
     * @param pos the position of the light
     */
    public native void setPosition(Vector3 pos);

    /**
     * Set the position of the light
     * @param x the x value of the position of the light
     * @param y the y value of the position of the light
     * @param z the z value of the position of the light
     */
    public native void setPosition(float x, float y, float z);

    /**
     * Set the spot cutoff angle of the light
     * @param angle the spot cutoff angle, in degrees
     */
    public native void setSpotCutoffAngle(float angle);

    /**
     * Set the spot exponent of the light
     * @param exp the spot exponent
     */
    public native void setSpotExponent(float exp);

    /**
     * Set the name of the light
     * @param name the name of the light
     */
    public native void setName(String name);

    /**
     * Set the type of the light
     * @param type the type of the light, Use the TYPE_ constants
     */
    public native void setType(int type);

    /**
     * Get the name of the light
     * @return The name of the light
     */
    public native String getName();

    /**
     * Get the type of the light
     * @return The type of the light
     */
    public native int getType();

    /**
     * Get the ambient component of the light
     * @param amb the vector receiving the ambient values
     */
    public native void getAmbient(Vector4 amb);

    /**
     * Get the diffuse component of the light
     * @param diff the vector receiving the diffuse values
     */
    public native void getDiffuse(Vector4 diff);

    /**
     * Get the specular component of the light
     * @param specular the vector receiving the specular values
     */
    public native void getSpecular(Vector4 specular);

    /**
     * Get the attenuation components of the light
     * @param attenuation the vector receiving the attenuation values
     */
    public native void getAttenuation(Vector3 attenuation);

    /**
     * Get the position components of the light
     * @param pos the vector receiving the position
     */
    public native void getPosition(Vector3 pos);

    /**
     * Get the direction component of the light
     * @param dir the vector receiving the direction
     */
    public native void getDirection(Vector3 dir);

    /**
     * Get the spot cutoff angle of the light.
     * @return The spot cutoff angle
     */
    public native float getSpotCutoffAngle();

    /**
     * Get the spot exponent of the light
     * @return The spot exponent
     */
    public native float getSpotExponent();

    /**
     * Get the ambient component of the light
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector containing the ambient values
     */
    public Vector4 getAmbient() {
        // The result is the mAmbient buffer, refilled from the native light on this call. This
        // code passes no edits back to the light; the next getAmbient() overwrites them.
        Vector4 res = mAmbient;
        getAmbient(res);
        return res;
    }

    /**
     * Get the diffuse component of the light
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector containing the diffuse values
     */

    public Vector4 getDiffuse() {
        // Same rule for the diffuse value: it uses the mDiffuse buffer, and the next getDiffuse()
        // overwrites it.
        Vector4 res = mDiffuse;
        getDiffuse(res);
        return res;
    }

    /**
     * Get the specular component of the light
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector receiving the specular values
     */

    public Vector4 getSpecular() {
        // Same rule for the specular value: it uses the mSpecular buffer, and the next
        // getSpecular() overwrites it.
        Vector4 res = mSpecular;
        getSpecular(res);
        return res;
    }

    /**
     * Get the attenuation components of the light
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector containing the attenuation
     */
    public Vector3 getAttenuation() {
        // The components are constant, linear and quadratic, in the same order as
        // setAttenuation(Vector3). The next call overwrites the buffer.
        Vector3 res = mAttenuation;
        getAttenuation(res);
        return res;
    }

    /**
     * Get the direction component of the light
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector containing the direction
     */
    public Vector3 getDirection() {
        // The direction buffer is separate from the position buffer, so getDirection() and
        // getPosition() results can be held together.
        Vector3 res = mDirection;
        getDirection(res);
        return res;
    }

    /**
     * Get the position components of the light.
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the light.
     * @return the vector containing the position
     */
    public Vector3 getPosition() {
        // Uses the mPosition buffer, which the next getPosition() overwrites.
        Vector3 res = mPosition;
        getPosition(res);
        return res;
    }

}
