package com.sonyericsson.album.settings;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

/**
 * Interface for using preferences with a backup agent.
 */
public interface BackupSettings {
    /**
     * Listener for {@link SettingValue} changes.
     */
    interface SettingChangeListener {
        /**
         * Called when the value for the setting with the
         * given {@code settingName} changes.
         *
         * @param settingName The setting that has changed.
         */
        @MainThread
        void onChange(String settingName);
    }

    /**
     * Registers a {@link SettingChangeListener} to receive setting value
     * change callbacks.
     *
     * @param changeListener A {@link SettingChangeListener} that will be
     *                       called whenever a setting value change occurs.
     */
    void register(@NonNull SettingChangeListener changeListener);

    /**
     * Stops receiving setting value change callbacks on the previously
     * registered {@link SettingChangeListener}.
     */
    void unregister();

    /**
     * If {@link #set} was called with {@code immediate} set to
     * {@code false}, the value will be buffered until this method
     * is called, to immediately persist the buffered changes.
     * <p/>
     * If the values will be retrieved using this instance,
     * you do <b>not</b> need to call this method. It's primary
     * used to ensure data is written to storage ASAP to prevent
     * data loss, for example when a phone is about to shutdown.
     */
    void apply();

    /**
     * Retrieves the value for the {@link SettingValue} with the
     * given {@code name}. If no value has been set it will use
     * the value from the {@code defaultValue} and set it to be
     * persisted immediately.
     *
     * @param name         The name of the setting
     * @param defaultValue The {@link SettingValue} that would ideally be
     *                     returned by this method as well as used when
     *                     registering for backup.
     * @param <V>          {@link SettingValue} implementation that matches
     *                     the type of {@code instance}
     * @return The {@link SettingValue} matching the type of
     * {@code instance} if such is available, otherwise
     * the {@code instance} itself.
     */
    <V extends SettingValue> V get(@NonNull String name, @NonNull V defaultValue);

    /**
     * Update the value of the {@link SettingValue} with the given {@code name}.
     *
     * @param name      The name of the setting
     * @param value     The new {@link SettingValue}
     * @param immediate Whether or not you want the change persisted immediately.
     * @param <V>       {@link SettingValue} implementation that matches
     *                  the type of {@code value}
     */
    <V extends SettingValue> void set(@NonNull String name, @NonNull V value, boolean immediate);
}
