package com.velnenor.picnic.util;

/**
 * Interface that has a boolean flag. Classes should implement this interface and conditionally use
 * the flag to include or exclude additional logic, like logging, in their debug and test builds.
 *
 * When building a release version of the application the compiler will remove the debug code if the
 * flag is set to <code>false</code>.
 */
public interface Debug {
    /**
     * Whether debugging is enabled or not for the implementer.
     * This variable needs to be accessible by other modules that should be able to enable debugging
     * but shouldn't implement this interface.
     */
    public static final boolean IS_ENABLED = false;
}
