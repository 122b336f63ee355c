package com.sonyericsson.album.settings;

/**
 * A typed value of a setting kept through {@link BackupSettings}. The class type tells the
 * settings store how to persist the value.
 *
 * @param <V> the type of the value.
 */
public abstract class SettingValue<V> {

    private final Class<V> mClassType;

    private V mValue;

    /**
     * Creates a setting value.
     *
     * @param classType the class of the value.
     * @param value the initial value.
     */
    protected SettingValue(Class<V> classType, V value) {
        mClassType = classType;
        mValue = value;
    }

    /**
     * Gets the value.
     *
     * @return the value.
     */
    public V get() {
        return mValue;
    }

    /**
     * Sets the value.
     *
     * @param value the new value.
     * @param <T> the type of the new value.
     */
    public <T extends V> void set(T value) {
        mValue = value;
    }

    /**
     * Gets the class of the value.
     *
     * @return the class of the value.
     */
    public Class<V> getClassType() {
        return mClassType;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
