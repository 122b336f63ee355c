package com.sonyericsson.album;

import com.sonyericsson.album.util.Preconditions;

import java.util.EnumSet;
import java.util.Set;

/**
 * Keep track of Album version and update.
 */
public class Version {

    /**
     * Types of Update.
     */
    public enum Update {
        APP,
        SYSTEM
    }

    private final String mName;
    private final int mCode;
    private final String mSystemId;
    private final Set<Update> mUpdates;

    /**
     * Constructs a version.
     *
     * @param name Version name.
     * @param code Version code.
     * @param currentCode Last version code.
     * @param systemId current system id.
     * @param lastSystemId Last system id.
     */
    public Version(final String name, final int code, final int currentCode,
            final String systemId, final String lastSystemId) {

        mName = Preconditions.checkNotNull(name);
        mCode = Preconditions.checkNotNull(code);
        mSystemId = Preconditions.checkNotNull(systemId);
        // The update flags are worked out once here and never change afterwards.
        mUpdates = EnumSet.noneOf(Update.class);

        // Any difference counts as an app update, a lower code included: code 5 after a last code
        // of 7 still sets APP.
        if (mCode != currentCode) {
            mUpdates.add(Update.APP);
        }

        // A null last system id never equals the checked non-null current id, so it counts as a
        // system update.
        if (!mSystemId.equals(lastSystemId)) {
            mUpdates.add(Update.SYSTEM);
        }
    }

    /**
     * Constructs a **first** version.
     *
     * @param name Version name.
     * @param code Version code.
     * @param systemId current system id.
     */
    public Version(final String name, final int code, final String systemId) {
        mName = Preconditions.checkNotNull(name);
        mCode = Preconditions.checkNotNull(code);
        mSystemId = Preconditions.checkNotNull(systemId);
        // A first version has nothing to compare with, so isUpdated() is always false for it.
        mUpdates = EnumSet.noneOf(Update.class);
    }

    /**
     * Get version code.
     *
     * @return The current version code.
     */
    public int getVersionCode() {
        return mCode;
    }

    /**
     * Get version name.
     *
     * @return The current version name.
     */
    public String getVersionName() {
        return mName;
    }

    /**
     * Get current system identifier.
     *
     * @return The current system identifier.
     */
    public String getSystemId() {
        return mSystemId;
    }

    /**
     * Check if an update occurred.
     *
     * @param type update type.
     * @return true if update type parameter and update type are equals.
     */
    public boolean isUpdated(final Update type) {
        return mUpdates.contains(type);
    }

    /**
     * Check if an update occurred.
     *
     * @return true if at least an update occurred.
     */
    public boolean isUpdated() {
        return !mUpdates.isEmpty();
    }

    @Override
    public String toString() {
        return "Version name : " + getVersionName() + ", code : " + getVersionCode() + ", "
                + "system : " + getSystemId();
    }
}
