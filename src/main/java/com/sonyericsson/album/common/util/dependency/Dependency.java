package com.sonyericsson.album.common.util.dependency;

/**
 * A feature that depends on resources of the platform or of other applications. Each
 * implementation (an enum such as {@link CommonDependency}) binds a {@link DependencyDescriber}
 * class to a description; dependent code asks
 * {@link DependencyManager#isAvailable(android.content.Context, Dependency)} whether the feature
 * can be used.
 */
public interface Dependency {

    /**
     * Returns the name of the dependency (the enum constant name).
     *
     * @return the name of the dependency.
     */
    String name();

    /**
     * Returns a short description of the dependency.
     *
     * @return a short description of what the dependency is about.
     */
    String getDescription();

    /**
     * Tells whether the dependency module is proprietary or not.
     *
     * @return {@code true} if the module is proprietary, {@code false} if it is generic.
     */
    boolean isProprietary();

    /**
     * Returns the describer class that validates this dependency. It is created through its
     * no-argument constructor.
     *
     * @return the {@link DependencyDescriber} class of this dependency.
     */
    Class<? extends DependencyDescriber> getClz();
}
