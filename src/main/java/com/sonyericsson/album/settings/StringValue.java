package com.sonyericsson.album.settings;

/**
 * Settings value class for String.
 */
public class StringValue extends SettingValue<String> {

    /**
     * Creates a StringValue object with given initial value.
     *
     * @param initValue The initial value, may be null.
     */
    public StringValue(String initValue) {
        super(String.class, initValue);
    }

    @Override
    public String get() {
        return super.get();
    }

    @Override
    public <T extends String> void set(T value) {
        super.set(value);
    }

    @Override
    public Class<String> getClassType() {
        return super.getClassType();
    }
}
