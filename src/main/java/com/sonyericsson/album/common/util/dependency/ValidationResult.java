package com.sonyericsson.album.common.util.dependency;

/**
 * A collection of possible outcomes when evaluating a {@link DependencyDescriber}.
 */
public enum ValidationResult {
    /**
     * Validation succeeded and dependencies exist.
     */
    VALID,

    /**
     * Validation yielded that a dependency is really not there.
     */
    INVALID,

    /**
     * An error occurred during validation and/or the dependency was not properly declared.
     */
    VALIDATION_ERROR
}
