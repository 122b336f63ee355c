package com.sonyericsson.album.settings;

/**
 * Settings value class for Long.
 */
public class LongValue extends SettingValue<Long> {

    /**
     * Creates a LongValue object with given inital value.
     * @param initValue The initial value.
     */
    public LongValue(Long initValue) {
        super(Long.class, initValue);
    }

    @Override
    public Long get() {
        return super.get();
    }

    /**
     * Long is final, so T can only be Long; this only forwards to SettingValue.
     */
    @Override
    public <T extends Long> void set(T value) {
        super.set(value);
    }

    @Override
    public Class<Long> getClassType() {
        return super.getClassType();
    }
}
