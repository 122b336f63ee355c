package com.sonyericsson.album.settings;

/**
 * Subclass of {@link SettingValue} for handling new style
 * backing up of {@link Boolean}s.
 *
 * @see SettingValue
 */
public class BooleanValue extends SettingValue<Boolean> {

    /**
     * Registers Boolean.class as the class type. The overrides below only delegate to SettingValue
     * with Boolean signatures.
     */
    public BooleanValue(Boolean value) {
        super(Boolean.class, value);
    }

    @Override
    public Boolean get() {
        return super.get();
    }

    @Override
    public <T extends Boolean> void set(T value) {
        super.set(value);
    }

    @Override
    public Class<Boolean> getClassType() {
        return super.getClassType();
    }

}
