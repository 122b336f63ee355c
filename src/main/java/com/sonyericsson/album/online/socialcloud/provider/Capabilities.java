package com.sonyericsson.album.online.socialcloud.provider;

import com.sonyericsson.album.online.socialcloud.syncer.Path;
import com.sonyericsson.album.util.Preconditions;

/**
 * Encapsulates parsing of Capabilities element.
 */
/*
 * Capabilities is essentially just an array of paths.
 */
public class Capabilities {

    private final Path[] mPaths;

    /**
     * Capabilities containes an array of paths.
     */
    public Capabilities(Path[] paths) {
        Preconditions.checkNotNull(paths);
        // The array is copied so later changes to the caller's array have no effect. The Path
        // objects themselves are shared.
        mPaths = paths.clone();
    }

    /**
     * Examine if this platform supports the passed path
     * @param path the URI path
     * @param method e.g. "GET"
     * @return true if path is supported, false otherwise
     */
    public boolean supportsPath(String path, String method) {
        return getPath(path, method) != null;
    }

    /**
     * Get permissions if any for the received path.
     * @param path the URI path
     * @param method e.g. "GET"
     * @return Array of permission element
     */
    public String[] getPermissions(String path, String method) {
        Path currentPath = getPath(path, method);
        // Returns null when no path and method pair matches.
        return currentPath == null ? null : currentPath.getPermissions();
    }

    /**
     * Gets a specific path.
     * @param path the URI path
     * @param method e.g. "GET"
     * @return the path, null if not matching
     */
    public Path getPath(String path, String method) {

        // Both path and method must match exactly and case-sensitively, so "GET" and "get" differ.
        // When entries repeat, the first one wins.
        for (Path currentPath : mPaths) {
            if (currentPath.getPath().equals(path) && currentPath.getMethod().equals(method)) {
                return currentPath;
            }
        }

        return null;
    }
}
