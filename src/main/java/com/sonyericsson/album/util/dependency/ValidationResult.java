package com.sonyericsson.album.util.dependency;

/**
 * A collection of possible outcomes when evaluate a {@link DependencyDescriber}
 */
public enum ValidationResult {
    /**
     * Validation succeeded and dependencies exists
     */
    VALID,

    /**
     * Validation yielded that a dependency is really not there.
     */
    INVALID,

    /**
     * An error occurred during validation and/or Dependency was not properly declared
     */
    VALIDATION_ERROR
}
