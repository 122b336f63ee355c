package com.sonyericsson.scenic;

import com.sonyericsson.scenic.math.Vector3;

/**
 * Class for controlling a light source's effect on the scene
 */
public class LightSource extends SceneNode {
    /**
     * Relative to the frame of reference of the light parent. Type used to set
     * positioning and orientation type for the light source.
     */
    public static final int TYPE_RELATIVE = 0;
    /**
     * Absolute to the scene. Type used to set positioning and orientation type
     * for the light source.
     */
    public static final int TYPE_ABSOLUTE = 1;
    /**
     * Java reference to the light last passed to setLight. getLight() reads from native, not from
     * this field.
     */
    protected Light mLight;
    /**
     * Scratch buffers for getWorldPosition() and getWorldDirection(). Each call overwrites its own
     * buffer.
     */
    private Vector3 mWorldPosition = new Vector3();
    private Vector3 mWorldDirection = new Vector3();

    private LightSource(long handle) {
        // Wraps an existing native light source without setting a name or light.
        super(handle);
    }

    /**
     * Creates a light source with a given name and light
     * @param name the name of the light
     * @param light the light of the light source
     */
    public LightSource(String name, Light light) {
        this(alloc());
        setName(name);
        setLight(light);
    }

    private static native long alloc();

    private native void _setLight(Light light);

    /**
     * Set the light of the light source
     * @param light the light for the light source
     */
    public void setLight(Light light) {
        // The field is set first, then the native side, so both refer to the same light once this
        // returns normally.
        mLight = light;
        _setLight(light);
    }

    /**
     * Get the light of the light source
     * @return The light of the light source
     */
    public native Light getLight();

    /**
     * Set the position type of the light
     * @param type Position type. Use the TYPE_ constants.
     */
    public native void setPositionType(int type);

    /**
     * Set the direction type of the light
     * @param type Direction type. Use the TYPE_ constants.
     */
    public native void setDirectionType(int type);

    /**
     * Get the world position of the light source
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the world position.
     * @return The world position of the light
     */
    public Vector3 getWorldPosition() {
        Vector3 position = mWorldPosition;
        getWorldPosition(position);
        return position;
    }

    /**
     * Get the world direction of the light source
     * <p>
     * A copy of the returned value is recommended since its a direct reference
     * to the internal object, hence modifying it will also result in changing
     * the world direction.
     * @return The world direction of the light
     */
    public Vector3 getWorldDirection() {
        // Fills mWorldDirection, whatever the local variable is called.
        Vector3 position = mWorldDirection;
        getWorldDirection(position);
        return position;
    }

    /**
     * Fetches the value for position of the light source
     * @param position The position of the light source
     */
    public native void getWorldPosition(Vector3 position);

    /**
     * Fetches the value for direction of the light source
     * @param direction The direction of the light source
     */
    public native void getWorldDirection(Vector3 direction);

}
