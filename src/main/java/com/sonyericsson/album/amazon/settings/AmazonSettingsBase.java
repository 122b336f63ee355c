/*
 * Gives typed get and set over one named SharedPreferences file. Each call looks up an Accessor by
 * the value's getClassType(), and that accessor unwraps the value and calls the matching read or
 * write overload of SharedPreferencesAccessor. The value passed to get doubles as the default, and
 * each get returns a new wrapper. Writes made with immediate false can be flushed later with
 * apply().
 */
package com.sonyericsson.album.amazon.settings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.SharedPreferencesAccessor;
import com.sonyericsson.album.settings.BackupSettings;
import com.sonyericsson.album.settings.BooleanValue;
import com.sonyericsson.album.settings.IntegerValue;
import com.sonyericsson.album.settings.LongValue;
import com.sonyericsson.album.settings.SettingValue;
import com.sonyericsson.album.settings.StringValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which has logic for settings stored in shared preferences.
 */
public abstract class AmazonSettingsBase implements BackupSettings {
    protected final SharedPreferencesAccessor mPreferencesAccessor;
    /**
     * The keys are the boxed classes that getClassType() must return, and only Boolean, String,
     * Integer and Long are supported.
     */
    private Map<Class, Accessor> mAccessor = new HashMap<>();

    /**
     * Constructor with Context.
     * @param context for storing preferences.
     * @param prefsName For storing preferences.
     */
    public AmazonSettingsBase(Context context, String prefsName) {
        mPreferencesAccessor = new SharedPreferencesAccessor(context, prefsName);
        createAccessors();
    }

    /**
     * Create Accessors.
     */
    private void createAccessors() {
        mAccessor.put(Boolean.class, new BooleanAccessor());
        mAccessor.put(String.class, new StringAccessor());
        mAccessor.put(Integer.class, new IntegerAccessor());
        mAccessor.put(Long.class, new LongAccessor());
    }

    @Override
    public <V extends SettingValue> void set(@NonNull String key, @NonNull V value, boolean immediate) {
        // The map uses raw types, so nothing at compile time ties the key type to the accessor;
        // getClassType() must match the value's own wrapper class.
        Accessor accessor = mAccessor.get(value.getClassType());

        if (accessor == null) {
            throw new IllegalArgumentException("value type is unknown ="
                    + value.getClassType().getName());
        }
        accessor.set(key, value, immediate);
    }

    @Override
    public <V extends SettingValue> V get(@NonNull String key, @NonNull V value) {
        // Example: get("auto_upload", new BooleanValue(true)) picks BooleanAccessor, which calls
        // read with true as the default and wraps the result in a new BooleanValue.
        Accessor accessor = mAccessor.get(value.getClassType());

        if (accessor == null) {
            throw new IllegalArgumentException("value type is unknown ="
                    + value.getClassType().getName());
        }
        // The cast holds because each accessor returns the same wrapper type it was looked up for.
        return (V) accessor.get(key, value);
    }

    @Override
    public void apply() {
        mPreferencesAccessor.apply();
    }

    private class LongAccessor implements Accessor<LongValue> {
        @Override
        public void set(String key, LongValue value, boolean immediate) {
            // value.get() is unboxed here and in the Integer and Boolean accessors, so those
            // wrappers must not hold null; StringAccessor passes null through.
            mPreferencesAccessor.write(key, value.get().longValue(), immediate);
        }

        @Override
        public LongValue get(String key, LongValue value) {
            // Only read supplies the stored value, and the caller's wrapper is left unchanged.
            long defVal = value.get();
            defVal = mPreferencesAccessor.read(key, defVal);
            return new LongValue(defVal);
        }
    }

    private class IntegerAccessor implements Accessor<IntegerValue> {
        @Override
        public void set(String key, IntegerValue value, boolean immediate) {
            mPreferencesAccessor.write(key, value.get().intValue(), immediate);
        }

        @Override
        public IntegerValue get(String key, IntegerValue value) {
            int defVal = value.get();
            defVal = mPreferencesAccessor.read(key, defVal);
            return new IntegerValue(defVal);
        }
    }

    private class StringAccessor implements Accessor<StringValue> {
        @Override
        public void set(String key, StringValue value, boolean immediate) {
            mPreferencesAccessor.write(key, value.get(), immediate);
        }

        @Override
        public StringValue get(String key, StringValue value) {
            String defVal = value.get();
            defVal = mPreferencesAccessor.read(key, defVal);
            return new StringValue(defVal);
        }
    }

    private class BooleanAccessor implements Accessor<BooleanValue> {
        @Override
        public void set(String key, BooleanValue value, boolean immediate) {
            mPreferencesAccessor.write(key, value.get().booleanValue(), immediate);

        }

        @Override
        public BooleanValue get(String key, BooleanValue value) {
            boolean defVal = value.get();
            defVal = mPreferencesAccessor.read(key, defVal);
            return new BooleanValue(defVal);
        }
    }
}
