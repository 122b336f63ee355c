package com.sonyericsson.album.settings;

/**
 * Settings value class for Integer.
 */
public class IntegerValue extends SettingValue<Integer> {

    /**
     * Creates an IntegerValue object with given inital value.
     * @param initValue The initial value.
     */
    public IntegerValue(Integer initValue) {
        super(Integer.class, initValue);
    }

    @Override
    public Integer get() {
        return super.get();
    }

    /**
     * Integer is final, so T can only be Integer; this only forwards to SettingValue.
     */
    @Override
    public <T extends Integer> void set(T value) {
        super.set(value);
    }

    @Override
    public Class<Integer> getClassType() {
        return super.getClassType();
    }
}
